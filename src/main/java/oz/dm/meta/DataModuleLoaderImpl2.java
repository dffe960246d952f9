/*
 * Builds an OZDataModule tree by SAX-parsing an ODI stream. The stream's header is fetched first,
 * and the rest is parsed with this object as the handler. startElement asks OZComponentFactory for
 * a component, links it to the component on top of componentStack as its parent, pushes it and
 * hands it the element's attributes. characters feeds text to the top component, and endElement
 * pops it, completes its text, and loads and merges any included module through a fresh loader.
 * componentStack and dataModule belong to one instance, so an instance serves one parse at a time.
 */
package oz.dm.meta;

import com.ralreto.file.OZCommonFileHeader;
import com.ralreto.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import oz.dm.OZBindException;
import oz.framework.log.OZLogManager;
import oz.framework.policy.ExceptionFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.util.OZAttributeList;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.xml.OZXmlException;
import oz.xml.OZXmlInputReader;
import oz.xml.ParserFactory;

/**
 * xml data module loader implement. xml parsing startElement, endElement, characters method override. DefaultHandler class
 * extends <br>
 * <br>
 * loader 구현
 */
public final class DataModuleLoaderImpl2 extends DefaultHandler implements DataModuleLoader {
	public static final int ERR_BASE = 11500;

