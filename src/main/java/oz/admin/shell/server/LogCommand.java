/*
 * Dispatches three log commands to the server's log API. log.getcfg prints the configuration text
 * the server returns, log.dn downloads the log into the file named in the arguments, and
 * log.realtime calls the API's realtime log method. Each action opens its own connection.
 * Connection and protocol failures surface as OZCPException and are printed by execute; I/O
 * failures are reported inside the action that hit them.
 */
package oz.admin.shell.server;

import java.io.IOException;
import java.io.PrintStream;

import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkLogAPI;

public class LogCommand implements ShellCommand{
    
   private String commandName;
   private PrintStream out = System.out;
   public LogCommand(String commandName){
      this.commandName = commandName;
   }
   
   public void execute(ShellArguments arguments) {
      try
      {
      if(commandName.equalsIgnoreCase("log.getcfg"))
      {
         printConfiguration(arguments);
      }
      else if(commandName.equalsIgnoreCase("log.dn"))
      {
         downloadLogFile(arguments);
      }
      else if(commandName.equalsIgnoreCase("log.realtime"))
      {
         streamRealtimeLog(arguments);
      }      
      }
      catch(OZCPException ex){
         System.out.println("Fail to stop oz server. ");
         System.out.println(ex.getMessage());
      }  
   }
   /**
    * A URL takes precedence over IP and port; every caller passes ssl as false.
    */
   private OZFrameworkLogAPI createLogApi(ShellArguments arguments, boolean ssl)
   throws OZCPException {

      if (arguments.hasUrl()) {
          return new OZFrameworkLogAPI(arguments.getUrl(),arguments.getId(), 
                arguments.getPassword(),ssl);
      } else {
          return new OZFrameworkLogAPI(arguments.getIp(),arguments.getPort(), 
                      arguments.getId(), arguments.getPassword(),ssl);
      }
   }
   private void printConfiguration(ShellArguments arguments) throws OZCPException
   {
      OZFrameworkLogAPI logApi = createLogApi(arguments, false);
      String xml = logApi.getConfigure();
      
      out.println(xml);
   }
   private void downloadLogFile(ShellArguments arguments) throws OZCPException
   {
      try{
         OZFrameworkLogAPI logApi = createLogApi(arguments, false);
         // The target file name comes from the shell arguments unchanged.
         logApi.downloadLog(arguments.getFileName());
      }
      catch(IOException e) {
         System.out.println("Fail to write downloaded log to file");
         e.printStackTrace();
      }
      
   }
   private void streamRealtimeLog(ShellArguments arguments) throws OZCPException
   {
      try{
         OZFrameworkLogAPI logApi = createLogApi(arguments, false);
         logApi.realtimeLog();
      }
      catch(IOException e) {
         System.out.println("Fail to write realtime log data");
         e.printStackTrace();
      }
      
   }
   
   
}
