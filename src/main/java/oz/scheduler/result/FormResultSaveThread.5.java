package oz.scheduler.result;
import com.ralreto.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import oz.dm.Parameter;
import oz.framework.api.IReportInfo;
import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZDMaker;
import oz.framework.log.OZLogManager;
import oz.scheduler.ExecutionState;
import oz.scheduler.main.LogConfigurator2;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.task.ParameterSet;
import oz.scheduler.task.ReportEntry;
import oz.scheduler.task.TaskDefinition;
import oz.scheduler.task.TaskInfo;
import oz.scheduler.ude.OZUDEPostTarget;
import oz.scheduler.udl.OZEndTarget;
import oz.scheduler.udl.OZExecuteTarget;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.util.archive.PathNormalizer;
import oz.version.OZSCHEDULERVER;

public class FormResultSaveThread extends java.lang.Thread implements OZUDEPostTarget, OZEndTarget, OZExecuteTarget {
  static OZLog log = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".FormResultSaveThread");
  private static OZLog monitorLog = OZLogManager.getLogger("scheduler_monitor");

  TaskInfo task;
  private Vector exportFiles = null; // Vector of ReportEntry

  // key identifying the exported report in the monitor log
  String key = "";
  static Hashtable registry = new Hashtable();

  private Hashtable byteArrays = null;

  private String lastDetail = "";

  private String executionMode = "";
  private String ozePath = "";

  /**
   * Changes props in place and returns the same object.
   */
  private SortProperties normalizeFetchProperties(SortProperties props) {
    // a concurrent fetch with a normal client DM is not supported, so the client DM type is switched to memory
    String fetchMode = null;
    String clientdmType = null;
    Enumeration enumName = null;
    enumName = props.propertyNames().elements();
    String key = null;
    String subKey = null;
    while (enumName.hasMoreElements()) {
      key = (String) enumName.nextElement();
      // Every fetch-type key is checked against every client DM type key, not just the one with
      // the same prefix, so one concurrent fetch type switches all normal client DM types to
      // memory.
      if (!key.toLowerCase().endsWith(".fetchtype")) continue;
      // A missing value counts as batch, so only an explicit "concurrent" triggers the switch.
      fetchMode = props.getProperty(key, "batch");
      Enumeration enumName2 = props.propertyNames().elements();
      while (enumName2.hasMoreElements()) {
        subKey = (String) enumName2.nextElement();
        if (subKey.toLowerCase().endsWith(".clientdmtype")) {
          clientdmType = props.getProperty(subKey, "memory");
          if (fetchMode.equalsIgnoreCase("concurrent")
              && clientdmType.equalsIgnoreCase("normal")) {
            props.setProperty(subKey, "memory");
            log.debug("FETCH_MODE='CONCURRENT' AND CLIENTDMTYPE='NORMAL' does not supported.");
            log.debug("CLIENTDMTYPE value is converted 'MEMORY'.");
          }
        }
      }
    }

    return props;
  }

  private String buildChildList(String cmd, String defaultValue, String monitorCmd) {
    StringBuffer sb = new StringBuffer(defaultValue + "=");
    String childCmd = "";
    // A command starting with "child" collects the formats of entries whose output type begins
    // with that command plus a dot, e.g. "child1" matches "child1.pdf" but not "child10.pdf".
    if (cmd.startsWith("child")) {
      childCmd = cmd + ".";
      for (int i = 0; i < this.exportFiles.size(); i++) {
        ReportEntry entry = (ReportEntry) this.exportFiles.elementAt(i);
        if (entry.getOutputType().startsWith(childCmd)) {
          sb.append(entry.getFormat() + "/");
        }
      }
    }
    else {
      childCmd = "";
      for (int i = 0; i < this.exportFiles.size(); i++) {
        ReportEntry entry = (ReportEntry) this.exportFiles.elementAt(i);
        // Only entries whose output type has no dot are taken here; since childCmd is empty the
        // startsWith test always passes, so dotted (child) entries are left out.
        if (entry.getOutputType().indexOf(".") < 0 && entry.getOutputType().startsWith(childCmd)) {
          sb.append(entry.getFormat() + "/");
        }
      }
    }

    String value = sb.toString();
    // Drops the trailing separator, so two matching formats "pdf" and "xls" with default "fmt"
    // give "fmt=pdf/xls^OZSEP^"; with no match the result is "fmt=^OZSEP^".
    if (value.endsWith("/")) {
      value = value.substring(0, value.length() - 1);
    }
    return value + "^OZSEP^";
  }

  private void exportOzd(TaskDefinition taskDef, Vector exportFiles, Parameter[] taskParams) throws OZCPException, IOException {

    BufferedInputStream input = null;
    BufferedOutputStream output = null;

    ReportEntry entry = null;
    // find the last ozd export entry
    for (int i = exportFiles.size() - 1; i > -1; i--) {
      entry = (ReportEntry) exportFiles.elementAt(i);
      if (entry.getFormat().equalsIgnoreCase("ozd")) {
        break;
      }
      else {
        entry = null;
      }
    }

    // The list is cleared even when no ozd entry is found, so the caller's list is left empty
    // before the exception is thrown.
    exportFiles.removeAllElements();
    if (entry == null) {
      throw new OZCPException("NO ozd export info.");
    }
    // After this the list holds exactly the one ozd entry being exported.
    exportFiles.add(entry);

    //export
    this.key = this.task.getTaskFileName() + "/" + this.task.getReportDir() + "/" + this.task.getReportName();

    try {
      StringBuffer sb = new StringBuffer();
      sb.append("[ " + this.task.getTaskFileName() + "]\n");
      sb.append(taskDef.toDebugString());

      OZDMaker client = taskDef.createMaker(true);

      //USL
      client.getUSL("", "/", null);
      sb.append(Parameter.toString(taskParams));

      //params
      String name = "";
      String value = "";
      int index = 0;
      for (int i = 0; i < taskParams.length; i++) {
        index = taskParams[i].name.indexOf(".");
        if (index < 0) {
          continue;
        }

        name = taskParams[i].name.substring(0, index);
        value = taskParams[i].name.substring(index + 1);
        if (name.equalsIgnoreCase("[FORM]")) {
          client.addParameter(value, taskParams[i].value);
        }
        else {
          client.addODIParameter(name, value, taskParams[i].value);
        }
      }

      //export
      String content = entry.contentBuffer.toString();

      StringTokenizer st = new StringTokenizer(content, "\n");
      String token = "";
      String key = "";

      int equalIndex = -1;

      // Memo stays allowed unless the content sets it to something other than "true".
      boolean bMemoAllowed = true;
      String password = "";
      while (st.hasMoreTokens()) {
        token = st.nextToken();
        // The last '=' splits the line, so a value may not contain '=' but a key may; lines with
        // no '=' or a leading '=' are skipped.
        equalIndex = token.lastIndexOf("=");
        if (equalIndex < 1) {
          continue;
        }
        key = token.substring(0, equalIndex).toLowerCase();
        // Keys are matched by suffix after lower-casing, so any prefixed key ending in
        // "memoallowed" or "password" applies; a later matching line overrides an earlier one.
        if (key.endsWith("memoallowed")) {
          bMemoAllowed = token.substring(equalIndex + 1).equalsIgnoreCase("true");
        }

        if (key.endsWith("password")) {
          password = token.substring(equalIndex + 1);
        }
      }

      // the password value is kept out of the logged text
      sb.append((password.length() > 0 ? content.replace(password, "****") : content) + "\n");

      client.setMemoAllowed(bMemoAllowed);
      client.setPassword(password);

      if (PropertiesManager.isExecuteDebug()) {
        sb.append("END ------");
        this.log.debug(sb.toString());
      }

      // Request Parameter Setting
      Parameter[] arrFormParams = taskDef.getRequestParameters();
      for (int i = 0; i < arrFormParams.length; i++) {
        client.addODIParameter(taskDef.getOdiName(), arrFormParams[i].name,
            arrFormParams[i].value);
      }

      // FRAMEWORKURL Setting
      Vector propKeys = taskDef.getConnectionProperties().propertyNames();
      for (int i = 0; i < propKeys.size(); i++) {
        String propName = (String) propKeys.get(i);
        // The connection name is the property name up to its last dot, e.g. "db1.frameworkurl"
        // gives "db1", whose character set is read from "db1.characterset".
        if (propName.endsWith("frameworkurl")) {
          String postfixName = propName.substring(0, propName.lastIndexOf("."));
          client.setFrameworkURL(postfixName, taskDef.getConnectionProperties().getProperty(propName),
              taskDef.getConnectionProperties().getProperty(postfixName + ".characterset"));
        }

      }

      InputStream is = null;
      // The shorter call is used only when there are neither extra arguments nor properties.
      if (taskDef.getExtraArgs().length == 0 && taskDef.getProperties().size() == 0) {
        is = client.getOZD(taskDef.getTaskName2(), taskDef.getCategory());
      }
      else {
        is = client.getOZD(taskDef.getTaskName2(), taskDef.getCategory(), taskDef.getExtraArgs(), taskDef.getProperties());
      }

      input = new BufferedInputStream(is);
      // The file is written as exportName inside the entry's output directory.
      String outputFileName = entry.outputFile.getAbsolutePath() + "/" + entry.exportName;
      output = new BufferedOutputStream(new FileOutputStream(outputFileName));

      byte[] buffer = new byte[2048];
      int size = -1;
      // Copies until end of stream; read returns -1 at the end, and a zero-length read is written
      // as nothing and the loop goes on.
      while ( (size = is.read(buffer)) > -1) {
        output.write(buffer, 0, size);
      }

      output.flush();

    }

    catch (OZCPException oe) {
      // The client exception is replaced by one naming the export file, so the original message is
      // not passed on.
      throw new OZCPException("[" + entry.exportName + "] is not exported properly");
    }
    catch (IOException ie) {
      throw ie;
    }

    finally {
      // Each stream is closed on its own and close errors are ignored, so a failure closing input
      // does not stop output from being closed.
      if (input != null) {
        try {
          input.close();
        }
        catch (Exception e) {
        }
      }
      if (output != null) {
        try {
          output.close();
        }
        catch (Exception e) {
        }
      }

    }

  }

  /**
   * Chained form of exportOzd: the first report comes from the set itself and each later one from
   * the child set "child1", "child2" and so on.
   */
  private void exportChainedOzd(ParameterSet set, Vector exportFiles, Parameter[] taskParams) throws OZCPException, IOException {
    BufferedInputStream input = null;
    BufferedOutputStream output = null;

    ReportEntry entry = null;

    //OZD Export
    for (int i = exportFiles.size() - 1; i > -1; i--) {
      entry = (ReportEntry) exportFiles.elementAt(i);
      if (entry.getFormat().equalsIgnoreCase("ozd")) {
        break;
      }
      else {
        entry = null;
      }
    }

    exportFiles.removeAllElements();
    if (entry == null) {
      throw new OZCPException("NO ozd export info.");
    }
    exportFiles.add(entry);

    //export
    StringBuffer sb_keyName = new StringBuffer();
    sb_keyName.append(task.getTaskFileName());
    ExecutionState eState = ServerContext.state;


    try {
      StringBuffer sb = new StringBuffer();
      sb.append("[ " + this.task.getTaskFileName() + "]\n");
      sb.append(set.toDebugString());
      OZDMaker client = set.createMaker(true);
      //USL
      client.getUSL("", "/", null);

      // The file and directory lists are parallel; index i of each names the same report, so both
      // must have at least as many elements as the loop reaches.
      String[] arrFiles = StringUtil2.tokenize(set.getFileNames(), ";");
      String[] arrDir = StringUtil2.tokenize(set.getDirPaths(), ";");

      this.addReport(client, set, sb, arrFiles[0], arrDir[0]);

      // Index 0 is added before the loop, so the loop starts at 1 and the child names are numbered
      // from 1.
      for (int i = 1; i < set.computeBaseDate(); i++) {
        this.addReport(client, set.getOrCreateChild("child" + i), sb, arrFiles[i], arrDir[i]);

        // key of the chained reports for the monitor log
        sb_keyName.append("/");
        sb_keyName.append(arrDir[i]);
        sb_keyName.append("/");
        sb_keyName.append(arrFiles[i]);
        sb_keyName.append(";");

      }

      this.key = PathNormalizer.normalize(sb_keyName.toString());

      //export
      String content = entry.contentBuffer.toString();

      StringTokenizer st = new StringTokenizer(content, "\n");
      String token = "";
      String key = "";
      int equalIndex = -1;

      boolean bMemoAllowed = true;
      String password = "";
      while (st.hasMoreTokens()) {
        token = st.nextToken();
        equalIndex = token.lastIndexOf("=");
        if (equalIndex < 1) {
          continue;
        }
        key = token.substring(0, equalIndex).toLowerCase();
        if (key.endsWith("memoallowed")) {
          bMemoAllowed = token.substring(equalIndex + 1).equalsIgnoreCase("true");
        }

        if (key.endsWith("password")) {
          password = token.substring(equalIndex + 1);
        }
      }

      // the password value is kept out of the logged text
      sb.append((password.length() > 0 ? content.replace(password, "****") : content) + "\n");

      client.setMemoAllowed(bMemoAllowed);
      client.setPassword(password);

      if (PropertiesManager.isExecuteDebug()) {
        sb.append("END ------");
        this.log.debug(sb.toString());
      }

      // The monitor line is written only for these four flag values.
      if (LogConfigurator2.pointFlags == 2
          || LogConfigurator2.pointFlags == 3
          || LogConfigurator2.pointFlags == 6
          || LogConfigurator2.pointFlags == 7)
        monitorLog.info(buildMemoryStatus(this.key, "EXE",
            getConcurrentCount(),
            getWaitQueueCount()));

      // The mode and detail are set before the trace target is registered, so the callbacks can
      // read them.
      this.executionMode = "EXE";

      this.lastDetail = sb.toString();

      // Registers this thread as the trace target right before the export request that it is meant
      // to follow.
      PropertiesManager.setTraceUDL(this);

      InputStream is = client.getOZD();

      input = new BufferedInputStream(is);
      String outputFileName = entry.outputFile.getAbsolutePath() + "/" + entry.exportName;
      output = new BufferedOutputStream(new FileOutputStream(outputFileName));

      byte[] buffer = new byte[2048];
      int size = -1;
      while ( (size = is.read(buffer)) > -1) {
        output.write(buffer, 0, size);
      }

      output.flush();

    }

    catch (OZCPException oe) {
      throw new OZCPException("[" + entry.exportName + "] is not exported properly");
    }
    catch (IOException ie) {
      throw ie;
    }

    finally {
      if (input != null) {
        try {
          input.close();
        }
        catch (Exception e) {
        }
      }
      if (output != null) {
        try {
          output.close();
        }
        catch (Exception e) {
        }
      }

    }

  }

  private void addReport(OZDMaker client, ParameterSet set, StringBuffer sb
      , String filename, String dir) throws OZCPException {
    // Each report gets its own info object, and its parameters, commands, variables and framework
    // URLs go to that report rather than to the whole client.
    IReportInfo info = client.addReport(dir, filename, set.applyTimeOfDay());

    Parameter[] taskParams = set.getParameters2();
    sb.append(Parameter.toString(taskParams));

    String name = "";
    String value = "";
    int index = 0;
    for (int i = 0; i < taskParams.length; i++) {
      // Parameters without a dot in the name are ignored; the part before the first dot picks the
      // target and "[FORM]" (any case) means a form parameter.
      index = taskParams[i].name.indexOf(".");
      if (index < 0) {
        continue;
      }

      name = taskParams[i].name.substring(0, index);
      value = taskParams[i].name.substring(index + 1);
      if (name.equalsIgnoreCase("[FORM]")) {
        info.addParameter(value, taskParams[i].value);
      }

      else {
        info.addODIParameter(name, value, taskParams[i].value);
      }
    }

    if (set.getCommands().length > 0) {
      info.addURL(set.getCommands());
    }

    if (set.getVariables().size() > 0) {
      Hashtable ht = set.getVariables();
      Enumeration enumKey = ht.keys();
      String key = null;
      while (enumKey.hasMoreElements()) {
        key = (String) enumKey.nextElement();
        info.addProperties(key, (String) ht.get(key));
      }
    }

    Vector propKeys = set.getConnectionProperties().propertyNames();
    for (int i = 0; i < propKeys.size(); i++) {
      String propName = (String) propKeys.get(i);
      if (propName.endsWith("frameworkurl")) {
        String postfixName = propName.substring(0, propName.lastIndexOf("."));
        info.addFrameworkURL(postfixName, set.getConnectionProperties().getProperty(propName),
            set.getConnectionProperties().getProperty(postfixName + ".characterset"));
      }

    }
  }

  /**
   * The task's temporary files are cleaned whether the viewer run returns or throws.
   */
  private boolean isDefaultSetting(String s) {
    try {
      return runViewer(s, "default");
    }
    finally {
      cleanTempFiles(task.getTaskFileName());
    }
  }

}
