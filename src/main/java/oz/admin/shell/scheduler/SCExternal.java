/*
 * Console browser for the scheduler's external-program file area, driven through ExternalAPI.
 * execute sets the shared state (server, API, a current directory starting at the root "" and a
 * date format), lists the root, then loops reading one-letter commands, relisting after each
 * action. listDirectory refills the directories and files vectors whose order gives the 1-based
 * numbers the user sees; changeDirectory and selectEntries index into them, so a listing must come
 * before any selection. Remote paths are built by joining currentDir and an entry name with
 * java.io.File. A failed listing or an unusable local download directory ends the process with
 * status 1.
 */
package oz.admin.shell.scheduler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import oz.scheduler.FileInfo;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.client.ExternalAPI;
import oz.util.archive.PathNormalizer;

/**
 * This class manages Scheduled Task's external programs.
 */
public class SCExternal extends SchedulerCommand {
    private ServerInfo serverInfo;
    private ExternalAPI api;
    /**
     * FileInfo entries of the subdirectories from the last listing; element i is shown to the user
     * as number i+1.
     */
    private Vector directories;
    /**
     * FileInfo entries of the files from the last listing, numbered the same way as directories.
     */
    private Vector files;
    /**
     * Remote path relative to the program area; an empty string means the root, where no "(0) .."
     * entry exists.
     */
    private String currentDir;
    private SimpleDateFormat dateFormat;

    @Override
    public void execute(ServerInfo serverInfo, Object apiObj) {
        directories = new Vector();
        files = new Vector();

        this.serverInfo = serverInfo;
        api = (ExternalAPI) apiObj;


        // --------------------
        // Browse and manage external programs.
        out.println("**** Browse and manage external programs.\n");

        String userAnswer = null;
        currentDir = "";
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        listDirectory();

        // Letters are compared case-insensitively and at most one branch matches; unknown input
        // just prompts again. Relisting after each action keeps the numbering in step with the
        // server.
        for (; ; ) {
            out.print("[M]kdir / [R]mdir / [C]hdir / [G]et / [P]ut / [D]elete / re[L]oad / ([/q]) : ");
            userAnswer = readLine();
            out.println();
            if (userAnswer.equalsIgnoreCase("M")) {
                makeDirectory();
                listDirectory();
            }
            if (userAnswer.equalsIgnoreCase("R")) {
                removeDirectory();
                listDirectory();
            }
            if (userAnswer.equalsIgnoreCase("C")) {
                changeDirectory();
                listDirectory();
            }
            if (userAnswer.equalsIgnoreCase("G")) {
                downloadFiles();
                listDirectory();
            }
            if (userAnswer.equalsIgnoreCase("P")) {
                uploadFile();
                listDirectory();
            }
            if (userAnswer.equalsIgnoreCase("D")) {
                deleteFiles();
                listDirectory();
            }
            if (userAnswer.equalsIgnoreCase("L")) {
                listDirectory();
            }
        }
    }


    private void makeDirectory() {
        out.print("Please input a directory name. ([/q] : Quit) : ");
        String dirName = readLine();
        // An empty name cancels without calling the server.
        if (dirName.equals("")) {
            return;
        }

        // The remote path is built with the local File class, so it uses the separator of the
        // platform running this shell.
        File dir = new File(currentDir, dirName);
        String remotePath = dir.getPath();
        try {
            api.createProgramDirectory(serverInfo, remotePath);
            out.println("[Directory : " + remotePath + "] Directory is successfully created.");
        } catch (SchedulerException e) {
            out.println("<ERROR> [Directory : " + remotePath + "] Can't create a directory. :\n" + e.getMessage());
        }
    }


