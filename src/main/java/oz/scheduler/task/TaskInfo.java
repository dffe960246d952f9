package oz.scheduler.task;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZDMaker;
import oz.framework.cp.client.OZFrameworkSchedulerAPI;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.holiday.TaskHolidayChecker;
import oz.scheduler.ude.OZSchedulerUserDefinedPostTaskExecute;
import oz.scheduler.ude.OZSchedulerUserDefinedPostTaskExecuteEx;
import oz.scheduler.ude.OZSchedulerUserDefinedPostTaskExecuteOZLog;
import oz.util.SortProperties;
import oz.version.OZSCHEDULERVER;

/**
 * Schedule, state and settings of a single scheduler task.
 */
public class TaskInfo
{
    /**
     * Placeholder prefixes recognised in task argument strings.
     */
    protected static final String token[] = { "$OZ.#P_", "$OZ.#F_USER", "$OZ.#ODIP_", "$OZ.#EXF_" };

    public final String endOfTime = "9999-12-31 23:59:59";

    /**
     * Shared by all instances and reassigned by every constructor, so logging needs at least one
     * TaskInfo to have been created.
     */
    protected static OZLog cat         = null;
    
    private int mode = 0;
    
    private SimpleDateFormat timeFormat;

    /**
     * nowMillis, now and nowCalendar are static: one clock snapshot shared by every task and
     * refreshed only by isScheduledInFuture().
     */
    private static long                nowMillis;
    private static Date                now          = new Date();
    private static Calendar            nowCalendar  = new GregorianCalendar();
    /**
     * Set when a reschedule is requested while the task is running ('R'); setStatus() applies it
     * once the status changes.
     */
    private boolean                    recalcPending;

    private ServerInfo                 serverInfo;
    private String       serverName;
    private String       userName;
    private String       password;
    public  static final String[]      scheduleTypeNames = {"Immediately",
                                    "Once at specific time",
                                    "Periodically" };
    /**
     * Stays null if the holiday checker cannot be obtained; getRunState() then skips the holiday
     * test.
     */
    private TaskHolidayChecker         holidayChecker=null;
    private String                     holidayName = "";
    private char              status;
    private ExecutionTimer             calculator;
    private String                     statusText;
    private Calendar                   nextRun;

    public void setHolidayName(String holidayName)
    {
        // A null name is ignored, so holidayName is never null.
        if (holidayName != null)
        {
            this.holidayName = holidayName;
        }
    }

    public int                         type          = -1;
    private Calendar                   startTime;
    /**
     * Defaults to a far-future end (see the constructor), so periodic tasks without an explicit
     * end never expire.
     */
    private Calendar                   endTime       = Calendar.getInstance();
    /**
     * The offsets use -1 for "not used"; advanceSchedule() picks the first one not equal to -1, in
     * the order day, week, month.
     */
    private int                        dayOffset     = -1;
    private int                        weekOffset    = -1;
    private String                     weekDays;
    private int                        monthOffset   = -1;
    private String                     monthDays;
    private String                     monthDayList;
    /**
     * True when the previous monthly step fell back to the month's last day because the listed day
     * does not exist; the next step then moves straight to a new month.
     */
    private boolean                    monthDayWrapped;
    private String                     timeOfDay;
    private String                     dailyWindow;
    private String                     periodicWindow;

    private boolean                    active;
    private boolean                    paused;
    private String       message;
    private String     subject;
    private String     detail;
    private String       owner;
    private String       creator;
    private boolean                    finished;
    private boolean                    running;
    private boolean                    enabled;
    private String                     group;
    private String                     taskName;
    private int                        retryCount;
    private int                        retryInterval;
    private boolean                    notifyOnSuccess;
    private boolean                    notifyOnFailure;
    private String                     description;
    private long                       scheduledTime;

    public long getScheduledTime()
    {
        return scheduledTime;
    }

    public void setScheduledTime(long scheduledTime)
    {
        this.scheduledTime = scheduledTime;
    }

    private long                       lastExecuted = 0;

    private SortProperties udeProperties;
    private SortProperties extraProperties;

    public long getLastExecuted()
    {
        return lastExecuted;
    }

