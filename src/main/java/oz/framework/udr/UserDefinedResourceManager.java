/*
 * Reads a properties file whose keys have the form "<name>.<key>" and gathers them into one
 * UserDefinedResourceEntry per name. It switches off any active entry whose class cannot be
 * instantiated. The constructor runs loadConfig, which fills entries through readProperties and
 * then checks them. writeTo and getEntry only read the resulting map.
 */
package oz.framework.udr;

import com.ralreto.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.server.OZServer;
import oz.server.ServerException;
import oz.util.SortProperties;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * 사용자 정의 자원 서비스 객체를 로딩하고 사용합니다.
 */
public class UserDefinedResourceManager {
	protected static OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".udr");

	/**
	 * OZUDRManager 설정파일 이름
	 */
	String configPath;

	/**
	 * OZUDRManager 클래스에 대한 싱글톤 객체
	 */
	private static UserDefinedResourceManager instance;

	public void clearInstance(){
		instance=null;
	}

	/**
	 * 서비스 객체의 로드 정보를 담고 있는 맵
	 */
	private HashMap entries = null;

	/**
	 * 생성자.
	 *
	 */
	public UserDefinedResourceManager(String configPath) throws ServerException {
		this.configPath = configPath;
		entries = new HashMap();
		loadConfig();

		instance = this;
	}

	/**
	 * OZUDRManager 설정 파일을 로딩합니다.
	 *
	 * @throws ServerException 설정 파일을 읽는 중 I/O 오류가 발생한 경우
	 */
	public void loadConfig() throws ServerException {
		// entries is not cleared here, so calling loadConfig again merges into the existing
		// entries, and names that were removed from the file remain.
		SortProperties props = readProperties();
		Vector vt = props.propertyNames();
		String name = null;

		for (int i = 0; i < vt.size(); i++) {
			String propName = (String) vt.get(i);

			// The key is split at its first dot: "db1.DbAliasName" gives name "db1" and key
			// "DbAliasName". Keys with no dot, or with a dot at position 0, are ignored, and
			// "a.b.c" gives key "b.c", which matches no setting.
			int position = propName.indexOf(".");
			if (position > 0) {
				name = propName.substring(0, position);

				UserDefinedResourceEntry entry = null;
				Object obj = entries.get(name);
				// An entry is created the first time a name appears, so there is one entry per
				// name whatever order the keys come in, even if only unknown keys name it.
				if (obj == null) {
					entry = new UserDefinedResourceEntry(name);
					entries.put(name, entry);
				}
				else {
					entry = (UserDefinedResourceEntry) obj;
				}

				String value = props.getProperty(propName);
				if (value != null) {
					String keyName = propName.substring(position + 1);
					if (keyName.equalsIgnoreCase("active")) {
						// Any value other than "true" (ignoring case) leaves the entry inactive.
						entry.setActive(value.equalsIgnoreCase("true"));
						if(!entry.isActive()){
							log.debug("Disable " + name + " oz user defined resources service.");	
						}
						
					} else if (keyName.equalsIgnoreCase("class")) {
						entry.setClassName(value);
					} else if (keyName.equalsIgnoreCase("dbaliasname")) {
						entry.setDbAliasName(value);
					} else if (keyName.equalsIgnoreCase("props")) {
						entry.setProps(value);
					}
				}
			}
		}

		// validate
		Set keySet = entries.keySet();
		for (Iterator iter = keySet.iterator(); iter.hasNext();) {
			String serviceName = (String) iter.next();
			UserDefinedResourceEntry entry = (UserDefinedResourceEntry) entries.get(serviceName);
			if (entry.isActive()) {
				// An active entry without a class name is turned off but stays in the map.
				if (entry.getClassName() == null || "".equals(entry.getClassName())) {
					entry.setActive(false);
					log.debug("oz user defined resources [" + serviceName + "] classname is empty.");
					continue;
				}
				try {
					// The object is created only as a load test and then discarded. Any failure,
					// such as a missing class or no accessible no-argument constructor,
					// deactivates the entry, and writeTo still sends it with active false.
					Class.forName(entry.getClassName()).newInstance();
					log.debug("oz user defined resources service class loading : " + entry.getClassName());
				} catch (Exception e) {
					entry.setActive(false);
					log.error("oz user defined resources service class loading error : " + e.getMessage(), e);
					continue;
				}

			}

		}
	}

	/**
	 * 정의된 자원 클래스의 정보를 출력 스트림에 기록합니다.
	 * 
	 * @param dos 출력 스트림
	 * @throws IOException 입출력 예외가 발생하면
	 */
	public void writeTo(OZDataOutputStream dos) throws IOException {
		// The stream gets an int count, then for each entry its name, active flag, class name, DB
		// alias and props, in HashMap iteration order. An empty map writes just a count of 0.
		if (entries.size() > 0) {
			dos.writeInt(entries.size());

			Set keySet = entries.keySet();
			for (Iterator iter = keySet.iterator(); iter.hasNext();) {
				String key = (String) iter.next();
				UserDefinedResourceEntry entry = (UserDefinedResourceEntry) entries.get(key);
				dos.writeString(key);
				dos.writeBoolean(entry.isActive());
				dos.writeString(entry.getClassName());
				dos.writeString(entry.getDbAliasName());
				dos.writeString(entry.getProps());
			}
		} else {
			dos.writeInt(0);
		}
	}

	/**
	 * 이름에 대한 자원 클래스의 정보를 반환합니다.
	 * 
	 * @param name 이름
	 * @return 자원 클래스의 정보
	 */
	public UserDefinedResourceEntry getEntry(String name)
	{
		// Returns null for an unknown name, and returns inactive entries as well.
		return (UserDefinedResourceEntry) entries.get(name);
	}

	public OZLog getLogger() {
		return log;
	}

	/**
	 * OZUDRManager 설정 파일을 읽어서 SortProperties 객체의 인스턴스를 생성합니다.
	 * 설정 파일을 찾을 수 없으면 빈 설정을 반환합니다.
	 *
	 * @return SortProperties 객체의 인스턴스
	 * @throws ServerException 설정 파일을 읽는 중 I/O 오류가 발생한 경우
	 */
	private SortProperties readProperties() throws ServerException {
		FileInputStream in = null;
		SortProperties props = null;
		try {
			props = new SortProperties();
			// In bare standalone mode with no file, the empty set is returned so that no entries
			// exist. A missing file in other modes reaches the FileNotFoundException handler with
			// the same result.
			if( OZServer.isBareStandAlone && !new File(configPath).exists() ) {
			}
			else {
				System.out.println(" use '"+configPath +"' as ozudr.properites");
				in = new FileInputStream(configPath);
				props.load(in);				
			}

			return props;
		} catch (FileNotFoundException e) {
			return props;
		} catch (IOException e) {
			// Any other read error is logged with the working directory and rethrown as a
			// ServerException with code 10401004.
			File f = new File(".");
			String msg = "oz currnet path: "+ f.getAbsolutePath() + " [File Name : " + configPath + "] I/O Error. Fail to read this configuration file.";
			log.error(msg, e);
			throw new ServerException(10401004, "User Defined Resources Manager", msg, e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e1) {
				log.error("Can't close OZUDRManager configure file");
			}
		}
	}

}
