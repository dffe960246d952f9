package oz.framework.policy;

import com.ralreto.log4oz.OZLog;

import javax.servlet.http.HttpServletRequest;

import oz.framework.db.OZConnection;

/**
 * 비즈니스 매니저 사용자 인증에 사용되는 데이터를 생성하는 클래스를 정의한다.
 * 이 클래스가 생성한 데이터를 사용자로 부터 입력받은 데이터와 비교하여
 * 로그인 성공 실패를 결정한다.
 * 
 */
public interface IUserSecurityDataField
{
	/**
	 * 클래스초기화 메소드.
	 */
	void init(OZLog log, OZConnection oz2, String id);
	
	/**
	 * 해당 클래스가 실제 데이터를 생성하는 메소드
	 */
	Object convert(OZLog log, HttpServletRequest req, OZConnection oz2, Object obj, String field_name, int type);
	
	/**
	 * 만약 이 클래스가 접속할 OZDB Alias를 반환한다.
	 */
	String getOZDBAlias();
	
	/**
	 * 클래스 해제 메소드.
	 */
	void release()
		throws OZUserSecurityParamterException;
}//end class
