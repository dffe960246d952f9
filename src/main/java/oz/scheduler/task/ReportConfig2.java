/*
 * Gathers scheduler task properties for a main report and its child reports, whose keys start with
 * "child", as in "child1.pdf.filename". setProperty splits each key into a child prefix and a
 * property key. storeProperty drops viewer, export and print control keys, turns ".filename" keys
 * into ReportEntry objects through addFileEntry, and keeps the rest per child. markMailEntry later
 * flags those entries for the mail body or an attachment. runExternalProgram runs a child's
 * registered command and parses its output into parameterMaps, which applyParameter and
 * applyExport read to override arguments and export paths. Before it runs, they only return values
 * unchanged or through expandDateTokens.
 */
package oz.scheduler.task;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import oz.dm.Parameter;
import oz.scheduler.SchedulerException;
import oz.scheduler.main.PropertiesManager;
import oz.util.AppenderLoader;
import oz.util.SortProperties;

public class ReportConfig2 extends TaskInfo {
  /**
   * Maps each child prefix, "" for the main report, to a SortProperties holding the keys
   * storeProperty kept for it.
   */
  private Hashtable propertiesByChild = new Hashtable();
  /**
   * Child prefixes in the order their first stored property arrived, one per key of
   * propertiesByChild.
   */
  private Vector childNames = new Vector();
  /**
   * ReportEntry objects built by addFileEntry, at most one per format and output type pair.
   */
  private Vector entries = new Vector();
  /**
   * These two buffers hold the directories and file names of every connection.reportname value,
   * joined with ';' by appendPath in arrival order, so position n in one matches position n in the
   * other.
   */
  private StringBuffer directoryBuffer = new StringBuffer();
  private StringBuffer fileNameBuffer = new StringBuffer();

  /**
   * Child prefix to command string, filled by registerExternalProgram and read by
   * runExternalProgram.
   */
  private HashMap externalPrograms = new HashMap();

  /**
   * Child prefix to the raw value of its export.saveonefile or ozd.saveall key; a later key for
   * the same child replaces the earlier value.
   */
  public HashMap saveOneFileByChild = new HashMap();

  private String taskFile = "";

  private String pathSeparator = "/";

  @Override
  public String getTaskFileName2() {
    return taskFile;
  }

  @Override
  public void setTaskFileName(String taskFileName) {
    this.taskFile = taskFileName;
  }

  @Override
  public String getPathSeparator() {
    return pathSeparator;
  }

  @Override
  public void setPathSeparator(String pathSeparator) {
    this.pathSeparator = pathSeparator;
  }

  public ReportConfig2() {
    parameterList = new Vector();
    resolvedParameters = new Vector();
    // The constructor creates both parameter lists, so addParameter and getReportParameters can be
    // called before resolveParameters.
    setMode(1);
  }

  /**
   * Rejects export.filename, turns a null value into "", and splits a child key at the first dot
   * after "child". For example, "child2.pdf.filename" is stored for child "child2" under key
   * "pdf.filename". Report name values are appended to the path buffers before the key itself is
   * stored.
   */
  public void setProperty(String key, String value) throws SchedulerException {
    if ("export.filename".equals(key))
      throw new SchedulerException(
          "Does not support export.filename"
          );
    if (value == null)
      value = "";
    if (key.startsWith("child")) {
      if (key.indexOf("connection.reportname") != -1) {
        appendPath(value, ";");
      }
      int index = key.indexOf(".", "child".length());
      String childName = key.substring(0, index);
      String propertyKey = key.substring(index + 1);
      storeProperty(childName, propertyKey, value);
    }
    else {
      // For child keys any key containing connection.reportname counts, while top-level keys must
      // match exactly.
      if (key.equals("connection.reportname")) {
        appendPath(value, ";");
      }
      storeProperty("", key, value);
    }
  }

