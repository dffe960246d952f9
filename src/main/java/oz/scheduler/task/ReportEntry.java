/*
 * Describes one report output: a format in extension form and an output type set together by
 * setTypes, a file name and optional directory split from a path, mail flags, and collected lines.
 * equals compares only format and output type, ignoring case, and ReportConfig2 relies on it
 * through Vector.contains to keep one entry per pair.
 */
package oz.scheduler.task;

import java.io.File;
import java.util.Vector;

public class ReportEntry {
  public ReportEntry() {
    this.contentBuffer = new StringBuffer();
  }
  private String format;
  private String outputType;
  public boolean attached = false;  // report is sent as a mail attachment
  public boolean included = false;  // report is placed in the mail body
  public boolean selected  = false;
  public String fileName;
  public String exportName;
  public File file;
  public File outputFile;
  public StringBuffer contentBuffer;
  /**
   * Stays null until setFilePath or setDirectory finds a '/' after the first character.
   */
  private String directory = null;

  public boolean hasNoDirectory() {
    return this.directory == null;
  }

  public String getDirectory() {
    return this.directory;
  }

  /**
   * Splits at the last '/' before the last "$OZ.#" marker when one is present, else at the last
   * '/', so slashes after the marker stay in the file name. The directory keeps its trailing slash
   * and gains a leading one, so "out/$OZ.#x/y" gives directory "/out/" and file "$OZ.#x/y". With
   * no '/' past position 0, the whole path becomes the file name.
   */
  public void setFilePath(String filePath) {
    int index1 = filePath.lastIndexOf("$OZ.#");
    int index2 = -1;
    if (index1 < 0)
      index2 = filePath.lastIndexOf("/");
    else {
      index2 = filePath.lastIndexOf("/", index1);
    }
    if (index2 <= 0)
      this.fileName = filePath;
    else {
      String str = filePath.substring(0, index2 + 1);
      this.directory = (str.startsWith("/") ? str : "/" + str);
      this.fileName = filePath.substring(index2 + 1);
    }
  }

  /**
   * Uses the same split as setFilePath but keeps only the directory. A part containing ':' is kept
   * without adding a leading '/', so "C:/out/x" gives "C:/out/". A path with no '/' past position
   * 0 leaves the directory unchanged.
   */
  public void setDirectory(String directory) {
    int index1 = directory.lastIndexOf("$OZ.#");
    int index2 = -1;
    if (index1 < 0)
      index2 = directory.lastIndexOf("/");
    else
      index2 = directory.lastIndexOf("/", index1);
    if (index2 > 0) {
      String str = directory.substring(0, index2 + 1);
      if (str.indexOf(":") == -1)
        this.directory = (str.startsWith("/") ? str : "/" + str);
      else
        this.directory = str;
    }
  }

  public String getFormat() {
    return this.format;
  }
  public String getOutputType() {
    return outputType;
  }

  /**
   * Turns format names into extensions (excel to xls, word to doc, text to txt, tiff to tif,
   * eform_xml to xml) and maps output types the other way, adding hwp to hml. Other values, such
   * as child1.excel, pass through unchanged.
   */
  public void setTypes(String format, String oType) {
    if (format.equalsIgnoreCase("excel")) {
      this.format = "xls";
    }
    else if (format.equalsIgnoreCase("word")) {
      this.format = "doc";
    }
    else if (format.equalsIgnoreCase("text")) {
      this.format = "txt";
    }
    else if (format.equalsIgnoreCase("tiff")) {
      this.format = "tif";
    }
    else if (format.equalsIgnoreCase("eform_xml")) {
      this.format = "xml";
    }
    else {
      this.format = format;
    }
    if (oType.equalsIgnoreCase("xls")) {
      this.outputType = "excel";
    }
    else if (oType.equalsIgnoreCase("doc")) {
      this.outputType = "word";
    }
    else if (oType.equalsIgnoreCase("txt")) {
      this.outputType = "text";
    }
    else if (oType.equalsIgnoreCase("tif")) {
      this.outputType = "tiff";
    }
    else if (oType.equalsIgnoreCase("hwp")) {
      this.outputType = "hml";
    }
    else {
      this.outputType = oType;
    }
  }

  /**
   * Accepts any name ending in .xlsx; otherwise the name must end with a dot and the stored
   * format, compared case-sensitively.
   */
  public boolean matchesExtension() {
    if (fileName.endsWith(".xlsx"))
      return true;
    return fileName.endsWith("." + getFormat());
  }

  /**
   * Applies the same mapping as the format half of setTypes, except that eform_xml is returned
   * unchanged.
   */
  public static String toFileExtension(String type) {
    if (type.equalsIgnoreCase("excel")) {
      return "xls";
    }
    if (type.equalsIgnoreCase("word")) {
      return "doc";
    }
    if (type.equalsIgnoreCase("text")) {
      return "txt";
    }
    if (type.equalsIgnoreCase("tiff")) {
      return "tif";
    }
    return type;
  }

  /**
   * Returns the index of the first entry whose format matches ignoring case, or -1.
   */
  public static int indexOfFormat(String format, Vector entries) {
    ReportEntry entry = null;
    for (int i = 0; i < entries.size(); i++) {
      entry = (ReportEntry) entries.elementAt(i);
      if (entry.getFormat().equalsIgnoreCase(format)) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public boolean equals(Object obj) {
    ReportEntry entry = null;
    if (obj instanceof ReportEntry) {
      entry = (ReportEntry) obj;
      if (!entry.getFormat().equalsIgnoreCase(this.format))
        return false;
      if (!entry.getOutputType().equalsIgnoreCase(this.outputType))
        return false;
      return true;
    }
    return false;
  }

  /**
   * ReportConfig2.addFileEntry stores the child prefix here, "" for the main report.
   */
  private String note = "";
  public void setNote(String note) {
    this.note = note;
  }
  public String getNote() {
    return note;
  }
  private Vector lines = new Vector();
  public void addLine(String line) {
    lines.add(line);
  }
  public Vector getLines() {
    return lines;
  }

}
