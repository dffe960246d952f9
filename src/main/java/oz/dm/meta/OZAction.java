package oz.dm.meta;

import java.sql.SQLException;

import org.xml.sax.AttributeList;

import oz.util.StringUtil2;

/**
 * Base class of the actions that belong to a data store.
 *
 */
public abstract class OZAction extends OZAbstractComponent
		implements OZTextable {

	/**
	 * The data store that is the parent for the action
	 */
	protected OZDataStore dataStore;

	/**
	 * contents of text type
	 */
	protected String actionString;

	protected StringBuffer _textBuff = new StringBuffer();

	/**
	 * Read from ISNEEDCOMMIT on load.
	 */
	boolean needCommit = false;

	/**
	 * Execute action. e.g. update query..
	 */
	protected final static int EXECUTE = 0;
	protected final static int COMMIT = 1;
	protected final static int ROLLBACK = 2;

	public void setAttr(AttributeList attribs) {

		super.setAttr(attribs);
		// ACTIONSTRING is replaced by the trimmed element text when the element closes.
		this.actionString = attribs.getValue("ACTIONSTRING");

		needCommit = StringUtil2.isTrue(attribs.getValue("ISNEEDCOMMIT"));

	}

	/**
	 * appends text read from the report
	 */
	public final void addChars(char[] ch, int start, int length) {
		_textBuff.append(ch, start, length);
	}

	public final void completeText() {
		// Body text is collected across several characters callbacks and trimmed once at the end
		// tag.
		this.actionString = new String(_textBuff).trim();
	}

	/**
	 * method that returns action string as a text<br>
	 * 텍스트 형태의 보고서관련 문자열을 반환
	 */
	public final String GetText() {
		return this.actionString;
	}

	public OZDataModule getDataModule() {
		return dataStore.getDataModule();
	}

	/**
	 * Sets the parent data store and registers this action with the data module.
	 */
	public void setParent(OZComponent parent) {
		// The parent must be a data store; the action is registered on that store's data module,
		// not on the store.
		this.dataStore = (OZDataStore) parent;
		this.getDataModule().addAction(this);
	}

	public void free() throws SQLException {
	}
}
