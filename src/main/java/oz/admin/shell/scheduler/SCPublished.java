/*
 * Browses the scheduler's published-file store one directory at a time. The user can create,
 * remove, enter, download and delete entries by their list numbers. listFiles fetches the current
 * directory through PublishAPI, prints directories and files as two separately numbered tables,
 * and keeps them in the directories and files vectors. selectEntries and changeDirectory map typed
 * numbers back into those vectors, so they act on the last listing printed. currentPath starts
 * empty and is the base for every remote path built here, and the directory is listed again after
 * each menu action.
 */
package oz.admin.shell.scheduler;

import java.io.BufferedOutputStream;
import java.io.File;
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
import oz.scheduler.cp.client.PublishAPI;
import oz.util.archive.PathNormalizer;

public class SCPublished extends SchedulerCommand {

	private ServerInfo serverInfo;
	private PublishAPI publishApi;

	// 현재 디렉토리 정보 관리를 위한 벡터 객체 역시 전역 변수로 관리
	private Vector directories = new Vector();
	/**
	 * Files of the last listing, numbered from 1 in the second table. It is cleared and refilled
	 * on each listFiles call.
	 */
	private Vector files = new Vector();
	/**
	 * Remote directory being shown. It starts empty and only changeDirectory changes it.
	 */
	private String currentPath;

	private SimpleDateFormat dateFormat;

	@Override
	public void execute(ServerInfo info, Object api) {
		this.serverInfo = info;
		this.publishApi = (PublishAPI) api;

		out.println("**** Browse and manage published files\n");

		currentPath = "";
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 현재 디렉토리 정보 출력
		listFiles();

		while (true) {
			out.print("[M]kdir / [R]mdir / [C]hdir / [G]et / [D]elete / re[L]oad / ([/q]) : ");
			// Input that matches no letter just redraws the prompt without relisting.
			String command = readLine();
			out.println();
			if (command.equalsIgnoreCase("M")) {
				makeDirectory();
				listFiles();
			}
			if (command.equalsIgnoreCase("R")) {
				removeDirectory();
				listFiles();
			}
			if (command.equalsIgnoreCase("C")) {
				changeDirectory();
				listFiles();
			}
			if (command.equalsIgnoreCase("G")) {
				downloadFiles();
				listFiles();
			}
			if (command.equalsIgnoreCase("D")) {
				removeFiles();
				listFiles();
			}
			if (command.equalsIgnoreCase("L")) {
				listFiles();
			}
		}
	}

	private void makeDirectory() {
		out.print("Please input a directory name. ([/q] : Quit) : ");
		String name = readLine();
		// An empty name cancels without calling the server. Otherwise the new directory is made
		// under the current path.
		if (name.equals("")) {
			return;
		}
		String newPath = new File(currentPath, name).getPath();
		try {
			publishApi.createDirectory(serverInfo, newPath);
			out.println("[Directory : " + newPath + "] Directory is successfully created.");
		} catch (SchedulerException e) {
			out.println("<ERROR> [Directory : " + newPath + "] Can't create a directory. :\n" + e.getMessage());
		}
	}

	private void removeDirectory() {
		// Directory names come from the last listing. Null means there were none or the user
		// entered an empty line.
		String[] targets = selectEntries(false);
		if (targets == null) {
			return;
		}

		boolean allRemove = false;
		// Keeps asking until it gets y or n. The answer applies to every selected directory.
		while (true) {
			out.print("Do you want to remove sub directories and all files? [y/n] : ");
			String command = readLine();
			if (command.equalsIgnoreCase("y")) {
				allRemove = true;
				break;
			} else if (command.equalsIgnoreCase("n")) {
				allRemove = false;
				break;
			}
		}

		String targetPath = null;
		for (int i = 0; i < targets.length; i++) {
			try {
				// targetPath is set before the call so the error message below names the directory
				// that failed.
				targetPath = new File(currentPath, targets[i]).getPath();
				publishApi.removeDirectory(serverInfo, targetPath, allRemove);
				out.println("[Directory : " + targetPath + "] Directory is successfully removed.");
			} catch (SchedulerException e) {
				out.println("<ERROR> [Directory : " + targetPath + "] Can't remove a directory. :\n" + e.getMessage());
			}
		}
	}