    public void setLastExecuted(long lastExecuted)
    {
        this.lastExecuted = lastExecuted;
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    public void setRetryCount(int retryCount)
    {
        this.retryCount = retryCount;
    }

    public int getRetryInterval()
    {
        return retryInterval;
    }

    public void setRetryInterval(int retryInterval)
    {
        this.retryInterval = retryInterval;
    }

    public final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public final boolean isEnabled()
    {
        return enabled;
    }

    public final void setGroup(String group)
    {
        this.group = group;
    }

    public final String getGroup()
    {
        return group;
    }

    public final void setTaskName(String taskName)
    {
        this.taskName = taskName;
    }

    public final String getTaskName()
    {
        return taskName;
    }

    public boolean isNotifyOnSuccess()
    {
        return notifyOnSuccess;
    }

    public void setNotifyOnSuccess(boolean notifyOnSuccess)
    {
        this.notifyOnSuccess = notifyOnSuccess;
    }

    public boolean isNotifyOnFailure()
    {
        return notifyOnFailure;
    }

    public void setNotifyOnFailure(boolean notifyOnFailure)
    {
        this.notifyOnFailure = notifyOnFailure;
    }

    private Object udeInstance = null;
    protected String             taskFullFileName;
    protected String             taskFileName;

    public SortProperties getUdeProperties()
    {
        return udeProperties;
    }

    public void setUdeProperties(SortProperties udeProperties)
    {
        this.udeProperties = udeProperties;
        // The user exit class is optional; an empty or missing name leaves udeInstance untouched.
        String userExitClassName = udeProperties.getProperty("ude.classname");
        if (userExitClassName != null && !"".equals(userExitClassName))
        {
            try
            {
                // The class must implement at least one of the three post-execute interfaces. Any
                // failure, including a missing class, is logged and never rethrown, so loading
                // task settings is not aborted.
                udeInstance = Class.forName(userExitClassName).newInstance();
                boolean cast=false;
                if(udeInstance instanceof OZSchedulerUserDefinedPostTaskExecute)
                    cast=true;
                if(udeInstance instanceof OZSchedulerUserDefinedPostTaskExecuteEx)
                    cast=true;
                if(udeInstance instanceof OZSchedulerUserDefinedPostTaskExecuteOZLog)
                    cast=true;
                if(!cast)
                    throw new Throwable("java.lang.ClassCastException: " + userExitClassName +" cannot be cast to OZSchedulerUserDefinedPostTaskExecuteEx or OZSchedulerUserDefinedPostTaskExecute");
            }
            catch (Throwable e)
            {
                cat.error("UDE init error : "+ e.getMessage(), e);
            }
        }
    }

    public SortProperties getExtraProperties()
    {
        return extraProperties;
    }

    public void setExtraProperties(SortProperties extraProperties)
    {
        this.extraProperties = extraProperties;
    }
    
    public Object getUdeInstance()
    {

        return udeInstance;
    }

    public TaskInfo()
    {
        // Assigns the static logger used by every instance.
        cat = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".TaskInfo");
        // A new task starts in status 'W'; getRunState() treats only 'R' and 'P' specially.
        status = 'W';
        nextRun = new GregorianCalendar();
        calculator = new ExecutionTimer();
        timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Month 11 is December in Calendar, giving 9999-12-31 23:59:59 to match endOfTime.
        endTime.set(9999, 11, 31, 23, 59, 59);
        try
        {
            holidayChecker = TaskHolidayChecker.getInstance();
        }
        catch (Exception e)
        {
        }
    }

    public int getMode()
    {
        return mode;
    }

    /**
     * Values 1 to 6 are kept; anything else, including negatives, becomes 0.
     */
    public void setMode(int mode)
    {
        switch (mode)
        {
            case 1:
                this.mode = 1;
                break;
            case 2:
                this.mode = 2;
                break;
            case 3:
                this.mode = 3;
                break;
            case 4:
                this.mode = 4;
                break;
            case 5:
                this.mode = 5;
                break;
            case 6:
                this.mode = 6;
                break;
            default:
                this.mode = 0;
                break;
        }
    }

    public String getReportTag()
    {
        return "[REPORT]";
    }

    public String getCategoryTag()
    {
        return "[CATEGORY]";
    }

    public String getTaskNameTag()
    {
        return "[TASKNAME]";
    }

    public void setTaskNameTag(String taskNameTag)
    {

    }

    public String getGroupNameTag()
    {
        return "[TASKGROUPNAME]";
    }

    public void setGroupNameTag(String taskGroupNameTag)
    {

    }

    /**
     * Refresh the shared current time, truncated to the minute.
     * 
     * @return true if the previously stored time is later than the current time
     */
    public static boolean isScheduledInFuture()
    {
        // Keeps the previous snapshot so a backwards clock jump can be detected: true means the
        // stored time was later than the wall clock.
        nowMillis = now.getTime();
        long newTime = System.currentTimeMillis();
        now.setTime(newTime);
        nowCalendar.setTime(now);
        // Seconds and milliseconds are cleared so the comparisons with nextRun in getRunState()
        // work at minute granularity; equality means the task is due in this minute.
        nowCalendar.set(Calendar.SECOND, 0);
        nowCalendar.set(Calendar.MILLISECOND, 0);
        return nowMillis > newTime;
    }

    /**
     * Retrieve the next scheduled run time as a displayable String.
     * 
     * @return String representing a date/time.
     */
    public String getNextRunString()
    {
        return this.formatCalendar(nextRun);
    }

    /**
     * Format a Calendar as year/month/day/hour/minute.
     */
    private String formatCalendar(Calendar cal)
    {
        // No zero padding and months shifted from 0-based, e.g. 5 March 2024 09:07 gives
        // "2024/3/5/9/7".
        StringBuffer s = new StringBuffer();
        s.append(cal.get(Calendar.YEAR)).append("/");
        s.append(cal.get(Calendar.MONTH) + 1).append("/");
        s.append(cal.get(Calendar.DAY_OF_MONTH)).append("/");
        s.append(cal.get(Calendar.HOUR_OF_DAY)).append("/");
        s.append(cal.get(Calendar.MINUTE));
        return s.toString();
    }

    /**
     * Delete the file backing this task.
     * 
     * @return true if the file was deleted or did not exist.
     */
    public boolean deleteTaskFile()
    {
        // A missing file counts as success, so repeated deletes return true.
        File f = new File(taskFullFileName);
        if (f.exists())
            return f.delete();
        else
            return true;
    }
    
    private static int RUN_NOW_RESULT = 1;
    private static int NOT_DUE_RESULT = 0;
    private static int WAITING_RESULT = -1;

