package oz.framework.repositoryex.adapter.local;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Rejects binary, object stream and history backup files.
 */
public class RepositoryFileFilter implements FilenameFilter {

	
	public boolean accept(File dir, String name) {
		// Lowercased so the extension checks ignore case, e.g. SETUP.EXE is rejected.
		String subName = name.toLowerCase();
		
		if (     subName.endsWith(".czo")
			|| subName.endsWith(".dll") 
			|| subName.endsWith(".ocx")
			|| subName.endsWith(".exe")
			|| subName.endsWith(".obj_stream.zip") 
			|| subName.endsWith(".obj_stream")
			|| isHistoryBackupFile(name)
			) {
			return false;
		}
		return true;
	}
	
	/**
	 * A history backup file name ends with '~' followed only by digits.
	 */
	protected boolean isHistoryBackupFile(String subName) {
		// Only the first '~' counts: report~12 and report~ are rejected, a~b~1 is accepted.
		int pos = subName.indexOf('~');
		
		if (pos < 0) {
			return false;
		}
		
		char c;	
		for (int i=pos+1; i<subName.length(); i++) {
			c = subName.charAt(i);
			
			if (!Character.isDigit(c)) {
				return false;
			}
		}
		return true;
	}

}