  /**
   * Chooses the base among entries flagged included. The first included entry whose output type
   * does not start with "child" wins at once. Otherwise the child entry with the lowest single
   * character at index 5 of its output type is kept, so included types child3.pdf and child1.pdf
   * give child1.pdf. Returns null when nothing is included or when a compared character is not a
   * digit.
   */
  public ReportEntry getBaseEntry() {
    Object base = null;
    try {
      for (int i = 0; i < entries.size(); i++) {
        ReportEntry entry = (ReportEntry) entries.elementAt(i);
        if (entry.included) {
          if (!entry.getOutputType().startsWith("child"))
            return entry;
          else if (base == null)
            base = entry;
          else {
            int kindleIndex = Integer.parseInt(entry.getOutputType().substring(5, 6));
            int baseIndex = Integer.parseInt( ( (ReportEntry) base).getOutputType().substring(5, 6));
            if (kindleIndex < baseIndex)
              base = entry;
          }
        }
      }
    }
    catch (Exception ex) {
      return null;
    }
    return (ReportEntry) base;
  }

  /**
   * Acts only on true values and never creates entries, so the matching .filename keys must
   * already have been stored. For .mailcontent keys only the mht format goes on to set included.
   * For .mailattach keys any format sets attached. For example, child1.pdf.mailattach=true builds
   * format pdf and output type child1.pdf and flags every entry whose format and output type equal
   * those exactly.
   */
  public void markMailEntry(String key, String value) { //key=effect.mailcontent, value=true
    //mailcontent : 메일 본문에 보고서 포함
    //mailattach : 보고서를 첨부파일로 포함
    if (key.lastIndexOf(".mailattach") < 0) {
      if (key.lastIndexOf(".mailcontent") < 0)
        return; //먼저 조건을 걸러내는 작업...

      if (!"true".equalsIgnoreCase(value))
        return; //value가 true가 아니면 걸러냄...

      String childName = "";
      if (key.startsWith("child")) {
        int index = key.indexOf(".", "child".length());
        childName = key.substring(0, index);
        key = key.substring(index + 1);
      }

      String tmpType = key.substring(0, key.lastIndexOf(".mailcontent"));
      if (!tmpType.equals("mht")) {
        return; //전체본문포함일 경우 mht를 제외한 나머지 포맷은 처리하지 않음...(여기서 걸러냄)
      }

      if ("hml".equalsIgnoreCase(tmpType) && this.hwpFormat) {
        tmpType = "hwp";
      }

      ReportEntry newEntry = new ReportEntry();
      // The output type uses the same naming as addFileEntry, so the comparison below can find the
      // entry stored there.
      newEntry.setTypes(tmpType, childName + (childName.startsWith("child") ? "." : "") + tmpType);

      for (int i = 0; i < entries.size(); i++) {
        ReportEntry refEntry = (ReportEntry) entries.elementAt(i);
        if (newEntry.getFormat().equals(refEntry.getFormat()) && newEntry.getOutputType().equals(refEntry.getOutputType())) {
          refEntry.included = true;
        }
      }
    }
    else {
      if (!"true".equalsIgnoreCase(value))
        return; //value가 true가 아니면 걸러냄...

      String childName = "";
      if (key.startsWith("child")) {
        int index = key.indexOf(".", "child".length());
        childName = key.substring(0, index);
        key = key.substring(index + 1);
      }

      String tmpType = key.substring(0, key.lastIndexOf(".mailattach"));
      if ("hml".equalsIgnoreCase(tmpType) && this.hwpFormat) {
        tmpType = "hwp";
      }

      ReportEntry newEntry = new ReportEntry();
      newEntry.setTypes(tmpType, childName + (childName.startsWith("child") ? "." : "") + tmpType);

      for (int i = 0; i < entries.size(); i++) {
        ReportEntry refEntry = (ReportEntry) entries.elementAt(i);
        if (newEntry.getFormat().equals(refEntry.getFormat()) && newEntry.getOutputType().equals(refEntry.getOutputType())) {
          refEntry.attached = true;
        }
      }
    }

  }

  /**
   * Only keys containing ".args" are rewritten. When runExternalProgram produced a parameter map
   * for this child and the key holds '=', the text after the key's '=' is looked up and the mapped
   * value replaces param outright. Otherwise the name before '=' in param is looked up and kept.
   * For example, param "region=east" with the map entry region=west gives "region=west". Without a
   * match, param goes through expandDateTokens.
   */
  public String applyParameter(String childName, String key, String param) throws SchedulerException {

    if (key.indexOf(".args") < 0)
      return param;

    if (parameterMaps != null) {

      HashMap pMap = (HashMap) parameterMaps.get(childName + ".parameter");
      if (pMap != null) {

        int loc1 = key.indexOf("=");
        if (loc1 >= 0) {
          String value = (String) pMap.get(key.substring(loc1 + 1));
          if (value == null) {
            return expandDateTokens(param);
          }
          this.cat.debug("The [" + key + "] parameter has been changed from the " + param + " to the " + value);
          return value;
        }
        else {
          String newParamName = param.substring(0, param.indexOf("="));
          String value = (String) pMap.get(newParamName);
          if (value == null) {
            return expandDateTokens(param);
          }
          this.cat.debug("The [" + key + "] parameter has been changed from the " + param + " to the " + value);
          return newParamName + "=" + value;
        }
      }
    }
    return expandDateTokens(param);
  }