    /**
     * Retrieve an Integer value reflecting the running state of this task.
     * 
     * @return 1 if the task should run now, 0 if it is not due, -1 if it will
     *         not run again.
     */
    public int getRunState()
    {
        // The checks run in a fixed order. A running task is never due again, and an immediate
        // task (type 0) is due whenever it is not running, before any time or holiday test.
        if (status == 'R')
        {
            return NOT_DUE_RESULT;
        }
        if (type == 0)
        {
            return RUN_NOW_RESULT;
        }
        // Only periodic tasks (type 2) expire at endTime.
        if (type == 2 && nowCalendar.after(endTime))
        {
            return WAITING_RESULT;
        }
        if (nowCalendar.before(nextRun))
        {
            return NOT_DUE_RESULT;
        }
        // A missed run time is not executed late. A one-time task (type 1) is finished, while a
        // periodic task advances and is tested again, recursing until nextRun is no longer in the
        // past.
        if (nowCalendar.after(nextRun))
        {
            if (type == 1)
                return WAITING_RESULT;
            advanceSchedule(false);
            return getRunState();
        }
        // A paused task keeps its schedule but is not run; this is only reached when nextRun
        // equals the current minute.
        if (status == 'P')
        {
            return NOT_DUE_RESULT;
        }
        // A holiday skips this minute only; nextRun is not advanced here, so the next call after
        // this minute moves it on.
        if(holidayChecker!=null)
        if(holidayChecker.isHoliday(holidayName, nowCalendar.getTime().getTime()))
        {
            
            return NOT_DUE_RESULT;
        }
        
        return RUN_NOW_RESULT;
    }

    /**
     * The time for this Task to run has possibly changed. Reset the nextRun
     * value, or defer it while the task is running.
     */
    public synchronized void resetNextRun()
    {
        // Recomputing while the task runs would move nextRun under the executor, so the
        // recalculation is deferred until setStatus().
        if (status == 'R')
        {
            recalcPending = true;
            return;
        }
        nextRun.setTime(now);
        computeNextRun();
    }

    /**
     * Compute the next run time starting from the later of the current time and the start time.
     * The schedule is advanced until it is no earlier than the base date.
     */
    public void computeNextRun()
    {
        statusText = "";

        Calendar nowCal = Calendar.getInstance();
        // The schedule starts from whichever is later, now or startTime, so a future start is
        // honoured and a past one does not trigger catch-up runs.
        nextRun = nowCal.after(startTime) ? nowCal : (Calendar) startTime.clone();
        // The base date must be taken before the seconds are cleared and before the first advance
        // moves nextRun.
        Calendar baseCal = computeBaseDate();
        nextRun.set(Calendar.SECOND, 0);
        nextRun.set(Calendar.MILLISECOND, 0);
        // The first call only aligns nextRun to the pattern, such as the time of day or the first
        // listed day, which may lie before the base date; the loop then steps forward until it
        // does not.
        advanceSchedule(true);
        while (baseCal.after(nextRun))
        {
            advanceSchedule(false);
        }
    }

    /*
     * Returns the base date for computing the next run time: the next run time if it falls on or
     * after the start day, otherwise the start date with its time cleared.
     */
    private Calendar computeBaseDate()
    {
        int beginRunYear = startTime.get(Calendar.YEAR);
        int beginRunDayOfYear = startTime.get(Calendar.DAY_OF_YEAR);
        int nextRunYear = nextRun.get(Calendar.YEAR);
        int nextRunDayOfYear = nextRun.get(Calendar.DAY_OF_YEAR);
        Calendar baseCal;
        // When nextRun falls on or after the start day it is itself the base; an earlier day falls
        // back to midnight of the start day.
        if (nextRunYear > beginRunYear)
            baseCal = (Calendar) nextRun.clone();
        else if (nextRunYear == beginRunYear)
        {
            if (nextRunDayOfYear >= beginRunDayOfYear)
                baseCal = (Calendar) nextRun.clone();
            else
            { // Clear time from start date
                baseCal = (Calendar) startTime.clone();
                baseCal.set(Calendar.HOUR, 0);
                baseCal.set(Calendar.MINUTE, 0);
            }
        }
        else
        { // Clear time from start date
            baseCal = (Calendar) startTime.clone();
            baseCal.set(Calendar.HOUR, 0);
            baseCal.set(Calendar.MINUTE, 0);
        }
        // Always clear seconds
        baseCal.set(Calendar.SECOND, 0);
        baseCal.set(Calendar.MILLISECOND, 0);
        return baseCal;
    }

    /**
     * Advance the next scheduled time of this task based on its interval parameters. The date is
     * incremented relative to the previous schedule time.
     * 
     * @param initial true for the first computation of the schedule
     */
    public void advanceSchedule(boolean initial)
    {
        // First the time within the day is set. A window step that stays within the same day
        // returns false, and then the day, week or month is not advanced.
        boolean done = true;
        if (timeOfDay != null && !timeOfDay.equals(""))
            applyTimeOfDay();
        else
        {
            if (dailyWindow != null && !dailyWindow.equals(""))
                done = advanceByDailyWindow(initial);
            else
            {
                if (periodicWindow != null && !periodicWindow.equals(""))
                    done = advanceByPeriodicWindow(initial);
            }
        }
        if (done)
        {
            if (dayOffset != -1)
                advanceByDay(initial);
            else
            {
                if (weekOffset != -1)
                    advanceByWeekday(initial);
                else
                {
                    if (monthOffset != -1)
                    {
                        if (monthDays != null && !monthDays.equals(""))
                            advanceByMonthDay(initial);
                        else
                            advanceByMonthDays(initial);
                    }
                }
            }
        }
    }

