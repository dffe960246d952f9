/*
 * Prints the help text stored as a resource to standard output, line by line. The Korean resource
 * is chosen when the default locale's language is ko, and the default resource otherwise. A
 * missing resource prints a notice instead of failing.
 */
package oz.admin.shell.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Locale;

public class HelpCommand implements ShellCommand{
   private PrintStream out = System.out;
   
   public void execute(ShellArguments arguments) {
       try{
          String file = "/ozcntrl.help";
          if(Locale.getDefault().getLanguage().equals("ko"))
          {
             file = "/ozcntrl_ko.help";
          }
          // The leading slash resolves the name from the classpath root rather than from this
          // class's package.
          InputStream is = this.getClass().getResourceAsStream(file);
          if(is==null){
             System.out.println("Can't find ozcntrl help file.");
             return;
          }
          BufferedReader b = new BufferedReader (new InputStreamReader(is));
          while(true)
          {
            String l = b.readLine();
            if(l==null)break;
            System.out.println(l);
          }
       }catch(IOException ex){
          System.out.println("Can't read ozcntrl help file.");
          ex.printStackTrace();
       }
   }

}