  /**
   * A child name is cut at the first dot after "child", so "child1.pdf" looks up "child1.export",
   * while a main-report name looks up ".export". That is the same key parseProgramOutput writes. A
   * map key equal to the entry's format, ignoring case, supplies the file path, and exportName
   * then takes the resulting file name without expandDateTokens.
   */
  public void applyExport(String childName, ReportEntry dataEntry) throws SchedulerException {

    String chPrefix = "";
    if (childName.startsWith("child")) {
      chPrefix = childName.substring(0, childName.indexOf(".", "child".length()));
    }

    if (parameterMaps != null) {
      HashMap exportMap = (HashMap) parameterMaps.get(chPrefix + ".export");
      if (exportMap != null) {
        for (String key : (Set<String>) exportMap.keySet()) {
          if (key.equalsIgnoreCase(dataEntry.getFormat())) {
            dataEntry.setFilePath( (String) exportMap.get(key));
            dataEntry.exportName = dataEntry.fileName;
            return;
          }
        }
      }
    }

    dataEntry.exportName = expandDateTokens(dataEntry.exportName);
  }

  /**
   * Parameters as added, with their raw values.
   */
  private Vector parameterList;
  /**
   * Copies of parameterList whose values went through expandDateTokens; filled by
   * resolveParameters.
   */
  private Vector resolvedParameters;

  public final void addParameter(String name, String value) {
    parameterList.addElement(new Parameter(name, value));
  }

  /**
   * Returns the resolved list once resolveParameters has added anything, else the raw list, always
   * as a freshly sized array.
   */
  public final Parameter[] getReportParameters() {
    Parameter[] parameters;
    if (resolvedParameters.size() == 0) {
      parameters = new Parameter[parameterList.size()];
      parameterList.copyInto(parameters);
    }
    else {
      parameters = new Parameter[resolvedParameters.size()];
      resolvedParameters.copyInto(parameters);
    }
    return parameters;
  }

  /**
   * Builds new Parameter objects so parameterList keeps its unexpanded values, and appends them to
   * resolvedParameters, which is never cleared here.
   */
  public void resolveParameters() throws SchedulerException {
    int n = parameterList.size();

    for (int i = 0; i < n; i++) {
      Parameter parameter = new Parameter();
      Parameter unresolvedParam = (Parameter) parameterList.elementAt(i);
      parameter.name = unresolvedParam.name;
      parameter.value = expandDateTokens(unresolvedParam.value);
      resolvedParameters.addElement(parameter);
    }
  }

  /**
   * The keys actually used are a child prefix plus ".parameter" or ".export". The field stays null
   * until runExternalProgram creates it.
   */
  private HashMap parameterMaps = null; //Key : ChildPrefix, Value : HashMap(Key : paramName, Value : paramValue)

  /**
   * Accepts keys containing scheduler.externalprogram or external_program_command and stores a
   * non-empty command under the key's child prefix, or "" for the main report. For example,
   * child2.scheduler.externalprogram=prep is stored under "child2", and a later key for the same
   * child replaces it.
   */
  public void registerExternalProgram(String key, String command) {

    if (key.lastIndexOf("scheduler.externalprogram") < 0 && key.lastIndexOf("external_program_command") < 0) {
      return; //먼저 조건을 걸러내는 작업...
    }

    String childName = "";
    if (key.startsWith("child")) {
      childName = key.substring(0, key.indexOf(".", "child".length()));
    }

    if (command == null || "".equals(command)) {
      return;
    }

    if (externalPrograms == null) {
      externalPrograms = new HashMap();
    }
    externalPrograms.put(childName, command);

    this.cat.debug("[" + childName + "] Scheduler External Program Name is  " + command);

  }

