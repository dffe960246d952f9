package oz.framework.cache;

import oz.util.SortProperties;
import oz.util.StringUtil2;

/**
 * Config 설정함 <br>
 * enabled 를 가지고 cache 를 태울건지 말건지 결정함<br>
 * singleton 이 아니다.
 */
public class CacheConfig {
	
	private String prefix = "";
	private boolean active = false;
	private int memoryValidTime = 0;
	private int diskValidTime = 0;
	private int freeMemoryPercentage = 100;
	
	private boolean enabled = false; //읽어들인 config 를 가지고 cache 를 동작 시킬건지 결정함.
	
	/**
	 * 주어진 properties에서 type 으로 시작하는 설정을 읽어들인다.
	 * @param type 설정 키의 prefix
	 * @param prop 설정 properties
	 */
	public void load(String type, SortProperties prop){
		// Every key is read as prefix plus a suffix. For example, type "report" reads
		// report.active and report.diskCacheValidTime.
		prefix = type;
		
		active = StringUtil2.isTrue(prop.getProperty(prefix+".active"));
		// Missing or non-numeric values become 0, which turns that layer off.
		memoryValidTime = StringUtil2.parseIntOrZero(prop.getProperty(prefix+".memoryCacheValidTime"));
		diskValidTime = StringUtil2.parseIntOrZero(prop.getProperty(prefix+".diskCacheValidTime"));
		// Defaults to 100 when absent, which by itself keeps the memory layer off.
		freeMemoryPercentage = StringUtil2.parseIntOrDefault(prop.getProperty(prefix+".freeMemoryPercentage"), 100);
		
		//active 여야 하고, memoryValidTime이 0보다 크고 free memory percentage가 100 미만이거나, disk의 valid time이 0보다 커야 한다.
		if(active
				&& (   (memoryValidTime > 0 && freeMemoryPercentage < 100) 
						|| diskValidTime > 0)
		){
			// Never set back to false, so calling load again on the same instance cannot turn the
			// cache off.
			enabled = true;
		}
	}
	
	public int getMemoryValidTime(){
		return memoryValidTime;
	}
	
	public int getDiskValidTime(){
		return diskValidTime;
	}
	
	public int getFreeMemoryPercentage(){
		return freeMemoryPercentage;
	}
	
	/**
	 * config 을 읽어서 cache 사용 여부를 리턴해 줌
	 * @return cache 사용 여부
	 */
	public boolean isEnabled() {
		return enabled;
	}	
	
}