    private void removeDirectory() {
        // Picks from the directories vector; null means there is none or the user cancelled.
        String[] dirNames = selectEntries(false);
        if (dirNames == null) {
            return;
        }

        boolean removeSubDir = false;
        String userAnswer = null;
        // The single answer applies to every selected directory.
        for (; ; ) {
            out.print("Do you want to remove sub directories and all files? [y/n] : ");
            userAnswer = readLine();
            if (userAnswer.equalsIgnoreCase("y")) {
                removeSubDir = true;
                break;
            } else if (userAnswer.equalsIgnoreCase("n")) {
                removeSubDir = false;
                break;
            }
        }

        String remotePath = null;
        // Each directory is removed by its own call; a failure is reported and the remaining
        // directories are still tried.
        for (int i = 0; i < dirNames.length; i++) {
            try {
                File dir = new File(currentDir, dirNames[i]);
                remotePath = dir.getPath();
                api.removeProgramDirectory(serverInfo, remotePath, removeSubDir);
                out.println("[Directory : " + remotePath + "] Directory is successfully removed.");
            } catch (SchedulerException e) {
                out.println("<ERROR> [Directory : " + remotePath + "] Can't remove a directory. :\n" + e.getMessage());
            }
        }
    }


    private void changeDirectory() {
        // Only the root with no subdirectories has nothing to choose; inside a subdirectory 0 is
        // always offered.
        if (directories.size() == 0 && currentDir.length() == 0) {
            out.println("<WARNING> There is no directories.");
            return;
        }
        for (; ; ) {
            out.print("Please input number of directory to be changed. ([/q] : Quit) : ");
            String userNumber = readLine();
            if (userNumber.length() == 0) {
                return;
            }

            try {
                int number = Integer.parseInt(userNumber);

                // At the root the valid range is 1..size because there is no ".." entry; inside a
                // subdirectory it is 0..size, for example 0 to 3 with three subdirectories.
                if (currentDir.length() == 0) {
                    if (number <= 0 || number > directories.size()) {
                        out.println("<WARNING> The range of number is out of bounds.");
                        continue;
                    }
                } else {
                    if (number < 0 || number > directories.size()) {
                        out.println("<WARNING> The range of number is out of bounds.");
                        continue;
                    }
                }

                // For example currentDir "a/b" goes to "a", and "a" goes back to "".
                if (number == 0) {
                    // A top-level directory has no parent; go back to the root.
                    String parent = new File(currentDir).getParent();
                    currentDir = parent == null ? "" : parent;
                } else {
                    // Numbers are 1-based, matching the order listDirectory stored the entries in.
                    FileInfo info = (FileInfo) directories.elementAt(number - 1);
                    currentDir = new File(currentDir, info.name).getPath();
                }
                // Reached only after a valid change; bad or out-of-range input loops back to the
                // prompt.
                break;
            } catch (NumberFormatException e) {
                out.println("<WARNING> Invalid number format. : " + e.getMessage());
            }
        }
    }


