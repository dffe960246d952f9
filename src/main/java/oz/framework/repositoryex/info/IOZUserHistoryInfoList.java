/*
 * Indexed access to user log entries, either one by position or all at once as an array.
 */
package oz.framework.repositoryex.info;

public interface IOZUserHistoryInfoList
{
    /*
     * 사용자 로그정보 리스트 조회
     */
    
    public IOZUserHistoryInfo getUserHistoryInfo(int pnIndex);
    
    public int getSize();
    
    public IOZUserHistoryInfo[] getUserHistoryInfos();
}
