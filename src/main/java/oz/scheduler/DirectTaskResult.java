package oz.scheduler;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * Fields shared by the results of direct export and print tasks, sent back to the client in the
 * control response.
 */
public class DirectTaskResult implements Serializable
{
    public String taskID = "";
    public String taskName = "";
    /**
     * The default is the root group "/", not an empty string.
     */
    public String taskGroupName = "/";
    public String formName = "";
    public String formCategoryName = "";
    public boolean isSuccessful = false;
    public String completedTime = "";
    /** Whole seconds the task took, as text. */
    public String executeTime = "";
    public String errorMessage = "";

    public DirectTaskResult() {
    }

    /**
     * Sets completedTime from a clock value in milliseconds, as "yyyy-MM-dd HH:mm:ss".
     */
    public void setCompletedTimeConvert(long time) {
        // Formatted in the JVM's default time zone. A new formatter is made on every call because
        // SimpleDateFormat is not thread-safe.
        completedTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    /**
     * The fields are read in exactly the order write puts them, so a change to one method must be
     * made to the other too.
     */
    public void read(OZDataInputStream in, int version) throws IOException {
        taskID = in.readString();
        taskName = in.readString();
        taskGroupName = in.readString();
        formName = in.readString();
        formCategoryName = in.readString();
        isSuccessful = in.readBoolean();
        completedTime = in.readString();
        executeTime = in.readString();
        errorMessage = in.readString();
    }

    public void write(OZDataOutputStream out, int version) throws IOException {
        out.writeString(taskID);
        out.writeString(taskName);
        out.writeString(taskGroupName);
        out.writeString(formName);
        out.writeString(formCategoryName);
        out.writeBoolean(isSuccessful);
        out.writeString(completedTime);
        out.writeString(executeTime);
        out.writeString(errorMessage);
    }
}
