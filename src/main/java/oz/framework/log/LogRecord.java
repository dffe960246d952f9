package oz.framework.log;

/**
 * value object
 *
 */
public final class LogRecord {

    /** when */
    private long timestamp;
    /** repeat count after timestamp */
    private int count;
    /** log message */
    private byte[] data;

    /**
     * Returns the timestamp.
     *
     * @return timestamp
     */
    public long getTimestamp() {
        // Time in milliseconds of the first occurrence of this message.
        return timestamp;
    }

    /**
     * Sets the timestamp to <code>timestamp</code>.
     *
     * @param timestamp 설정할 timestamp
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns the count.
     *
     * @return count
     */
    public int getCount() {
        // How many times the same message repeated after the timestamp.
        return count;
    }

    /**
     * Sets the count to <code>count</code>.
     *
     * @param count 설정할 count
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Returns the data.
     *
     * @return data
     */
    public byte[] getData() {
        // Returns the stored array itself, so changes by the caller change this record.
        return data;
    }

    /**
     * Sets the data to <code>data</code>.
     *
     * @param data 설정할 data
     */
    public void setData(byte[] data) {
        // Stores the caller's array as given, without copying.
        this.data = data;
    }
}
