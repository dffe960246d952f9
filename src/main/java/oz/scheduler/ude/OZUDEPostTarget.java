package oz.scheduler.ude;

import java.util.Hashtable;

/**
 * What a user-defined post task reads from the task that just ran: its exported or printed output.
 */
public interface OZUDEPostTarget
{
  /**
   * An untyped Hashtable, so callers cast its keys and values themselves.
   */
  public Hashtable getByteArray();

  public String[] getExportFolder();

  public int getPageCount();

  public int getPageCopy();

  public String getPageRange();

  public String getPrinterName();

  public String getPrinterDriverName();
}
