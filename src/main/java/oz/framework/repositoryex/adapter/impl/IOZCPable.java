package oz.framework.repositoryex.adapter.impl;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * A repository info that reads and writes itself on the protocol's streams.
 */
public interface IOZCPable
{
    /**
     * read must take the fields in the order write puts them.
     */
    public void read(OZDataInputStream in) throws IOException;

    public void write(OZDataOutputStream out) throws IOException;
}