	private static OZLog logger = OZLogManager
			.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".dm.loader2");

	private OZDataModule dataModule;

	/**
	 * Holds the open components. The top is the parent of the next created component and receives
	 * character data. Tags for which the factory returns null are never pushed.
	 */
	private Stack componentStack = new Stack();

	/**
	 * One adapter is reused for every element and is repointed at the current SAX attributes just
	 * before each setAttr call.
	 */
	private Attributes2List attributeAdapter = new Attributes2List();

	private OZAttributeList qdAttributeList = null;

	private Object owner;

	/**
	 * Kept so that included modules are loaded with the same flag as the including one.
	 */
	private boolean createObjStream = false;

	public DataModuleLoaderImpl2(Object owner) {

		this.owner = owner;
	}

	/**
	 * Passes false for createObjStream. A missing file becomes bind error -1003, OZBindException
	 * passes through unchanged, and anything else is wrapped.
	 */
	public OZDataModule getDataModule(File file) throws OZBindException {
		try {
			return getDataModule(new BufferedInputStream(new FileInputStream(file)), false);
		} catch (FileNotFoundException e) {
			String errMsg = "Can't find report file : '" + file.getAbsolutePath() + "'";
			logger.error(errMsg, e);
			throw ExceptionFactory.createBindException(-1003, "ReportLoader", errMsg, e);

		} catch (OZBindException e) {
			throw e;
		} catch (Exception e) {
			throw ExceptionFactory.createBindException("ReportLoader", e.getMessage(), e);
		}
	}

	public OZDataModule getDataModule(InputStream in, boolean createObjStream)
			throws OZBindException {

		try {
			this.createObjStream = createObjStream;

			SAXParser parser = ParserFactory.getSAX20Parser();

			// The header is fetched before parsing, and the returned stream replaces in, so the
			// finally block closes that stream.
			OZCommonFileHeader fileHeader = new OZCommonFileHeader("ODI");
			in = fileHeader.FetchHeader(in);
			OZXmlInputReader reader = new OZXmlInputReader(in);

			parser.parse(new InputSource(reader), this);
			// Relies on the parse having set dataModule; a stream with no data module element
			// makes this call fail, and the failure is wrapped by the generic catch.
			this.dataModule.setCreateObjStream(createObjStream);

			this.dataModule.endLoading();

		} catch (IOException e) {
			String s = "Fail to error read a report";
			logger.error(s, e);
			throw ExceptionFactory.createBindException(-1004, "ReportLoader", s, e);
		} catch (SAXParseException e) {
			String s = "Invaild XML or OZ Report. ";
			logger.error(s, e);
			throw ExceptionFactory.createBindException(-1008, "ReportLoader", s, e);
		} catch (SAXException me) {
			logger.error("Invalid XML or OZ Report.", me);
			throw ExceptionFactory.createBindException(-1008, "ReportLoader",
					"Invalid XML or OZ Report file.", me);
		} catch (OZXmlException xe) {
			String s = xe.getMessage();
			logger.error(s);
			throw ExceptionFactory.createBindException("ReportLoader", s, xe);
		} catch (Exception e) {
			throw ExceptionFactory.createBindException("ReportLoader", e.getMessage(), e);
		} finally {

			// Runs on success and failure alike; a failing close is ignored so it cannot hide the
			// original error.
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignore) {
				}
			}
		}

		return dataModule;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {

		try {

			OZComponent aComponent = OZComponentFactory.getComponent(qName);

			// Unknown tags are skipped completely. endElement skips them too through
			// isDataModuleComponentTag, so the two must agree or pushes and pops stop pairing.
			if (aComponent == null)
				return;

			if (aComponent instanceof OZDataModule) {

				// Set at the start tag so that include fields closed inside the module can merge
				// into it.
				this.dataModule = (OZDataModule) aComponent;
			}

			// setup its parent
			if (!componentStack.empty()) {
				// The parent is linked before setAttr, so a parent's registration hooks see the
				// child before its attributes are set.
				aComponent.setParent((OZComponent) componentStack.peek());
			}

			componentStack.push(aComponent);
			this.attributeAdapter.setAttributes(attributes);
			aComponent.setAttr(this.attributeAdapter);
		} catch (Exception e) {
			throw new SAXException(e);
		}

	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		try {
			if (OZComponentFactory.isDataModuleComponentTag(qName)) {

				OZComponent currentObj = ((OZComponent) componentStack.pop());
				if (qName.equals("OZDATAMODULE")) {
					// A closing OZDATAMODULE tag must pop a data module; anything else aborts the
					// parse.
					if (!(currentObj instanceof OZDataModule)) {
						throw new SAXException("[endElement] "
								+ "[Popped component is expected OZDataModule but "
								+ currentObj.getName());
					}

					dataModule = (OZDataModule) currentObj;
				}

				if (currentObj instanceof OZTextable) {

					((OZTextable) currentObj).completeText();
				}

				if (currentObj instanceof OZIncludeField) {

					// load the included data module from the repository and merge it
					OZIncludeField includefield = (OZIncludeField) currentObj;
					// A new loader is needed because the stack and dataModule belong to this one.
					// The item path is category + "/" + server file name, for example "cat" and
					// "a.odi" give "cat/a.odi". The loaded module is merged under the include
					// field's name.
					DataModuleLoaderImpl2 loader = new DataModuleLoaderImpl2(this.owner);
					InputStream inStream = OZRepositoryAdapterFactory.getInstance().getItem(null, includefield.getCategory()
							+ "/" + includefield.getServerFileName(), 1);

					dataModule.include(loader.getDataModule(inStream, this.createObjStream),
							includefield.getFieldName());

				}

			}

		} catch (Exception e) {
			throw new SAXException(e);
		}

	}

	public void characters(char buff[], int offset, int len) throws SAXException {
		// Text outside any component is dropped. SAX may deliver one text node in several chunks,
		// so addChars appends.
		if (componentStack.empty()) {
			return;
		}
		Object aObj = componentStack.peek();

		if (aObj instanceof OZTextable) {
			((OZTextable) aObj).addChars(buff, offset, len);
		}
	}

	// error handling

	public void error(SAXParseException sxe) throws SAXParseException {
		// Rethrowing makes recoverable parse errors abort loading; warning only logs.
		logger.error(this.formatParseError(sxe));
		throw sxe;
	}

	public void warning(SAXParseException sxe) throws SAXParseException {

		logger.warn(this.formatParseError(sxe));
	}

	public void fatalError(SAXParseException sxe) throws SAXException {
		String ste = this.formatParseError(sxe);

		logger.error(ste);
		throw sxe;
	}

	private String formatParseError(SAXParseException sxe) {
		StringBuffer sb = new StringBuffer();
		int lineno = sxe.getLineNumber();
		int colno = sxe.getColumnNumber();
		sb.append("(Line :" + lineno + " Col :" + colno + ") " + sxe.getMessage());
		return sb.toString();
	}

	public void setQDAttributeList(OZAttributeList attributeList) {
		this.qdAttributeList = attributeList;
	}
}
