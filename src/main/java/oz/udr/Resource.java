/*
 * Named resource carrying a description string and a value array. The description is parsed into a
 * key/value map at construction and again on each setDesc call, and getDescHash returns that map.
 */
package oz.udr;

import java.util.HashMap;
import java.util.Iterator;

import oz.util.json.JSONObject;
import oz.util.json.JSONTokener;

public class Resource {
    private String name;
    private String desc;
    private String[] value;

    private HashMap descHash;

    public Resource(String name, String desc, String[] value) {
        this.name = name;
        this.desc = desc;
        this.value = value;

        this.descHash = new HashMap();
        parseDesc();
    }

    // getter and setter

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;

        // A new map is created here, so any map obtained earlier through getDescHash keeps its old
        // contents.
        this.descHash = new HashMap();
        parseDesc();
    }

    public String[] getValue() {
        return value;
    }

    public void setValue(String[] value) {
        this.value = value;
    }

    public HashMap getDescHash() {
        return this.descHash;
    }

    /**
     * Wraps desc in braces and reads it as a JSON object, so desc must hold bare members; e.g.
     * "ko":"A","en":"B" yields keys ko and en. Each value is stored through getString, and any
     * exception during parsing leaves the map empty instead of propagating.
     */
    private void parseDesc() {

        descHash.clear();

        String descInfo = "{" + desc + "}";

        JSONTokener tokener = null;
        JSONObject o = null;

        try {
            tokener = new JSONTokener(descInfo);
            o = (JSONObject) tokener.nextValue();

            Iterator it = o.keys();
            String key = null;
            String value = null;
            while (it.hasNext()) {
                key = (String) it.next();
                value = o.getString(key);

                descHash.put(key, value);
            }
        } catch (Exception e) {
            descHash.clear();
        }

    }
}