    private void advanceByDay(boolean initial)
    {
        // In case of "Daily Monday through Friday"
        if (dayOffset == 0)
        {
            // dayOffset 0 means Monday to Friday. The initial step snaps to Monday of the current
            // week, which may be in the past; computeNextRun() then steps forward.
            if (initial)
            {
                nextRun.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                // Forces the calendar fields to be recomputed
                nextRun.get(Calendar.YEAR);
            }
            else
            {
                // From Friday, adding 1 gives Saturday and 2 more gives Monday; from Saturday, 1
                // gives Sunday and 1 more gives Monday.
                nextRun.add(Calendar.DAY_OF_MONTH, 1);
                int dayOfWeek = nextRun.get(Calendar.DAY_OF_WEEK);
                if (dayOfWeek == Calendar.SATURDAY)
                    nextRun.add(Calendar.DAY_OF_MONTH, 2); // Sunday, Monday
                if (dayOfWeek == Calendar.SUNDAY)
                    nextRun.add(Calendar.DAY_OF_MONTH, 1); // Monday
            }
        }
        else
        {
            // The initial call keeps the current day, and later calls add dayOffset days, e.g. 3
            // for every third day.
            if (!initial)
                nextRun.add(Calendar.DAY_OF_MONTH, dayOffset);
        }
    }

    private void advanceByWeekday(boolean initial)
    {
        int day;

        // weekDays is a string of Calendar DAY_OF_WEEK digits (1 = Sunday to 7 = Saturday), e.g.
        // "246" for Monday, Wednesday, Friday; the digits are expected in ascending order.
        int curDay = nextRun.get(Calendar.DAY_OF_WEEK);
        // curDay + '0' is an int char code, so indexOf looks for the digit character; -1 when the
        // current day is not in the list.
        int weekDayIndex = weekDays.indexOf(curDay + '0');
        if (initial)
            day = weekDays.charAt(0) - '0';
        else
        {
            // After the last listed day the week jumps by weekOffset and restarts at the first
            // listed day.
            if (weekDayIndex == weekDays.length() - 1)
            {
                nextRun.add(Calendar.WEEK_OF_YEAR, weekOffset);
                day = weekDays.charAt(0) - '0';
            }
            else
                day = weekDays.charAt(weekDayIndex + 1) - '0';
        }
        // Setting DAY_OF_WEEK stays within the current calendar week; the get() call applies the
        // change before further field arithmetic.
        nextRun.set(Calendar.DAY_OF_WEEK, day);
        // Forces the calendar fields to be recomputed
        nextRun.get(Calendar.YEAR);
    }

    private void advanceByMonthDay(boolean initial)
    {

        if (!initial)
            nextRun.add(Calendar.MONTH, monthOffset);

        // The "T" form reads the ordinal from character 1 and the weekday digit from character 3;
        // ordinal 5 maps to -1, the last such weekday of the month.
        if (monthDays.charAt(0) == 'T' || monthDays.charAt(0) == 't')
        {
            int day = monthDays.charAt(3) - '0';
            nextRun.set(Calendar.DAY_OF_WEEK, day);
            int mod = monthDays.charAt(1) - '0';
            nextRun.set(Calendar.DAY_OF_WEEK_IN_MONTH, mod == 5 ? -1 : mod);
            nextRun.get(Calendar.YEAR);
        }
        else
        {
            // "LAST" is checked before the numeric parse, which would otherwise throw on it.
            if (monthDays.equalsIgnoreCase("LAST"))
            {
                int lastDay = lastDayOfMonth(nextRun.get(Calendar.YEAR), nextRun
                        .get(Calendar.MONTH));
                nextRun.set(Calendar.DAY_OF_MONTH, lastDay);
            }
            else
            {
                int dayNumber = Integer.parseInt(monthDays);
                int thisMonth = nextRun.get(Calendar.MONTH);
                // A day beyond the month's length rolls into the next month, e.g. 31 in April
                // becomes 1 May, and the loop steps back to 30 April.
                nextRun.set(Calendar.DAY_OF_MONTH, dayNumber);
                // Step back to the last day of the month if the day overflowed
                if (thisMonth != nextRun.get(Calendar.MONTH))
                {
                    do
                    {
                        nextRun.add(Calendar.DAY_OF_MONTH, -1);
                    }
                    while (thisMonth != nextRun.get(Calendar.MONTH));
                }
            }
        }
    }

