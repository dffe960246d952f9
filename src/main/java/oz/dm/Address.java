/*
 * Header record of a data module stream: a prefix string, a version number, a tag and a count,
 * read and written in that fixed order. Read checks the prefix against DEFAULT_PREFIX and the
 * version against VersionInfo.versionArr before reading the rest, so a foreign or unsupported
 * stream fails early with an IOException. Write and WriteRTCache emit the same four fields to
 * different stream types, and the no-argument constructor fills in the defaults with a count of 0.
 */
package oz.dm;

import java.io.IOException;
import java.io.PrintStream;

import oz.dm.stream.DMOutputStream;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;


public class Address {
	public static final String DEFAULT_PREFIX = "OZBINDEDDATAMODULE";
	public static final int DEFAULT_VERSION = VersionInfo.STREAMING;
	public static final String DEFAULT_TAG = "";
	
	private String prefix = null;
	private int version = -1;
	private String tag = null;
	
	/**
	 * The initializer gives -1, but the constructor sets 0 and Read overwrites it with the value
	 * from the stream.
	 */
	private int notHiddenListCount = -1;
	
	public Address() {
		prefix = DEFAULT_PREFIX;
		version = DEFAULT_VERSION;
		tag = DEFAULT_TAG;
		
		notHiddenListCount = 0;
	}

	public String GetPrefix()
	{
		return prefix;
	}

	public int GetVersion()
	{
		return version;
	}

	public String GetTag()
	{
		return tag;
	}

	public int GetNotHiddenListCount()
	{
		return notHiddenListCount;
	}

	public void SetPrefix(String prefix) {
	    this.prefix = prefix;
	}
	
	public void SetVersion(int version) {
	    this.version = version;
	}
	
	public void SetTag(String tag) {
	    this.tag = tag;
	}
	
	public void SetNotHiddenListCount(int notHiddenListCount) {
	    this.notHiddenListCount = notHiddenListCount;
	}
	
	/**
	 * The order prefix, version, tag, count must match Write exactly. If a check fails, the fields
	 * read so far keep their new values, and the stream stops just after the rejected prefix or
	 * version.
	 */
	public void Read(OZDataInputStream dis) throws IOException {
		
	    prefix = dis.readUTF2();
		
	    if( ! DEFAULT_PREFIX.equals(prefix)) 
	        throw new IOException("[OZ Error Code : 150101] It's not SDM file." ); 
		
		version = dis.readInt();
		
        // Any value listed in VersionInfo.versionArr passes; the message reports DEFAULT_VERSION
        // only for reference.
        if( ! isSupportedVersion(version))
            throw new IOException(
                "[OZ Error Code : 150102] " +"Invalid version of OZ Data Module Streaming." 
                + " Expected " + DEFAULT_VERSION + ", but read " + version);
		
		tag = dis.readUTF2();
		notHiddenListCount = dis.readInt();
	}
	
	public void Write(OZDataOutputStream dos) throws IOException
	{
		dos.writeUTF2(prefix);
		dos.writeInt(version);
		dos.writeUTF2(tag);
		dos.writeInt(notHiddenListCount);
	}
	
	/**
	 * Same layout as Write but on a DMOutputStream, so both outputs share one header format.
	 */
	public void WriteRTCache(DMOutputStream dos) throws IOException
      {
        dos.writeUTF2(prefix);
        dos.writeInt(version);
        dos.writeUTF2(tag);
        dos.writeInt(notHiddenListCount);

      }
	
      /**
       * Null strings or a version of zero or below fall back to the defaults, e.g. v = 0 gives
       * DEFAULT_VERSION; the strings are copied with new String.
       */
      public void SetAddress(String p, int v, String t, int count) {
	
         if(p != null) prefix = new String(p);
         else prefix = new String(DEFAULT_PREFIX);
	
         if(v > 0) version = v;
         else version = DEFAULT_VERSION;
	
         if(t != null) tag = new String(t);
         else tag = new String(DEFAULT_TAG);
	
         int rsCount = count;
      }
	
	/**
	 * Linear search of VersionInfo.versionArr; an empty array rejects every version.
	 */
	private boolean isSupportedVersion(int value) {
		int iArr[] = VersionInfo.versionArr;
		
		for( int i = 0; i < iArr.length; i++) {
			if( iArr[i] == value ) {
				return true;
			}
		}
		return false;		
	}
	
	/**
	 * Exact comparison with the stored version, which can differ from DEFAULT_VERSION after Read
	 * or SetVersion.
	 */
	public boolean equalsVersion(int bufferVer) {
		if(bufferVer == this.version)
			return true;
		else
			return false;
	}
	
	public void PrintInfo(PrintStream out)
	{
		out.println();
		out.println("<< Address Info >>");
		out.println("prefix  : " + prefix);
		out.println("version : " + version);
		out.println("tag     : " + tag);
		out.println("notHiddenListCount : " + notHiddenListCount);
		out.println();
	}

	/**
	 * Capital T, so this is not the Object.toString override; it separates lines with <BR> instead
	 * of newlines.
	 */
	public String ToString()
	{
		String temp = null;
		StringBuffer sb = new StringBuffer();

		temp = "<< Address Info >>" + "<BR>";
		sb.append( temp ); 
	
		temp = "prefix: " + prefix + "<BR>";
		sb.append( temp ); 

		temp = "version: " + Integer.toString(version) + "<BR>";
		sb.append( temp );
      
		temp = "tag : " + tag + "<BR>";
		sb.append( temp );

		temp = "notHiddenListCount: " + Integer.toString(notHiddenListCount) + "<BR>";
		sb.append( temp );

		temp = "<BR>";
		sb.append( temp );

		return sb.toString();
	}
}
