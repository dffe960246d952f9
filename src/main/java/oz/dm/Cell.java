/*
 * Plain holder for one cell's text, optional link and integer span; text and link start out null.
 */
package oz.dm;

class Cell {

	public String text = null;
	public String link = null;
	public int span;

}