    private void advanceByMonthDays(boolean initial)
    {

        // monthDayList holds day numbers separated by spaces or commas in ascending order; at
        // least one is required, or nextToken() throws.
        StringTokenizer strtok = new StringTokenizer(monthDayList, " ,");
        int lastMonth = -1;
        int currentDay = nextRun.get(Calendar.DAY_OF_MONTH);
        int thisMonth = nextRun.get(Calendar.MONTH);

        // Initialize to the first day in the list
        int dayNumber = Integer.parseInt(strtok.nextToken());
        int firstDay = dayNumber;

        if (initial)
        {
            // just set to first day of this month
            lastMonth = nextRun.get(Calendar.MONTH);
            nextRun.set(Calendar.DAY_OF_MONTH, firstDay);
        }
        else
        {
            if (!monthDayWrapped)
            {
                boolean wrapped = true; // time for a new month
                while (true)
                {
                    // Takes the first listed day after the current day, e.g. list "10,20" on the
                    // 15th gives the 20th. With no later day the month advances by monthOffset to
                    // the first listed day.
                    if (currentDay < dayNumber)
                    {
                        lastMonth = nextRun.get(Calendar.MONTH);
                        nextRun.set(Calendar.DAY_OF_MONTH, dayNumber);
                        wrapped = false;
                        break;
                    }
                    if (!strtok.hasMoreTokens())
                        break;
                    dayNumber = Integer.parseInt(strtok.nextToken());
                }
                if (wrapped)
                {
                    // Move ahead to the next interval month
                    nextRun.add(Calendar.MONTH, monthOffset);
                    lastMonth = nextRun.get(Calendar.MONTH);
                    nextRun.set(Calendar.DAY_OF_MONTH, firstDay);
                }
            }
            else
            {
                // Move ahead to the next interval month
                nextRun.add(Calendar.MONTH, monthOffset);
                lastMonth = nextRun.get(Calendar.MONTH);
                nextRun.set(Calendar.DAY_OF_MONTH, firstDay);
                monthDayWrapped = false;
            }
        }
        // If requested date does not exist (e.g. Feb 31), move
        // down to last possible day. If this was the same date
        // as the last time, move to the first day of the next interval.
        if (lastMonth != nextRun.get(Calendar.MONTH))
        {
            // Step back into lastMonth
            do
            {
                nextRun.add(Calendar.DAY_OF_MONTH, -1);
            }
            while (lastMonth != nextRun.get(Calendar.MONTH));
            if (initial
                    || currentDay != nextRun.get(Calendar.DAY_OF_MONTH)
                    || thisMonth != nextRun.get(Calendar.MONTH))
            {
                // Indicate that next scheduling should be new month
                monthDayWrapped = true;
            }
            else
            {
                // Move to the first day of the next interval month
                nextRun.add(Calendar.MONTH, monthOffset);
                nextRun.set(Calendar.DAY_OF_MONTH, firstDay);
            }
        }
    }

    private void applyTimeOfDay()
    {
        // Format "H:M", e.g. "14:05"; seconds are not touched.
        int colonPos = timeOfDay.indexOf(':');
        int hour = Integer.parseInt(timeOfDay.substring(0, colonPos));
        nextRun.set(Calendar.HOUR_OF_DAY, hour);
        int minute = Integer.parseInt(timeOfDay.substring(colonPos + 1));
        nextRun.set(Calendar.MINUTE, minute);
    }

    private boolean advanceByDailyWindow(boolean initial)
    {
        // Six numbers: interval hours, interval minutes, window start h:m, window end h:m. For
        // "1:30,09:00-17:00" the window is 540 to 1020 minutes; from 16:00 the next time is 1050,
        // past the end, so it resets to 09:00 and returns true to let the day advance.
        int[] winVal = new int[6];
        StringTokenizer strtok = new StringTokenizer(dailyWindow, ":,-"); // Tokenize the window string
        for (int i = 0; i < 6; ++i)
            winVal[i] = Integer.parseInt(strtok.nextToken());
        int winTime1 = winVal[2] * 60 + winVal[3]; // Minute equivalent of 1st time
        int winTime2 = winVal[4] * 60 + winVal[5]; // Minute equivalent of 2nd time
        // Minutes are not normalised before comparing, so 1 hour 30 becomes 90 minutes of offset.
        int nextTime = (nextRun.get(Calendar.HOUR_OF_DAY) + winVal[0])
                * 60
                + nextRun.get(Calendar.MINUTE) + winVal[1];
        if (initial || winTime1 > nextTime || nextTime > winTime2)
        {
            nextRun.set(Calendar.HOUR_OF_DAY, winVal[2]);
            nextRun.set(Calendar.MINUTE, winVal[3]);
            return true;
        }
        else
        {
            nextRun.add(Calendar.HOUR_OF_DAY, winVal[0]);
            nextRun.add(Calendar.MINUTE, winVal[1]);
            return false;
        }
    }

    private boolean advanceByPeriodicWindow(boolean initial)
    {
        // A list of "H:M" times in ascending order. The initial call takes the first entry; later
        // calls take the first strictly later time and return false so the day stays unchanged.
        StringTokenizer strtok = new StringTokenizer(periodicWindow, ",:");
        int nextHour = 0;
        int nextMinute = 0;
        int firstHour = -1;
        int firstMinute = -1;
        int currentHour = nextRun.get(Calendar.HOUR_OF_DAY);
        int currentMinute = nextRun.get(Calendar.MINUTE);
        while (strtok.hasMoreTokens())
        {
            nextHour = Integer.parseInt(strtok.nextToken());
            nextMinute = Integer.parseInt(strtok.nextToken());
            if (initial) // Use the current date
            {
                nextRun.set(Calendar.HOUR_OF_DAY, nextHour);
                nextRun.set(Calendar.MINUTE, nextMinute);
                return true;
            }
            else
            {
                if (currentHour * 60 + currentMinute < nextHour * 60 + nextMinute)
                {
                    nextRun.set(Calendar.HOUR_OF_DAY, nextHour);
                    nextRun.set(Calendar.MINUTE, nextMinute);
                    return false;
                }
                else if (firstHour == -1) // Save the first time on list to
                {
                    // be used if we change what day.
                    firstHour = nextHour;
                    firstMinute = nextMinute;
                }
            }
        }
        // If users current time is already ahead of the remainder of the
        // time list, we move to the first time on list, which is actually the
        // very next day.
        nextRun.set(Calendar.HOUR_OF_DAY, firstHour);
        nextRun.set(Calendar.MINUTE, firstMinute);
        return true;
    }

