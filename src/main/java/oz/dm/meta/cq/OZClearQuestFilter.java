/*
 * Holds one node of a filter tree read from the data set definition and supplies it to
 * OZClearQuestDataSet when a query is built. In setParent each node attaches itself to its parent
 * filter or, as the root, to the data set. It also takes the data set reference from its parent,
 * and getValues uses that reference for parameter substitution.
 */
package oz.dm.meta.cq;

import java.util.Vector;

import org.xml.sax.AttributeList;

import oz.dm.OZBindException;
import oz.dm.meta.OZAbstractComponent;
import oz.dm.meta.OZAbstractDataStore;
import oz.dm.meta.OZComponent;
import oz.dm.meta.OZDataModule;
import oz.util.StringSplitter;
import oz.util.StringUtil2;

public class OZClearQuestFilter extends OZAbstractComponent
{
    /**
     * Lookup used for ISNOT. Entries pair up symmetrically: 1 with 2, 3 with 6, 4 with 5, and 7
     * through 14 in adjacent pairs; index 0 keeps its default 0.
     */
    private static int[] negatedOperators = new int[ 15 ];
    static
    {
        // Maps each operator code to the code used when the condition is negated (ISNOT).
        negatedOperators[  1 ] = 2;
        negatedOperators[  2 ] = 1;
        negatedOperators[  3 ] = 6;
        negatedOperators[  4 ] = 5;
        negatedOperators[  5 ] = 4;
        negatedOperators[  6 ] = 3;
        negatedOperators[  7 ] = 8;
        negatedOperators[  8 ] = 7;
        negatedOperators[  9 ] = 10;
        negatedOperators[ 10 ] = 9;
        negatedOperators[ 11 ] = 12;
        negatedOperators[ 12 ] = 11;
        negatedOperators[ 13 ] = 14;
        negatedOperators[ 14 ] = 13;
    }

    private Vector children;
    /**
     * True only for a CONDITION node; any other type, including an unknown one, counts as a field
     * in isField.
     */
    private boolean condition;
    private int operation;
    private String[] values;
    private OZClearQuestDataSet dataSet;

    public boolean isCondition() { return condition; }
    public boolean isField() { return ! condition; }
    public int getOperation() { return operation; }
    /**
     * Builds a new array on every call, passing each non-null value through the data store's
     * replaceParameter; null entries stay null.
     */
    public String[] getValues() throws OZBindException
    {
        OZAbstractDataStore store = (OZAbstractDataStore)dataSet.getDataStore();
        String[] result = new String[ values.length ];
        for ( int i=0; i<values.length; i++ )
        {
            if ( null != values[ i ] ) result[ i ] = store.replaceParameter( values[ i ] );
        }
        return result;
    }

    public void add( OZClearQuestFilter child )
    {
        if ( null == this.children ) this.children = new Vector();
        this.children.add( child );
    }
    public boolean hasChild() { return 0 != getChildCount(); }
    public int getChildCount() { return null != this.children ? this.children.size() : 0; }
    public OZClearQuestFilter getChild( int index )
    {
        // Returns null for an index at or beyond the child count.
        return getChildCount() <= index ? null : (OZClearQuestFilter) this.children.get( index );
    }

    public void setAttr( AttributeList attr )
    {
        super.setAttr( attr );
        String type = attr.getValue( "TYPE" );
        if ( "CONDITION".equals( type ) )
        {
            this.condition = true;
            // A condition node takes its operator code from its component name, or 0 if the name
            // is not a number.
            this.operation = StringUtil2.parseIntOrZero( this.getName() );
        }
        else if ( "FIELD".equals( type ) )
        {
            this.condition = false;
            boolean negated = "true".equalsIgnoreCase( attr.getValue( "ISNOT" ) );
            int operation = StringUtil2.parseIntOrZero( attr.getValue( "OPERATOR" ) );
            if ( negated )
            {
                // For example, OPERATOR 3 with ISNOT true stores 6.
                operation = negatedOperators[ operation ];
            }
            this.operation = operation;
        }
        else
        {
            cat.warn( "Unknown filter type; " + type );
        }

        if ( null != attr.getValue( "VALUE" ) )
        {
            // Several values are packed into one attribute and split on this separator; a missing
            // VALUE gives an empty array, not null.
            this.values = StringSplitter.split( attr.getValue( "VALUE" ), "#%$oz*&^");
        }
        else
        {
            this.values = new String[ 0 ];
        }
    }

    /**
     * Must run before getValues or getDataModule, since both use the dataSet taken from the
     * parent; a parent of any other type leaves dataSet null.
     */
    public void setParent( OZComponent parent )
    {
        if ( parent instanceof OZClearQuestFilter )
        {
            this.dataSet = ( (OZClearQuestFilter) parent ).dataSet;
            ( (OZClearQuestFilter) parent ).add( this );
        }
        else if ( parent instanceof OZClearQuestDataSet )
        {
            this.dataSet = (OZClearQuestDataSet) parent;
            this.dataSet.set( this );
        }
    }

    public void endLoading()
    {
    }

    public OZDataModule getDataModule()
    {
        return this.dataSet.getDataModule();
    }
}