	private void changeDirectory() {
		// Only at the top level with no directories is there nothing to choose. Below the top
		// level, 0 still moves up.
		if (directories.size() == 0 && currentPath.length() == 0) {
			out.println("<WARNING> There is no directories.");
			return;
		}

		while (true) {
			out.print("Please input number of directory to be changed. ([/q] : Quit) : ");
			String number = readLine();
			// An empty line leaves the current directory unchanged.
			if (number.length() == 0) {
				break;
			}

			try {
				final int no = Integer.parseInt(number);
				// At the top level 0 is rejected because there is no parent. Elsewhere 0 up to the
				// directory count is accepted: with 3 directories, 0 goes up and 2 enters the
				// second one.
				if (currentPath.length() == 0) {
					if (no <= 0 || no > directories.size()) {
						out.println("<WARNING> The range of number is out of bounds.");
						continue;
					}
				} else {
					if (no < 0 || no > directories.size()) {
						out.println("<WARNING> The range of number is out of bounds.");
						continue;
					}
				}
				if (no == 0) {
					currentPath = new File(currentPath).getParent();
				} else {
					final FileInfo info = (FileInfo) directories.elementAt(no - 1);
					currentPath = new File(currentPath, info.name).getPath();
				}
				break;
			} catch (NumberFormatException e) {
				out.println("<WARNING> Invalid number format. : " + e.getMessage());
			}
		}
	}

	private void downloadFiles() {
		String[] targets = selectEntries(true);
		if (targets == null) {
			return;
		}

		out.println("Please input a local directory name ([Enter] : current, [/q] : Quit) : ");
		String localDir = readLine();
		if (localDir.equals("")) {
			localDir = ".";
		}

		// A local path that exists but is not a directory, or that cannot be created, ends the
		// process with status 1.
		File dir = new File(PathNormalizer.normalize(localDir));
		if (dir.exists()) {
			if (!dir.isDirectory()) {
				out.println("<ERROR> '" + localDir + "' is not a directory");
				System.exit(1);
			}
		} else {
			if (dir.mkdirs() == false) {
				out.println("<ERROR> Can't make a directory '" + localDir + "'..");
				System.exit(1);
			}
		}

		BufferedOutputStream bos = null;
		String fullName = null;
		File localFile = null;
		for (int i = 0; i < targets.length; i++) {
			try {
				fullName = new File(currentPath, targets[i]).getPath();
				// Each file is fetched whole and written as raw bytes under its remote name. A
				// failure is reported and the loop moves on to the next file.
				byte[] contents = publishApi.getFile(serverInfo, fullName);

				localFile = new File(dir, targets[i]);
				bos = new BufferedOutputStream(new FileOutputStream(localFile));
				bos.write(contents);
				bos.close();

				out.println("[File : " + fullName + "] Successfully download a published file.");
			} catch (SchedulerException e) {
				out.println("<ERROR> [File : " + fullName + "] Can't download a published file. :\n" + e.getMessage());
			} catch (IOException e) {
				out.println("<ERROR> [Local File : " + localFile.getAbsolutePath() + "] Can't write a published file. :\n" + e.getMessage());
			} finally {
				try {
					if (bos != null) {
						bos.close();
					}
				} catch (IOException e) {
					// do nothing
				}
			}
		}
	}

	private void removeFiles() {
		String[] targets = selectEntries(true);
		if (targets == null) {
			return;
		}

		Exception error = null;
		try {
			// All selected names go to the server in one call relative to the current directory,
			// so the result is reported for the batch, not per file.
			publishApi.removeFiles(serverInfo, currentPath, targets);
			out.println("[Directory : " + currentPath + "] " + targets.length + " Published file(s) are successfully removed.");
		} catch (SchedulerException e) {
			out.println("<ERROR> [Directory : " + currentPath + "] Can't remove a published file. :\n" + e.getMessage());
		}
	}

