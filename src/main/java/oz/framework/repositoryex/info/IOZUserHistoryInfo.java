/*
 * Getters for one logged user action: user id, IP, task category and content, and a long creation
 * time.
 */
package oz.framework.repositoryex.info;

public interface IOZUserHistoryInfo
{
    /*
     * 사용자 로그정보
     */
    
    public String getUserid();

    public String getIp();

    public String getTaskCategory();
    
    public String getTaskContent();
    
    public long getCreateDate();
}
