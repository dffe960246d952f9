/*
 * Summary row for one scheduled task, exchanged with clients as a fixed sequence of fields with no
 * tags. The one-argument read and write carry eight fields; the versioned overloads append
 * taskName and taskGroupName when the client version is 6549 or higher, so both ends must use the
 * same version to stay aligned.
 */
package oz.scheduler;

import java.io.IOException;
import java.io.Serializable;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * Information about a scheduled task
 *
 */
public class ScheduledTask
        implements Serializable
{
    public String taskID = "";
    public String reportName = "";
    public int schedulingType = 0;
    public String schedulingTypeStr = "";
    public String nextRunTimeStr = "";
    public String lastRunTimeStr = "";
    public char status = ' ';
    public String categoryName = "";
    public String taskName = "";
    /**
     * Defaults to /, which stays in place when a stream from an older client omits the group name.
     */
    public String taskGroupName = "/";

    public ScheduledTask()
    {
    }

    /**
     * Reads only the eight base fields; taskName and taskGroupName keep their current values.
     */
    public void read(OZDataInputStream _in)
            throws IOException
    {
        taskID = _in.readString();
        categoryName = _in.readString();
        reportName = _in.readString();
        schedulingType = _in.readInt();
        schedulingTypeStr = _in.readString();
        nextRunTimeStr = _in.readString();
        lastRunTimeStr = _in.readString();
        status = _in.readChar();
    }

    public void read(OZDataInputStream _in, int _clientVersion)
            throws IOException
    {
        taskID = _in.readString();
        categoryName = _in.readString();
        reportName = _in.readString();
        schedulingType = _in.readInt();
        schedulingTypeStr = _in.readString();
        nextRunTimeStr = _in.readString();
        lastRunTimeStr = _in.readString();
        status = _in.readChar();
        // Older clients never send these two strings, and reading them anyway would consume bytes
        // that belong to whatever follows in the stream.
        if (_clientVersion >= 6549)
        {
            taskName = _in.readString();
            taskGroupName = _in.readString();
        }
    }

    public void write(OZDataOutputStream _out)
            throws IOException
    {
        _out.writeString(taskID);
        _out.writeString(categoryName);
        _out.writeString(reportName);
        _out.writeInt(schedulingType);
        _out.writeString(schedulingTypeStr);
        _out.writeString(nextRunTimeStr);
        _out.writeString(lastRunTimeStr);
        _out.writeChar(status);
    }

    /**
     * Must match the versioned read field for field, including the trailing pair at 6549 and
     * above.
     */
    public void write(OZDataOutputStream _out, int _clientVersion)
            throws IOException
    {
        _out.writeString(taskID);
        _out.writeString(categoryName);
        _out.writeString(reportName);
        _out.writeInt(schedulingType);
        _out.writeString(schedulingTypeStr);
        _out.writeString(nextRunTimeStr);
        _out.writeString(lastRunTimeStr);
        _out.writeChar(status);
        if (_clientVersion >= 6549)
        {
            _out.writeString(taskName);
            _out.writeString(taskGroupName);
        }
    }

}
