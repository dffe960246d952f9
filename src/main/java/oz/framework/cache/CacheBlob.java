package oz.framework.cache;

/**
 * 문서 타입의 데이터를 저장하는 BLOB Holder 클래스
 */
public class CacheBlob {
	private long time;
	private byte[] data;
	
	/**
	 * 데이터가 저장된 시간을 설정한다
	 * 
	 * @param time 데이터가 저장된 시간
	 */
	public void setTime(long time) {
		this.time = time;
	}
	
	/**
	 * 저장될 데이터를 설정한다
	 * 
	 * @param data 저장될 데이터
	 */
	public void setData(byte data[]) {
		this.data = data;
	}
	
	/**
	 * 저장된 문서가 들어 있는 시간을 리턴한다
	 * 
	 * @return 문서가 들어 있는 시간
	 */
	public long getTime() {
		return time;
	}
	
	/**
	 * 저장된 문서를 가져온다
	 * 
	 * @return 저장된 문서
	 */
	public byte[] getData() {
		return data;
	}
}
