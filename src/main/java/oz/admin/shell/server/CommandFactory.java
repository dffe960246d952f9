/*
 * Maps the command string from the shell arguments to the ShellCommand that runs it. Comparisons
 * ignore case, except for the property prefix. A null or unknown command becomes a MessageCommand
 * that only prints a message, so every call returns a command that can be executed.
 */
package oz.admin.shell.server;

public class CommandFactory {
   
   static ShellCommand createCommand(ShellArguments arguments) {
      String command = arguments.getCommand();
      if(command==null)
      {
         return new MessageCommand("Command is null");
      }
      else if(command.equalsIgnoreCase("stop") 
            || command.equalsIgnoreCase("start") 
            || command.equalsIgnoreCase("kill")
            || command.equalsIgnoreCase("local.version")){
         // The command string is handed on so that a class serving several names can choose its
         // action from it.
         return new ServerCommand(command);
      }
      else if(command.equalsIgnoreCase("testsdm"))
      {
         return new DataModulePrinter();
      }
      else if(command.equalsIgnoreCase("regsrv")){
         return new ServerRegistrationCommand ();
      }else if(command.equalsIgnoreCase("cp.status")){
         return new ConnectionPoolCommand(command);
      }else if(command.equalsIgnoreCase("log.getcfg")
            ||command.equalsIgnoreCase("log.dn")
            ||command.equalsIgnoreCase("log.realtime"))
      {
         return new LogCommand(command);
      }else if(command.equalsIgnoreCase("cache.getcfg")){
         return new CacheCommand(command);
      }else if(command.equalsIgnoreCase("databind.getcfg")){
         return new DataBindCommand(command);
      }else if(command.equalsIgnoreCase("repository.getcfg")
            ||command.equalsIgnoreCase("repository.dn")){
         return new RepositoryCommand(command);
      }else if(command.equalsIgnoreCase("version")
            ||command.equalsIgnoreCase("mntr.dn")){
         return new MonitorCommand(command);
      }else if(command.equalsIgnoreCase("builtin.repair")){
         return new RepositoryRepairer(command);
      }else if(command.equalsIgnoreCase("help")){
         return new HelpCommand();
      }
      else if(command.indexOf("property")==0){
         if(command.indexOf(":")>0)
         {
            // The property name is everything after the character that follows the prefix. For
            // property:java.home, index 8 is skipped and java.home is the result. The colon only
            // has to appear somewhere after index 0.
            String value = command.substring("property".length()+1);
            return new SystemPropertyCommand(value);
         }else{
            return new SystemPropertyCommand();
         }
      }
      else if(command.equalsIgnoreCase("threaddump")){
         return new ThreadDumpCommand(command);
      }
      return new MessageCommand("Invalid cmd : "+command);
   }
}
