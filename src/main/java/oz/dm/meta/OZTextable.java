package oz.dm.meta;

/** A component whose element carries text (a query, script or expression). */
public interface OZTextable {

	/** Appends characters as the parser reads them. */
	void addChars(char[] ch, int start, int length);

	/** Called at the end of the element: the pieces become the text. */
	void completeText();

	/**
	 * Read it after completeText, once all the pieces are in.
	 */
	String GetText();
}
