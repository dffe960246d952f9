package oz.admin.shell.scheduler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import oz.scheduler.ServerInfo;

/**
 * 스케줄러 쉘 명령의 공통 기반 클래스.
 */
abstract class SchedulerCommand {
		
	/**
	 * Each command instance wraps System.in in its own reader, and readLine reads through it.
	 */
	protected BufferedReader	in			= new BufferedReader(new InputStreamReader(System.in));

	/**
	 * Set by SCResult.execute from its serverInfo argument; the other commands pass serverInfo to
	 * the remote call directly.
	 */
	protected ServerInfo info;

	protected PrintStream out				= System.out;

	//================================= 수행	=================================	
	
	public abstract void execute(ServerInfo serverInfo, Object cpInstance);
	
	/**
	 * 사용자로 부터 입력을 받는다.<br>
	 * '/q'가 입력되면 프로그램은 종료된다.
	 * 
	 * @return	문자열로 받은 데이터
	 */
	protected String readLine() {
		String data			= null;
		
		try {
			data			= in.readLine();
			// "/q" is checked before trimming, so only an exact "/q" in any letter case quits,
			// with status 0.
			if (data.equalsIgnoreCase("/q")) System.exit(0); 
		} catch (IOException e) {
			out.println("<ERROR> I/O Error occured in inputting.");
			System.exit(1);
		}
		
		// The line is returned trimmed, so callers can compare against "" to detect an empty
		// entry.
		return data.trim();
	} // end of readLine

	
	//================================= 문자열	=================================
	
	/**
	 * 문자열에 있는 특정 부분열을 찾아서 변경한다.
	 * 
	 * @param	source	변경 대상 문자열.
	 * @param	pattern	변경 할 부분열.
	 * @param	dest	변경 할 문자열. 
	 * @return		찾은 문자열이 변경되었을때 그 문자열. 찾는 문자열이 없으면 변경된것은 같다.
	 */
	protected String replaceString(String source, String pattern, String dest) {
		int	begin	= 0;					// 다음 검색 시작 위치
		int	found;
		int	length	= pattern.length();
		
		StringBuffer	b	= new StringBuffer();
		
		while((found = source.indexOf(pattern, begin)) != -1) {
			b.append(source.substring(begin, found)).append(dest);
			// The search resumes after the replaced match, so text from dest is never rescanned:
			// "aXa" with "a" replaced by "aa" gives "aaXaa".
			begin	= found+length;
		} // end while
		
		b.append(source.substring(begin));
		
		return b.toString();
	} // end of replaceString

} // end of SchedulerCommand
