/*
 * Runs one SQL statement on the connection of its parent OZDBMS, using text fed in by the loader.
 * setParent registers it with the parent as a post query, addChars and completeText collect and
 * trim the text, and setAttr decides whether that text is a script or plain SQL. init compiles the
 * script form. execute resolves the final text, runs it on a fresh Statement and closes that
 * Statement in every case.
 */
package oz.dm.meta;

import java.io.PrintStream;
import java.sql.SQLException;
import java.sql.Statement;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.OZBindException;
import oz.dm.meta.param._ParamterHandler;
import oz.framework.policy.ExceptionFactory;
import oz.script.builtin.Query;

/**
* OZPostQuery Class
*/
public class OZPostQuery extends OZAbstractComponent implements OZTextable {

	private OZDBMS				parent;
	/**
	 * Raw character data collected by addChars; completeText trims it into query.
	 */
	private StringBuffer		queryText			= new StringBuffer();
	private Statement               	statement	;
	
	private boolean					isScript			= false;
	private Query					script				= null;
	private String					query;

	public void init() throws OZBindException {
		// Needs query to be set by completeText or setQuery first; any Throwable from parsing or
		// evaluating the script becomes bind error 10101008.
		if (isScript) {
			try {
				script = new Query(getDataModule(), null, getName(), query);
				script.parse();
				script.evaluate();
			} catch (Throwable tr) {
				String msgString = "[Script : " + query + "] Error in compiling this script.";
				cat.error(Helper.msg(10101008, getDataModule().getODIFilename(), getName(), msgString), tr);
				throw ExceptionFactory.createBindException(10101008, this.getName(), msgString, tr);
			}
		}
	}

    public final String getName() {
        return "Post-Query";
    }

    public final void execute() throws OZBindException {
    	String curQuery		= null;

		try {
			statement = parent.getDBConnection().createStatement();
			
            // Only positive timeouts are applied, so 0 leaves the driver's default in place.
            if(parent.getQueryTimeout()>0){
                statement.setQueryTimeout(parent.getQueryTimeout());
            }
			
			if (isScript) {
				// Script mode takes the text produced by the script compiled in init; plain mode
				// fills in parameters from the data module through the parameter handler.
				curQuery = script.getText();
			} else {
				_ParamterHandler paramHandler = new _ParamterHandler(this.getName());

				paramHandler.setup(parent.getDataModule(), query);
				curQuery = paramHandler.getParsedString();
			}

			if(cat.isDebugEnabled()){
				cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + this.getName() + 
						"> Query to run :" + curQuery);
			}
			// The text goes through the parent's stringToStore before it is sent to the database.
			statement.execute(parent.stringToStore(curQuery));
			
		} catch (SQLException e) {
			String msgString = "[Code : " + e.getErrorCode() + "] SQL : " + curQuery + "] Fail to execute this query :" + e.getMessage();

			cat.error(Helper.msg(10102007, getDataModule().getODIFilename(), getName(), msgString), e);
			
			// 當且僅當路由設定不為QDExecute的Mode且發生Error時, 才能略Pre/PostQuery的Error
			if(getDataModule().getIsQDExecute() || !parent.getIgnoreQueryError()){
				throw ExceptionFactory.createBindException(10102007, this.getName(), msgString, e);
			}
		} finally {
			closeStatement();
		}
	}

	private void closeStatement() {
		try {
			if (statement != null) {
				statement.close();
			}
		} catch (SQLException e) {
			cat.warn("<" + this.getName() + "> Error in close statement.", e);
		}
	}

	public final OZDataModule getDataModule() {
		return parent.getDataModule();
	}

	public final void addChars(char[] chars, int offset, int length) {
		queryText.append(chars, offset, length);
	}

	public final void completeText() {
		setQuery(new String(queryText).trim());
	}

	public final void setQuery(String s) {
		query = s;
	}

	public final void setParent(OZComponent _parent) {
		this.parent = (OZDBMS) _parent;
		// The cast throws ClassCastException unless the parent is an OZDBMS.
		parent.addPostQuery(this);
	}

	public void _write(java.io.PrintStream p) {
		p.print("  <OZPreQuery> [NAME:" + getName() + "]");
		p.println(" [Query:" + query + "");
	}

	public String GetText() {
		return queryText.toString();
	}
	
	public void setAttr(AttributeList attList) {
		super.setAttr(attList);
		String s = attList.getValue("SCRIPT");
		// Only a case-insensitive "true" turns on script mode; a missing attribute leaves it off.
		isScript = (s == null) ? false : s.equalsIgnoreCase("true");
	}
}
