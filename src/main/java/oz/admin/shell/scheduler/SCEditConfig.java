/*
 * Fetches the scheduler server configuration through OutterAPI, lets the user edit a fixed set of
 * keys at the console, and sends the whole configuration back once confirmed. execute loads the
 * configuration into a field, then repeats a round of showing it, prompting for each key and
 * showing the result. Answering "y" sends it and returns, while "n" starts another round that
 * begins from the values already edited, so edits add up across rounds. A failure to fetch or to
 * send ends the process with status 1.
 */
package oz.admin.shell.scheduler;

import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.client.OutterAPI;
import oz.util.SortProperties;

public class SCEditConfig extends SchedulerCommand {

    /**
     * Shared by execute, printConfig and inputConfig; execute must fill it before the other two
     * run.
     */
    private SortProperties config;

    @Override
    public void execute(ServerInfo serverInfo, Object apiObj) {
        // Initialize variables.
        try {
            // The cast requires apiObj to be an OutterAPI; a ClassCastException here is not
            // caught.
            config = ((OutterAPI) apiObj).getSchedulerConfig(serverInfo);
        } catch (SchedulerException e) {
            out.println("<ERROR> Can't get Scheduler Server Configuration. :\n" + e.getMessage());
            // Exits rather than continuing, because every later step reads config.
            System.exit(1);
        }

        out.println("**** Edit a configuration of OZ-Scheduler.");
        String userAnswer = null;
        // Nothing is reset between rounds, so a second round shows and edits the values entered in
        // the first.
        for (; ; ) {
            out.println("\n---- Current OZ Scheduler Server Configuration ----");
            printConfig();
            out.println("\n\n[Enter] : No Change, [/q] : Quit\n");
            inputConfig();

            out.println("\n---- New OZ Scheduler Server Configuration ----");
            printConfig();

            // Any answer other than y or n, compared case-insensitively, asks the question again.
            while (true) {
                out.print("\nDo you send this configuration to OZ-Scheduler Server? [y/n] :");
                userAnswer = readLine();
                if (userAnswer.equalsIgnoreCase("y")) {
                    // Set OZ Configuration.
                    try {
                        ((OutterAPI) apiObj).setSchedulerConfig(serverInfo, config);
                    } catch (SchedulerException e) {
                        out.println("<ERROR> Can't edit Scheduler Server Configuration. :\n" + e.getMessage());
                        System.exit(1);
                    }
                    out.println("\nSuccessfully set Scheduler Server Configuration.");
                    return;
                } else if (userAnswer.equalsIgnoreCase("n")) {
                    // Leaves only the inner question loop and returns to editing, keeping the
                    // current edits.
                    break;
                }
            }
        }
    }


    /**
     * Keys that may be absent, such as the mail settings, are read with an empty default; the rest
     * are printed as getProperty returns them.
     */
    private final void printConfig() {
        out.println("\n*** Part of Scheduler\n");
        out.println("Scheduler Server Port : " + config.getProperty("SchedulerPort"));
        out.println("Notiry Error To The Mail Sender : " + config.getProperty("ErrorNotifyToSender", ""));

        out.println("\n*** Part of repository\n");
        out.println("Scheduled Task File Repositry Path : " + config.getProperty("SchedulingInfoFilePath"));
        out.println("Temporary Repositry Path : " + config.getProperty("TempRepositoryFilePath"));
        out.println("Published File Repositry Root Path : " + config.getProperty("RepositoryFileRootPath"));
        out.println("External Program File Repositry Path : " + config.getProperty("ExternalProgramFilePath"));

        out.println("\n*** Part of mailing\n");
        out.println("SMTP Server : " + config.getProperty("SMTPServer", ""));
        out.println("SMTP Server Port : " + config.getProperty("SMTPServerPort", ""));
        out.println("Sending Mail Address : " + config.getProperty("MailFrom", ""));
    }


    /**
     * Prompts in the same order printConfig displays the keys. An empty line keeps the old value;
     * any other text replaces it as typed, with no check of format, so a port of "abc" is stored
     * unchanged.
     */
    private final void inputConfig() {
        out.println("\n*** Part of Scheduler\n");

        String newValue = null;
        out.print("New Scheduler Server Port : ");
        newValue = readLine();
        if (!newValue.equals("")) {
            config.put("SchedulerPort", newValue);
        }

        out.print("New Notiry Error To The Mail Sender (true / false) : ");
        newValue = readLine();
        if (!newValue.equals("")) {
            config.put("ErrorNotifyToSender", newValue);
        }

        out.println("\n*** Part of repository\n");

        out.print("New Scheduled Task File Repositry Path : ");
        newValue = readLine();
        if (!newValue.equals("")) {
            config.put("SchedulingInfoFilePath", newValue);
        }

        out.print("New Temporary Repositry Path : ");
        newValue = readLine();
        if (!newValue.equals("")) {
            config.put("TempRepositoryFilePath", newValue);
        }

        out.print("New Published File Repositry Root Path : ");
        newValue = readLine();
        if (!newValue.equals("")) {
            config.put("RepositoryFileRootPath", newValue);
        }

        out.print("New External Program File Repositry Path : ");
        newValue = readLine();
        if (!newValue.equals("")) {
            config.put("ExternalProgramFilePath", newValue);
        }

        out.println("\n*** Part of mailing\n");

        out.print("New SMTP Server : ");
        newValue = readLine();
        if (!newValue.equals("")) {
            config.put("SMTPServer", newValue);
        }

        out.print("New SMTP Server Port : ");
        newValue = readLine();
        if (!newValue.equals("")) {
            config.put("SMTPServerPort", newValue);
        }

        out.print("New Sending Mail Address : ");
        newValue = readLine();
        if (!newValue.equals("")) {
            config.put("MailFrom", newValue);
        }
    }

}
