/*
 * Named, ordered list of OZMSIResultSet children kept in a Vector. OZMSIResultSet holds one of
 * these for each distinct child name. DetailList.copyMe and OZMSIResultSet.copyMe call each other
 * to deep-copy a whole master/detail tree.
 */
package oz.uds;

import java.util.Vector;

public class DetailList
    implements Cloneable
{

    private Vector details;
    private String name;

    /**
     * The clone initially shares this object's Vector, so the Vector is replaced with a new one
     * filled with copyMe of each child, and the copy shares no list with the original.
     */
    public DetailList copyMe() throws CloneNotSupportedException
    {
        Object obj = clone();
        if(obj instanceof DetailList)
        {
            DetailList detailList = (DetailList)obj;
            detailList.name = name;
            detailList.details = new Vector();
            for(int i = 0; i < details.size(); i++)
                detailList.details.addElement(((OZMSIResultSet)details.elementAt(i)).copyMe());

            return detailList;
        } else
        {
            throw new CloneNotSupportedException();
        }
    }

    public DetailList(String name)
    {
        details = new Vector();
        setName(name);
    }

    public void addDetailResultSet(OZMSIResultSet result)
    {
        details.addElement(result);
    }

    /**
     * Removes only the first element equal to result and returns false when none matches.
     */
    public boolean removeDetailResultSet(OZMSIResultSet result)
    {
        return details.removeElement(result);
    }

    public OZMSIResultSet[] getAllDetailResultSet()
    {
        OZMSIResultSet result[] = new OZMSIResultSet[details.size()];
        details.copyInto(result);
        return result;
    }

    /**
     * An index outside 0 to count minus 1 makes the Vector throw ArrayIndexOutOfBoundsException.
     */
    public OZMSIResultSet getDetailResultSet(int index)
    {
        return (OZMSIResultSet)details.elementAt(index);
    }

    public int countDetailResultSet()
    {
        return details.size();
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
