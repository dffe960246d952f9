/*
 * Deletes files under the temporary repository directory whose modification day lies more than a
 * given number of days in the past. It recurses into subdirectories and leaves directories in
 * place.
 */
package oz.scheduler.cleanup;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import oz.scheduler.main.PropertiesManager;

public class TempRepositoryFileCleaner implements Runnable{
    private int retentionDays;
    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
    
    public TempRepositoryFileCleaner(int days){
        this.retentionDays = days;
    }
    
    public void run(){
        String tempRepositoryDir = PropertiesManager.getTempRepositoryDir();
        Date now = new Date(System.currentTimeMillis());
        File file = new File(tempRepositoryDir);
        if(file.exists()){
            String[] list = file.list();
            for(int i=0; i<list.length; i++){
                File dir = new File(tempRepositoryDir+File.separator+list[i]);
                if(dir.exists()){
                    deleteExpired(dir , now);
                }
            }
        }
    }
    
    /**
     * Truncates the modification time to local midnight through format and parse, then counts
     * whole days up to now. With days 1, a file from day D expires once now reaches the midnight
     * that starts D+2, since 2 > 1. A parse failure reports not expired.
     */
    private boolean isExpired(long itemModified, int days, Date now){
        Date modifiedDate = null;
        boolean isExpire = false;
        try {
            modifiedDate = sf.parse( sf.format( new Date(itemModified) ) );
            isExpire = (now.getTime() - modifiedDate.getTime()) / 86400000 > days;
        } catch (ParseException e) {
        }
        return isExpire;
    }
    
    private void deleteExpired(File file, Date now)
    {
        // Unlike the minute-based cleaner, plain files lying directly in the root are checked here
        // too.
        if(file.isDirectory()){
            File[] files = file.listFiles();
            
            for(int i=0;i<files.length;i++){
                if(files[i].isDirectory()){
                    deleteExpired(files[i], now);
                }else{
                    if(isExpired(files[i].lastModified(), retentionDays, now))
                        files[i].delete();
                }
            }
        }else{
            if(isExpired(file.lastModified(), retentionDays, now))
                file.delete();
        }
    }
}
