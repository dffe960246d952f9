package oz.framework.mail;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.mail.MessagingException;

import oz.framework.db.Auth;
import oz.framework.log.OZLogManager;
import oz.server.OZServer;
import oz.server.OrderedProperties;
import oz.server.ServerException;
import oz.util.OZAttributeList;
import oz.version.OZSERVERFRAMEWORKVER;

/**
  mail.properties 설정
  ---------------------------------
  {namespace}.active
  {namespace}.fromSend
  {namespace}.toSend
  {namespace}.SMTPServer
  {namespace}.SMTPServerPort
  {namespace}.SMTPUserID
  {namespace}.SMTPUserPassword
  {namespace}.SendRetryCount 
  {namespace}.SendRetryPeriodTime 
  {namespace}.PrefixSubjectMessage

*/
public class MailManager {
	protected static OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".MailManager");
	private static MailManager instance;
	private HashMap senders = null;
	String configPath;
	/**
	 * Returns null and logs an error until a MailManager has been constructed, and again after
	 * reset().
	 */
	public static MailManager getInstance() {
		if(instance != null) return instance;
		cat.error("[OZ Internal Error] Not instantiate yet");
		return null;
	}
	/**
	 * Clears both the sender map and the singleton, so getInstance() returns null until a new
	 * MailManager is constructed.
	 */
	public void reset() {
		senders = null;
		instance = null;
	}
	/**
	  생성자 호출시 설정 파일을 읽어서 해쉬로 보관한다.
	 * 아래 설정과 같은, 동일 namespace 를 갖는 문자열에 대해, 하나의 MailSender 를 해당 namespace key 로 hash 에 담는다.
	{nameSpace}.? 
	{nameSpace}.?

	  @param String filePath : 설정 파일
	  @throws ServerException
	*/
	public MailManager(String filePath) throws ServerException {
		// configPath must be set before loadConfigs, which reads it, and before saveConfig, which
		// writes it. instance is assigned only after loading succeeds, so a ServerException leaves
		// any previous instance in place.
		this.configPath = filePath;
		senders = new HashMap();
		loadConfigs();
		instance= this;
	}
	private Vector configs;
	/**
	 * configs is rebuilt from scratch here, but senders are only added or replaced in the existing
	 * map, never cleared.
	 */
	public void loadConfigs() throws ServerException {
		configs = new Vector();
		///1) 고정된 속성을 불러낸다.
		OrderedProperties p = readProperties();
		// Senders are built from the raw file properties, so their defaults come from getSetting
		// rather than from applyDefaults.
		loadSenders(p);

		///2) 설정별 정보를 블럭으로 나눠 Vector 로 만든다.
		OrderedProperties props = p;
		OZAttributeList split = new OZAttributeList();
		Vector keys = props.getKeys();
		for(String key : (Vector<String>) keys) {
			split.put(key, props.get(key));
		}
		// Each block from split() becomes one config, with defaults filled in.
		OZAttributeList[] configArr = split.split();
		for( int i=0; i < configArr.length; i++) {
			configs.add(applyDefaults(configArr[i]));
		}
		
	}
	/**
	 * Builds a new list holding exactly this fixed set of keys, in this order. Keys not listed are
	 * dropped, and missing ones get defaults: active "false", port "25", retry count "0", retry
	 * period "30". saveConfig writes these lists, so this order is also the order of keys in the
	 * file.
	 */
	public OZAttributeList applyDefaults(OZAttributeList c) {
		OZAttributeList list = new OZAttributeList();
		list.setNamespace(c.getNamespace());
		list.put("active", c.get("active") == null ? "false" : c.get("active"));
		list.put("fromSend", c.get("fromSend") == null ? "" : c.get("fromSend"));
		list.put("toSend", c.get("toSend") == null ? "" : c.get("toSend"));
		list.put("SMTPServer", c.get("SMTPServer") == null ? "" : c.get("SMTPServer"));
		list.put("SMTPServerPort", c.get("SMTPServerPort") == null ? "25" : c.get("SMTPServerPort"));
		list.put("SMTPUserID", c.get("SMTPUserID") == null ? "" : c.get("SMTPUserID"));
		list.put("SMTPUserPassword", c.get("SMTPUserPassword") == null ? "" : c.get("SMTPUserPassword"));
		list.put("SMTPUserID_encrypted", c.get("SMTPUserID_encrypted") == null ? "" : c.get("SMTPUserID_encrypted"));
		list.put("SMTPUserPassword_encrypted", c.get("SMTPUserPassword_encrypted") == null ? "" : c.get("SMTPUserPassword_encrypted"));
		list.put("SendRetryCount", c.get("SendRetryCount") == null ? "0" : c.get("SendRetryCount"));
		list.put("SendRetryPeriodTime", c.get("SendRetryPeriodTime") == null ? "30" : c.get("SendRetryPeriodTime"));
		list.put("PrefixSubjectMessage", c.get("PrefixSubjectMessage") == null ? "" : c.get("PrefixSubjectMessage"));
		list.put("EnableSSL", c.get("EnableSSL") == null ? "false" : c.get("EnableSSL"));

		return list;
	}
	/**
	  namespace 에 해당하는 Sender 를 얻는다.
	  @param String name : 설정 namespace
	  @return MailSender : Sender 객체
	*/
	public MailSender getSender(String name){
		MailSender o = null;
		try {
			// A name with no sender gives null.
			o = (MailSender)senders.get(name);
		} catch (Exception e) {
			cat.error(e.getMessage(), e);
		}
		return o;
	}
	/**
	 * The array is new, but the OZAttributeList objects in it are the same ones held in configs.
	 */
	public OZAttributeList[] getConfigs() {
		OZAttributeList [] list = new OZAttributeList[configs.size()];
		configs.copyInto(list);
		return list;
	}
	/**
	 * The sender is created before the map, the vector or the file is touched, so a failure in
	 * createSender leaves all three unchanged. The file is saved last.
	 */
	public void addConfig(String namespace, OZAttributeList attr) throws ServerException {
		///1) 이미 존재하는 namespace 인지를 확인한다.
		if(senders.containsKey(namespace)) {
			throw new ServerException("Specified mail configuration already exist; " + namespace);
		}
		///2) 지정한 namespace 에 대한 메일 환경정보로 property 를 만든다.
		String active = attr.get("active");
		// Keys are prefixed as "namespace.key" so that getSetting, which looks up that form, finds
		// them.
		OrderedProperties props = new OrderedProperties();
		for( int i=0, len=attr.length(); i < len; i++){
			props.put(namespace + "." + attr.getKey(i), attr.getValue(i));
		}
		///3) Mail sender 를 생성후 hash 에 담는다.
		MailSender sender =  null;
		try {
			sender = createSender(active, namespace, props);
		} catch (UnsupportedEncodingException e) {
			throw new ServerException("Not-acceptable encoding found; " + e.getLocalizedMessage());
		} catch (MessagingException e) {
			throw new ServerException("Failed to set up mail configuration; " + e.getLocalizedMessage());
		}
		senders.put(namespace, sender);
		///4) 이름이 추가된 namespace 설정을 다시 config vector 에 담는다.
		attr.setNamespace(namespace);
		configs.add(applyDefaults(attr));
		///5) 변경된 설정을 파일에 저장한다.
		saveConfig();
	}
	/**
	 * Overwrites the whole file from configs, writing one block per namespace in vector order.
	 * Values are written as they are, with no escaping.
	 */
	private void saveConfig() throws ServerException {
		File propFile		 = new File(configPath);
		File propDir		 = propFile.getParentFile();
		if(!propDir.exists())
			propDir.mkdirs();
		
		PrintWriter out = null;
		try {
			out = new PrintWriter(new FileWriter(propFile));
			out.println("###");
			out.println("###    Mail Transport Environment Properties");
			out.println("###    Last Modified : " + new Date());
			out.println("###");
			out.println();
			for(int i=0; i < configs.size(); i++) {
				OZAttributeList attr = (OZAttributeList)configs.get(i);
				String ns = attr.getNamespace();
				out.println("###");
				out.println("### " + ns );
				out.println("###");
				for(int j=0; j < attr.length(); j++ ){
					out.println(ns + "." + attr.getKey(j) + "=" + attr.getValue(j));
				}
				out.println();
			}
			out.println("###    End.");
			out.flush();
		} catch (IOException e) {
			String errmsg = "Failed to save mail transport environments. ";
			cat.error(errmsg, e);
			throw new ServerException(errmsg);
		}finally{
			if(null != out)
				out.close();
		}
	}
	/**
	 * When the name is unchanged, the existing MailSender object is reconfigured in place, so
	 * references already handed out see the new settings. When it is changed, the config is
	 * added under the new name and then the old one is removed.
	 */
	public void updateConfig(String namespace, String name, OZAttributeList attr) throws ServerException {
		///1) 이미 존재하는 namespace 인지를 확인한다.
		if(!senders.containsKey(namespace)) {
			throw new ServerException("Specified mail configuration is not exist; " + namespace);
		}
		if(!name.equals(namespace) && senders.containsKey(name)) {
			throw new ServerException("New mail configuration name is duplicated; " + name);
		}
		///2) 설정 변경된 namespace 가 명칭이 같다면, 내부 설정만 바꾼다.
		if(name.equals(namespace) ) {
			for(int i=0; i < configs.size(); i++) {
				OZAttributeList tmp = (OZAttributeList)configs.get(i);
				if( namespace.equals(tmp.getNamespace())) {
					// Removing the entry and appending it again moves this namespace's block to
					// the end of the saved file.
					configs.remove(i);
					break;
				}
			}
			attr.setNamespace(namespace);
			configs.add(applyDefaults(attr));
			saveConfig();

			MailSender sender = (MailSender)senders.get(namespace);
			// Reads back the file just saved, so the sender gets the same values that were
			// written.
			OrderedProperties props = readProperties();
			configureSender(sender, props, namespace);
		///3) 설정 변경된 namespace 의 명칭이 변경된다면, 새이름으로 다시 저장한다.
		}else{
			addConfig(name, attr);
			removeConfig(namespace);
		}
	}
	/**
	 * Mirrors createSender but updates an existing sender. Here address errors are logged instead
	 * of thrown, so a bad fromSend or toSend does not stop the remaining settings from being
	 * applied.
	 */
	private void configureSender(MailSender sender, OrderedProperties props, String namespace) throws ServerException {
		String active = null;
		//set property
		String host = getSetting(namespace, props, "SMTPServer", "");
		String port = getSetting(namespace, props, "SMTPServerPort", "25");
		String id = getSetting(namespace, props, "SMTPUserID", "");
		String pwd = getSetting(namespace, props, "SMTPUserPassword", "");
		String enableSSL = getSetting(namespace, props, "EnableSSL", "false");
		active = getSetting(namespace, props, "active", "false");

		sender.setActive("true".equalsIgnoreCase(active));
		sender.setHost(host);   
		sender.setPort(port);
		sender.setUserId(id);
		sender.setPassword(pwd);
		sender.setEnableSSL("true".equalsIgnoreCase(enableSSL));

		String fromSend = getSetting(namespace, props, "fromSend", "");
		if(!"".equals(fromSend)){ 
			try {
				sender.setFromAddress(fromSend);
			} catch (Exception e) {
				cat.error(e.getMessage(), e);
			}
		}
		// An empty list is set too, so recipients removed from the config are dropped.
		String toSend = getSetting(namespace, props, "toSend", "");
		try {
			sender.addRecipients(sender.TYPE_TO, toSend);				
		} catch (Exception e) {
			cat.error(e.getMessage(), e);
		}
		// An unparsable retry count falls back to 0, which means no retry.
		int cnt = 0;
		String sendRetryCount = getSetting(namespace, props, "SendRetryCount", "0");
		try {
			cnt = Integer.parseInt(sendRetryCount);
			sender.setRetryCount(cnt);	
		}catch(Exception e) {
				cat.error(namespace + " - Send retry count invalid value." + e.getMessage());
				sender.setRetryCount(0);
		}
			
		cnt = 0;
		String sendRetryPeriodTime = getSetting(namespace, props, "SendRetryPeriodTime", "30");

		// An unparsable retry period falls back to 30 seconds.
		try {
			cnt = Integer.parseInt(sendRetryPeriodTime);
			sender.setRetryPeriod(cnt);	
		}catch(Exception e) {
				cat.error(namespace + " - Send retry period time invalid value.");
				sender.setRetryPeriod(Integer.parseInt("30"));
		}
		
		String subjPrefix= getSetting(namespace, props, "PrefixSubjectMessage", "");
		sender.setSubjectPrefix(subjPrefix);

		cat.info("[" + namespace + "] Loading Mail properties is done.");
	}
	public void removeConfig(String namespace) throws ServerException {
		///1) 이미 존재하는 namespace 인지를 확인한다.
		if(!senders.containsKey(namespace)) {
			throw new ServerException("Specified mail configuration is not exist; " + namespace);
		}
		///2) hash 와 vector 에서 해당 설정을 삭제한다.
		senders.remove(namespace);
		for(int i=0; i < configs.size(); i++) {
			OZAttributeList tmp = (OZAttributeList)configs.get(i);
			if( namespace.equals(tmp.getNamespace())) {
				configs.remove(i);
				break;
			}
		}
		///3) 변경된 설정을 저장한다.
		saveConfig();
	}
	/**
	 * A missing file gives empty properties, both in bare standalone mode and through
	 * FileNotFoundException. Any other I/O error becomes a ServerException with code 10401004.
	 */
	private OrderedProperties readProperties() throws ServerException {
		FileInputStream fis = null;
		OrderedProperties properties = null;
		try {
			properties = new OrderedProperties();
			// 설정 파일이 없는 단독 실행 모드에서는 빈 설정으로 시작한다.
			if (OZServer.isBareStandAlone && !(new File(configPath)).exists()) {
				properties.load(new BufferedReader(new StringReader("")));
			} else {
				System.out.println(" use '"+configPath +"' as mail.properites");
				fis = new FileInputStream(configPath);
				properties.load(fis);
			}
		} catch (FileNotFoundException e) {
			try {
				properties.load(new BufferedReader(new StringReader("")));
			} catch (Exception e1) {
			}
		} catch (IOException e) {
			cat.error(e.getMessage(), e);

			throw new ServerException(10401004, "OZ Mail Manager", e.getMessage(), e );
		} finally {
			try {
				if(fis != null) fis.close();
			} catch (IOException e1) {
				cat.error("Can't close OZMailManager configure file");
			}
		}

		return properties;
	}
	/**
	 * Only keys ending in "active" create a sender. Keys are visited in descending order, so when
	 * two keys give the same namespace, the one visited last replaces the earlier sender.
	 */
	private void loadSenders(OrderedProperties properties) {
		String key = null, values = null;
		MailSender sender = null;
		List list = new ArrayList();
		Enumeration et =  properties.getKeys().elements();
		while(et.hasMoreElements())
			list.add(et.nextElement());
		Collections.sort(list, Collections.reverseOrder());
		Object[] keyArray = list.toArray();
		for(int i=0; i < list.size(); i++){
			key = (String)keyArray[i];
			if(!key.endsWith("active"))	continue;
			values = properties.get(key);
			try {
				// The namespace is the text before the first dot, so "a.b.active" gives "a". A key
				// with no dot makes substring throw; that key is logged and skipped.
				String namespace = key.substring(0, key.indexOf("."));
				sender = createSender(values, namespace, properties);
				senders.put(namespace, sender);
			} catch (Exception e) {
				cat.error(e.getMessage(), e);
			}
		}
	}
	/**
	 * Unlike configureSender, address errors from fromSend and toSend are passed on to the caller.
	 */
	public MailSender createSender(String active, String namespace, OrderedProperties props) throws MessagingException, UnsupportedEncodingException
	{
		MailSender sender = null;
		Properties properties = new Properties();
		///1) Sender 초기화를 위한 기본 정보를 얻는다.
		String host = getSetting(namespace,props,"SMTPServer", "");
		String port = getSetting(namespace,props,"SMTPServerPort", "25");
		String id = getSetting(namespace,props,"SMTPUserID", "");
		String pwd = getSetting(namespace,props,"SMTPUserPassword", "");
		String enableSSL = getSetting(namespace,props,"EnableSSL", "false");

		sender = new MailSender(active, namespace, host, port, id, pwd);
		sender.setEnableSSL("true".equalsIgnoreCase(enableSSL));
		String fromSend = getSetting(namespace, props, "fromSend", "");
		
		if(!"".equals(fromSend)) sender.setFromAddress(fromSend);
		String toSend = getSetting(namespace, props, "toSend", "");
		if(!"".equals(toSend)) sender.addRecipients(sender.TYPE_TO, toSend);

		int cnt = 0;
		String sendRetryCount = getSetting(namespace, props, "SendRetryCount", "0");
		
		try {
			cnt = Integer.parseInt(sendRetryCount);
			sender.setRetryCount(cnt);
		} catch (Exception e) {
			cat.error(namespace + " - Send retry count invalid value." + e.getMessage());
			sender.setRetryCount(0);
		}
			
		cnt = 0;
		String sendRetryPeriodTime = getSetting(namespace, props, "SendRetryPeriodTime", "30");

		try {
			cnt = Integer.parseInt(sendRetryPeriodTime);
			sender.setRetryPeriod(cnt);	
		} catch (Exception e) {
			cat.error(namespace + " - Send retry period time invalid value.");
			sender.setRetryPeriod(Integer.parseInt("30"));	
		}
		
		String subjPrefix= getSetting(namespace, props, "PrefixSubjectMessage", "");

		sender.setSubjectPrefix(subjPrefix);
		cat.info("[" + namespace + "] Loading Mail properties is done.");
		
		return sender;
	}
	/**
	 * {namespace}.{key} 값을 읽는다. 값이 없으면 {namespace}.{key}_encrypted 값을 복호화해 돌려준다.
	 * 복호화한 namespace 가 맞지 않거나 둘 다 없으면 기본값을 돌려준다.
	 * @param String namespace : 설정 namespace
	 * @param OrderedProperties props : 설정 정보
	 * @param String key : 설정 항목
	 * @param String def : 기본값
	 * @return String value : 실제로 사용될 value
	 */
	public String getSetting(String namespace, OrderedProperties props, String key, String def){
		// A non-empty plain value takes precedence over its "_encrypted" form; both are trimmed. A
		// decrypted value is accepted only if its first token equals this namespace; otherwise the
		// default is used. A null default gives "".
		String value = props.get(namespace + "." + key);
		if(value == null || ("".equals(value.trim()) && props.get(namespace + "." + key + "_encrypted") != null && !"".equals(props.get(namespace + "." + key + "_encrypted").trim()))){
			String pf = props.get(namespace + "." + key + "_encrypted");
			if(pf == null){
				return def!=null? def.trim():"";
			} else {
				String[] aesTokens = Auth.denc(pf);
				if(aesTokens[0]==null || !aesTokens[0].equals(namespace)){
					cat.error("encryped property '" + namespace + "." + key + "' has illigal value!");
					return def!=null? def.trim():"";
				} else {
					return aesTokens[1].trim();
				}
			}
		} else {
			return value.trim();
		}
	}
}
