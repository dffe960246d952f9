package oz.scheduler.main;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 확장자에 따라 처리 여부 판별
 */
public class ExtensionFilter implements FilenameFilter
{
    String extension;
    public ExtensionFilter(String ex)
    {
       // An empty string throws StringIndexOutOfBoundsException. For example, "txt" and ".txt"
       // both become ".txt".
       if(ex.charAt(0)=='.') extension = ex;
       else extension = "." + ex;
    }
	/**
	 * 해당 파일의 처리 여부를 체크  
	 *
	 * @param dir File - Directory 경로
	 * @param name String - File 명
	 * @return 해당 확장자일  경우 true, 아닐 경우 false 
	 */
    public boolean accept(File dir, String name)
    {
		// 디렉토리일 경우는 무조건 false
      	if(new File(dir, name).isDirectory()) return false;
		// 확장자 비교
		int len = name.length()-extension.length();
		// len > 0 rejects a bare ".txt". The name must end with the extension, so "a.txt.bak" is
		// refused.
		if(len > 0 && (name.lastIndexOf(extension)==len) ) return true;
		else return false;
    }
}
