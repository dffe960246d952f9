/*
 * Maps four fixed numeric status codes to messages and resolves a message back to its code.
 */
package oz.scheduler;

import java.util.Enumeration;
import java.util.Hashtable;

public class StatusCodes {
    private static final Hashtable codeToMessage = new Hashtable();
    static {
        codeToMessage.put(new Integer(100001), "Failed");
        codeToMessage.put(new Integer(200001), "Exporting Failed");
        codeToMessage.put(new Integer(300001), "Mailing Failed");
        codeToMessage.put(new Integer(400001), "Succeeded");
    }
    
    /**
     * Linear scan with an exact, case-sensitive comparison: "Succeeded" yields 400001, while an
     * unknown or null status yields -1.
     */
    public static int getCode(String status){
        Enumeration keys = codeToMessage.keys();
        while(keys.hasMoreElements()){
            Integer key = (Integer)keys.nextElement();
            String value = (String)codeToMessage.get(key);
            if(value.equals(status)){
                return key.intValue();
            }
        }
        return -1;
    }
}
