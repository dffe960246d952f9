/*
 * Packs named byte entries into one project archive and reads them back. addEntry gzip-compresses
 * each entry and keeps it in the data vector at the same index as its NameBuffer in entries;
 * readEntry inflates it again. save writes a common header, then an encrypted body made of a
 * marker string and a plain image: the entry count, one fixed-size record per entry, then the
 * compressed blobs in entry order. load parses the header, checks the marker through a
 * DecryptingInputStream keyed with the password field, and hands the body to readArchive, which
 * rebuilds both vectors.
 */
package oz.util.archive;

import com.ralreto.file.OZCommonFileHeader;
import com.ralreto.file.VERSION_INFO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import oz.OZException;
import oz.framework.cp.io.DecryptingInputStream;
import oz.framework.cp.io.EncryptingOutputStream;

public class ProjectArchive {
	public Vector  entries;
	/**
	 * Holds headerLength and entryCount; save recomputes both before writing them, and readArchive
	 * overwrites them from the file.
	 */
	private IntPair header;
	/**
	 * Compressed blobs kept parallel to entries: index i here belongs to the NameBuffer at index i
	 * there, so every add and remove must change both vectors together.
	 */
	private Vector data = null;
	/**
	 * The key for encryption in save and decryption in load; save replaces it when it is given a
	 * non-empty pass.
	 */
	private String password = "FORCS_OZPROJECT";

	public ProjectArchive() {
		super();
		header = new IntPair();
		entries = new Vector();
		data = new Vector();
	}

	/**
	 * OZP 파일을 읽어 항목 목록과 항목 데이터를 불러온다.
	 * @param path 파일 경로 ("file://" 로 시작해도 된다)
	 * @return OZP 파일을 읽었으면 true
	 * @throws OZException
	 */
	public boolean load(String path) throws OZException {
		File f = null;
		InputStream in = null;
		if(path.indexOf("file://") == 0) {
			String filename = path.substring("file://".length());
			f = new File(filename);
		} else {
			f = new File(path);
		}

	    if(!f.exists() || !f.isFile()) {
	    	return false;
	    }

		DecryptingInputStream decin = null;
		// The marker compared against the first decrypted bytes of the body; its length sets how
		// many bytes are read for the check.
		byte tmp[] = "dkanehahffk".getBytes();

		String read = null;
		boolean bNotEncoding = false;
		byte[] b = null;

		try {
	        in = new FileInputStream(f);

	        OZCommonFileHeader get_header = new OZCommonFileHeader("OZP");
	        // ParseHeader consumes the common header from in and leaves the stream at the body;
	        // any extension other than OZP is rejected.
	        String strExt = get_header.ParseHeader(in);
	        
	        if(!strExt.equals("OZP")){
		        return false;
	        }
	        
			byte tempByte[] = password.getBytes();
			decin = new DecryptingInputStream(in, tempByte);
	        
	        byte dt[] = new byte[tmp.length];

			// The cipher state is reset before the marker and again before the body, matching the
			// two reset calls save makes around the same writes.
			decin.resetState();

			decin.read(dt, 0, tmp.length);
			read = new String(dt);
			// The first marker means an encrypted body. The alternative marker sets bNotEncoding,
			// so the rest is read straight from in without decryption. Anything else fails the
			// load.
			if(!read.equals("dkanehahffk")) {
				if(!read.equals("dkanehahffz")) {
					return false;
				}
				bNotEncoding = true;
			}

			// available() is taken as the length of the rest of the body after the header and the
			// marker.
			int len = in.available();
			b = new byte[len];

			if(bNotEncoding) {
				in.read(b, 0, len);
			} else {
				decin.resetState();
			    decin.read(b, 0, len);
			}
		} catch (Exception e) {
			// Any read or parse failure prints its trace and returns false; the finally block
			// closes both streams on every path.
			e.printStackTrace();
			return false;
        } finally {
            if (in != null )
                try { in.close(); } catch (IOException e) { }
            if (decin != null)
            	try { decin.close(); } catch (IOException e) { }
        }

		// 스트림을 닫은 뒤 읽어들인 본문을 해석한다.
		return readArchive(b);
	}

