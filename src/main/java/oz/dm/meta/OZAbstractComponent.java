/*
 * Base component that keeps the name, include value and attribute list passed to setAttr. Its
 * printing, loading-end and ID methods are default no-ops or zeros for subclasses to override.
 */
package oz.dm.meta;

import com.ralreto.log4oz.OZLog;

import java.io.PrintStream;

import org.xml.sax.AttributeList;

import oz.framework.log.OZLogManager;
import oz.util.OZAttributeList;
import oz.version.OZSERVERFRAMEWORKVER;

public abstract class OZAbstractComponent implements OZComponent {
	protected final OZLog cat = OZLogManager
			.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".dm.DataModule");

	protected String name;

	protected String include = "";

	public String getInclude() {
		return include;
	}

	public void setInclude(String aInclude) {
		this.include = aInclude;
	}

	protected OZAttributeList backupAttributeList = null;

	public String getName() {
		return name;
	}

	public void setAttr(AttributeList attribs) {
		// NAME is read every time, so a missing NAME leaves name null.
		name = attribs.getValue("NAME");

		String temp = attribs.getValue("INCLUDE");

		if (temp != null) {

			// INCLUDE replaces the empty default only when the attribute is present.
			include = temp;
		}

		backupAttributeList = new OZAttributeList(attribs);
	}

	public AttributeList getAttr() {
		return backupAttributeList;
	}

	public void _write(PrintStream out) {
		out.print("");
	}

	public void endLoading() {
	}

	public void PrintInfo(PrintStream out) {
		out.println("<<OZAbstractComponent Info>>");
		out.println("name : " + name);
		out.println("<</OZAbstractComponent Info>>");
		out.println();
	}

	public int getODI_ClassID() {
		return 0;
	}

	public int getJavaScriptEventID() {
		return 0;
	}
}
