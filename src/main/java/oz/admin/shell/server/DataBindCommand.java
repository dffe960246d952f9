/*
 * Handles databind.getcfg. It connects to the data-bind API, lists the server's data-bind
 * configuration and, if the user answers y, writes it to a file they name. printConfiguration
 * prints its own error lines for retrieval failures and rethrows them to execute, which prints a
 * second message with the exception text. Save failures are reported and not rethrown.
 */
package oz.admin.shell.server;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkDataBindAPI;
import oz.util.SortProperties;

public class DataBindCommand implements ShellCommand {
   private String commandName;
   
   public DataBindCommand(String cmdName)
   {
      this.commandName = cmdName;
   }
   public void execute(ShellArguments arguments) {
      try
      {
      if(commandName.equalsIgnoreCase("databind.getcfg"))
      {
         printConfiguration(arguments);
      }
      }
      catch(OZCPException ex){
         System.out.println("Fail to stop oz server. ");
         System.out.println(ex.getMessage());
      }  
   }
   private void printConfiguration(ShellArguments arguments) throws OZCPException
   {
      // Declared outside the try so that finally can close it; it stays null when the user
      // declines to save.
      FileOutputStream f = null;
      try{
         OZFrameworkDataBindAPI api = createDataBindApi(arguments,false);
         SortProperties configration = api.getDataBindConfigration();
         System.out.println();
         System.out.println("-- OZ-Server DataBind Manager Configuration --");
         configration.list(System.out);
         System.out.println();
         String response = prompt("Do you want to save configuration to file?  [Y]es or [N]o : ");
         // Only a reply of y or Y leads to saving.
         if (response.equalsIgnoreCase("y")) {
             response = prompt("Enter file name : ");
             f = new FileOutputStream(response);
             configration.save(f, "");
             f.flush();
         }
      }
      catch(OZCPException e){
         System.out.println("<ERROR> Can't get DataBind manager configuration. :");
         System.out.println("<ERROR>  " + e.getMessage());
         throw e;
      }
      catch(IOException e)
      {
         System.out.println("<ERROR> Can't save DataBind manager configuration. :");
         System.out.println("<ERROR>  " + e.getMessage());
      } finally {
         if(f!=null){
            try {
               f.close();
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }
      }
   }
   
   /**
    * A URL takes precedence over IP and port; printConfiguration passes ssl as false.
    */
   private OZFrameworkDataBindAPI createDataBindApi(ShellArguments arguments, boolean ssl) throws OZCPException {

      if (arguments.hasUrl()) {
          return new OZFrameworkDataBindAPI(arguments.getUrl(), arguments.getId(), arguments.getPassword(), ssl);
      } else {
          return new OZFrameworkDataBindAPI(arguments.getIp(), arguments.getPort(), arguments.getId(),
             arguments.getPassword(), ssl);
      }
   }
   
   /**
    * Each call wraps standard input in a new reader. A reply of /q exits with status 0; end of
    * input or a read error reaches the catch and exits with status 1.
    */
   private String prompt(String prompt) {
      BufferedReader prompter = new BufferedReader(new InputStreamReader(System.in));
      String line = null;
      try {
          System.out.println(prompt);
          line = prompter.readLine().trim();
          if (line.equalsIgnoreCase("/q")) {
              System.exit(0);
          }
      } catch (Exception e) {
          System.out.println("<ERROR> I/O Error occured in inputting.");
          System.exit(1);
      }
      return line;
  }
}