	/**
	 * 저장된 항목을 읽어 압축을 풀어 돌려준다. 
	 */
	public byte[] readEntry(String entryPath, String entryName) {
		// The lookup accepts both of findEntry's spellings; an unknown entry gives null.
		int nIndex = findEntry(entryPath, entryName);
		if(nIndex < 0) {
			return null;
		}
		NameBuffer nb = (NameBuffer) entries.elementAt(nIndex);
		byte[]	buf = (byte[]) data.elementAt(nIndex);

		byte[]	entryData = null;
		try {
			// An inflate failure is printed and also yields null, so callers cannot tell it apart
			// from a missing entry.
			entryData = decompress(buf);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return entryData;
	}

	/**
	 * 항목들을 OZP 형식으로 암호화하여 저장한다.
	 * @param out
	 * @param pass 비어 있으면 현재 암호를 그대로 쓴다
	 * @throws IOException
	 * @throws OZException 헤더를 쓰지 못했을 때
	 */
	public void save(OutputStream out, String pass) throws IOException, OZException {
		// A null or empty pass keeps the current password, which on a new instance is the built-in
		// default.
		if(null != pass && pass.length() > 0) {
			password = pass;
		}

		ByteArrayOutputStream fos = new ByteArrayOutputStream(); 

		// Both header fields are recomputed from the current entries, so the written count matches
		// the records that follow.
		header.headerLength = headerSize();
		header.entryCount = entries.size();
		
		fos.write(intToBytes(header.headerLength));
		fos.write(intToBytes(header.entryCount));
		NameBuffer nb = null;
		int	i = 0;
		int	nEntries = entries.size();
		// Each record holds start (the name's char count), the name padded to 520 bytes,
		// nameLength and flags, with every integer little-endian as readArchive expects.
		for(i = 0; i < nEntries; i ++) {
			nb = (NameBuffer) entries.elementAt(i);
			fos.write(intToBytes(nb.start));
			fos.write(encodeChars(nb.name));
			fos.write(intToBytes(nb.nameLength));
			fos.write(intToBytes(nb.flags));
		}

		// Blobs follow the records back to back in vector order; a null blob, from an entry added
		// without a stream, contributes no bytes.
		nEntries = data.size();
		for(i = 0; i < nEntries; i ++) {
			if(null != data.elementAt(i)) {
				fos.write((byte[]) data.elementAt(i));
			}
		}
		fos.flush();
		fos.close();

		ByteArrayOutputStream encfos = new ByteArrayOutputStream(); 

		EncryptingOutputStream encout = new EncryptingOutputStream(encfos, password.getBytes());

		// Resetting before the marker and again before the image restarts the cipher for each
		// part, so load can decrypt the marker alone and then the body from a fresh state.
		encout.reset();
		encout.write("dkanehahffk".getBytes());
		encout.reset();
	    encout.write(fos.toByteArray());
	    // The flush comes before toByteArray so that every encrypted byte has reached encfos.
	    encout.flush();		

		OZCommonFileHeader save_Header = new OZCommonFileHeader("OZP");
		save_Header.SetVersion(new VERSION_INFO(3, 0, 0, 1));
		
		// The description only records whether the default password is in use.
		if(password.equals("FORCS_OZPROJECT")) {
			save_Header.SetDescriptionText("NoPassword_Entered"); 
		} else {
			save_Header.SetDescriptionText("UserPassword_Entered"); 
        }

		// A header failure becomes an OZException. The header goes to out before the encrypted
		// body, which is the order load parses them in.
		try {
		    save_Header.WriteHeader(out);
		} catch(Exception e ) {
			throw new OZException( "Fail to write header during saving OZP file");
		}

	    out.write(encfos.toByteArray());

		if(encout != null) {
			encout.close();
		}
	}

	/**
	 * 스트림의 내용을 압축하여 항목으로 추가한다. 같은 이름의 항목은 먼저 지운다.
	 * @param entryPath
	 * @param entryName
	 * @param in
	 */
	public void addEntry(String entryPath, String entryName, InputStream in) throws IOException {
		// An existing entry with the same path and name is dropped first, so the new one is
		// appended at the end rather than replaced in place.
		if(findEntry(entryPath, entryName) >= 0) {
			removeEntry(entryPath, entryName);
		}

		ByteArrayOutputStream entryImage = null;
		
		String orgPath = entryName;
		String fullPath;
		// With a null or empty entryName the stored name is entryPath alone; otherwise it is
		// entryPath + "/" + entryName, so "forms" and "a.ozr" give "forms/a.ozr".
		if(orgPath != null && orgPath.length() != 0) {
			fullPath = entryPath + "/" + entryName;
		} else {
			fullPath = entryPath;
		}

		byte[] buf = null;
		if(null != in) {
			try {
				byte[] s = new byte[1024];
	
				entryImage = new ByteArrayOutputStream();
	
				int read;
				// Reads in 1 KB chunks until the end of the stream; in is not closed here.
				while((read = in.read(s)) != -1) {
					entryImage.write(s, 0, read);
				}
				entryImage.flush();
				buf =  entryImage.toByteArray();
			} catch(IOException e) {
				e.printStackTrace();
				throw e;
			} finally {
				if(null != entryImage) {
					entryImage.close();
				}
			}
		}
		// compress returns null when there was no stream, and createEntry then gets length 0.
		byte[] newBuf = compress(buf);

		// createEntry runs before the blob is added, so dataSize still sums only the earlier
		// entries and gives the new blob's offset at the end.
		NameBuffer nb = createEntry(fullPath, (null == newBuf) ? 0 : newBuf.length);

		data.addElement(newBuf);
		entries.addElement(nb);
	}

	/**
	 * 항목을 지우고 뒤따르는 항목들의 데이터 위치를 앞으로 당긴다.
	 * @param entryPath
	 * @param entryName
	 */
	public void removeEntry(String entryPath, String entryName) {
		int nIndex = findEntry(entryPath, entryName);
		if(nIndex < 0) {
			return;
		}

		NameBuffer nb = (NameBuffer) entries.elementAt(nIndex);
		byte[] buf = (byte[]) data.elementAt(nIndex);

		// flags holds the compressed length of the removed blob, and every later entry's
		// nameLength, which holds its data offset, is reduced by it.
		int     orgDataLength = nb.flags;

		data.removeElementAt(nIndex);
		entries.removeElementAt(nIndex);

		int i, len = entries.size();
		// Example: lengths 100, 50 and 30 sit at offsets 0, 100 and 150; removing the first leaves
		// offsets 0 and 50.
		for(i=nIndex; i<len; i++) {
			((NameBuffer)entries.elementAt(i)).nameLength -= orgDataLength;
		}
	}
	
	private int headerSize() {
		// 8 bytes for the two header integers plus a fixed amount per entry.
		return (8 + 272 * entries.size());
	}
	
	private int dataSize() {
		// Sums flags, the compressed lengths, over all entries, which gives the byte offset just
		// past the last blob.
		int len = 0;
		int i = 0, nLen = entries.size();
		NameBuffer nb = null;
		for(i=0; i<nLen; i++) {
			nb = (NameBuffer) entries.elementAt(i);
			len += nb.flags;
		}

		return (len);
	}

	private int findEntry(String folderPath, String entryName) {
		// The first pass matches "folder/name" exactly, and the second retries with a leading
		// slash, so ("forms", "a") finds either "forms/a" or "/forms/a". Stored names are trimmed
		// before comparing.
		String path = folderPath + "/" + entryName;
		int orgLen = entries.size();
		int		i, len = orgLen;
		NameBuffer nb = null;
		int 	start;
		for(i=0; i<len; i++) {
			nb = (NameBuffer) entries.elementAt(i);
			start = nb.start;
			if(path.equals(new String(nb.name).trim())) {
				return i;
			}
		}

		path = "/" + path;
		for(i=0; i<orgLen; i++) {
			nb = (NameBuffer) entries.elementAt(i);
			start = nb.start;
			if(path.equals(new String(nb.name).trim())) {
				return i;
			}
		}

		return (-1);
	}

	private NameBuffer createEntry(String name, int length) {
		NameBuffer nb = new NameBuffer();
		nb.name = name.toCharArray();
		// start keeps the name's char count, which readArchive later uses to decode only that many
		// chars from the 520-byte field.
		nb.start = nb.name.length;

		// For an empty blob, nameLength and flags are not assigned.
		if(length > 0) {
			nb.nameLength = dataSize();
			nb.flags = length;
		}

		return nb;
	}

	private byte[] compress(byte[] buf) throws IOException {
		if(null == buf) {
			return null;
		}

		ByteArrayInputStream in = new ByteArrayInputStream(buf);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		GZIPOutputStream encos = null;
		
		try {
		
			// Closing encos in the finally block completes the gzip stream; out.toByteArray is
			// taken only after that.
			encos = new GZIPOutputStream(out);			
			byte[] b = new byte[1024];
			int read;
			while((read = in.read(b)) >= 0) {
				encos.write(b, 0, read);
			}
			
		} catch( IOException e )  {
			throw e;		
		} finally {
			try {
				if( null != encos ) {
					encos.close();
				}
			} catch (IOException e) {
				// nothing to do 
			}
		}
		return out.toByteArray();		
	}

	private byte[] decompress(byte[] buf) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(buf);
		ByteArrayOutputStream out = null;
		
		try {
			out = new ByteArrayOutputStream();
			
			// Reads until the gzip stream reports its end; a blob that is not gzip data makes this
			// throw, which readEntry turns into null.
			GZIPInputStream encis = new GZIPInputStream(in);
		
			byte[] b = new byte[1024];				
			int read;
			while((read = encis.read(b)) >= 0) {
				out.write(b, 0, read);
			}

			out.flush();
			
			return out.toByteArray();		
		} catch( IOException e )  {
			throw e;		
		} finally {
			try {
				if( null != out ) {
					out.close();
				}
			} catch (Exception e) {
				
			}
		}
		 
	}

