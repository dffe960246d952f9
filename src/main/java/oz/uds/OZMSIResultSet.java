/*
 * Abstract result set that forms a master/detail tree. Each instance has a name, a master set name
 * and a Vector of DetailList, one for each distinct child name. Children are added through
 * addDetailResultSet, which groups them by their own name, and are read back either by list name
 * or by position. copyMe deep-copies the tree through DetailList.copyMe, and GetCount counts this
 * set together with every descendant.
 */
package oz.uds;

import java.util.Vector;

public abstract class OZMSIResultSet extends ResultSetSkeleton
    implements Cloneable
{

    protected String name;
    protected String masterName;
    protected Vector details;

    /**
     * Any other fields stay as shallow clones. The details Vector is rebuilt from copies of each
     * DetailList so that the two trees never share lists.
     */
    public OZMSIResultSet copyMe() throws CloneNotSupportedException
    {
        Object obj = clone();
        if(obj instanceof OZMSIResultSet)
        {
            OZMSIResultSet result = (OZMSIResultSet)obj;
            result.name = name;
            result.masterName = masterName;
            result.details = new Vector();
            for(int i = 0; i < details.size(); i++)
                result.details.addElement(((DetailList)details.elementAt(i)).copyMe());

            return result;
        } else
        {
            throw new CloneNotSupportedException();
        }
    }

    public OZMSIResultSet()
    {
        details = new Vector();
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setMasterSetName(String masterSetName)
    {
        masterName = masterSetName;
    }

    public String getMasterSetName()
    {
        return masterName;
    }

    /**
     * Duplicate names are not checked here, and addDetailResultSet calls hasDetailList first so
     * that each name gets only one list.
     */
    private void createDetailList(String name)
    {
        details.addElement(new DetailList(name));
    }

    private boolean hasDetailList(String name)
    {
        for(int i = 0; i < details.size(); i++)
            if(((DetailList)details.elementAt(i)).getName().equals(name))
                return true;

        return false;
    }

    /**
     * The list is chosen by the child's own name and is created empty the first time that name
     * appears. Children that share a name therefore end up in one list, in insertion order.
     */
    public void addDetailResultSet(OZMSIResultSet result)
    {
        String name = result.getName();
        if(!hasDetailList(name))
            createDetailList(name);
        getDetailList(name).addDetailResultSet(result);
    }

    /**
     * Returns false both when no list has that name and when the list does not contain result.
     */
    public boolean removeDetailResultSet(String name, OZMSIResultSet result)
    {
        DetailList list = getDetailList(name);
        if(list == null)
        {
            return false;
        } else
        {
            return list.removeDetailResultSet(result);
        }
    }

    /**
     * Returns null only for an unknown list name. A bad index within an existing list still throws
     * from the Vector.
     */
    public OZMSIResultSet getDetailResultSet(String name, int index)
    {
        DetailList list = getDetailList(name);
        if(list == null)
        {
            return null;
        } else
        {
            return list.getDetailResultSet(index);
        }
    }

    /**
     * Both indexes are positional: the first follows the order in which the lists were created,
     * the second the order of insertion within that list.
     */
    public OZMSIResultSet getDetailResultSet(int detailListIndex, int detailResultSetidx)
    {
        return ((DetailList)details.elementAt(detailListIndex)).getDetailResultSet(detailResultSetidx);
    }

    public int countDetailList()
    {
        return details.size();
    }

    /**
     * Linear search that returns the first list whose name equals the argument, or null if none
     * does.
     */
    public DetailList getDetailList(String name)
    {
        for(int i = 0; i < details.size(); i++)
            if(((DetailList)details.elementAt(i)).getName().equals(name))
                return (DetailList)details.elementAt(i);

        return null;
    }

    public DetailList[] getAllDetailList()
    {
        DetailList result[] = new DetailList[details.size()];
        details.copyInto(result);
        return result;
    }

    /**
     * Counts 1 for this set and adds each child's recursive GetCount; e.g. a master with one list
     * holding two leaf sets gives 1 + 1 + 1 = 3.
     */
    public int GetCount()
    {
        int count = 1;
        for(int i = 0; i < details.size(); i++)
        {
            DetailList m = (DetailList)details.elementAt(i);
            for(int j = 0; j < m.countDetailResultSet(); j++)
                count += m.getDetailResultSet(j).GetCount();

        }

        return count;
    }

    public DetailList getDetailSet(int idx)
    {
        return (DetailList)details.elementAt(idx);
    }
}
