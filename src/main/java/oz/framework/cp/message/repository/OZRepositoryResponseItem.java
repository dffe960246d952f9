/*
 * Carries repository item content and metadata in a response: after the envelope an int type code
 * selects the payload, from a bare item id or path to one or many item byte streams with
 * modification times, compression flags and OdiEntry records. Many layouts also depend on the
 * peer's CP version held in the envelope, so read and write branch on both the type and that
 * version. Item bytes read here are mostly framed as a non-negative length followed by raw data,
 * optionally a ZIP archive unpacked in memory. In most time-carrying layouts a modification time
 * of 0 means no stream follows and the stream field stays null.
 */
package oz.framework.cp.message.repository;

import com.ralreto.log4oz.OZLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.odm.OdiEntry;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Item response pack
 * 
 */
public class OZRepositoryResponseItem extends OZCPResponseAbstract implements
		OZRepositoryConst {
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
					+ ".OZRepositoryResponseItem");
	private int type;
	private int itemId;
	/**
	 * Single item stream for the one-item codes; write closes it after flushing, so it serves one
	 * write only.
	 */
	private InputStream inputStream;
	/**
	 * Per-item streams for the multi-item codes; write indexes compressedItems, modifiedTimes,
	 * strLoaclCacheKeys and nLoaclCacheLengths with the same index, so those arrays must be at
	 * least as long as this one for the codes that use them.
	 */
	protected InputStream[] ins;
	private String itemPath;

	public OZRepositoryResponseItem() {
		setClassName("oz.framework.cp.message.repository.OZRepositoryResponseItem");
	}

	public final int getType() {
		return this.type;
	}

	public final void setType(int i) {
		this.type = i;
	}

	public final int getItemId() {
		return this.itemId;
	}

	public final void setItemId(int i) {
		this.itemId = i;
	}

	public final InputStream getInputStream() {
		return inputStream;
	}

	public final void setInputStream(InputStream ins) {
		this.inputStream = ins;
	}

	public final InputStream[] getInputStreams() {
		return ins;
	}

	public final void setInputStreams(InputStream[] ins) {
		this.ins = ins;
	}

	public final String getItemPath() {
		return itemPath;
	}

	public final void setItemPath(String s) {
		this.itemPath = s;
	}

	// has item
	private boolean bHasItem = false;

	public final void setHasItem(boolean isHasItem) {
		this.bHasItem = isHasItem;
	}

	public final boolean getHasItem() {
		return this.bHasItem;
	}

	// ODI list
	protected OdiEntry[] odiList;

	public final void setODIList(OdiEntry[] list) {
		odiList = list;
	}

	public final OdiEntry[] getODIList() {
		return odiList;
	}

	// compressed
	protected boolean compressedItem = false;
	protected boolean[] compressedItems;

	public final boolean getCompressedItem() {
		return compressedItem;
	}

	public final void setCompressedItem(boolean isCompressed) {
		this.compressedItem = isCompressed;
	}

	public final boolean[] getCompressedItems() {
		return compressedItems;
	}

	public final void setCompressedItems(boolean[] isCompressedArray) {
		this.compressedItems = isCompressedArray;
	}

	// times and local cache keys
	protected long modifiedTime = System.currentTimeMillis();
	protected long[] modifiedTimes;
	protected String strLoaclCacheKey;
	protected String[] strLoaclCacheKeys;

	public final long getModifiedTime() {
		return modifiedTime;
	}

	public final void setModifiedTime(long lastModified) {
		this.modifiedTime = lastModified;
	}

	public final long[] getModifiedTimes() {
		return modifiedTimes;
	}

	public final void setModifiedTimes(long[] modifiedTimeArray) {
		this.modifiedTimes = modifiedTimeArray;
	}

	/**
	 * @return Returns the strLoaclCacheKey.
	 */
	public String getLoaclCacheKey() {
		return strLoaclCacheKey;
	}

	/**
	 * @param strLoaclCacheKey
	 *            The strLoaclCacheKey to set.
	 */
	public void setLoaclCacheKey(String strLoaclCacheKey) {
		this.strLoaclCacheKey = strLoaclCacheKey;
	}

	/**
	 * @return Returns the strLoaclCacheKeys.
	 */
	public String[] getLoaclCacheKeys() {
		return strLoaclCacheKeys;
	}

	/**
	 * @param strLoaclCacheKeys
	 *            The strLoaclCacheKeys to set.
	 */
	public void setLoaclCacheKeys(String[] strLoaclCacheKeys) {
		this.strLoaclCacheKeys = strLoaclCacheKeys;
	}

	// length
	protected int nLoaclCacheLength = 0;
	/**
	 * These lengths are written just before each cache-keyed stream and passed to writeStream as
	 * its byte count.
	 */
	protected int[] nLoaclCacheLengths;

	/**
	 * @return Returns the nLoaclCacheLength.
	 */
	public int getLoaclCacheLength() {
		return nLoaclCacheLength;
	}

	public void setLoaclCacheLength(int nStreamLength) {
		this.nLoaclCacheLength = nStreamLength;
	}

	/**
	 * @return Returns the nLoaclCacheLengths.
	 */
	public int[] getLoaclCacheLengths() {
		return nLoaclCacheLengths;
	}

	public void setLoaclCacheLengths(int[] nStreamLengths) {
		this.nLoaclCacheLengths = nStreamLengths;
	}

	/**
	 * Read item stream
	 * 
	 * @param in
	 *            OZDataInputStream
	 * @param compressed
	 *            boolean
	 * @return InputStream
	 */
	private InputStream readItemStream(OZDataInputStream in,
			boolean compressed) throws IOException {
		// Reads exactly length bytes in pieces of at most 8192, since read may return fewer than
		// asked; a length of 20000 takes at least three reads, 8192, 8192 and 3616. The buffer
		// starts at no more than 8192 bytes so a large declared length allocates nothing up front,
		// and an early end raises EOFException instead of returning short data.
		int length = readCount(in);
		ByteArrayOutputStream itemData = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				throw new EOFException("Unexpected end of item data");
			}
			itemData.write(chunk, 0, n);
			remaining -= n;
		}
		byte[] bBuffer = itemData.toByteArray();

		// Compressed data is a ZIP archive; only its first entry is unpacked, fully into memory,
		// and the caller gets the unpacked bytes.
		if (compressed) {
			ZipInputStream zip = new ZipInputStream(
					new ByteArrayInputStream(bBuffer, 0, length));
			zip.getNextEntry();

			int bufferSize = 2048;
			byte[] readBuffer = new byte[bufferSize];
			ByteArrayOutputStream zipData = new ByteArrayOutputStream();
			int len = 0;
			while ((len = zip.read(readBuffer, 0, bufferSize)) != -1) {
				zipData.write(readBuffer, 0, len);
			}
			zip.closeEntry();
			zip.close();
			zipData.flush();
			zipData.close();
			return new ByteArrayInputStream(zipData.toByteArray());
		}
		return new ByteArrayInputStream(bBuffer);
	}

	/**
	 * Guard for every length or count taken from the wire: a negative value ends the read with an
	 * IOException, while 0 is allowed and yields an empty stream or array.
	 */
	private static int readCount(OZDataInputStream in) throws IOException {
		int count = in.readInt();
		if (count < 0) {
			throw new IOException("Invalid length in message: " + count);
		}
		return count;
	}

	/**
	 * Read CP data from the stream.
	 */
	@Override
	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			this.setType(in.readInt());
			// payload layout depends on the response type and the peer's CP version
			switch (type) {
			case 120:
			case 186:
				this.setItemId(in.readInt());
				break;
			case 122:
				// Peers below the first version threshold send a bare length-prefixed stream;
				// newer peers send a modification time first, and the newest pass the data through
				// StreamUtil.readStreamData instead.
				if (env.getCPYourVersion() >= 20040715) {
					modifiedTime = in.readLong();
					if (modifiedTime != 0) {
						if (env.getCPYourVersion() >= 20060526) {
							this.setInputStream(StreamUtil.readStreamData(in));
						} else {
							this.setInputStream(readItemStream(in, false));
						}
					} else {
						this.setInputStream(null);
					}
				} else {
					this.setInputStream(readItemStream(in, false));
				}
				break;
			case 141:
				this.setItemId(in.readInt());
				break;
			case 142:
				// Streams for this code are compressed except for the oldest peers, and only the
				// newest add a leading modification time, where 0 means no item follows.
				if (env.getCPYourVersion() >= 20040630) {
					if (env.getCPYourVersion() >= 20040909) {
						modifiedTime = in.readLong();
						if (modifiedTime != 0) {
							this.setInputStream(readItemStream(in, true));
						} else {
							this.setInputStream(null);
						}
					} else {
						this.setInputStream(readItemStream(in, true));
					}
				} else {
					this.setInputStream(readItemStream(in, false));
				}
				break;
			case 146:
				this.setItemPath(in.readString());
				break;
			case 147:
				if (env.getCPYourVersion() >= 20040715) {
					modifiedTime = in.readLong();
					if (modifiedTime != 0) {
						this.setInputStream(readItemStream(in, false));
					} else {
						this.setInputStream(null);
					}
				} else {
					this.setInputStream(readItemStream(in, false));
				}
				break;
			case 174:
				this.setHasItem(in.readBoolean());
				break;
			case 178: {
				int length = readCount(in);
				// Each OdiEntry reads its own fields from the stream, so entries must be read in
				// order.
				odiList = new OdiEntry[length];
				for (int i = 0; i < length; i++) {
					odiList[i] = new OdiEntry();
					odiList[i].readFrom(in);
				}
				break;
			}
			case 180:
				this.setItemId(in.readInt());
				break;
			case 187:
				// Per item: compression flag, modification time, a has-item flag, then a stream
				// only if the time is nonzero and the flag is true; entries (true, 5, true) and
				// (false, 0, false) give an unpacked stream at index 0 and null at index 1. Older
				// peers send nothing after the type, leaving the arrays untouched.
				if (env.getCPYourVersion() >= 20041025) {
					int length = readCount(in);
					ins = new InputStream[length];
					compressedItems = new boolean[length];
					modifiedTimes = new long[length];
					for (int i = 0; i < length; i++) {
						compressedItems[i] = in.readBoolean();
						if (env.getCPYourVersion() >= 20040715) {
							modifiedTimes[i] = in.readLong();
						} else {
							modifiedTimes[i] = modifiedTime;
						}
						boolean hasItem = in.readBoolean();
						if (modifiedTimes[i] != 0) {
							if (hasItem) {
								ins[i] = readItemStream(in, compressedItems[i]);
							} else {
								ins[i] = null;
							}
						} else {
							ins[i] = null;
						}
					}
				}
				break;
			case 196:
				// The flag is read before the time so the stream reader knows whether to unpack.
				setCompressedItem(in.readBoolean());
				if (env.getCPYourVersion() >= 20040715) {
					modifiedTime = in.readLong();
					if (modifiedTime != 0) {
						this.setInputStream(readItemStream(in, compressedItem));
					} else {
						this.setInputStream(null);
					}
				} else {
					this.setInputStream(readItemStream(in, compressedItem));
				}
				break;
			case 400:
				// Each entry is a modification time followed, when nonzero, by a compressed
				// stream; hasItem is derived from that time rather than read.
				if (env.getCPYourVersion() >= 20041026) {
					int length = readCount(in);
					ins = new InputStream[length];
					modifiedTimes = new long[length];

					for (int i = 0; i < length; i++) {
						modifiedTimes[i] = in.readLong();
						boolean hasItem = modifiedTimes[i] != 0;
						if (modifiedTimes[i] != 0) {
							if (hasItem) {
								ins[i] = readItemStream(in, true);
							} else {
								ins[i] = null;
							}
						} else {
							ins[i] = null;
						}
					}
				}
				break;
			}

		} catch (IOException ioe) {
			logger.error("Error occured during reading Message via network", ioe);
			throw ioe;
		}
	}

	/**
	 * Write CP data to the stream.
	 */
	@Override
	public void write(OZDataOutputStream out) throws IOException {
		try {
			// The class name precedes the envelope while read starts at the envelope.
			out.writeString(getClassName());
			env.write(out);
			out.writeInt(this.getType());
			switch (type) {
			case 120:
			case 186:
				out.writeInt(this.getItemId());
				break;
			case 122:
				if (env.getCPYourVersion() >= 20040715) {
					out.writeLong(modifiedTime);
					if (modifiedTime != 0) {
						if (env.getCPYourVersion() >= 20060526) {
							StreamUtil.writeStreamData(out, getInputStream());
						} else {
							// Peers between the two version thresholds get StreamUtil.writeItem,
							// the newest StreamUtil.writeStreamData, mirroring the read side.
							StreamUtil.writeItem(out, getInputStream());
						}
					}
				} else {
					StreamUtil.writeItem(out, getInputStream());
				}
				break;
			case 141:
				out.writeInt(getItemId());
				break;
			case 142:
				if (env.getCPYourVersion() >= 20040909) {
					out.writeLong(modifiedTime);
					if (modifiedTime != 0) {
						StreamUtil.writeItem(out, getInputStream());
					}
				} else {
					StreamUtil.writeItem(out, getInputStream());
				}
				break;
			case 146:
				out.writeString(getItemPath());
				break;
			case 147:
				if (env.getCPYourVersion() >= 20040715) {
					out.writeLong(modifiedTime);
					if (modifiedTime != 0) {
						StreamUtil.writeItem(out, getInputStream());
					}
				} else {
					StreamUtil.writeItem(out, getInputStream());
				}
				break;
			case 174:
				out.writeBoolean(getHasItem());
				break;
			case 178:
				out.writeInt(odiList.length);
				for (int i = 0; i < odiList.length; i++) {
					odiList[i].writeTo(out);
				}
				break;
			case 180:
				out.writeInt(getItemId());
				break;
			case 187:
				if (env.getCPYourVersion() >= 20041025) {
					out.writeInt(ins.length);
					for (int i = 0; i < ins.length; i++) {
						out.writeBoolean(compressedItems[i]);
						// Newer peers get the time and a presence flag computed from the stream;
						// the body goes out only when the time is nonzero and the stream exists,
						// the same rule read applies.
						if (env.getCPYourVersion() >= 20040715) {
							out.writeLong(modifiedTimes[i]);
							out.writeBoolean(ins[i] != null);
							if (modifiedTimes[i] != 0 && ins[i] != null) {
								StreamUtil.writeItem(out, ins[i]);
							}
						} else {
							out.writeBoolean(ins[i] != null);
							if (ins[i] != null) {
								StreamUtil.writeItem(out, ins[i]);
							}
						}
					}
				}
				break;
			case 196:
				out.writeBoolean(getCompressedItem());
				if (env.getCPYourVersion() >= 20040715) {
					out.writeLong(modifiedTime);
					if (modifiedTime != 0) {
						StreamUtil.writeItem(out, getInputStream());
					}
				} else {
					StreamUtil.writeItem(out, getInputStream());
				}
				break;
			case 400:
				if (env.getCPYourVersion() >= 20041026) {
					out.writeInt(ins.length);
					for (int i = 0; i < ins.length; i++) {
						out.writeLong(modifiedTimes[i]);
						if (ins[i] != null) {
							StreamUtil.writeItem(out, ins[i]);
						}
					}
				}
				break;
			case 401:
				// Like the multi-item layout of code 187, but each present item also carries its
				// local cache key and length, and writeStream is given that length; codes 401 to
				// 405 have no version branch.
				out.writeInt(ins.length);
				for (int i = 0; i < ins.length; i++) {
					out.writeBoolean(compressedItems[i]);
					out.writeLong(modifiedTimes[i]);
					out.writeBoolean(ins[i] != null);
					if (modifiedTimes[i] != 0 && ins[i] != null) {
						out.writeString(strLoaclCacheKeys[i]);
						out.writeInt(nLoaclCacheLengths[i]);
						writeStream(out, ins[i], nLoaclCacheLengths[i]);
					}
				}
				break;
			case 402:
				out.writeInt(ins.length);
				// Unlike code 401, a stream goes out whenever it exists regardless of its time,
				// and no compression or presence flag is written.
				for (int i = 0; i < ins.length; i++) {
					out.writeLong(modifiedTimes[i]);
					if (ins[i] != null) {
						out.writeString(strLoaclCacheKeys[i]);
						out.writeInt(nLoaclCacheLengths[i]);
						writeStream(out, ins[i], nLoaclCacheLengths[i]);
					}
				}
				break;
			case 403:
				// Single-item form of the cache-keyed layout: compression flag, time, then, when
				// the time is nonzero, key, length and stream.
				out.writeBoolean(getCompressedItem());
				out.writeLong(modifiedTime);
				if (modifiedTime != 0) {
					out.writeString(strLoaclCacheKey);
					out.writeInt(nLoaclCacheLength);
					writeStream(out, getInputStream(), nLoaclCacheLength);
				}
				break;
			case 404:
			case 405:
				out.writeLong(modifiedTime);
				if (modifiedTime != 0) {
					out.writeString(strLoaclCacheKey);
					out.writeInt(nLoaclCacheLength);
					writeStream(out, getInputStream(), nLoaclCacheLength);
				}
				break;
			}
			out.flush();
			// Only the single inputStream is closed here, after flushing; the streams in ins are
			// not closed by this method.
			if (inputStream != null) {
				inputStream.close();
			}

		} catch (IOException ioe) {
			logger.error("Error occured in writing Message on network", ioe);
			throw ioe;
		}
	}
}
