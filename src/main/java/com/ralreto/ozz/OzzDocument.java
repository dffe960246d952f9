/*
 * Holds a document's named form, data, modi and param byte blocks in four Hashtables, plus a list
 * of page tables, a list of titles and a header. The get methods join every block of one table
 * into a single array. The getFirst methods return one block. Both follow Hashtable enumeration
 * order, which is not insertion order. The set methods store a block under a fixed key, so a later
 * call replaces the earlier block.
 */
package com.ralreto.ozz;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

@SuppressWarnings("unchecked")
public class OzzDocument {

	protected OzzHeader header = new OzzHeader();

	/**
	 * Keys are page names and values are byte arrays. Every getter casts the values to byte[].
	 */
	protected Hashtable formArray = new Hashtable();

	protected Hashtable dataArray = new Hashtable();

	protected Hashtable modiArray = new Hashtable();

	protected Hashtable paramArray = new Hashtable();

	protected Vector m_pages = new Vector();

	protected Vector m_titles = new Vector();

	public OzzHeader getHeader() {
		return header;
	}

	/**
	 * Always uses key "a0", so a second call replaces the first block instead of adding another.
	 */
	public void setFormData(byte[] formBlock) {
		putForm("a0", formBlock);
	}

	/**
	 * With several entries, "first" is whichever value the hash enumeration yields first, not the
	 * earliest one put. Returns null when the table is empty.
	 */
	public byte[] getFirstForm() {
		byte[] data = null;
		Enumeration e = null;
		if (formArray.size() > 0) {
			e = formArray.elements();
			if (e.hasMoreElements()) {
				data = (byte[]) e.nextElement();
			}
		}
		return data;
	}

	public void setModi(byte[] formBlock) {
		putModi("c0", formBlock);
	}

	public byte[] getFirstModi() {
		byte[] data = null;
		Enumeration e = null;
		if (modiArray.size() > 0) {
			e = modiArray.elements();
			if (e.hasMoreElements()) {
				data = (byte[]) e.nextElement();
			}
		}
		return data;
	}

	public void setData(byte[] formBlock) {
		putData("b0", formBlock);
	}

	public byte[] getFirstData() {
		byte[] data = null;
		Enumeration e = null;
		if (dataArray.size() > 0) {
			e = dataArray.elements();
			if (e.hasMoreElements()) {
				data = (byte[]) e.nextElement();
			}
		}
		return data;
	}

	public void putForm(String pageName, byte[] formBlock) {
		formArray.put(pageName, formBlock);
	}

	/**
	 * For stored blocks of 3 and 5 bytes the result is a new 8-byte array. With a single entry,
	 * the stored array itself is returned rather than a copy, and with none the result is null.
	 */
	public byte[] getForm() {
		Enumeration e;
		byte[] data = null;
		if (formArray.size() > 0) {
			e = formArray.elements();
			while (e.hasMoreElements()) {
				if (data == null) {
					data = (byte[]) e.nextElement();
				} else {
					data = concat(data, (byte[]) e.nextElement());
				}
			}
		}
		return data;
	}

	public void putModi(String pageName, byte[] formBlock) {
		modiArray.put(pageName, formBlock);
	}

	public byte[] getModi() {
		Enumeration e;
		byte[] data = null;
		if (modiArray.size() > 0) {
			e = modiArray.elements();
			while (e.hasMoreElements()) {
				if (data == null) {
					data = (byte[]) e.nextElement();
				} else {
					data = concat(data, (byte[]) e.nextElement());
				}
			}
		}
		return data;
	}

	public void putData(String pageName, byte[] formBlock) {
		dataArray.put(pageName, formBlock);
	}

	public byte[] getData() {
		Enumeration e;
		byte[] data = null;
		if (dataArray.size() > 0) {
			e = dataArray.elements();
			while (e.hasMoreElements()) {
				if (data == null) {
					data = (byte[]) e.nextElement();
				} else {
					data = concat(data, (byte[]) e.nextElement());
				}
			}
		}
		return data;
	}

	public void putParam(String pageName, byte[] formBlock) {
		paramArray.put(pageName, formBlock);
	}

	/**
	 * Joins the param blocks the same way getForm does.
	 */
	public byte[] getParams() {
		Enumeration e;
		byte[] data = null;
		if (paramArray.size() > 0) {
			e = paramArray.elements();
			while (e.hasMoreElements()) {
				if (data == null) {
					data = (byte[]) e.nextElement();
				} else {
					data = concat(data, (byte[]) e.nextElement());
				}
			}
		}
		return data;
	}

	public void addPage(Hashtable page) {
		m_pages.addElement(page);
	}

	public void addTitle(String title) {
		m_titles.addElement(title);
	}

	/**
	 * Keeps the caller's Vector itself, so later addTitle calls change that same Vector.
	 */
	public void setTitles(Vector tilts) {
		this.m_titles = tilts;
	}

	public void setPages(Vector pages) {
		this.m_pages = pages;
	}

	/**
	 * Walks the pages in list order and each page's values in hash order, joining them into one
	 * array. Returns null when there are no page values. Values must be byte[].
	 */
	public byte[] getPageData() {
		byte[] data = null;
		Hashtable hash;
		Enumeration enums;
		for (int i = 0; i < m_pages.size(); i++) {
			hash = (Hashtable) m_pages.elementAt(i);
			enums = hash.elements();
			while (enums.hasMoreElements()) {
				if (data == null) {
					data = (byte[]) enums.nextElement();
				} else {
					data = concat(data, (byte[]) enums.nextElement());
				}
			}
		}
		return data;
	}

	/**
	 * Returns null if either side is null. Otherwise the first array's bytes come before the
	 * second's.
	 */
	private byte[] concat(byte[] first, byte[] second) {
		if (first == null || second == null)
			return null;
		byte[] data = new byte[first.length + second.length];
		System.arraycopy(first, 0, data, 0, first.length);
		System.arraycopy(second, 0, data, first.length, second.length);
		return data;
	}

}
