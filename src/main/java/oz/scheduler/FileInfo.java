/*
 * Describes one directory entry, its name, directory flag, size and modification time, and
 * serializes it as a string, a boolean and two longs; FileUtils.listFiles builds these from
 * java.io.File.
 */
package oz.scheduler;

import java.io.IOException;
import java.io.Serializable;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * File or Directory information
 *
 */
public class FileInfo
    implements Serializable
{

    public boolean isDirectory;
    public String name    = "";
    public long size;
    public long lastModified;

    public FileInfo()
    {
    }

    public void setLastModified(long lastModifiedTime)
    {
        lastModified = lastModifiedTime;
    }

    public void read(OZDataInputStream _in)
        throws IOException
    {
        // Read order, shared with write, puts name before isDirectory, unlike the field
        // declaration order.
        name = _in.readString();
        isDirectory  = _in.readBoolean();
        size = _in.readLong();
        lastModified = _in.readLong();
    }

    public void write(OZDataOutputStream _out)
        throws IOException
    {
        _out.writeString(name);
        _out.writeBoolean(isDirectory);
        _out.writeLong(size);
        _out.writeLong(lastModified);
    }

}
