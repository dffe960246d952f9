/*
 * Holds an archive header: a file info object, a raw data array, encryption and compression
 * switches, and separate byte blocks for form, data, modi, params, pages and titles. The two
 * switches pack into one flags byte, with bit 0 for encryption and bit 1 for compression. getFlags
 * builds that byte, and setFlags unpacks it. The block setters store the given arrays themselves,
 * without copying.
 */
package com.ralreto.ozz;

public class OzzHeader {

	private FileInfo2 info = new FileInfo2();

	private byte[] data;

	private boolean encrypted = false ;

	private boolean compressed= false;

	private byte[] formBlock;

	private byte[] dataBlock;

	private byte[] modiBlock;

	private byte[] paramBlock;

	private byte[] pageBlock;

	private byte [] titleBlock;

	public void setInfo(FileInfo2 info) {
		this.info = info;
	}

	public FileInfo2 getInfo() {
		return info;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	/**
	 * Only bit 0 is read. Flags 3 and 1 both turn encryption on, while 2 turns it off.
	 */
	public void setEncryptedFromFlags(byte flags){
		this.setEncrypted((flags & 1)!=0);
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public byte getEncryptedFlag(){
		if(encrypted){
			return 1;
		}else{
			return 0;
		}
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	/**
	 * Only bit 1 is read. Flags 2 and 3 turn compression on, while 1 leaves it off.
	 */
	public void setCompressedFromFlags(byte flags){
		this.setCompressed((flags & 2)!=0);
	}

	public boolean isCompressed() {
		return compressed;
	}

	public byte getCompressedFlag(){
		if(compressed){
			return 2;
		}else{
			return 0;
		}
	}

	/**
	 * Encrypted only gives 1, compressed only gives 2, and both give 3.
	 */
	public byte getFlags(){
		return (byte)(getEncryptedFlag() | getCompressedFlag() );
	}

	/**
	 * Both switches are overwritten, so a clear bit turns its switch off. Bits above bit 1 are
	 * ignored.
	 */
	public void setFlags(byte flags){
		this.setEncryptedFromFlags(flags);
		this.setCompressedFromFlags(flags);
	}

	public void setFormBlock(byte[] formBlock) {
		this.formBlock = formBlock;
	}

	public byte[] getFormBlock() {
		return formBlock;
	}

	public void setDataBlock(byte[] dataBlock) {
		this.dataBlock = dataBlock;
	}

	public byte[] getDataBlock() {
		return dataBlock;
	}

	public void setModiBlock(byte[] modiBlock) {
		this.modiBlock = modiBlock;
	}

	public byte[] getModiBlock() {
		return modiBlock;
	}

	public void setParamBlock(byte[] paramBlock) {
		this.paramBlock = paramBlock;
	}

	public byte[] getParamBlock() {
		return paramBlock;
	}
	public void setPageBlock(byte[] pageBlock) {
		this.pageBlock = pageBlock;
	}

	public byte[] getPageBlock() {
		return pageBlock;
	}

	public void setTitleBlock(byte[] titleBlock) {
		this.titleBlock = titleBlock;
	}

	public byte[] getTitleBlock() {
		return titleBlock;
	}

}
