/*
 * Extracts every entry of a zip stream into files and folders under a target directory. Each entry
 * name is joined to the normalized directory and checked by canonical path against it before
 * anything is written. An entry that resolves outside the directory aborts the whole extraction.
 */
package oz.util.archive;

import com.ralreto.log4oz.OZLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import net.sf.jazzlib.ZipEntry;
import net.sf.jazzlib.ZipInputStream;

import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class Unzipper {
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Unzip");

	/**
	 * 압축 스트림의 모든 항목을 지정한 폴더 아래에 푼다.
	 * @param dir 대상 폴더
	 * @param ZipFileIn zip 입력 스트림
	 * @return 성공하면 true
	 * @throws IOException
	 */
	public synchronized boolean unzip(String dir, InputStream ZipFileIn) throws IOException {
		String dir_temp = normalizePath(dir);
		long start = System.currentTimeMillis();
		byte[]  buf = new byte[64*1024];
		
		ZipInputStream zis = new ZipInputStream(ZipFileIn);
		try {
			// The trailing separator stops a sibling such as "outX" from passing the prefix check
			// for "out".
			String basePath = new File(dir_temp).getCanonicalPath();
			if(!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			ZipEntry ze;
			while((ze = zis.getNextEntry()) != null) {
				String ze_Name = ze.getName();
				// Entry names are joined with '/' and normalized, so backslashes and doubled
				// separators inside names collapse.
				String ze_FullPath = normalizePath(dir_temp + "/" + ze_Name);
				
				File f = new File(ze_FullPath);
				// 대상 폴더 밖을 가리키는 항목은 거부한다.
				if(!f.getCanonicalPath().startsWith(basePath)) {
					throw new IOException("invalid zip entry: " + ze_Name);
				}
				if(ze.isDirectory()) {
					f.mkdirs();
					continue;
				}
				// Creates parent folders for file entries whose directories were not listed; each
				// file receives bytes until the current entry ends.
				f.getParentFile().mkdirs();
				
	            FileOutputStream fos = new FileOutputStream(f);
	   			int bytes_read;
	  			while((bytes_read = zis.read(buf)) != -1) {
					fos.write(buf, 0, bytes_read);
	  			}
	  			
    			fos.flush();
    			if(null != fos) fos.close();
			}
		}catch(Exception e) {
			// Every failure, including the outside-folder rejection, surfaces as an IOException
			// with this prefix; the method never returns false.
			throw new IOException("unzip runtime error:" + e.getMessage());
		}
        
		long end = System.currentTimeMillis() - start;
		log.debug("Unzip success Time Check :: >> " + (end/1000) + "." + (end%1000) + " sec. elapsed...");
		return true;
	}
	
	/**
	 * 경로 구분자를 '/' 로 통일하고 끝의 '/' 를 없앤다.
	 * @param s
	 * @return 정리된 경로
	 */
	private String normalizePath(String s)
	{
		// The first character is kept as it is, so a leading '/' or a drive letter survives; s
		// must be non-empty or substring throws.
		StringBuffer t = new StringBuffer(s.substring(0, 1));
		// Splits the rest on both separators and drops empty tokens, so "C:\out\\x\" becomes
		// "C:/out/x" once the trailing slash is removed.
		StringTokenizer st = new StringTokenizer(s.substring(1, s.length()), "/\\");
		while(st.hasMoreTokens())
		{
			t.append(st.nextToken() + "/");
		}
		
		if(t.charAt(t.length()-1) == '/')
			t.replace(t.length()-1, t.length(), "");
		
		return t.toString();
	}	
}
