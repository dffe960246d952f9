package oz.admin.shell.server;

import java.io.File;
import java.util.Comparator;

/**
 * Log file들을 파일명 끝의 번호로 비교한다.
 */
class LogFileComparator implements Comparator {
	
	final RepositoryRepairer repairer;

	LogFileComparator(RepositoryRepairer _repairer) {
		repairer = _repairer;
	}
	
	public int compare(Object o1, Object o2) {
		int compare = 0;
		// Anything other than two Files compares as equal.
		if (o1 instanceof File && o2 instanceof File) {
			File f1 = (File) o1;
			File f2 = (File) o2;
			String f1Name = f1.getName();
			String f2Name = f2.getName();
			int numberF1 = 0;
			int numberF2 = 0;
			
			try {
				// Takes the number after the last '.': "query.log.12" gives 12, while plain
				// "query.log" ends in "log" and counts as 0.
				numberF1 = Integer.parseInt(f1Name.substring(f1Name.lastIndexOf(".")+1));
			} catch (NumberFormatException e) {
				// 번호가 없으면 0으로 본다.
			}
			
			try {
				numberF2 = Integer.parseInt(f2Name.substring(f2Name.lastIndexOf(".")+1));
			} catch (NumberFormatException e) {
				// 번호가 없으면 0으로 본다.
			}
			
			// 번호가 큰 파일이 앞에 오도록 내림차순으로 비교한다.
			compare = numberF2 - numberF1;
		}

		// Example: query.log.3 against query.log.12 gives 12 - 3 = 9, so .12 sorts first; files
		// counted as 0 sort last.
		return compare;
	} // end of compare

} // end of class