  /**
   * Returns quietly when no command is registered for the child. The command goes through
   * expandDateTokens, and the external program directory from PropertiesManager is prefixed when
   * no file exists at that path. Stdout is read to the end, each line logged and parsed, before
   * waitFor. A non-zero exit therefore raises SchedulerException only after all its output has
   * reached parameterMaps.
   */
  public void runExternalProgram(String childName) throws SchedulerException {
    if (externalPrograms == null) {
      return;
    }

    if (externalPrograms.get(childName) == null || "".equals(externalPrograms.get(childName)))
      return;

    // Created here because parseProgramOutput writes into it for every matched output line.
    if (parameterMaps == null) {
      parameterMaps = new HashMap();
    }

    try {

      String command = expandDateTokens( (String) externalPrograms.get(childName));

      if (this.taskFileName == null) {
        this.cat.info("Immediately attempts to excute : " + command);
      }
      else {
        this.cat.info("[" + this.taskFileName + "] attempts to excute : " + command);
      }
      if (new File(command).exists() == false) {
        command = PropertiesManager.getExternalProgramDir() + "/" + command;
      }

      // either run the whole command as one program path or let exec split it
      Process process;
      if (AppenderLoader.useCommandArray) {
        process = Runtime.getRuntime().exec(new String[] {command});
      }
      else {
        process = Runtime.getRuntime().exec(command);
      }
      drainErrorStream(process);

      BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String        line = "";
      while ( (line = br.readLine()) != null) {
        this.cat.info(line);
        parseProgramOutput(childName, line);
      }

      int returnValue = process.waitFor();
      if (returnValue != 0)
        throw new SchedulerException(command + " exited with abnormal status(" + returnValue + ")");
      if (this.taskFileName == null) {
        this.cat.info("Immediately " + command + " : successfully excuted...");
      }
      else {
        this.cat.info("[" + this.taskFileName + "] " + command + " : successfully excuted...");
      }

      br.close();

      return;
    }
    catch (IOException ex) {
      // IO and interrupt failures both surface as SchedulerException carrying only the original
      // message.
      throw new SchedulerException(ex.getMessage());
    }
    catch (InterruptedException ex) {
      throw new SchedulerException(ex.getMessage());
    }
  }

  /**
   * Checks the line against each marker in the inherited token array. A line matching a marker
   * with no '=' after it raises SchedulerException. Markers 0 and 2 both give a parameter: the
   * text between the marker and the next '=' is the name, and the trimmed rest, through
   * expandDateTokens, is the value, stored in the child's ".parameter" map for applyParameter.
   * Marker 3 gives an export path for applyExport, and other matched markers store nothing.
   */
  private void parseProgramOutput(String childName, String out) throws SchedulerException {
    for (int k = 0; k < this.token.length; k++) {
      int loc1 = out.indexOf(this.token[k]);
      if (loc1 != -1) {
        int loc2 = out.indexOf('=', loc1);
        if (loc2 == -1)
          throw new SchedulerException(out + " : can't find '='");
        if (k == 0) {
          String paramName = out.substring(loc1 + token[k].length(), loc2).trim();
          HashMap hashMap = (HashMap) parameterMaps.get(childName + ".parameter");
          if (hashMap == null) {
            hashMap = new HashMap();
            parameterMaps.put(childName + ".parameter", hashMap);
          }
          hashMap.put(paramName, expandDateTokens(out.substring(loc2 + 1).trim()));
        }
        else if (k == 2) {
          String paramName = out.substring(loc1 + this.token[k].length(), loc2).trim();
          HashMap hashMap = (HashMap) parameterMaps.get(childName + ".parameter");
          if (hashMap == null) {
            hashMap = new HashMap();
            parameterMaps.put(childName + ".parameter", hashMap);
          }
          hashMap.put(paramName, expandDateTokens(out.substring(loc2 + 1).trim()));
        }
        else if (k == 3) {
          // The format is the three characters after the marker's length counted from the start of
          // the line, not from where the marker was found. With a seven-character marker followed
          // by "pdf=out/a.pdf", the key is "pdf" and the value "out/a.pdf".
          String formatName = out.substring(this.token[k].length(), this.token[k].length() + 3);
          HashMap hashMap = (HashMap) parameterMaps.get(childName + ".export");
          if (hashMap == null) {
            hashMap = new HashMap();
            parameterMaps.put(childName + ".export", hashMap);
          }
          hashMap.put(formatName, out.substring(loc2 + 1).trim());
        }
      }
    }
  }

