/*
 * Builds the opening HTML for a centered table as a string. toString writes a TABLE tag from the
 * width, border and cell-spacing fields, then a top CAPTION whose text sits inside a FONT tag of
 * the stored size. Each of the two parts ends with a newline.
 */
package oz.dm;

class Table {
	private int width = 100;
	private int border = 1;
	private int cellSpacing = 0;
	private int reserved = 1;
	private int fontSize = 5;
	private String caption = "";

	public Table(String caption) {
		// new String(caption) throws NullPointerException when caption is null, so a caption is
		// required.
		this.caption = new String(caption);
	}

	@Override
	public String toString() {
		HtmlString ret = new HtmlString("");

		ret.AddSpace();
		ret.Add("<");
		ret.Add("TABLE");
		ret.AddSpace();
		ret.Add("WIDTH");
		ret.Add("=\"");
		ret.Add(width);
		// The width is written as a percentage, so the default 100 makes the table span the full
		// width.
		ret.Add("%\"");
		ret.AddSpace();
		ret.Add("BORDER");
		ret.Add("=");
		ret.Add(border);
		ret.AddSpace();
		ret.Add("CELLSPACING");
		ret.Add("=\"");
		ret.Add(cellSpacing);
		ret.Add("\"");
		ret.AddSpace();
		ret.Add("ALIGN");
		ret.Add("=\"");
		ret.Add("CENTER");
		ret.Add("\"");
		ret.AddSpace();
		ret.Add(">\n");

		ret.Add("<");
		ret.Add("CAPTION");
		ret.AddSpace();
		ret.Add("ALIGN");
		ret.Add("=\"");
		ret.Add("TOP");
		ret.Add("\">");

		ret.Add("<");
		ret.Add("FONT");
		ret.AddSpace();
		ret.Add("size=\"");
		ret.Add(fontSize);
		ret.Add("\">");
		ret.Add(caption);
		ret.Add("</");
		ret.Add("FONT");
		ret.Add("></");
		ret.Add("CAPTION");
		ret.Add(">\n");

		return ret.GetData();
	}
}
