package oz.framework.udr;

/**
 * 사용자 정의 자원 객체를 정보 클래스입니다. 
 */
public class UserDefinedResourceEntry {

	private String name = "";
	private boolean active = false;
	private String className = "";
	private String dbAliasName = "";
	private String props = "";

	/**
	 * 생성자
	 * @param name 서비스 이름
	 */
	public UserDefinedResourceEntry(String name) {
		this.name = name;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
	
	/**
	 * 서비스 이름에 해당하는 클래스 이름을 반환합니다.
	 * @return 서비스 이름에 해당하는 클래스 이름
	 */
	public String getClassName() {
		return className;
	}
	
	public void setClassName(String className) {
		this.className = className;
	}
	
	public String getDbAliasName() {
		return dbAliasName;
	}
	
	public void setDbAliasName(String dbAliasName) {
		this.dbAliasName = dbAliasName;
	}
	
	public String getProps() {
		return props;
	}
	
	public void setProps(String props) {
		this.props = props;
	}	
}