    /**
     * Create a scheduler API connection to the configured server.
     * 
     * @param secureMode True if SSL mode is required.
     * @return An OZFrameworkSchedulerAPI connection object.
     */
    public final OZFrameworkSchedulerAPI createSchedulerApi(boolean secureMode)
            throws OZCPException
    {
        OZFrameworkSchedulerAPI dssapi = null;
        // Non-daemon servers are reached by URL, daemon servers by IP and port.
        if (!serverInfo.getIsDaemon())
        {
            dssapi = new OZFrameworkSchedulerAPI(serverInfo.getURL(), userName, password,secureMode);
        }
        else
        {
            dssapi = new OZFrameworkSchedulerAPI(serverInfo.getIP(), serverInfo.getPortNo(), userName, password, secureMode);
        }
        dssapi.getUSL("", "/",null);
        return dssapi;
    }

    /**
     * Create an OZDMaker object connected to the configured server.
     * 
     * @param secureMode True if SSL mode is required.
     * @return An OZDMaker connection object.
     */
    public final OZDMaker createDMaker(boolean secureMode) throws OZCPException
    {
        OZDMaker dssapi = null;
        if (!serverInfo.getIsDaemon())
        {
            dssapi = new OZDMaker(serverInfo.getURL(), userName, password,secureMode);
        }
        else
        {
            dssapi = new OZDMaker(serverInfo.getIP(), serverInfo.getPortNo(), userName, password,secureMode);
        }
        return dssapi;
    }

    /**
     * Construct a message for the current Task state.
     * 
     * @return A String object describing the state.
     */
    public final String getStatusMessage()
    {
        return calculator.getElapsedText();
    }

    public final ServerInfo getServerInfo()
    {
        return serverInfo;
    }

    public final String getServerName()
    {
        return serverName;
    }

    public final String getUserName()
    {
        return userName;
    }

    public final boolean isRunning()
    {
        return running;
    }

    public final boolean isActive()
    {
        return active;
    }

    public final boolean isPaused()
    {
        return paused;
    }

    public final String getMessage()
    {
        return message;
    }
    
    public final String getDescription()
    {
        return description;
    }

    public final String getSubject()
    {
        return subject;
    }

    public final String getDetail()
    {
        return detail;
    }

    public final String getOwner()
    {
        return owner;
    }

    public final String getCreator()
    {
        return creator;
    }

    public final boolean isFinished()
    {
        return finished;
    }

    public final int getType()
    {
        return type;
    }

    public final String getTypeName()
    {
        return scheduleTypeNames[type];
    }
    
    public final String getTaskFullFileName()
    {
        return taskFullFileName;
    }

    public final char getStatus()
    {
        return status;
    }

    public final String getNextRunFormatted()
    {
        return timeFormat.format(nextRun.getTime());
    }

    public final String getStatusText()
    {
        return statusText;
    }

    /**
     * Marks the end of a run, successful or not: the task flows call it where the direct flow
     * calls refreshNextRun, so it also stops the elapsed-time calculator.
     */
    public final void setRunning(boolean running)
    {
        this.running = running;
        refreshNextRun(running);
    }

    public final void setActive(boolean active)
    {
        this.active = active;
    }

    public final void setPaused(boolean paused)
    {
        this.paused = paused;
    }

    public final void setMessage(String message)
    {
        this.message = message;
    }

    public final void setDescription(String description)
    {
        this.description = description;
    }

    public final void setSubject(String subject)
    {
        this.subject = subject;
    }

    public final void setDetail(String detail)
    {
        this.detail = detail;
    }

    public final void setOwner(String owner)
    {
        this.owner = owner;
    }

    public final void setCreator(String creator)
    {
        this.creator = creator;
    }

    public final void setFinished(boolean finished)
    {
        this.finished = finished;
    }

    public final void resetCalculator()
    {
        calculator.start();
    }

    public final void refreshNextRun(boolean forceRecalc)
    {
        // Stops the elapsed-time calculator and rebuilds statusText from the current nextRun.
        calculator.stop(forceRecalc);
        statusText = calculator.formatWithTime(nextRun);
    }

    public final void setServerInfo(ServerInfo serverInfo)
    {
        this.serverInfo = serverInfo;
    }

    public final void setServerName(String serverName)
    {
        this.serverName = serverName;
    }

    public final void setUserName(String userName)
    {
        this.userName = userName;
    }

    public final void setPassword(String password)
    {
        this.password = password;
    }

    public final void setNextRun(Calendar nextRun)
    {
        this.nextRun = nextRun;
    }

    public final void setType(int type)
    {
        this.type = type;
    }

    public final void setDayOffset(int dayOffset)
    {
        this.dayOffset = dayOffset;
    }

    public final void setWeekOffset(int week)
    {
        this.weekOffset = week;
    }

    public final void setWeekDays(String days)
    {
        this.weekDays = days;
    }

    public final void setMonthOffset(int month)
    {
        this.monthOffset = month;
    }

    public final void setMonthDays(String days)
    {
        this.monthDays = days;
    }

    public final void setTimeOfDay(String timeOfDay)
    {
        this.timeOfDay = timeOfDay;
    }

    public final void setDailyWindow(String dailyWindow)
    {
        this.dailyWindow = dailyWindow;
    }

    public final void setStartTime(Calendar startTime)
    {
        this.startTime = startTime;
    }

    public final void setEndTime(Calendar endTime)
    {
        this.endTime = endTime;
    }

    public final void setPeriodicWindow(String periodicWindow)
    {
        this.periodicWindow = periodicWindow;
    }