	private boolean readArchive(byte[] buf) {
		if(buf == null || buf.length < 8) {
			return false;
		}

		// A one-element array serves as a shared cursor, which readInt, readName and readBytes
		// each advance by the bytes they consume.
		int[] pos = new int[1];
		pos[0] = 0;

		header.headerLength = readInt(buf, pos);
		header.entryCount = readInt(buf, pos);

		// Rejects a negative count, or one larger than the number of 532-byte records the body
		// could hold, before anything is read.
		int i, nlen = header.entryCount;
		// 항목 하나는 시작값, 이름 520 바이트, 위치, 크기로 532 바이트를 차지한다.
		if(nlen < 0 || nlen > (buf.length - 8) / 532) {
			return false;
		}
		String sDebugName = null;
		NameBuffer nb = null;
		for(i=0; i<nlen; i++) {
			nb = new NameBuffer();
			nb.start = readInt(buf, pos);
			// The 520-byte field holds at most 260 two-byte chars, so a larger start would decode
			// past it.
			if(nb.start < 0 || nb.start > 520 / 2) {
				return false;
			}
			nb.name = readName(buf, nb.start, pos);
			sDebugName = new String(nb.name);
			nb.nameLength = readInt(buf, pos);
			nb.flags = readInt(buf, pos);
			// A negative length is refused; the check below also refuses a length longer than the
			// bytes left.
			if(nb.flags < 0) {
				return false;
			}
			// Entries are appended to whatever the vectors already hold, so loading into a
			// populated instance adds to its entries.
			entries.addElement(nb);
		}

		int headerSize = headerSize(); 
		int dataSize = dataSize(); 
		// Blobs are taken one after another in entry order, with flags as each length; the stored
		// nameLength offsets are not consulted.
		for(i=0; i<nlen; i++) {
			nb = (NameBuffer) entries.elementAt(i);
			if(nb.flags > buf.length - pos[0]) {
				return false;
			}
			byte tempBuf[] = new byte[nb.flags];
			byte[] t = readBytes(buf, nb.flags, pos);
			data.addElement(t);
		}

		return (true);
	}

