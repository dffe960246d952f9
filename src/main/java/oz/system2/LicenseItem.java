/*
 * A mutable name/value license entry. toString returns only the name, while the value is what
 * verify signs and computeLicenseHash can include.
 */
package oz.system2;

public class LicenseItem
{
    private String a;
    private String b;

    public LicenseItem(String name, String value)
    { 
        a = name;
        b = value; 
    }
    
    public LicenseItem() { }

    public String getName()
    { 
        return a; 
    }
    
    public void setName(String name)
    {
        a = name; }

    public String getValue() { 
        return b; 
    }
    
    public void setValue(String value)
    {
        b = value; 
    }

    @Override
    public String toString()
    { 
        return a; 
    }
}