  /**
   * Some dropped keys, such as viewer.mode, export.mode and print.mode, are among those
   * buildExportDefaults and buildPrintDefaults write. Whatever survives the checks and
   * addFileEntry goes into the child's SortProperties, which is created on first use and recorded
   * in childNames.
   */
  private void storeProperty(String childName, String key, String value) {
    if ("viewer.mode".equals(key)) {
      return;
    }

    if ("applet.mode".equals(key)) {
      return;
    }
    else if ("viewer.useprogressbar".equals(key)) {
      return;
    }
    else if ("applet.useprogressbar".equals(key)) {
      return;
    }
    else if ("viewer.allowmultiframe".equals(key)) {
      return;
    }
    else if ("applet.allowmultiframe".equals(key)) {
      return;
    }
    else if ("export.mode".equals(key)) {
      return;
    }
    else if ("print.mode".equals(key)) {
      return;
    }
    else if ("export.confirmsave".equals(key)) {
      return;
    }
    else if ("information.debug".equals(key)) {
      return;
    }
    else if ("viewer.showerrormessage".equals(key)) {
      return;
    }
    else if ("applet.showerrormessage".equals(key)) {
      return;
    }
    else if ("export.path".equals(key)) {
      return;
    }
    else if ("export.filename".equals(key)) {
      return;
    }
    else if ("csv.path".equals(key)) {
      return;
    }
    else if ("excel.path".equals(key)) {
      return;
    }
    else if ("html.path".equals(key)) {
      return;
    }
    else if ("jpg.path".equals(key)) {
      return;
    }
    else if ("ozd.path".equals(key)) {
      return;
    }
    else if ("pdf.path".equals(key)) {
      return;
    }
    else if ("ppt.path".equals(key)) {
      return;
    }
    else if ("svg.path".equals(key)) {
      return;
    }
    else if ("text.path".equals(key)) {
      return;
    }
    else if ("tiff.path".equals(key)) {
      return;
    }
    else if ("viewer.printcommand".equals(key)) {
      return;
    }
    else if ("print.ignoreerror".equals(key)) {
      return;
    }
    else if ("han97.path".equals(key)) {
      return;
    }
    else if ("hml.path".endsWith(key)) {
      return;
    }
    else if ("word.path".equals(key)) {
      return;
    }
    else if ("hdm.path".equals(key)) {
      return;
    }
    else if ("mht.path".equals(key)) {
      return;
    }
    else if ("gul.path".equals(key)) {
      return;
    }
    else if ("eform_xml.path".equals(key)) {
      return;
    }
    else if ("component_info_xml.path".equals(key)) {
      return;
    }
    else if ("xlsx.path".equals(key)) {
      return;
    }
    else if ("png.path".equals(key)) {
      return;
    }
    else if ("png.path".equals(key)) {
      return;
    }
    else if ("viewer.exportcommand".equals(key)) {
      return;
    }

    else if (addFileEntry(childName, key, value)) {
      return;
    }

    SortProperties newProperties = (SortProperties) this.propertiesByChild.get(childName);
    if (newProperties == null) {
      newProperties = new SortProperties();
      this.propertiesByChild.put(childName, newProperties);
      this.childNames.add(childName);
    }

    newProperties.put(key, value);
  }

  public Vector getChildNames() {
    return this.childNames;
  }

  /**
   * Set once any export.format value contains "hwp" and never reset, so later hml keys in
   * addFileEntry and markMailEntry are treated as hwp only if export.format arrived first.
   */
  boolean hwpFormat = false;

