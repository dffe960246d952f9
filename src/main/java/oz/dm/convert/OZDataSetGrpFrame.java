package oz.dm.convert;

import java.util.Vector;

/**
 * The row counts of the data sets of one set group, in order, with the data set the conversion
 * currently stands on.
 */
final class OZDataSetGrpFrame {

    private final Vector frames = new Vector();

    /**
     * Starts on the first data set of the group.
     */
    private int currentPos = 0;

    public void Add(OZDataSetFrame frame) {
        frames.addElement(frame);
    }

    public int GetSize() {
        return frames.size();
    }

    public OZDataSetFrame GetAt(int index) {
        return (OZDataSetFrame) frames.elementAt(index);
    }

    /** Index of the current data set. */
    public int GetCurrentPos() {
        return currentPos;
    }

    public OZDataSetFrame GetCurrentSet() {
        return GetAt(currentPos);
    }

    /** Moves on to the next data set of the group. */
    public void SetNextSet() {
        // Not bounded: past the last set GetCurrentSet throws ArrayIndexOutOfBoundsException, so
        // callers compare GetCurrentPos with GetSize.
        currentPos++;
    }
}
