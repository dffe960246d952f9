package oz.framework.policy;

import oz.server.ServerException;

/**
 * 
 * 어플리케이션(서버)에서 하나의 시큐리티 정책객체를
 * 만들어서 공유한다.
 * 
 */
public class SingletonPolicy extends SecurityPolicy
{
	/**
	 * constructor
	 */
	public SingletonPolicy(String ipRange)
	throws ServerException 
	{
		super(ipRange);
	}

	/**
	 * 공유 인스턴스를 반환한다. 없으면 생성한다.
	 */
	public static SecurityPolicy parseIpRange(String ipRange)
	throws ServerException 
	{
		// The check and assignment are not synchronized, so two first calls at once can each build
		// an instance; later ipRange arguments are ignored.
		if(instance == null)
		{
			instance = new SingletonPolicy(ipRange) ;
			return instance ;
		}
		else
		{
			return instance ;
		}
	}

	/**
	 * 중복로그인 검사를 수행하지 않는다.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isMultiLoginDisabled()
	{
		// Always false, so duplicate-login checks are never requested from this policy.
		return false;
	}

	/**
	 * 로그인 금지 여부를 조사한다.
	 * SingletonPolicy에서는 로그인을 항상 허용하는 것으로 가정한다.
	 * 
	 * @return 로그인 금지를 표시하지 않는다.
	 */
	@Override
	public boolean isLoginEnabled() 
	{
		return true;
	}
}