  /**
   * Records hwpFormat and save-one-file flags for any key, then handles only keys ending in
   * .filename. For example, child1.excel.filename=out/report.xls gives format xls, output type
   * child1.excel, directory /out/, file name report.xls and note child1. It returns false for a
   * pair already present, since equals compares only format and output type.
   */
  private boolean addFileEntry(String childName, String key, String value) {

    if (key.equalsIgnoreCase("export.format") && value != null && value.indexOf("hwp") >= 0) {
      hwpFormat = true;
    }

    if (key.equalsIgnoreCase("export.saveonefile") || key.equalsIgnoreCase("ozd.saveall")) {
      this.saveOneFileByChild.put(childName, value);
    }

    if (!key.endsWith(".filename")) {
      return false;
    }

    String tmpType = key.substring(0, key.lastIndexOf(".filename"));

    if ("hml".equalsIgnoreCase(tmpType) && hwpFormat) {
      tmpType = "hwp";
    }

    ReportEntry newEntry = new ReportEntry();
    newEntry.setTypes(tmpType, childName + (childName.startsWith("child") ? "." : "") + tmpType);
    newEntry.setFilePath(value);
    newEntry.setNote(childName);

    if (!this.entries.contains(newEntry)) {
      this.entries.add(newEntry);
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Returns the internal Vector itself, so flags set by markMailEntry and changes made by callers
   * are shared.
   */
  public Vector getEntries() {
    return this.entries;
  }

  public Hashtable getProperties() {
    return this.propertiesByChild;
  }

  /**
   * Splits at the last '/' so the directory keeps its trailing slash, defaulting to "/" when there
   * is none, and puts the separator before every part but the first. For example, "a/b.ozr" then
   * "c.ozr" give directories "a/;/" and file names "b.ozr;c.ozr".
   */
  private void appendPath(String path, String separator) {

    String directory = "/";
    String fileName = path;

    int position = path.lastIndexOf("/");
    if (position != -1) {
      fileName = path.substring(position + 1);
      directory = path.substring(0, position + 1);
    }

    if (this.directoryBuffer.length() == 0) {
      this.directoryBuffer.append(directory);
    }
    else {
      this.directoryBuffer.append(separator + directory);
    }

    if (this.fileNameBuffer.length() == 0) {
      this.fileNameBuffer.append(fileName);
    }
    else {
      this.fileNameBuffer.append(separator + fileName);
    }
  }

  @Override
  public final String getFileName() {
    return this.fileNameBuffer.toString();
  }

  @Override
  public final String getDirectory() {
    return this.directoryBuffer.toString();
  }

  /**
   * Produces newline-terminated key=value lines of silent export settings, prefixing each key with
   * the child name and a dot when one is given, so "child1" yields "child1.viewer.mode=export"
   * first.
   */
  public static String buildExportDefaults(String childName) {
    String prefix = "";
    if (childName.length() != 0)
      prefix = childName + ".";
    StringBuffer newBuffer = new StringBuffer();

    newBuffer.append(prefix + "viewer.mode" + "=export\n");
    newBuffer.append(prefix + "viewer.useprogressbar" + "=false\n");
    newBuffer.append(prefix + "viewer.allowmultiframe" + "=true\n");
    newBuffer.append(prefix + "export.mode" + "=silent\n");
    newBuffer.append(prefix + "export.confirmsave" + "=false\n");
    newBuffer.append(prefix + "information.debug" + "=debug\n");
    newBuffer.append(prefix + "viewer.showerrormessage" + "=false\n");
    newBuffer.append(prefix + "viewer.errorcommand" + "=true\n");
    newBuffer.append(prefix + "viewer.exportcommand" + "=true\n");

    return newBuffer.toString();
  }

  /**
   * Same layout as buildExportDefaults, but with print mode, plus the print command and print
   * error keys.
   */
  public static String buildPrintDefaults(String childName) {
    String prefix = "";
    if (childName.length() != 0)
      prefix = childName + ".";
    StringBuffer newBuffer = new StringBuffer();
    newBuffer.append(prefix + "viewer.mode" + "=print\n");
    newBuffer.append(prefix + "viewer.useprogressbar" + "=false\n");
    newBuffer.append(prefix + "viewer.allowmultiframe" + "=true\n");
    newBuffer.append(prefix + "print.mode" + "=silent\n");
    newBuffer.append(prefix + "export.confirmsave" + "=false\n");
    newBuffer.append(prefix + "information.debug" + "=debug\n");
    newBuffer.append(prefix + "viewer.printcommand" + "=true\n");
    newBuffer.append(prefix + "print.ignoreerror" + "=false\n");
    newBuffer.append(prefix + "viewer.showerrormessage" + "=false\n");
    newBuffer.append(prefix + "viewer.errorcommand" + "=true\n");
    newBuffer.append(prefix + "viewer.exportcommand" + "=true\n");
    return newBuffer.toString();
  }


}