    public final void setMonthDayList(String monthDayList)
    {
        this.monthDayList = monthDayList;
    }

    public final String[] getParameters()
    {
        return parameters;
    }

    public final void setParameters(String[] parameters)
    {
        this.parameters = parameters;
    }

    public final synchronized void setStatus(char status)
    {
        // Applies a reschedule deferred by resetNextRun() while the task was running, before the
        // new status is stored.
        if (recalcPending)
        {
            nextRun.setTime(now);
            computeNextRun();
            recalcPending = false;
        }
        this.status = status;
    }

    public final void setStatusText(String statusText)
    {
        this.statusText = statusText;
    }

    /**
     * Factory method to create a TaskInfo object using a file name.
     * 
     * @param taskFullFileName The name of the file backing the Task.
     * @return A freshly-created Task object.
     */
    public static TaskInfo fromFile(String taskFullFileName)
    {
        TaskInfo newInfo = new TaskInfo();
        newInfo.setTaskFullFileName(taskFullFileName);
        return newInfo;
    }

    /**
     * Determine whether the Object referenced equals another referenced by a different variable. The
     * backing file name is used as the comparison key.
     * 
     * @param anObject
     *            The other Object to compare to.
     * @return true if the Objects are the same.
     */
    @Override
    public boolean equals(Object anObject)
    {
        if (this == anObject)
        {
            return true;
        }
        if (anObject instanceof TaskInfo)
        {
            // Tasks are equal when their file names match, without the directory, so the same file
            // name in different folders compares equal.
            if (!((TaskInfo) anObject).getTaskFileName().equals(taskFileName))
                return false;
            else
                return true;
        }
        return false;
    }

    /**
     * Replace the first date token of the form $OZ.#D/format/#D$, $OZ.#D/format/#D+days$ or
     * $OZ.#D/format/#D-days$ with the current date shifted by the given number of days and
     * formatted with the given pattern.
     */
    public String expandDateTokens(String commandLineArgs) throws SchedulerException
    {
        if (commandLineArgs == null)
            return null;
        // Only the first date token is replaced. "a $OZ.#D/yyyyMMdd/#D+1$ b" gives "a " plus
        // tomorrow as yyyyMMdd plus " b".
        int dateStartPos = commandLineArgs.indexOf("$OZ.#D/");
        if (dateStartPos == -1)
            return commandLineArgs;
        Calendar calendar = new GregorianCalendar();
        int optEndPos;
        int dateEndPos;
        // optEndPos + 3 is the index of the closing '$' in "/#D$".
        if ((optEndPos = commandLineArgs.indexOf("/#D", dateStartPos)) != -1
                && commandLineArgs.startsWith("/#D$", optEndPos))
            dateEndPos = optEndPos + 3;
        else
        {
            char op;
            if (optEndPos != -1 && commandLineArgs.startsWith("/#D+", optEndPos))
                op = '+';
            else if (optEndPos != -1 && commandLineArgs.startsWith("/#D-", optEndPos))
                op = '-';
            else
                throw new SchedulerException(commandLineArgs
                        + " : can't find '/#D $' or '/#D[op]'");
            dateEndPos = commandLineArgs.indexOf('$', optEndPos);
            if (dateEndPos == -1)
                throw new SchedulerException(commandLineArgs
                        + " : can't find '$' following '/#D[op][num]'");
            try
            {
                int days;
                // The number runs from just past "/#D+" or "/#D-" up to the next '$'; surrounding
                // spaces are trimmed.
                if (op == '+')
                    days = Integer
                            .parseInt(commandLineArgs.substring(optEndPos + 4, dateEndPos).trim());
                else
                    days = -Integer.parseInt(commandLineArgs.substring(optEndPos + 4, dateEndPos)
                            .trim());
                calendar.add(Calendar.DAY_OF_MONTH, days);
            }
            catch (NumberFormatException e)
            {
                throw new SchedulerException(commandLineArgs
                        + " : invalid number format in '/#D[op][num]$'");
            }
        }
        // The pattern is the text between "$OZ.#D/" (7 characters) and the "/#D" marker; an
        // invalid pattern makes SimpleDateFormat throw an unchecked exception.
        SimpleDateFormat sdf = new SimpleDateFormat(commandLineArgs.substring(dateStartPos + 7,
                optEndPos));
        String dateString = sdf.format(calendar.getTime());
        return commandLineArgs.substring(0, dateStartPos) + dateString
                + commandLineArgs.substring(dateEndPos + 1);
    }

    /**
     * Set the file name associated with this task. This routine must be called if the object was
     * created using the default constructor.
     * 
     * @param taskFullFileName
     *            The full path of the task file.
     */
    public final void setTaskFullFileName(String taskFullFileName)
    {
        this.taskFullFileName = taskFullFileName;
        // Keeps only the last path element, which equals() uses as the key.
        taskFileName = new File(this.taskFullFileName).getName();
    }

    public final String getTaskFileName()
    {

        return taskFileName;
    }

    /**
     * currentMonth is 0-based, e.g. (2024, 1) returns 29. Adding a month to day 1 always changes
     * the month, so the loop steps back from the 1st of the next month to the last day of this
     * one.
     */
    public static int lastDayOfMonth(int currentYear, int currentMonth)
    {
        int lastDay = 0;
        Calendar tempCal = new GregorianCalendar();
        tempCal.setLenient(false);
        tempCal.set(currentYear, currentMonth, 1);
        int thisMonth = tempCal.get(Calendar.MONTH);
        tempCal.add(Calendar.MONTH, 1);
        if (thisMonth != tempCal.get(Calendar.MONTH))
        {
            do
            {
                tempCal.add(Calendar.DAY_OF_MONTH, -1);
            }
            while (thisMonth != tempCal.get(Calendar.MONTH));
            lastDay = tempCal.get(Calendar.DAY_OF_MONTH);
        }
        return lastDay;
    }

