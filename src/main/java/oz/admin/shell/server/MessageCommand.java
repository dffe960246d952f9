/*
 * Prints the message given at construction and ignores the shell arguments.
 */
package oz.admin.shell.server;

public class MessageCommand implements ShellCommand{
   private String message;
   public MessageCommand(String message)
   {
      this.message = message;
   }
   public void execute(ShellArguments arguments) {
      System.out.println(this.message);
   }

}