	private int readInt(byte[] buf, int[] pos) {
		int index = pos[0];
		// Little-endian: the bytes 0x10 0x01 0x00 0x00 give 0x110 = 272. Masking each shifted byte
		// stops sign extension from leaking into the higher bits.
		int i = ((buf[index+3] << 24) & (~0xffffff)) |
				((buf[index+2] << 16) & 0x00ff0000) |
				((buf[index+1] <<  8) & 0x0000ff00) |
				((buf[index+0] <<  0) & 0x000000ff);

		pos[0] += 4;

		return i;
	}

	private char[] readName(byte[] buf, int nameLen, int[] pos) {
		// 이름은 고정 길이 520 바이트 영역에 저장된다.
		byte[] t = new byte[520];
		// Always consumes the whole 520-byte field, whatever the name length, so the cursor lands
		// on nameLength.
		System.arraycopy(buf, pos[0], t, 0, 520);
		pos[0] += 520;
		
		return decodeChars(t, nameLen);
	}

	private byte[] readBytes(byte[] buf, int nLen, int[] pos) {
		byte[] ret = new byte[nLen];
		System.arraycopy(buf, pos[0], ret, 0, nLen);
		pos[0] += nLen;

		return ret;
	}

	private char[] decodeChars(byte[] b, int len) {
		char[] c = new char[len];
		int i = 0;
		int index = 0;

		for(i=0; i<len; i++) {
			index = i * 2;
			// Two bytes per char, low byte first, so the bytes 0x41 0x00 decode to 'A'.
			c[i] = (char)(((b[index + 1] & 0x00ff) << 8) | (b[index] & 0x00ff));
		}

		return c;
	}
	
	private byte[] intToBytes(int value) {
		byte[] out = new byte[4];
		int i;
		for(i=0; i<4; i++) {
			// Writes the low byte first, the inverse of readInt; 272 becomes 0x10 0x01 0x00 0x00.
			out[i] = (byte)(value >> (i * 8));
		}
		
		return out;
	}	

	private byte[] encodeChars(char[] c) {
		byte[] b = new byte[c.length * 2];
		int i;
		int index;
		for(i=0; i<c.length; i++) {
			index = i * 2;
			b[index] = (byte)c[i];
			b[index + 1] = (byte)(c[i] >> 8);
		}

		// The output is always 520 zero-padded bytes; a name longer than 260 chars makes arraycopy
		// throw.
		byte[] t = new byte[520]; 
		System.arraycopy(b, 0, t, 0, c.length*2);

		return t;
	}

}
