/*
 * Holds one named command with its prefix and group, and reads its arguments from a SortProperties
 * table keyed by that prefix. The argument arrays stay null until loadArguments fills them, so it
 * must run before getArgCount, getArgNames or getArgValues.
 */
package oz.scheduler.task;

import oz.util.SortProperties;

public class ExternalCommand {
  private String prefix = null;
  private String commandName = null;
  private String groupName = null;

  private String[] argNames = null;
  private String[] argValues = null;

  public ExternalCommand(String prefix, String commandName, String groupName) {
    this.prefix = prefix;
    this.groupName = groupName;
    this.commandName = commandName;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getCommandName() {
    return this.commandName;
  }
  
  public String getGroupName() {
    return this.groupName;
  }

  
  /**
   * Reads prefix.pcount as the count, treating a missing or non-numeric value as zero, then splits
   * each prefix.args1 to prefix.argsN at its first '='. For example, with prefix "cmd" and
   * cmd.args1=mode=fast, slot 0 gets name "mode" and value "fast". A missing arg defaults to "",
   * and an arg with no '=' leaves both slots null.
   */
  public int loadArguments(SortProperties props) {
    int paramCount = 0;
    try {
      paramCount = Integer.parseInt(props.getProperty(this.prefix + ".pcount"));
    }
    catch(Exception ex) {}
    this.argNames = new String[paramCount];
    this.argValues = new String[paramCount];
    String param = null;
    int index;
    for (int i = 0; i < paramCount; i++) {
      param = props.getProperty(this.prefix + ".args" + (i+1), "");
      index  = param.indexOf("=");

      if (index >= 0) {
        this.argNames[i] = param.substring(0, index);
        this.argValues[i] = param.substring(index + 1);
      }
    }

    return paramCount;
  }

  public int getArgCount() {
    return this.argNames.length;
  }

  public String[] getArgNames() {
    return this.argNames;
  }
  
  public String[] getArgValues() {
    return this.argValues; 
  }
    

}
