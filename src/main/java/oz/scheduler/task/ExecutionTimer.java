/*
 * Measures wall-clock time between start and stop and renders it as a parenthesised
 * minutes-and-seconds suffix, optionally after a calendar timestamp formatted to minute precision.
 */
package oz.scheduler.task;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ExecutionTimer {
    private long startTime;

    private long endTime;

    private boolean finished;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public ExecutionTimer() {
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void stop(boolean finished) {
        this.finished = finished;
        endTime = System.currentTimeMillis();
    }

    public String getElapsedText() {
        StringBuffer buffer = new StringBuffer();

        long elapsedTime = endTime - startTime;
        int min = (int) (elapsedTime / (60 * 1000));
        // Seconds are cut to hundredths: 125678 ms gives min 2, remainder 5678, 5678/10 = 567,
        // 567/100.0 = 5.67, so the text is " (2m 5.67s)".
        float sec = (float) ((elapsedTime % (60 * 1000)) / 10 / 100.0);

        buffer.append(" (");

        if (min != 0)
            buffer.append(min).append('m').append(' ');

        buffer.append(sec).append('s');

        buffer.append(')');
        return buffer.toString();
    }

    public String formatWithTime(Calendar cal) {
        return dateFormat.format(cal.getTime()) + getElapsedText();
    }
}
