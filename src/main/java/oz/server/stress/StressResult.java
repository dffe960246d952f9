/*
 * Holds the timings of one tester's two fetches, a form file and then a data module, and formats
 * them as a text line or an HTML table row. Both formatters also add this result to the static
 * success counters and time totals that the summaries read. A fetch counts as a success only when
 * its end time is set and its measured span is not negative.
 */
package oz.server.stress;

import java.text.SimpleDateFormat;
import java.util.Date;

class StressResult {

  /**
   * Shows only minutes, seconds and milliseconds, for example 05:07.042; hours and the date are
   * dropped.
   */
  private SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss.SSS");

  Date formStartTime;
  Date formEndTime;
  Date dmStartTime;
  Date dmEndTime;
  int threadId;
  int resultCode;
  String reportName;
  String odiName;

  long dmTimeDelta;
  long formTimeDelta;
  /**
   * Shared by all instances and threads. The servlet resets them before each run, while the
   * command-line path starts from their initial zeros.
   */
  static double totalFormTime = 0;
  static double formSuccessCount = 0;
  static double totalDmTime = 0;
  static double dmSuccessCount = 0;

  /**
   * Returns -1 when formEndTime is null. Otherwise it returns end minus start in milliseconds, so
   * 10:00.250 to 10:01.000 gives 750, and caches it in formTimeDelta for the counting step.
   */
  long computeFormTimeDelta() {
    if (formEndTime == null || formEndTime == null) {
      return -1;
    }
    formTimeDelta = formEndTime.getTime() - formStartTime.getTime();
    return formTimeDelta;
  }

  /**
   * Works like computeFormTimeDelta for the data module pair, returning -1 if either time is
   * missing.
   */
  long computeDmTimeDelta() {
    if (dmEndTime == null || dmStartTime == null) {
      return -1;
    }
    dmTimeDelta = dmEndTime.getTime() - dmStartTime.getTime();
    return dmTimeDelta;
  }

  /**
   * Column names in the same order and with the same separator as toString, written as the first
   * line after the properties in the result file.
   */
  public static String getSummaryHeader() {
    StringBuffer sb = new StringBuffer();
    sb.append("threadID");
    sb.append(" / ");
    sb.append("reportName");
    sb.append(" / ");
    sb.append("resultCode");
    sb.append(" / ");
    sb.append("formStartTime");
    sb.append(" / ");
    sb.append("formEndTime");
    sb.append(" / ");
    sb.append("formTimeDelte");
    sb.append(" / ");
    sb.append("dmStartTime");
    sb.append(" / ");
    sb.append("dmEndTime");
    sb.append(" / ");
    sb.append("dmTimeDelta");
    return sb.toString();
  }

  /**
   * Header row for the servlet's table, with cells in the same order as toHtmlRow.
   */
  public static String getHtmlHeader() {
    StringBuffer sb = new StringBuffer();
    sb.append("<tr><td width=100>");
    sb.append("threadID");
    sb.append("</td><td width=150>");
    sb.append("reportName");
    sb.append("</td><td width=100>");
    sb.append("resultCode");
    sb.append("</td><td width=100>");
    sb.append("formStartTime");
    sb.append("</td><td width=100>");
    sb.append("formEndTime");
    sb.append("</td><td width=100>");
    sb.append("formTimeDelte");
    sb.append("</td><td width=100>");
    sb.append("dmStartTime");
    sb.append("</td><td width=100>");
    sb.append("dmEndTime");
    sb.append("</td><td width=100>");
    sb.append("dmTimeDelta");
    sb.append("</td>");
    return sb.toString();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(this.threadId);
    sb.append(" / ");
    sb.append(this.reportName);
    sb.append(" / ");
    sb.append(this.resultCode);
    sb.append(" / ");
    sb.append( ( (this.formStartTime == null) ? "null" : timeFormat.format(this.formStartTime)));
    sb.append(" / ");
    sb.append( ( (this.formEndTime == null) ? "null" : timeFormat.format(this.formEndTime)));
    sb.append(" / ");
    // This call also sets formTimeDelta, which the counting below adds to the total.
    sb.append(computeFormTimeDelta());
    sb.append(" / ");
    sb.append( ( (this.dmStartTime == null) ? "null" : timeFormat.format(this.dmStartTime)));
    sb.append(" / ");
    sb.append( ( (this.dmEndTime == null) ? "null" : timeFormat.format(this.dmEndTime)));
    sb.append(" / ");
    sb.append(computeDmTimeDelta());

    // Each call adds to the shared totals again, so formatting one result twice counts it twice.
    if (formEndTime != null && computeFormTimeDelta() >= 0) {
      formSuccessCount++;
      totalFormTime += formTimeDelta;
    }

    if (dmEndTime != null && computeDmTimeDelta() >= 0) {
      dmSuccessCount++;
      totalDmTime += dmTimeDelta;
    }

    return sb.toString();
  }

  /**
   * The lock is on this result only, so it doesn't order updates to the static counters across
   * results. The caller's lock on the writer, held while this runs, keeps those updates one at a
   * time.
   */
  public synchronized String toHtmlRow() {
    StringBuffer sb = new StringBuffer();
    sb.append("<tr><td width=100 align=right>");
    sb.append(this.threadId);
    sb.append("</td><td width=150 align=right>");
    sb.append(this.reportName);
    sb.append("</td><td width=100 align=right>");
    sb.append(this.resultCode);
    sb.append("</td><td width=100 align=right>");
    sb.append( ( (this.formStartTime == null) ? "null" : timeFormat.format(this.formStartTime)));
    sb.append("</td><td width=100 align=right>");
    sb.append( ( (this.formEndTime == null) ? "null" : timeFormat.format(this.formEndTime)));
    sb.append("</td><td width=100 align=right>");
    sb.append(computeFormTimeDelta());
    sb.append("</td><td width=100 align=right>");
    sb.append( ( (this.dmStartTime == null) ? "null" : timeFormat.format(this.dmStartTime)));
    sb.append("</td><td width=100 align=right>");
    sb.append( ( (this.dmEndTime == null) ? "null" : timeFormat.format(this.dmEndTime)));
    sb.append("</td><td width=100 align=right>");
    sb.append(computeDmTimeDelta());
    sb.append("</td>");
    // Counts the same way as toString. A form fetch that threw leaves formEndTime null and is left
    // out of both the count and the total.
    if (formEndTime != null && computeFormTimeDelta() >= 0) {
      formSuccessCount++;
      totalFormTime += formTimeDelta;
    }

    if (dmEndTime != null && computeDmTimeDelta() >= 0) {
      dmSuccessCount++;
      totalDmTime += dmTimeDelta;
    }

    return sb.toString();
  }

}
