/*
 * Prints the server's Java system properties, fetched through its main service API, either all of
 * them or only the one named at construction. execute opens the connection first and stores it in
 * a field that printSystemProperties then reads. Connection failures and retrieval failures print
 * the same error lines. Names are padded to 40 columns so that the values line up.
 */
package oz.admin.shell.server;

import java.io.PrintStream;

import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkMainServiceAPI;
import oz.util.OZAttributeList;

public class SystemPropertyCommand implements ShellCommand{
    private String propertyName;
    private ShellArguments arguments;
    private OZFrameworkMainServiceAPI mainServiceApi;
    private PrintStream out = System.out;
   
    public SystemPropertyCommand()
    {
    }
    public SystemPropertyCommand(String value)
    {
        propertyName = value;
    }
    public void execute(ShellArguments arguments) {
        this.arguments = arguments;
        try {
            this.mainServiceApi = createMainServiceApi(arguments, false);
            printSystemProperties();

        } catch (OZCPException e) {
            out.println("<ERROR> Can't get System Property. :");
            out.println("<ERROR>  " + e.getMessage());
        }
   }
   
   /**
    * Must run after execute has set mainServiceApi. Otherwise the null field raises an exception,
    * which the catch below reports as an error.
    */
   public void printSystemProperties()
   {
        try {
            OZAttributeList list = mainServiceApi.getSystemProperty();
            int len = list.length();
            out.println("--  SYSTEM  PROPERTY -----------------------------------------");
            boolean found = false;
            for (int i = 0; i < len; i++) {
                // With a name given, both sides are trimmed and compared case-sensitively, and the
                // loop stops at the first match.
                if(propertyName != null)
                {
                    if(list.getName(i).trim().equals(propertyName.trim())) {
                        out.println(padRight(list.getName(i)) + " = " + list.getValue(i));
                        found = true;
                        break;
                    }
                }else{
                    out.println(padRight(list.getName(i)) + " = " + list.getValue(i));                       
                }
            }
            // A requested name missing from the list is still printed, with the value null.
            if(!found && propertyName != null) {
                out.println(padRight(propertyName.trim()) + " = null");
            }
            out.println("-----------------------------------------------------------------");

        } catch (Exception e) {
            out.println("<ERROR> Can't get System Property. :");
            out.println("<ERROR>  " + e.getMessage());
        }        
   }
   
   /**
    * Appends spaces until the length reaches 40. A 10-character name gets 30 spaces; a name of 40
    * or more characters comes back unchanged.
    */
   public String padRight(String str)
   {
      StringBuffer buffer = new StringBuffer();
      buffer.append(str);
      for(int i=str.length();i<40;i++)
      {
         buffer.append(" ");
      }
      return buffer.toString();
   }

   /**
    * A URL takes precedence over IP and port; execute passes ssl as false.
    */
   private OZFrameworkMainServiceAPI createMainServiceApi(ShellArguments arguments, boolean ssl)
       throws OZCPException {
       if (arguments.hasUrl()) {
           return new OZFrameworkMainServiceAPI(arguments.getUrl(), arguments.getId(), arguments
               .getPassword(), ssl);
       } else {
           return new OZFrameworkMainServiceAPI(arguments.getIp(), arguments.getPort(), arguments
               .getId(), arguments.getPassword(), ssl);
       }
   }

}
