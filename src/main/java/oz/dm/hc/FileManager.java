/*
 * Generates unique file names under a root directory and tracks the current and previous name, so
 * a caller can create a new file, check whether adding size bytes keeps it under maxSize, and
 * delete the previous file. CreateFileName stamps each name with the time, the Runtime and thread
 * hash codes and a sequence shared by all instances. CheckValidSize needs fileName set first by
 * CreateFileName or CreateNewFile.
 */
package oz.dm.hc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileManager {

	private int maxSize = 1073741824; // 1024 * 1024 * 1024 = 1G

	private String dirRoot = "d:\\"; // directory name

	private String oldFileName = null; // old file name

	private String fileName = null; // file name

	/**
	 * Static, so it counts across every instance; starting at -1 makes the first name use 0.
	 */
	private static int sequence = -1; // file sequence number

	// falls back to the current directory when the root is missing
	private void ensureDirRoot() {
		try {
			if (dirRoot == null) {
				dirRoot = new String(".\\");
			} else {
				File dir = new File(dirRoot);
				if (dir.exists() == false) {
					dirRoot = new String(".\\");
				}
			}
		} catch (Exception e) {
			dirRoot = new String(".\\");
		}
	}

	public void SetMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public void SetDirRoot(String dirRoot) {
		if (dirRoot == null) {
			return;
		}
		// Appends '/' unless the path already ends in a separator, e.g. "logs" becomes "logs/".
		char last = dirRoot.charAt(dirRoot.length() - 1);
		if (last != '/' && last != '\\') {
			dirRoot = dirRoot.concat("/");
		}
		this.dirRoot = new String(dirRoot);
	}

	private synchronized void incrementSequence() {
		sequence++;
	}

	public String CreateFileName(String dirRoot) { // dir root name
		if (dirRoot != null) {
			this.dirRoot = new String(dirRoot);
		}

		ensureDirRoot();

		String dirroot = this.dirRoot;
		String filename = new String(dirroot);

		// Quoted text is literal in SimpleDateFormat, so only the leading date-time letters are
		// formatted, giving e.g. <time>.#<runtime hash>_#<thread hash>_#<sequence>.sdm.
		String format = new String("yyyy.MM.dd.HH.mm.ss.SSS'.");
		format = format.concat("#");
		format = format.concat(String.valueOf(Runtime.getRuntime().hashCode()));
		format = format.concat("_#");
		format = format.concat(String.valueOf(Thread.currentThread().hashCode()));
		incrementSequence();
		format = format.concat("_#");
		format = format.concat(String.valueOf(sequence));
		format = format.concat(".sdm'");

		SimpleDateFormat formatter = new SimpleDateFormat(format);

		Date today = new Date();

		// The previous name is kept so Delete can remove that file.
		if (fileName != null) {
			oldFileName = new String(fileName); // save old file name
		}
		fileName = filename.concat(String.valueOf(formatter.format(today)));
		return fileName;
	}

	public String GetFileName() {
		return this.fileName;
	}

	public void CreateNewFile() throws IOException {
		fileName = CreateFileName(this.dirRoot);
		File file = new File(fileName);
		try {
			// canWrite is false for a file that does not exist, so a new file is created by
			// opening and closing an output stream.
			if (!file.canWrite()) {
				new FileOutputStream(fileName).close();
			}
		} catch (Exception e) {
			throw new IOException("[File]: create file fail for writing");
		}
	} // public void CreateNewFile()

	public boolean CheckValidSize(int size) throws IOException {
		boolean success = true;
		File file = new File(fileName);
		try {
			// True only when the current length plus size stays strictly below maxSize; a missing
			// file counts as length 0.
			if ((file.length() + size) < maxSize) {
				success = true;
			} else {
				success = false;
			}
		} catch (Exception e) {
			throw new IOException("file open fail : " + fileName);
		}
		return success;
	}

	public void Delete() throws IOException {
		if (oldFileName == null) {
			return;
		}

		File file = new File(oldFileName);
		try {
			// Removes only the previous file, never the current one.
			file.delete();
		} catch (Exception e) {
			throw new IOException("[FileManager]: file delete fail");
		}

	}

	public void PrintInfo(PrintStream out) {
		try {
			File file = null;
			out.println("<< File Manager Info >>");
			out.println("max  size          : " + maxSize);
			out.println("dir  root          : " + dirRoot);
			out.println("current file name  : " + fileName);
			out.println("old file name      : " + oldFileName);
			if (fileName != null) {
				file = new File(fileName);
				out.println("current file length : " + file.length());
			}
			if (oldFileName != null) {
				file = new File(oldFileName);
				out.println("old file length     : " + file.length());
			}
			out.println("file number        : " + sequence);
			out.println();
		} catch (Exception ignored) {
		}
	}

}
