package oz.framework.cp.client;

/**
 * A user's login at a server, kept in OZAPIChannel.global_OZCPCache under
 * "LOGIN: " + user + ":" + address + ":" + port + ":" + URL; its session, user id and the
 * server's protocol version go into each later request.
 */
class LoginInfo {
	/**
	 * Whether the login was checked; the other three values go into later requests.
	 */
	public boolean isCheckLogin;
	public int m_session;
	public int m_uid;
	public int m_cpVersion;

	public LoginInfo(boolean isCheckLogin, int session, int uid, int cpVersion) {
		this.isCheckLogin = isCheckLogin;
		this.m_session = session;
		this.m_uid = uid;
		this.m_cpVersion = cpVersion;
	}
}
