package oz.dm.meta;

import java.io.PrintStream;

import org.xml.sax.AttributeList;

/**
 * An element of a data module definition (.odi): the module itself, its stores, sets, fields,
 * actions and scripts. The loader makes one per element, hands it its parent and attributes.
 */
public interface OZComponent {

	String getName();

	String getInclude();

	void setInclude(String include);

	/**
	 * The element's attributes, in the SAX 1 AttributeList form that the parser hands over.
	 */
	void setAttr(AttributeList attribs);

	AttributeList getAttr();

	/** Attaches this component to the enclosing one. */
	void setParent(OZComponent parent);

	OZDataModule getDataModule();

	/** Called once the whole definition is read. */
	void endLoading();

	void _write(PrintStream out);

	void PrintInfo(PrintStream out);

	/** The component's class number in the definition format, 0 when it has none. */
	int getODI_ClassID();

	/** Id of the component's kind in the script events, 0 when it has none. */
	int getJavaScriptEventID();
}
