/*
 * Base class for the scheduler's request messages. It holds the header fields: version and class
 * name, plus id and password fields that the shown read and write leave alone. It also gives
 * subclasses helpers for the wire format. Subclasses override read and write and call super first,
 * so the version and class name come before their own fields. They implement fetchMessage to run
 * the request and write a response. readMe is the entry point that turns an IOException from read
 * into a SchedulerException.
 */
package oz.scheduler.cp.message;

import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.SchedulerException;
import oz.scheduler.cp.IMessageConst;
import oz.util.SortProperties;

abstract public class OZSCHDRequestAbstract {
    public OZSCHDRequestAbstract() {

    }

    private String id = "";

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private String password = "";

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    private String className = "";

    public String getClassName() {
        return this.className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    private int version = 0;

    public int getVersion() {
        return this.version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * @throws      IOException  if the stream has been closed or there
     * 			was an I/O error reading from the stream
     */
    public void read(OZDataInputStream in) throws IOException {
        // The header is the version as an int, then the class name as a string.
        setVersion(in.readInt());
        setClassName(in.readString());
    }

    /**
     * 네트워크를 통해 전달받은 값들을 {@code OZSCHDRequestAbstract} 안에 저장함.
     *
     * @param   in      네트워크 상의 input스트림
     * @throws  SchedulerException     if the stream has been closed or there
     *          was an I/O error reading from the stream
     */
    public void readMe(OZDataInputStream in) throws SchedulerException {
        try {

            read(in);

        } catch (IOException io) {
            // Error code 20701000 is the same code the subclasses use when an IOException escapes
            // fetchMessage.
            throw new SchedulerException(20701000, io.getMessage());
        }
    }

    abstract public void fetchMessage(OZDataOutputStream out) throws SchedulerException, IOException;

    /**
     * 필드값들을 네트워크를 통하여 OZDataOutputStream
     * 에 write 함.
     */
    public void write(OZDataOutputStream out) throws IOException {
        out.writeInt(getVersion());
        out.writeString(getClassName());

        out.writeInt(getVersion());
        out.writeString(getClassName());
    }


    public static String getTypeName(int type) {
        // Scans every field declared on IMessageConst and returns the first int field whose value
        // equals type, formatted as "type : NAME". Any reflection failure is swallowed and the
        // bare number is returned, so a type with no matching constant, such as 999, gives "999".
        Field[] field = IMessageConst.class.getDeclaredFields();
        try {
            for (int i = 0; i < field.length; i++) {
                if (field[i].getType().getName().equalsIgnoreCase("int") && field[i].getInt(IMessageConst.class) == type)
                    return type + " : " + field[i].getName();

            }
        } catch (Exception e) {

        }

        return type + "";
    }

    public void writeProperties(OZDataOutputStream out, SortProperties properties) throws IOException {
        Vector v = properties.propertyNames();
        Vector vector = new Vector();

        // The count written is properties.size(), followed by one key/value string pair for each
        // name from propertyNames. readProperties relies on that count matching the number of
        // pairs that follow. A key with no value is written as an empty string.
        out.writeInt(properties.size());
        String str = "";
        String k = "";
        for (int i = 0; i < v.size(); i++) {
            k = (String) v.elementAt(i);
            str = properties.getProperty(k, "");
            out.writeString(k);
            out.writeString(str);
        }
    }

    public SortProperties readProperties(OZDataInputStream in) throws IOException {

        // Reads the count, then that many key and value strings. A count of zero or less leaves
        // the returned SortProperties empty.
        int count = in.readInt();
        SortProperties property = new SortProperties();
        String str = "", k = "";

        for (int i = 0; i < count; i++) {
            k = in.readString();
            str = in.readString();
            property.setProperty(k, str);
        }
        return property;
    }

    /**
     * 스트림에서 2바이트 문자로 된 파일 이름을 읽어 반환함.
     *
     * @param dis input stream
     * @throws IOException
     */
    public String setFileName(OZDataInputStream dis) throws IOException {

        // The format is an int character count followed by two bytes per character, high byte
        // first; for example, bytes 0x00 0x41 make 'A'.
        int length = dis.readInt(); //read file name
        if (length < 0)
            throw new IOException("Invalid file name length: " + length);
        // The initial capacity is capped at 256 so a large declared length does not allocate up
        // front; the builder grows only as characters arrive.
        StringBuilder name = new StringBuilder(Math.min(length, 256));
        int m, n;
        for (int i = 0; i < length; i++) {
            m = dis.read();
            n = dis.read();

            // read returns -1 at end of stream, so OR-ing the two results is negative if either
            // byte is missing.
            if ((m | n) < 0)
                throw new EOFException();

            name.append((char) ((m << 8) + (n << 0)));
        }

        return name.toString();

    }
}