    /*
     * Names of the task's report, category and group, as the task file gives them; the subclasses
     * that parse more of the file override the accessors below with what they parsed.
     */

    /**
     * The value of a key of the task file, or def when the file has no such key.
     */
    protected String getTaskValue(String key, String def)
    {
        if (udeProperties == null)
            return def;
        return udeProperties.getProperty(key, def);
    }

    /**
     * The report file name(s) of the task; several are separated by ';'.
     */
    public String getReportName()
    {
        return getTaskValue("report_name", "");
    }

    public String getFormName()
    {
        return getReportName();
    }

    public String getEntryName()
    {
        return getReportName();
    }

    public String getReportFileName()
    {
        return getReportName();
    }

    /**
     * The repository category of the report.
     */
    public String getCategoryName()
    {
        return getTaskValue("category_name", "/");
    }

    public String getFormCategory()
    {
        return getCategoryName();
    }

    public String getFormCategoryName()
    {
        return getCategoryName();
    }

    public String getCategory()
    {
        return getCategoryName();
    }

    public String getFolder()
    {
        return getCategoryName();
    }

    public String getReportDir()
    {
        return getCategoryName();
    }

    public String getSubDirectory()
    {
        return getCategoryName();
    }

    /**
     * The task group (the sub directory of the task file), "/" for the top.
     */
    public String getTaskGroupName()
    {
        return getTaskValue("task_group", "/");
    }

    public String getTaskGroup()
    {
        return getTaskGroupName();
    }

    public void setTaskGroup(String group)
    {
        if (udeProperties == null)
            udeProperties = new SortProperties();
        udeProperties.put("task_group", group);
    }

    /**
     * True when the mail body is the exported HTML file.
     */
    public boolean isHtmlMail()
    {
        return "check".equalsIgnoreCase(getTaskValue("html_mail_content", "").trim())
                || "true".equalsIgnoreCase(getTaskValue("html_mail_content", "").trim());
    }

    public String getSchedulingType()
    {
        return type >= 0 && type < scheduleTypeNames.length ? scheduleTypeNames[type] : "";
    }

    /**
     * The exported file names, ';' separated, as far as the task file names them.
     */
    public String getFileNames()
    {
        return getFileName();
    }

    public String getFileName()
    {
        return getReportName();
    }

    /**
     * The directories of the exported files, ';' separated, parallel to getFileNames().
     */
    public String getDirPaths()
    {
        return getDirectory();
    }

    public String getDirectories()
    {
        return getDirPaths();
    }

    public String getDirectory()
    {
        return getCategoryName();
    }

    public String getJobName()
    {
        return getTaskName();
    }

    public String getOwnerName()
    {
        return getOwner();
    }

    private String name = "";
    private String prefix = "";
    private String separator = "/";
    private String pathSeparator = "/";
    private String description2 = "";

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getPrefix()
    {
        return prefix;
    }

    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    public String getSeparator()
    {
        return separator;
    }

    public void setSeparator(String separator)
    {
        this.separator = separator;
    }

    public String getPathSeparator()
    {
        return pathSeparator;
    }

    public void setPathSeparator(String pathSeparator)
    {
        this.pathSeparator = pathSeparator;
    }

    public String getDescription2()
    {
        return description2;
    }

    public void setDescription2(String description2)
    {
        this.description2 = description2;
    }

    public String getTaskFileName2()
    {
        return taskFileName;
    }

    public void setTaskFileName(String taskFileName)
    {
        this.taskFileName = taskFileName;
    }

    /**
     * The task's file, kind, report and properties, for the debug log; the server password is
     * left out.
     */
    public String toDebugString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("task=").append(taskFileName).append(", mode=").append(mode);
        sb.append(", report=").append(getCategoryName()).append('/').append(getReportName());
        sb.append(", group=").append(getTaskGroupName()).append('\n');
        appendDebug(sb, udeProperties);
        appendDebug(sb, extraProperties);
        return sb.toString();
    }

    private static void appendDebug(StringBuffer sb, SortProperties properties)
    {
        if (properties == null)
            return;
        java.util.Vector keys = properties.propertyNames();
        for (int i = 0; i < keys.size(); i++)
        {
            String key = (String) keys.elementAt(i);
            if (key.indexOf("pwd") >= 0 || key.indexOf("password") >= 0)
                continue;
            sb.append(key).append('=').append(properties.getProperty(key)).append('\n');
        }
    }

    /**
     * Reads the program's standard error on a daemon thread and logs each line, so the program
     * cannot block on a full error pipe while its output is read.
     */
    protected static void drainErrorStream(final Process process)
    {
        Thread drain = new Thread() {
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    String line;
                    while ((line = reader.readLine()) != null)
                        cat.info(line);
                    reader.close();
                } catch (IOException e) {
                }
            }
        };
        drain.setDaemon(true);
        drain.start();
    }

    /**
     * A task that only carries the file name, for looking a task up by equals().
     */
    public static TaskInfo taskInfoFromFile(String taskFullFileName)
    {
        return fromFile(taskFullFileName);
    }

    private String[] parameters;
}
