/*
 * A response with no payload of its own: read and write only delegate to the base class, so its
 * wire form is just the shared header.
 */
package oz.scheduler.cp.message;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

public class OZSCHDResponseRemove extends OZSCHDResponseAbstract {

    public OZSCHDResponseRemove() {
        setClassName("oz.scheduler.cp.message.OZSCHDResponseRemove");
    }

    public void read(OZDataInputStream in, int version) throws IOException {
        super.read(in, version);
    }

    public void write(OZDataOutputStream out) throws IOException {
        super.write(out);
    }

}
