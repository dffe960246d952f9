package oz.dm.convert;

import java.io.PrintStream;

/**
 * DataSet의 row 수만 담는 class.
 */
final class OZDataSetFrame {

    /**
     * Holds the row count given at construction; nothing here changes it afterwards.
     */
    private int rowCount;

    /**
     * Creates a new <code>OZDataSetFrame</code> instance.
     *
     * @param rowCount row 수
     */
    public OZDataSetFrame(int rowCount) {
        this.rowCount = rowCount;
    }


    /**
     * row 수를 반환한다.
     *
     * @return a <code>int</code> value
     */
    public int GetRowCount() {
        return this.rowCount;
    }

    /**
     * row 수를 출력한다.
     *
     * @param os a <code>PrintStream</code> value
     */
    public void PrintInfo(PrintStream os) {
        os.println("row count : " + this.rowCount);
    }

}
