/*
 * Reads one sort entry from the data set definition and registers it with its parent data set,
 * where the order of registration sets the sort priority.
 */
package oz.dm.meta.cq;

import org.xml.sax.AttributeList;

import oz.dm.meta.OZAbstractComponent;
import oz.dm.meta.OZComponent;
import oz.dm.meta.OZDataModule;

public class OZClearQuestSortOption extends OZAbstractComponent
{
    private OZClearQuestDataSet dataSet;
    private int option;

    /**
     * 1 for ASC, 2 for DESC, 0 when SORT matched neither; the match is case-sensitive.
     */
    public int getOption() { return this.option; }
    
    public OZDataModule getDataModule()
    {
        return this.dataSet.getDataModule();
    }

    public void setAttr( AttributeList attr )
    {
        super.setAttr( attr );

        String sort = attr.getValue( "SORT" );
        if ( "ASC".equals( sort ) )
        {
            this.option = 1;
        }
        else if ( "DESC".equals( sort ) )
        {
            this.option = 2;
        }
        else
        {
            cat.warn( "Unknown sort option (will be ignored); " + sort );
        }
    }

    public void setParent( OZComponent parent )
    {
        // The parent must be an OZClearQuestDataSet; any other parent raises ClassCastException.
        this.dataSet = (OZClearQuestDataSet) parent;
        this.dataSet.add( this );
    }
    
    public void endLoading() {}
}