	private void listFiles() {
		try {
			final FileInfo[] fileList = publishApi.getFileList(serverInfo, currentPath);

			out.println();
			out.println("-------------------------------------------------------------------------------");
			out.println("Current Directory : " + currentPath);
			out.println("-------------------------------------------------------------------------------");
			out.println("(x) Child Directory Name                           Date");
			out.println("-------------------------------------------------------------------------------");

			// 디렉토리 정보만 추출해서 별도의 벡터에 모으는 작업을 동시에 수행한다.
			directories.removeAllElements();
			files.removeAllElements();
			// Directories and files are numbered separately, each from 1, matching the indexes
			// selectEntries uses.
			int no = 1;
			// 최상위 디렉토리가 아닌 경우 상위 디렉토리로 이동하는 메뉴를 출력한다.
			if (currentPath.length() > 1) {
				// Row 0 is the parent entry that changeDirectory accepts as the number 0.
				out.println("(0) ..");
			}
			for (int i = 0; i < fileList.length; i++) {
				// The directory table stops at the first non-directory entry, so it relies on the
				// server listing directories before files. The file table below skips every
				// directory instead.
				if (!fileList[i].isDirectory) {
					break;
				}
				out.print("(" + no++ + ") " + fileList[i].name + "  ");
				// Pads names to 45 columns by their byte length in the default charset, so
				// multi-byte names get fewer spaces. Names of 45 bytes or more get none.
				for (int j = 0; j < 45 - fileList[i].name.getBytes().length; j++) {
					out.print(' ');
				}
				out.println(dateFormat.format(new Date(fileList[i].lastModified)));
				directories.addElement(fileList[i]);
			}

			no = 1;
			out.println("-------------------------------------------------------------------------------");
			out.println("(x) File Name                                      Modified Date        Size");
			out.println("-------------------------------------------------------------------------------");
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isDirectory) {
					continue;
				}
				out.print("(" + no++ + ") " + fileList[i].name + "  ");
				for (int j = 0; j < 45 - fileList[i].name.getBytes().length; j++) {
					out.print(' ');
				}
				out.println(dateFormat.format(new Date(fileList[i].lastModified)) + "  " + fileList[i].size);
				files.addElement(fileList[i]);
			}
			out.println();
		} catch (SchedulerException e) {
			out.println("<ERROR> Can't get published file list. :\n" + e.getMessage());
			// Failing to list the directory ends the whole process with status 1.
			System.exit(1);
		}
	}

	/**
	 * Returns the names of the chosen entries, taken from files when onlyFile is true and from
	 * directories otherwise. It returns null when that list is empty or the user enters an empty
	 * line, and callers then skip the action.
	 */
	private String[] selectEntries(boolean onlyFile) {
		Vector targetFiles;
		String targetName;

		if (onlyFile) {
			targetFiles = files;
			targetName = "files";
			if (targetFiles.size() == 0) {
				out.println("<WARNING> There is no files.");
				return null;
			}
		} else {
			targetFiles = directories;
			targetName = "directories";
			if (targetFiles.size() == 0) {
				out.println("<WARNING> There is no directories.");
				return null;
			}
		}

		while (true) {
			out.println("Please input numbers of " + targetName + ". (ex1> 1,3,5-8 / ex2> all) ([/q] : Quit) :");
			String text = readLine();
			if (text.equals("")) {
				return null;
			}

			if (text.equalsIgnoreCase("all")) {
				String[] teergetNames = new String[targetFiles.size()];
				for (int i = 0; i < targetFiles.size(); i++) {
					teergetNames[i] = ((FileInfo) targetFiles.elementAt(i)).name;
				}
				return teergetNames;
			} else {
				// 선택된 항목 번호들을 처리하기 위한 스트링 토크나이저 생성
				StringTokenizer st = new StringTokenizer(text, ",-", true);

				// 입력된 숫자들을 ','로 구분짓는 스트링 버퍼를 생성한다.
				StringBuffer sb = new StringBuffer(150);
				String token;
				String preToken = null;
				int count = 0;
				// Parses the same way as task selection: 2,4-6 gives the buffer 2,4,5,6, and count
				// 4. Each number n picks element n-1 of the chosen list.
				try {
					while (st.hasMoreTokens()) {
						token = st.nextToken();
						if (token.equals(",")) {
							continue;
						} else if (token.equals("-")) {
							// A dash with no number before it raises NumberFormatException, and
							// one with nothing after it raises NoSuchElementException. Both are
							// caught below and the prompt repeats.
							int end = Integer.parseInt(st.nextToken());
							for (int i = Integer.parseInt(preToken) + 1; i <= end; i++) {
								sb.append(i).append(',');
								count++;
							}
						} else {
							sb.append(token).append(',');
							count++;
							preToken = token;
						}
					}
					// 리스트 번호가 쉼표로 구분되어 있는 문자열로부터 문자열 토크나이저 생성
					StringTokenizer st2 = new StringTokenizer(sb.toString(), ",");
					String[] targetNames = new String[count];

					// 번호에 해당하는 항목 이름들을 배열에 집어넣는다.
					int i = 0;
					while (st2.hasMoreTokens()) {
						// A number of 0 or above the list size makes elementAt throw
						// ArrayIndexOutOfBoundsException, which is reported as out of bounds.
						final FileInfo fileInfo = (FileInfo) targetFiles.elementAt(Integer.parseInt(st2.nextToken()) - 1);
						targetNames[i++] = fileInfo.name;
					}
					return targetNames;
				} catch (ArrayIndexOutOfBoundsException e) {
					out.println("<WARNING> The range of numbers is out of bounds.");
				} catch (NumberFormatException e) {
					out.println("<WARNING> Invalid number format. : " + e.getMessage());
				} catch (NoSuchElementException e) {
					out.println("<WARNING> Invalid number format. : " + text);
				}
			}
		}
	}
}
