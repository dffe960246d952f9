/*
 * Deletes files below the repository root whose last modification is older than a given number of
 * minutes, walking each subdirectory recursively; directories themselves are left in place.
 */
package oz.scheduler.cleanup;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import oz.scheduler.main.PropertiesManager;

public class RepositoryFileCleaner implements Runnable{
    private int maxAgeMinutes;

    public RepositoryFileCleaner(int age)
    {
        maxAgeMinutes = age;
    }
    
    public void run()
    {
        String curDir = PropertiesManager.getRepositoryRootDir();
        
        // Captured once, so every file in a pass is compared against the same instant.
        long now = System.currentTimeMillis();
        File file = new File(curDir);
        if(file.exists())
        {
            String[] curdirseprest2= file.list();
            for(int i=0; i<curdirseprest2.length;i++)
            {
                File dir = new File(curDir+File.separator+curdirseprest2[i]);
                
                if(dir.exists())
                {
                    deleteExpired(dir, now);
                }
            }
        }
    }

    /**
     * Adds minutes via Calendar: a file modified at 10:00 with 60 minutes gives 11:00, after which
     * it counts as expired.
     */
    private long addMinutes(long sourceTime, int minutes){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(sourceTime));
        calendar.add(Calendar.MINUTE, minutes);
        return calendar.getTime().getTime();
    }
    
    
    private void deleteExpired(File curDir, long now)
    {
        // A plain file yields null here and is skipped, so files lying directly in the root are
        // never examined.
        File[] files = curDir.listFiles();
        if(files == null)
            return;
        
        for(int i=0;i<files.length;i++){
            if(files[i].isDirectory()){
                deleteExpired(files[i], now);
            }else{
                long curAge = addMinutes(files[i].lastModified(), maxAgeMinutes);
                if(now > curAge)
                    files[i].delete();
            }
        }
    }
}
