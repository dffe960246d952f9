/*
 * Runs one timed fetch sequence per thread: log in, fetch a form file, then fetch a data module
 * with parameters read when the tester is built, recording the times in a StressResult. From the
 * command line, main loads the properties named by the first argument and opens the result file.
 * It then creates and starts one thread per configured count, polls endCount until all have
 * finished and appends a summary. The servlet uses the five-argument constructor instead, which
 * also hands each tester the response writer.
 */
package oz.server.stress;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Date;

import oz.dm.MaxRowsOfSet;
import oz.dm.Parameter;
import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkAPI;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class StressTester implements Runnable {
  private static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Stress-Tester");

  private StressResult result = new StressResult();
  private Parameter[] parameters;
  private PrintWriter out;
  /**
   * Count of finished testers, read by the polling loops. It is volatile so they see updates, and
   * the increments are made under a lock because ++ is not atomic.
   */
  public static volatile int endCount;
  /**
   * Static, so each constructor call replaces the config for every tester.
   */
  private static StressConfig config;
  private static PrintStream resultFile;
  private static StressTester[] testers;
  private static Thread[] threads;

  /**
   * Command-line constructor. It reads the data module's user parameters with their default values
   * up front so that run times only the fetches, and any failure here stops the whole JVM.
   */
  StressTester(int threadId, String reportName, String odiName) {
    result.threadId = threadId;
    result.reportName = reportName;
    result.odiName = odiName;

    try {
      parameters = config.getFrameworkApi(false).getUserParametersWithDefaultValue(odiName, 10000, config.repositoryCategory);
    } catch (Exception ex) {
      ex.printStackTrace();
      System.exit(-1);
    }
  }

  /**
   * Servlet constructor. Unlike the three-argument one, a parameter lookup failure doesn't exit;
   * it counts this tester as ended and leaves parameters null.
   */
  StressTester(int threadId, String reportName, String odiName, StressConfig stressConfig, PrintWriter out) {
    result.threadId = threadId;
    result.reportName = reportName;
    result.odiName = odiName;
    config = stressConfig;
    this.out = out;
    try {
      this.parameters =
        config.getFrameworkApi(false).getUserParametersWithDefaultValue(odiName, 10000, config.
        repositoryCategory);
    } catch (Exception ex) {
      ex.printStackTrace();
      synchronized (this) {
        endCount++;
      }
    }
  }

  public void run() {
    try {
      // Each thread logs in before its fetches, so the login time falls outside both measured
      // spans.
      config.getRepositoryApi(false).loginToServer();
      OZFrameworkAPI api = config.getFrameworkApi(false);
      result.formStartTime = new Date();
      result.formStartTime.setTime(System.currentTimeMillis());
      // The form span covers only this call, and formEndTime is set only if the call returns.
      api.getByteArrayForm(result.reportName, config.repositoryCategory);
      result.formEndTime = new Date();
      result.formEndTime.setTime(System.currentTimeMillis());
      result.dmStartTime = new Date();
      result.dmStartTime.setTime(System.currentTimeMillis());
      // The data module span uses the client type, fetch mode and server type from the config. If
      // this call throws, dmEndTime stays unset and the fetch is not counted.
      api.getDataModule(result.odiName, config.repositoryCategory, parameters, false, false,config.dmClientType,config.dmFetchMode,new String[0],new MaxRowsOfSet[0],config.dmServerType).GetSize();
      result.dmEndTime = new Date();
      result.dmEndTime.setTime(System.currentTimeMillis());

    } catch (java.io.IOException ex) {
      // An IOException is recorded as a failed form fetch.
      result.formEndTime = null;
      ex.printStackTrace();;
      logger.error(ex.getMessage());;
    } catch (oz.framework.cp.OZCPException ex) {
      // An OZCPException is recorded as a failed data module fetch. Other exception types still
      // run the finally block and then end the thread.
      result.dmEndTime = null;
      ex.printStackTrace();;
      logger.error(ex.getMessage());;
    } finally {
      try {
        // toString counts the successes, so the rows are written one at a time
        synchronized (resultFile) {
          resultFile.println(result);
        }
      } catch (Exception e) {}
      try {
        // Only testers from the servlet constructor have out set. Command-line testers leave it
        // null and report only to the result file.
        if (out != null) {
          synchronized (out) {
            out.println(result.toHtmlRow());
          }
        }
      } catch (Exception E) {}
      // The increment comes last, after both writes, so a waiting loop cannot print the summary
      // before this row's counts are added.
      synchronized (StressTester.class) {
        System.out.println("endcount==" + ++endCount);
      }
    }
  }

  public static void main(String[] args) throws IOException {
    initFromArgs(args);
    try {
      createTesters();
      startThreads();

      int testUnitCount = config.getThreadCount();

      try {
        // Waits, with no timeout, until every thread has raised endCount.
        while (testUnitCount > endCount) {
          Thread.sleep(1000);
        }
      } catch (Exception e) {
        e.printStackTrace();
        logger.error("", e);
      }
    } finally {
      if (resultFile != null) {
        resultFile.println("\n\n<<Stress Test Summary>>");
        resultFile.println( "");
        resultFile.println("form file fetch success ratio   : " + (int) StressResult.formSuccessCount + "/" + config.getThreadCount() + " [" + (StressResult.formSuccessCount * 100.0 / config.getThreadCount()) + "%]");
        resultFile.println("data module fetch success ratio : " + (int) StressResult.dmSuccessCount + "/" + config.getThreadCount() + " [" + (StressResult.dmSuccessCount * 100.0 / config.getThreadCount()) + "%]");
        // Averages cover successful fetches only, so 4200 ms over 6 successes prints 700.0 msec.
        resultFile.println("average form file fetch time  : " + (StressResult.totalFormTime / StressResult.formSuccessCount) + " msec");
        resultFile.println("average data module fetch time: " + (StressResult.totalDmTime / StressResult.dmSuccessCount) + " msec");
        resultFile.close();
      }
      logger.info("END.");
    }
  }

  private static void startThreads() {
    int testUnitCount = config.getThreadCount();
    for (int i = 0; i < testUnitCount; i++) {
      threads[i].start();
      logger.info(i + "th thread started.");
    }
  }

  /**
   * Uses the same round-robin assignment of report names as the servlet. The header line goes into
   * the file before any thread writes its row.
   */
  private static void createTesters() {
    int testUnitCount = config.getThreadCount();
    String[] reportName = config.splitReportNames();
    String[] odiNames = config.splitOdiNames();
    int reportNameSize = reportName.length;
    testers = new StressTester[testUnitCount];
    threads = new Thread[testUnitCount];

    String rowStr = StressResult.getSummaryHeader();
    resultFile.println(rowStr);

    for (int i = 0; i < testUnitCount; i++) {
      int index = i % reportNameSize;
      testers[i] = new StressTester(i, reportName[index], odiNames[index]);
      threads[i] = new Thread(testers[i]);
      logger.info(i + "th thread created.");
    }
  }

  /**
   * The properties path must be the first argument; without it the usage line is printed and the
   * JVM exits with status 1.
   */
  private static void initFromArgs(String[] args) throws IOException {
    if (args.length == 0) {
      printUsage();
      System.exit(1);
    }

    config = StressConfig.loadConfig(args[0]);
    logger.info(".. Configuraion file name is " + args[0]);
    // Autoflush is off, so rows reach the file when the buffer flushes or when main closes the
    // stream.
    resultFile = new PrintStream(new BufferedOutputStream(new FileOutputStream(config.getResultFilename())), false);
    // The properties go at the top of the result file, ahead of the header that createTesters
    // adds.
    config.writeProperties(resultFile);
    resultFile.flush();
  }

  private static void printUsage() {
    System.out.println("ex) StressTester.bat c:\\test.properties");
  }
}
