package oz.framework.policy.client;

import com.ralreto.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import oz.framework.log.OZLogManager;
import oz.server.OZServer;
import oz.server.ServerException;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * 클라이언트의 정보를 검사해서 접속허용여부를 결정하는 매니저
 * 
 * 이클래스는 Singleton 패턴을 구현하고 있다.
 */
public class ClientInfoManager {
	private OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() +".OZClientInfoManager");
	
	private static ClientInfoManager instance = null;
	private boolean enabled = false;
	
	private Hashtable macTable = null;
	private Hashtable ipTable = null;
	private Hashtable serialTable = null;
	
	/**
	 * 싱글톤 패턴->private
	 */
	private ClientInfoManager(String filePath) throws ServerException {
		macTable = new Hashtable();
		ipTable = new Hashtable();
		serialTable = new Hashtable();
		loadClientList(filePath);
	}
	
	/**
	 * @return 클라이언트 정보 검사 사용 여부
	 */
	public boolean getEnabled()
	{
		return this.enabled;
	}

	/**
	 * @param b 설정할 enabled
	 */
	private void setEnabled(boolean b)
	{
		this.enabled = b;
	}
	
	/**
	 * 인스턴스 생성. 초기화까지 실행.
	 */
	public static ClientInfoManager getInstance(String filePath) throws ServerException {
		// Not synchronized, and filePath is used only on the first call; later paths are ignored.
		if(instance == null) {
			instance = new ClientInfoManager(filePath);
		}
		return instance;
	}
	
	/**
	 * filePath에 지정된 파일(clientlist.xml)의 내용을 로딩한다.
	 * 파일이 없거나 clientlist.xml의 문법이 잘못되거나 use가 true가 아닌경우 enabled = false가 된다.
	 * 
	 * @param filePath 파일의 fullpath String
	 * @throws ServerException
	 */
	private void loadClientList(String filePath) throws ServerException {
		// In bare standalone mode the file is never read and every client is allowed.
		if(oz.server.OZServer.isBareStandAlone) {
			this.setEnabled(false);
			return;
		}
		
		FileInputStream is = null;
		Document doc = null;
		XPath xpath = null;
		
		try {
			logger.info("Loading clientlist.xml...");
			File f = new File(filePath);
			if(!f.exists()) {
				logger.warn("clientlist.xml is not found. client info check is not used");
				setEnabled(false);
				return;
			}
			DocumentBuilderFactoryImpl dbf = new DocumentBuilderFactoryImpl();
			//외부 엔티티를 읽지 않는다.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			is = new FileInputStream(f);
			doc = builder.parse(is);
			xpath = XPathFactory.newInstance().newXPath();
			
			String use = (String) xpath.evaluate("/ClientList/@use", doc, XPathConstants.STRING);
			// Only a true use attribute turns checking on; a missing attribute evaluates to "" and
			// leaves it off.
			setEnabled(StringUtil2.isTrue(use));
	
			if(!getEnabled()) {
				logger.debug("clientlist.xml has use=false, so this function don't used.");
				return;
			}
			
			NodeList clients = (NodeList) xpath.evaluate("/ClientList/Client", doc, XPathConstants.NODESET);
			int client_no = clients.getLength();
			Element client = null;
			for(int i = 0; i<client_no; i++) {
				client = (Element)clients.item(i);
				
				// Relative XPaths are evaluated against this Client element, so each rule sees
				// only its own items.
				NodeList macNodes = (NodeList)xpath.evaluate("MACAddress/Item/text()", client, XPathConstants.NODESET);
				NodeList ipNodes = (NodeList)xpath.evaluate("IPAddress/Item/text()", client, XPathConstants.NODESET);
				NodeList serialNodes = (NodeList)xpath.evaluate("HDDSerial/Item/text()", client, XPathConstants.NODESET);
				
				int macNum = macNodes.getLength();
				int ipNum = ipNodes.getLength();
				int serialNum = serialNodes.getLength();
				
				//중복되는 클라이언트가 있는지 검사한다.
				//중복된 클라이언트가 하나라도 있으면 모두 막는다.
				boolean duplicated = false;
				
				Node n = null;
				for(int j=0; j<macNum; j++) {
					n = macNodes.item(j);
					// Keys are upper-cased here and in tokenize, so matching ignores case.
					if(macTable.containsKey(n.getNodeValue().toUpperCase())) {
						duplicated = true;
						break;
					}
				}
				// One shared value with any earlier client rejects this whole client, not just
				// that value.
				if(!duplicated) {
					for(int j=0; j<ipNum; j++) {
						n = ipNodes.item(j);
						if(ipTable.containsKey(n.getNodeValue().toUpperCase())) {
							duplicated = true;
							break;
						}
					}
				}
				if(!duplicated) {
					for(int j=0; j<serialNum; j++) {
						n = serialNodes.item(j);
						if(serialTable.containsKey(n.getNodeValue().toUpperCase())) {
							duplicated = true;
							break;
						}
					}
				}
				
				if(!duplicated) {
					// The index i only tells apart rules whose counts are equal.
					ClientRule rule = new ClientRule(macNum, ipNum, serialNum, i);
					rule.setCheckAll(StringUtil2.isTrue((String)xpath.evaluate("@checkAll", client, XPathConstants.STRING)));
					rule.setMacCheckAll(StringUtil2.isTrue((String)xpath.evaluate("MACAddress/@checkAll", client, XPathConstants.STRING)));
					rule.setIpCheckAll(StringUtil2.isTrue((String)xpath.evaluate("IPAddress/@checkAll", client, XPathConstants.STRING)));
					rule.setSerialCheckAll(StringUtil2.isTrue((String)xpath.evaluate("HDDSerial/@checkAll", client, XPathConstants.STRING)));
					
					// Every value points to the same rule object, which later lets matchRule count
					// matches by identity.
					for(int j=0; j<macNum; j++) {
						String key = macNodes.item(j).getNodeValue().toUpperCase();
						macTable.put(key, rule);
					}
					for(int j=0; j<ipNum; j++) {
						String key = ipNodes.item(j).getNodeValue().toUpperCase();
						ipTable.put(key, rule);
					}
					for(int j=0; j<serialNum; j++) {
						String key = serialNodes.item(j).getNodeValue().toUpperCase();
						serialTable.put(key, rule);
					}
				} else {
					logDuplicateClient(macNodes, ipNodes, serialNodes);
				}
			}
		} catch(Exception e) {
			// Any parse or XPath error disables checking before ServerException is thrown, so a
			// failed load never blocks clients.
			setEnabled(false);
			//enabled=false되고 ServerException 던짐
			throw new ServerException(19001000, null, "clientlist.xml format is wrong");
		} finally {
			// Close errors are ignored so they cannot hide the result or the thrown exception.
			try{if(is != null) is.close();}catch(IOException ex){}
			xpath = null;
			doc = null;
		}
	}
	
	/**
	 * 중복된 클라이언트를 Log로 남긴다.
	 * WARN 레벨로 남긴다.
	 * 
	 * @param macNodes
	 * @param ipNodes
	 * @param serialNodes
	 */
	private void logDuplicateClient(NodeList macNodes, NodeList ipNodes, NodeList serialNodes) {
		StringBuffer sb = new StringBuffer();
		sb.append("\nDuplicated Client Information\n");
		sb.append("MACAddress : ");
		for(int i=0; i<macNodes.getLength(); i++) {
			sb.append(macNodes.item(i).getNodeValue().toUpperCase());
			// Separators go between items and a newline after the last; an empty list writes only
			// its label.
			if(i == macNodes.getLength()-1) sb.append("\n");
			else sb.append(", ");
		}
		sb.append("IPAddress : ");
		for(int i=0; i<ipNodes.getLength(); i++) {
			sb.append(ipNodes.item(i).getNodeValue().toUpperCase());
			if(i == ipNodes.getLength()-1) sb.append("\n");
			else sb.append(", ");
		}
		sb.append("HDDSerial : ");
		for(int i=0; i<serialNodes.getLength(); i++) {
			sb.append(serialNodes.item(i).getNodeValue().toUpperCase());
			if(i == serialNodes.getLength()-1) sb.append("\n");
			else sb.append(", ");
		}
		
		logger.warn(sb.toString());
	}

	/**
	 * mac과 ip, serial 같은 클라이언트 정보갖고 접속가능한 클라이언트인지 검사한다.
	 * 각 정보를 검사해서 해당 클라이언트에 대한 규칙 객체를 얻고 이 규칙객체가 있는 경우 
	 * 규칙검사후 true, false를 반환한다.
	 * 규칙객체가 없는 경우 false를 반환한다.
	 * 클라이언트 정보는 각 정보당 하나이상 넘겨오는 것을 가정한다.
	 * 
	 * @param mac
	 *            클라이언트 정보중 mac주소
	 * @param ip
	 *            클라이언트 정보중 ip주소
	 * @param serial
	 *            클라이언트 정보중 serial값
	 * @return boolean 허용이면 true ,허용하지 않으면 false
	 */
	public boolean isClientAllowed(String mac, String ip, String serial) {
		// When checking is off every client is allowed, including when the file is missing.
		if(!getEnabled()) {
			return true;
		}

		String[] arrMac = tokenize(mac);
		String[] arrIP = tokenize(ip);
		String[] arrSerial = tokenize(serial);
		
		ClientRule rule = findClientRule(arrMac, arrIP, arrSerial);
		// A client whose values match no listed entry is refused.
		if(rule == null) {
			return false;
		} else {
			if(rule.isCheckAll()) {
				// With checkAll, MAC, IP and serial must each pass; otherwise one passing group is
				// enough.
				return matchRule(1, arrMac, rule) &&
				               matchRule(2, arrIP, rule) &&
				               matchRule(3, arrSerial, rule);
			} else {
				return matchRule(1, arrMac, rule) ||
				               matchRule(2, arrIP, rule) ||
				               matchRule(3, arrSerial, rule);
			}
		}
	}
	
	/**
	 * Mac, IP, HDDSerial 순서로 접속하려는 클라이언트와
	 * 매치되는 규칙을 찾는다.
	 * Mac, IP, HDDSerial 순서이므로 먼저 Mac 정보로 매치되는
	 * 규칙을 찾고, 없다면 IP로 찾고, 없다면 HDD Serial로 찾는다.
	 * 
	 * @param arrMac 클라이언트의 Mac
	 * @param arrIP 클라이언트의 IP
	 * @param arrSerial 클라이언트의 HDD Serial
	 * @return 찾은 규칙이 없다면 null. 있다면 찾은 ClientRule 객체. 
	 */
	private ClientRule findClientRule(String[] arrMac, String[] arrIP,
			String[] arrSerial) {
		// The first hit wins in MAC, then IP, then serial order, so a MAC of one rule hides an IP
		// of another.
		for(int i=0; i<arrMac.length; i++) {
			if(macTable.containsKey(arrMac[i])) {
				return (ClientRule)macTable.get(arrMac[i]);
			}
		}
		for(int i=0; i<arrIP.length; i++) {
			if(ipTable.containsKey(arrIP[i])) {
				return (ClientRule)ipTable.get(arrIP[i]);
			}
		}
		for(int i=0; i<arrSerial.length; i++) {
			if(serialTable.containsKey(arrSerial[i])) {
				return (ClientRule)serialTable.get(arrSerial[i]);
			}
		}
		return null;
	}
	
	/**
	 * 클라이언트 정보를 토큰으로 분리해 대문자 배열로 반환
	 * 
	 * @param data 구분자 문자열 %OZ% 로 나뉜 클라이언트 정보
	 * @return 클라이언트 정보를 토큰으로 분리해 만든 문자열 배열
	 */
	private String[] tokenize(String data) {
		String[] data_eqal;
		//null, "", "ERROR" 는 빈 배열로 처리한다.
		if(data == null || "".equals(data) || "ERROR".equalsIgnoreCase(data)) {
			data_eqal = new String[0];
		} else {
			// Split on the whole separator "%OZ%" (StringTokenizer alone would split on each of '%',
			// 'O' and 'Z'): it becomes a NUL, which no value of clientlist.xml can hold; empty pieces
			// are skipped.
			StringTokenizer token_eqal = new StringTokenizer(data.replace("%OZ%", "\0"), "\0");
			data_eqal = new String[token_eqal.countTokens()];
			int i = 0;
			while(token_eqal.hasMoreElements()) {
				data_eqal[i] = (String)token_eqal.nextElement();
				// Upper-cased to match the table keys built at load time.
				data_eqal[i] = data_eqal[i].toUpperCase();
				i++;
			}
		}
		return data_eqal;
	}
	
	/**
	 * array로 된 클라이언트의 정보와 ClientRule의 규칙 정보를 비교해
	 * 규칙을 만족하는지 검사 후 결과를 반환한다.
	 * checkAll인 경우 입력 클라이언트 정보가 규칙에 정의된 것보다 적게 전달되면
	 * 해당 규칙은 만족하지 않는 것으로 판단한다.
	 * 
	 * @param type 규칙정보의 타입. MAC(1), IP(2), SERIAL(3)중 하나임
	 * @param data 클라이언트의 정보. 클라이언트 정보는 한개이상 입력된다고 가정한다.
	 * @param rule 비교하려는 ClientRule 규칙
	 * @return 클라이언트의 정보가 ClientRule 규칙에 만족하면 true, 그렇지 않은 경우 false를 반환한다.
	 */
	private boolean matchRule(int type, String[] data, ClientRule rule) {
		int count = 0;
		int match = 0;
		Hashtable table = null;
		boolean checkAll = false;
		
		switch(type) {
			case 1 : {
				count = rule.getMacCount();
				table = macTable;
				checkAll = rule.isMacCheckAll();
				break;
			}
			case 2 : {
				count = rule.getIpCount();
				table = ipTable;
				checkAll = rule.isIpCheckAll();
				break;
			}
			case 3 : {
				count = rule.getSerialCount();
				table = serialTable;
				checkAll = rule.isSerialCheckAll();
				break;
			}
			default : {
				return false;
			}
		}
		
		if(checkAll) {	//checkall = true인 경우 전달된 클라이언트 정보가 설정된 정보갯수보다 적으면 안된다.
			// Example: a rule with 3 MACs fails at once if the client sends only 2.
			if(count > data.length) {
				return false;
			}
			for(int i=0; i<data.length; i++) {
				// Counts only values that map to this same rule; duplicate values sent by the
				// client are counted again.
				if(rule.equals(table.get(data[i]))) {
					match++;
				}
			}
			//클라이언트 정보중 match 여부를 비교해야 하므로 ClientRule count 와 match가 일치해야 한다.
			if(match == count) {
				return true;
			} else {
				return false;
			}
		} else {	//checkall = false인 경우 설정된 정보중 하나만 있어도 상관 없다.
			// A rule with no entries of this type passes this group, so with checkAll off an empty
			// group alone can allow the client.
			if(count == 0) {
				return true;
			} else {
				for(int i=0; i<data.length; i++) {
					if(rule.equals(table.get(data[i]))) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
}
