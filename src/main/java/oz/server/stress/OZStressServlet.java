/*
 * Runs a stress test over HTTP. The url parameter names a properties file, which is loaded into a
 * StressConfig. One StressTester per configured thread is then created and started, and each
 * writes its result row into a shared HTML table in the response. The request thread polls the
 * static StressTester.endCount once a second until it reaches the thread count. It then prints a
 * summary from the static StressResult counters, which createTesters resets before each run;
 * because these are static, overlapping requests share them.
 */
package oz.server.stress;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OZStressServlet extends HttpServlet {

  /**
   * Held on the servlet instance, so each request replaces the config, testers and threads of the
   * previous one.
   */
  private StressConfig config;
  private StressTester[] testers;
  private Thread[] threads;

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  public void destroy() {
    super.destroy();
  }

  public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    System.out.println("stress test start...");
    PrintWriter out = res.getWriter();
    res.setContentType("text/html");
    String address = "";

    try {
      // The container decodes the query as ISO-8859-1, so the bytes are taken back in that charset
      // and re-read as KSC5601 to keep Korean characters in the path. A missing parameter throws a
      // NullPointerException here and ends as an empty address.
      address = new String(req.getParameter("url").getBytes("8859_1"), "KSC5601");
    } catch (Exception e) {
      address = "";
    }
    // With no address, only the usage line is returned and no testers are created.
    if (address.equals("")) {
      this.printUsage(out);
      out.println("<br>Stress test not started...");
      out.close();
      return;
    }

    try {
      // On a load failure the response carries only the error line, and the summary block below is
      // never reached.
      config = StressConfig.loadConfigOrThrow(address);
    } catch (Exception e) {
      out.println("Exception : properties not loaded. Do must be property file check.");
      System.out.println("Exception : properties not loaded. Do must property file check.");
      return;
    }
    System.out.println(".. Configuraion file name is " + address);
    // Opening the path from the url parameter for writing truncates that file before
    // writeProperties fills it.
    PrintStream summaryStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(address)), false);
    config.writeProperties(summaryStream);
    summaryStream.flush();
    summaryStream.close();

    try {
      createTesters(out, config);
      // Testers must exist before startThreads, which indexes threads up to the configured thread
      // count.
      startThreads();
      int testUnitCount = config.getThreadCount();
      try {
        // Each tester raises endCount when its run finishes, so this loop ends once every thread
        // has reported; it has no timeout.
        while (testUnitCount > StressTester.endCount) {
          Thread.sleep(1000);
          System.out.println("StressTester.endCount=" + StressTester.endCount);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } catch (Exception e) {
      e.printStackTrace();
      out.println("Exception :" + e.getMessage());
    } finally {
      if (out != null) {
        out.println("</table>");
        out.println("<font size=3 face=Tahoma>");
        out.println("<br><br><b>::: Stress Test Summary:::</b>");
        out.println("<br><br>");
        // The counts come from the rows toHtmlRow wrote. For example, 10 threads with 7 successful
        // form fetches print 7/10 [70.0%].
        out.println("form file fetch success ratio   : <font color=blue>" + (int) StressResult.formSuccessCount + "/" + config.getThreadCount() + " [" + (StressResult.formSuccessCount * 100.0 / config.getThreadCount()) + "%]</font><br>");
        out.println("data module fetch success ratio : <font color=blue>" + (int) StressResult.dmSuccessCount + "/" + config.getThreadCount() + " [" + (StressResult.dmSuccessCount * 100.0 / config.getThreadCount()) + "%]</font><br>");
        // Averages are total milliseconds over successful fetches only, so 3500 ms over 7
        // successes prints 500.0 msec.
        out.println("average form file fetch time  : <font color=blue>" + (StressResult.totalFormTime / StressResult.formSuccessCount) + " msec</font><br>");
        out.println("average data module fetch time: <font color=blue>" + (StressResult.totalDmTime / StressResult.dmSuccessCount) + " msec</font><br>");
        out.println("</font>");
        out.close();
      }
      System.out.println("Stress Test END...");
    }
  }

  /**
   * Builds the testers and threads without starting them. It first resets the shared counters so a
   * new request starts from zero, and it writes the table header before any thread can add a row.
   */
  private void createTesters(PrintWriter out, StressConfig stressConfig) throws Exception {
    int testUnitCount = config.getThreadCount();
    String[] reportName = config.splitReportNames();
    String[] odiNames = config.splitOdiNames();
    int reportNameSize = reportName.length;
    testers = new StressTester[testUnitCount];
    threads = new Thread[testUnitCount];
    StressResult.formSuccessCount = 0;
    StressResult.totalFormTime = 0;
    StressResult.totalDmTime = 0;
    StressResult.dmSuccessCount = 0;
    StressTester.endCount = 0;

    // Each report is paired with the data module name at the same index, so odiNames needs at
    // least as many entries as reportName.
    for (int i = 0; i < reportName.length; i++) {
      System.out.println(i + "\'th report=" + reportName[i]);
      System.out.println(i + "\'th odiName=" + odiNames[i]);
    }

    out.println("<table width=100% border=1 cellpadding=0 cellspacing=0>");
    String rowStr = StressResult.getHtmlHeader();
    out.println(rowStr);

    for (int i = 0; i < testUnitCount; i++) {
      // Cycles through the report names, so 3 names and 7 threads give the indexes 0, 1, 2, 0, 1,
      // 2, 0.
      int index = i % reportNameSize;
      System.out.println("index=" + index);
      testers[i] = new StressTester(i, reportName[index], odiNames[index], stressConfig, out);
      threads[i] = new Thread(testers[i]);
      System.out.println(i + "th thread created.");
    }
  }

  private void startThreads() throws Exception {
    int testUnitCount = config.getThreadCount();
    for (int i = 0; i < testUnitCount; i++) {
      threads[i].start();
      System.out.println(i + "th thread started.");
    }
  }

  private void printUsage(PrintWriter out) {
    out.println("ex) http://localhost:8080/ozserver/OZStressServlet?url=c:/test.properties");
  }
}
