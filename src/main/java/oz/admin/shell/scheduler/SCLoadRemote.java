/*
 * Reads a user-written scheduling file of key=value lines and sends it to the scheduler as a new
 * task. execute asks for a file name, appends .ozs when it is missing, and calls
 * loadSchedulingFile. That method splits the lines into ordinary task settings and exparg-prefixed
 * extra arguments. execute then adds the shell flag and a task ID taken from the file name before
 * calling setTaskInfo. Any load or send failure ends the process with status 1.
 */
package oz.admin.shell.scheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.client.OutterAPI;
import oz.util.SortProperties;

public class SCLoadRemote extends SchedulerCommand {

	public SCLoadRemote() {

	}

	@Override
	public void execute(ServerInfo info, Object api) {
		this.info = info;
		out.println("**** Load a scheduling infomation file which user defined into OZ-Scheduler.\n");

		String taskInfoFileName;
		while (true) {
			out.println("Please input scheduling infomation file name(*.ozs) ([/q] : Quit) :");
			taskInfoFileName = readLine();
			// Blank input prompts again. A name without the .ozs suffix is extended, so daily and
			// daily.ozs open the same file.
			if (!taskInfoFileName.equals("")) {
				break;
			}
		}

		// 파일 이름이 .ozs로 끝나지 않으면 .ozs 접미사를 붙인다.
		if (!taskInfoFileName.endsWith(".ozs")) {
			taskInfoFileName += ".ozs";
		}

		out.println("\n[File name : " + taskInfoFileName + "]\n");

		try {
			SortProperties taskInfo = new SortProperties();
			SortProperties exceptionalArgument = new SortProperties();
			loadSchedulingFile(taskInfo, exceptionalArgument, taskInfoFileName);

			// oz-scheduler 기본 정보 추가..
			taskInfo.put("cfg.shell", "true");
			// The task ID is the bare file name: conf/daily.ozs gives daily.ozs, the same form
			// SCRemove builds from a typed ID.
			taskInfo.put("cfg.task_id", new File(taskInfoFileName).getName());

			((OutterAPI) api).setTaskInfo(info, taskInfo, exceptionalArgument);

			out.println("Successfully newly loaded a scheduling infomation file into OZ-Scheduler.");
		} catch (SchedulerException e) {
			out.println("<ERROR> Can't load a scheduling infomation file into OZ-Scheduler. :\n" + e.getMessage());
			System.exit(1);
		} catch (IOException e) {
			// The IOException messages built in loadSchedulingFile already carry the error tag and
			// the file name, so they are printed as they are.
			out.println(e.getMessage());
			System.exit(1);
		}
	}

	private final void loadSchedulingFile(SortProperties taskInfo, SortProperties exceptionalArgument, String taskInfoFileName) throws IOException {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(taskInfoFileName));
			String aLine;
			while ((aLine = br.readLine()) != null) {
				aLine = aLine.trim();
				// Blank lines, lines starting with # or !, and lines with no = are skipped. The
				// key is everything before the first =, lowercased, so a value may itself contain
				// =.
				if (aLine.length() > 0 && aLine.charAt(0) != '#' && aLine.charAt(0) != '!') {
					int firstEqualsCharPosition = aLine.indexOf('=');
					if (firstEqualsCharPosition == -1) {
						continue;
					}
					String aKey = aLine.substring(0, firstEqualsCharPosition).trim().toLowerCase();
					String aValue = aLine.substring(firstEqualsCharPosition + 1).trim();

					// MAIL_TEXT_MESSAGE의 경우 개행 문자 처리
					if (aKey.equals("mail_text_message")) {
						aValue = convertMailText(aValue);
					}

					// Keys starting with exparg go to the extra-argument set without their first
					// seven characters, so exparg.name is stored as name.
					if (!aKey.startsWith("exparg")) {
						taskInfo.put(aKey, aValue);
					} else if (aKey.startsWith("exparg")) {
						exceptionalArgument.put(aKey.substring(7), aValue);
					}
				}
			}
		} catch (FileNotFoundException e) {
			throw new FileNotFoundException("<ERROR> [File name : " + taskInfoFileName + "] User defined scheduling infomation file is not found.");
		} catch (IOException e) {
			throw new IOException("<ERROR> [File name : " + taskInfoFileName + "] I/O Error occured in reading data.");
		} finally {
			if (br != null) {
				br.close();
			}
		}
	}

	/**
	 * 메일 본문내 개행 문자를 처리하고 2이상의 개행 문자 제어를 위한 문제 해결
	 * 
	 * @param mailText - 변환할 메일 본문
	 * @return 변환된 메일 본문
	 */
	private String convertMailText(String mailText) {
		// Turns each backslash-n pair into a real line break unless a backslash comes right before
		// it. For the text a\nb\\nc, the pair after a becomes a break and the pair after the
		// doubled backslash is skipped. The last call then collapses the doubled backslash,
		// leaving b\nc as literal text.
		int beginIndex = 0;
		int index = 0;
		StringBuffer sb = new StringBuffer();

		while ((index = mailText.indexOf("\\n", index)) != -1) {
			if (index > 0 && mailText.charAt(index - 1) == '\\') {
				index += 2;
			} else {
				sb.append(mailText.substring(beginIndex, index)).append("\n");
				index += 2;
				beginIndex = index;
			}
		}
		sb.append(mailText.substring(beginIndex));

		return replaceString(sb.toString(), "\\\\n", "\\n");
	}
}