    private void downloadFiles() {
        // ---------- Select files.
        String[] fileNames = selectEntries(true);
        if (fileNames == null) {
            return;
        }

        // ---------- Make a directory.
        out.println("Please input a local directory name ([Enter] : current, [/q] : Quit) : ");
        // Empty input means the working directory "."; the path is normalized before it is used.
        String dirPath = readLine();
        if (dirPath.equals("")) {
            dirPath = ".";
        }
        File dir = new File(PathNormalizer.normalize(dirPath));
        // An existing non-directory, or a directory that cannot be created, ends the process.
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                out.println("<ERROR> '" + dirPath + "' is not a directory");
                System.exit(1);
            }
        } else {
            if (dir.mkdirs() == false) {
                out.println("<ERROR> Can't make a directory '" + dirPath + "'..");
                System.exit(1);
            }
        }

        // ---------- Download files.
        String remotePath = null;
        BufferedOutputStream bos = null;
        File file = null;
        byte[] buf = null;
        // Each file is fetched and written separately; a failure is reported and the loop moves on
        // to the next name.
        for (int i = 0; i < fileNames.length; i++) {
            try {
                file = new File(currentDir, fileNames[i]);
                remotePath = file.getPath();
                // The whole remote file is returned as one byte array held in memory.
                buf = api.getProgramFile(serverInfo, remotePath);

                // The local copy keeps the remote name inside the chosen directory;
                // FileOutputStream replaces an existing file of that name.
                file = new File(dir, fileNames[i]);
                bos = new BufferedOutputStream(new FileOutputStream(file));
                bos.write(buf);
                bos.close();
                out.println("[File : " + remotePath + "] Successfully download an external program file.");
            } catch (SchedulerException e) {
                out.println("<ERROR> [File : " + remotePath + "] Can't download an external program file. :\n" +
                        e.getMessage());
            } catch (IOException e) {
                out.println("<ERROR> [Local File : " + file.getAbsolutePath() + "] Can't write an external program " +
                        "file. :\n" + e.getMessage());
            } finally {
                try {
                    if (bos != null) {
                        bos.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }


    /**
     * Reads the named local file fully into memory and stores it under its base name in the
     * current remote directory.
     */
    private void uploadFile() {
        out.println("Please input an external program file name to upload. ([/q] : Quit) :");
        String filename = readLine();
        if (filename.equals("")) {
            return;
        }

        BufferedInputStream bis = null;
        try {
            File file = new File(filename);
            bis = new BufferedInputStream(new FileInputStream(file));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int count = -1;
            byte[] buf = new byte[2048];
            // Copies in chunks of up to 2048 bytes until read signals end of file with -1.
            while ((count = bis.read(buf)) > 0) {
                bos.write(buf, 0, count);
            }
            bos.flush();
            bos.close();
            buf = bos.toByteArray();

            // Only the base name is kept, so "tools/run.sh" is stored as run.sh in currentDir.
            File remoteFile = new File(currentDir, file.getName());
            api.putProgramFile(serverInfo, remoteFile.getPath(), buf);
            out.println("[File : " + filename + "] Successfully upload an external program file.");
        } catch (SchedulerException e) {
            out.println("<ERROR> [File : " + filename + "] Can't upload an external program file. :\n" + e.getMessage
                    ());
        } catch (FileNotFoundException e) {
            out.println("<ERROR> [File : " + filename + "] An external program file is not found.");
        } catch (IOException e) {
            out.println("<ERROR> [File : " + filename + "] I/O Error occured in reading data.");
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
            }
        }
    }


    /**
     * Sends all selected names with currentDir in one call, so success or failure is reported for
     * the batch as a whole.
     */
    private void deleteFiles() {
        // ---------- Select files.
        String[] fileNames = selectEntries(true);
        if (fileNames == null) {
            return;
        }

        // ---------- Delete files.
        BufferedOutputStream bos = null;
        try {
            api.removeProgramFiles(serverInfo, currentDir, fileNames);
            out.println("[Directory : " + currentDir + "] " + fileNames.length + " External program file(s) are " +
                    "successfully removed.");
        } catch (SchedulerException e) {
            out.println("<ERROR> [Directory : " + currentDir + "] Can't remove an external program file. :\n" + e
                    .getMessage());
        }
    }


    /**
     * The directory loop stops at the first non-directory, so the listing depends on the server
     * returning directories before files; the file loop skips any directory.
     */
    private void listDirectory() {
        try {
            FileInfo[] list = api.getProgramFileList(serverInfo, currentDir);
            out.println();
            out.println("-------------------------------------------------------------------------------");
            out.println("Current Directory : " + currentDir);
            out.println("-------------------------------------------------------------------------------");
            out.println("(x) Child Directory Name                           Date");
            out.println("-------------------------------------------------------------------------------");

            int number = 1;
            // Cleared on every listing so the numbers used by later selections always match what
            // was last printed.
            directories.removeAllElements();
            files.removeAllElements();

            // Print directories.
            if (currentDir.length() > 0) {
                out.println("(0) ..");
            }
            int i = 0;
            for (; i < list.length; i++) {
                if (list[i].isDirectory == false) {
                    break;
                }
                out.print("(" + number++ + ") " + list[i].name + "  ");
                // Pads the name to a 45-byte column using the default charset's byte length; "run"
                // gets 42 spaces, and names of 45 bytes or more get none.
                for (int k = 0; k < 45 - list[i].name.getBytes().length; k++) {
                    out.print(' ');
                }
                out.println(dateFormat.format(new Date(list[i].lastModified)));
                directories.addElement(list[i]);
            }

            // Print files.
            number = 1;
            out.println("-------------------------------------------------------------------------------");
            out.println("(x) File Name                                      Modified Date        Size");
            out.println("-------------------------------------------------------------------------------");
            for (i = 0; i < list.length; i++) {
                if (list[i].isDirectory) {
                    continue;
                }
                out.print("(" + number++ + ") " + list[i].name + "  ");
                for (int k = 0; k < 45 - list[i].name.getBytes().length; k++) {
                    out.print(' ');
                }
                out.println(dateFormat.format(new Date(list[i].lastModified)) + "  " + list[i].size);
                files.addElement(list[i]);
            }
            out.println();
        } catch (SchedulerException e) {
            // Exits, because every command depends on a current listing.
            out.println("<ERROR> Can't get external program list. :\n" + e.getMessage());
            System.exit(1);
        }
    }


    /**
     * Returns the names chosen from the files vector when isFile is true, otherwise from
     * directories. It returns null when that vector is empty or the input is empty, and "all"
     * returns every name in listing order.
     */
    private String[] selectEntries(boolean isFile) {
        Vector targetVector = null;
        String quitString = null;
        if (isFile) {
            targetVector = files;
            quitString = "files";
        } else {
            targetVector = directories;
            quitString = "directories";
        }

        if (targetVector.size() == 0) {
            out.println("<WARNING> There is no " + quitString + ".");
            return null;
        }

        String userNumber = null;
        for (; ; ) {
            out.println("Please input numbers of " + quitString + ". (ex1> 1,3,5-8 / ex2> all) ([/q] : Quit) :");
            userNumber = readLine();
            if (userNumber.equals("")) {
                return null;
            }

            if (userNumber.equalsIgnoreCase("all")) {
                String[] names = new String[targetVector.size()];
                for (int i = 0; i < targetVector.size(); i++) {
                    names[i] = ((FileInfo) targetVector.elementAt(i)).name;
                }
                return names;
            }

            // Parse number.
            try {
                // Delimiters are returned as tokens so a "-" can be seen. "1,3,5-8" yields 1 , 3 ,
                // 5 - 8 and builds "1,3,5,6,7,8," with count 6.
                StringTokenizer st = new StringTokenizer(userNumber, ",-", true);

                StringBuffer sb = new StringBuffer(150);
                String token = null;
                String prevNumber = null;
                int count = 0;
                int start = 0;
                int end = 0;
                while (st.hasMoreTokens()) {
                    token = st.nextToken();
                    if (token.equals(",")) {
                        continue;
                    } else if (token.equals("-")) {
                        // The range runs from the previous number plus one up to the token after
                        // "-", since the start was already added; "5-3" adds nothing beyond 5. A
                        // leading "-" gives a null prevNumber and a NumberFormatException, and a
                        // trailing "-" a NoSuchElementException.
                        end = Integer.parseInt(st.nextToken());
                        start = Integer.parseInt(prevNumber) + 1;
                        for (int i = start; i <= end; i++) {
                            sb.append(i).append(',');
                            count++;
                        }
                    } else {
                        sb.append(token).append(',');
                        count++;
                        prevNumber = token;
                    }
                }

                // Parse real data & Make name list.
                st = new StringTokenizer(sb.toString(), ",");
                // Second pass maps each 1-based number to a name; 0 or a number above the size
                // makes elementAt throw, and repeats such as "1,1" return the same name twice.
                String[] names = new String[count];
                FileInfo info = null;
                count = 0;
                while (st.hasMoreTokens()) {
                    info = (FileInfo) targetVector.elementAt(Integer.parseInt(st.nextToken()) - 1);
                    names[count++] = info.name;
                }
                return names;
            } catch (ArrayIndexOutOfBoundsException e) {
                out.println("<WARNING> The range of numbers is out of bounds.");
            } catch (NumberFormatException e) {
                out.println("<WARNING> Invalid number format. : " + e.getMessage());
            } catch (NoSuchElementException e) {
                out.println("<WARNING> Invalid number format. : " + userNumber);
            }
        }
    }
}
