/*
 * Record of one finished task run, with its completion time, success text, form, parameters,
 * scheduling type and error message, exchanged with clients in a versioned layout. Optional fields
 * sit at fixed points: taskGroupName and taskName first and formCategoryName after isSuccessful
 * from client version 6549, and exportFileList before errorMsg from 6548, so both ends must use
 * the same version.
 */
package oz.scheduler;

import java.io.IOException;
import java.io.Serializable;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * A class of result object of task which has been run.
 * At the instance of this class, error message is recorded.
 * 
 */
public class TaskResult
        implements Serializable
{

    public String taskID = "";
    public String completedTime = "";
    public String isSuccessful = "";
    /**
     * Never written to the stream; read derives it from isSuccessful and leaves it unchanged, -1
     * by default, when the lookup fails.
     */
    public int isSuccessfulCode = -1;
    public String formFileName = "";
    public String paramInfo = "";
    public String schedulingType = "";
    public String errorMsg = "";
    public String exportFileList = "";

    public String taskName = "";
    public String taskGroupName = "/";
    public String formCategoryName = "";

    public TaskResult()
    {
    }

    public void read(OZDataInputStream _in, int _clientVersion)
            throws IOException
    {
        // Group name precedes task name here, the reverse of ScheduledTask's order.
        if (_clientVersion >= 6549)
        {
            taskGroupName = _in.readString();
            taskName = _in.readString();
        }

        taskID = _in.readString();
        completedTime = _in.readString();
        isSuccessful = _in.readString();
        try
        {
            // Any exception from the lookup is swallowed so a failing status text does not stop
            // the remaining fields from being read.
            isSuccessfulCode = StatusCodes.getCode(isSuccessful.trim());
        }
        catch (Exception ex)
        {
            //ignore
        }
        
        if (_clientVersion >= 6549)
        {
            formCategoryName = _in.readString();
        }
        
        formFileName = _in.readString();
        paramInfo = _in.readString();
        schedulingType = _in.readString();
        
        // The lower threshold means a 6548 client receives exportFileList but not the names or
        // category.
        if (_clientVersion >= 6548)
        {
            exportFileList = _in.readString();
        }
        errorMsg = _in.readString();
    }

    public void write(OZDataOutputStream _out, int _clientVersion)
            throws IOException
    {
        if (_clientVersion >= 6549)
        {
            _out.writeString(taskGroupName);
            _out.writeString(taskName);
        }

        _out.writeString(taskID);
        _out.writeString(completedTime);
        _out.writeString(isSuccessful);
        
        if (_clientVersion >= 6549)
        {
            _out.writeString(formCategoryName);
        }
        
        _out.writeString(formFileName);
        _out.writeString(paramInfo);
        _out.writeString(schedulingType);

        if (_clientVersion >= 6548)
        {
            _out.writeString(exportFileList);
        }
        
        _out.writeString(errorMsg);
    }
}
