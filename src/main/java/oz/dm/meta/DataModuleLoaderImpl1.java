/*
 * Builds an OZDataModule tree from an ODI XML stream using a SAX1 handler. getDataModule strips
 * the file header, parses with this object as the handler, and then finishes loading the module
 * and its include set. startElement creates a component for each known tag, links it to the
 * component on top of componentStack and pushes it, and characters passes text to textable
 * components. endElement pops the component, gathers its text, hands script text to a calculated
 * field, and for an include field loads another ODI from the repository with a new loader, then
 * merges it into the module. errorCode, set when an unknown element is met, selects the error code
 * if parsing then fails with a SAXException.
 */
package oz.dm.meta;

import com.ralreto.file.OZCommonFileHeader;
import com.ralreto.file.OZInvalidPasswordException;
import com.ralreto.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import javax.xml.parsers.SAXParser;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import oz.Helper;
import oz.dm.OZBindException;
import oz.dm.util.OZLinkedList;
import oz.framework.log.OZLogManager;
import oz.framework.policy.ExceptionFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.util.OZAttributeList;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.xml.ParserFactory;
import oz.xml.OZXmlException;
import oz.xml.OZXmlInputReader;

/**
 * Handler for parsing and constructing Reprot.
 */
public final class DataModuleLoaderImpl1 extends HandlerBase implements DataModuleLoader {
	private static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
			+ ".dm.meta.Report-Loader");

	/**
	 * Captured when startElement meets an OZDataModule and again when the OZDATAMODULE element
	 * ends; getDataModule uses it after parsing finishes.
	 */
	private OZDataModule dataModule;

	/**
	 * Holds the components whose elements are still open; the top entry becomes the parent of the
	 * next component.
	 */
	private Stack componentStack = new Stack();

	/* XML의 Text를 저장 */

	private OZLinkedList textValues = null;

	/* components의 이름을 저장 */

	private OZLinkedList textNames = null;

	/**
	 * In this class it is only tested for non-null, to decide whether stack traces are printed; it
	 * is set through setQDAttributeList.
	 */
	private OZAttributeList attributeList = null;

	//Repository Adapter에서 필요한 세션정보
	private Object session;

	/**
	 * 현재 처리중인 엘리먼트 이름을 저장(예 : OZIncludeField)
	 */

	private String elementName;

	/* 현재 처리중 에러코드를 담은 변수 */

	private int errorCode = -1;

	/* 오브젝트 스트림 생성 여부 */

	private boolean createObjStream = false;

	/**
	 * The text lists start empty, and the session is kept for the repository calls made when
	 * include fields are resolved.
	 */
	public DataModuleLoaderImpl1(Object session) {
		this.textValues = new OZLinkedList();
		this.textNames = new OZLinkedList();
		this.session = session;
	}

	/**
	 * open a report file
	 */
	public OZDataModule getDataModule(File f) throws OZBindException, OZInvalidPasswordException {
		// Wraps the file in a buffered stream and turns off object-stream creation; a missing file
		// raises bind exception 10140001.
		try {
			return getDataModule(new BufferedInputStream(new FileInputStream(f)), false);
		} catch (FileNotFoundException e) {
			String message = "[Report Path : " + f.getAbsolutePath() + "] Can't find report file.";
			logger.error(Helper.msg(10140001, message), e);
			throw ExceptionFactory.createBindException(10140001, "Report Loader", message, e);
		}

	}

	/**
	 * Parse a report.
	 */
	public OZDataModule getDataModule(InputStream is, boolean createObjStream) throws OZBindException,
			OZInvalidPasswordException {

		try {

			// Kept in a field so that nested includes loaded in endElement use the same setting.
			this.createObjStream = createObjStream;

			SAXParser sp = ParserFactory.getSAX10Parser();
			OZCommonFileHeader fi = new OZCommonFileHeader("ODI");
			is = fi.FetchHeader(is);
			OZXmlInputReader inputReader = new OZXmlInputReader(is);
			sp.parse(new InputSource(inputReader), this);
			// Records the flag and finishes loading the module before the include set is finished.
			dataModule.setCreateObjStream(createObjStream);

			dataModule.endLoading();
			if (dataModule.getIncludeSet() != null)
				dataModule.getIncludeSet().endLoading();

			return dataModule;

		} catch (IOException ie) {
			//for debug
			if (attributeList != null) {
				ie.printStackTrace();
			}

			String message = "Occured I/O error during read a report.";
			logger.error(Helper.msg(10140002, message), ie);

			throw ExceptionFactory.createBindException(10140002, "Report Loader", message, ie);
		} catch (SAXParseException spe) {
			//for debug
			if (attributeList != null) {
				spe.printStackTrace();
			}
			String message = "[" + formatParseError(spe) + "] Invaild XML or OZ Report.";
			logger.error(Helper.msg(10140003, message), spe);
			throw ExceptionFactory.createBindException(10140003, "Report Loader", message, spe);
		} catch (SAXException se) {
			//for debug
			if (attributeList != null) {
				se.printStackTrace();
			}
			//OZ XML error
			if (-1 != errorCode) {
				logger.error(Helper.msg(errorCode, se.getMessage()), se);
				throw ExceptionFactory.createBindException(errorCode, "Report Loader", se.getMessage(), se);
			} else if (se.getMessage().indexOf("Script parser error :") >= 0) {
				//렌더러가 리포트 로드할 때, 스크립트 파싱에서 발생하는 exception 처리
				logger.error(Helper.msg(10101008, se.getMessage()), se);
				throw ExceptionFactory.createBindException(10101008,
						"Report Loader", se.getMessage(), se);
			} else {
				String message = "Invaild XML or OZ Report. " + se.getMessage();
				logger.error(Helper.msg(10140003, message), se);
				throw ExceptionFactory.createBindException(10140003, "Report Loader", message,
						se);
			}
		} catch (OZXmlException e) {
			//for debug
			if (attributeList != null) {
				e.printStackTrace();
			}
			String message = "XML SAX parser error.";
			logger.error(Helper.msg(e.getErrorCode(), message));
			throw ExceptionFactory.createBindException("Report Loader", message, e);
		} catch (OZInvalidPasswordException e) {
			// The password exception is logged and then rethrown unchanged rather than wrapped.
			logger.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			//for debug
			if (attributeList != null) {
				e.printStackTrace();
			}
			String message = "Error : ";
			logger.error(message + e.getMessage(), e);
			if (e.getMessage().indexOf("Script parser error :") >= 0) {
				throw ExceptionFactory.createBindException(10101008,
						"Report Loader", message + e.getMessage(), e);
			} else
				throw ExceptionFactory.createBindException("Report Loader", message + e.getMessage(), e);
		} catch (Throwable e) {
			//for debug
			if (attributeList != null) {
				e.printStackTrace();
			}
			throw ExceptionFactory.createBindException("Report Loader", e.toString(), e);
		} finally {
			// Whatever the outcome, the stream in use is closed, including the stream of each
			// nested include.
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
				}
		}
	}

	@Override
	public void startElement(String elementName, AttributeList attributes) throws SAXException {

		// A null result means the tag has no component.
		OZComponent component = OZComponentFactory.getComponent(elementName);

		if (component == null) {
			// The two container tags are ignored without effect. Any other unknown tag records
			// code 10903000 and its name and is not pushed, so its children attach to whatever
			// component is still on the stack.
			if ("OZDATAINFO".equals(elementName) || "OZQUERYDESIGNERINFO".equals(elementName)) {
				return;
			}

			this.errorCode = 10903000;
			//keeping start element name
			this.elementName = elementName;
			return;
		}else {
			// The module is captured at its start tag so that later include fields can call
			// include on it before its end tag is reached.
			if(component instanceof OZDataModule) {
				dataModule = (OZDataModule) component;
			}
		}

		try {
			// The root component has no parent; a failure while linking is rethrown as a
			// SAXException that names the last unknown element recorded.
			if (!componentStack.empty())
				component.setParent((OZComponent) componentStack.peek());
		} catch (Throwable e) {
			String message = "Runtime error occurred. It may caused by unknown element "
					+ this.elementName;
			logger.error(message, e);

			throw new SAXException(message);
		}

		componentStack.push(component);

		// Attributes are applied only after the component has its parent and is on the stack.
		component.setAttr(attributes);

	}

	@Override
	public void endElement(String name) throws SAXException {

		try {
			// The pop here has to mirror the push in startElement, which pushes only components
			// returned by OZComponentFactory.
			if (OZComponentFactory.isDataModuleComponentTag(name)) {
	
				OZComponent component = (OZComponent) componentStack.pop();
	
				if (name.equals("OZDATAMODULE")) {
					if (!(component instanceof OZDataModule))
						throw new SAXException("[endElement] [Popoed component is expected OZDataModule but "
								+ component.getName());
					this.dataModule = (OZDataModule) component;
				}
	
				// Text and component name are appended together, so the same index in textValues
				// and textNames refers to the same component.
				if (component instanceof OZTextable) {
					((OZTextable) component).completeText();
					textValues.add(((OZTextable) component).GetText());
					textNames.add(component.getName());
	
					//script를 calc field에 append해준다.
					if (component instanceof OZScriptEvent) {
						// The script event has already been popped, so the top of the stack is its
						// enclosing element; a calculated field there receives the script prefixed
						// with "ozjs:".
						OZComponent c = (OZComponent) componentStack.peek();
						if (c instanceof OZCalculatedFieldEx) {
							((OZCalculatedFieldEx) c).setTextBuff("ozjs:"
									+ ((OZScriptEvent) component).GetText());
	
						}
					}
	
				}
	
				if (component instanceof OZIncludeField) {
					OZIncludeField includeField = (OZIncludeField) component;
	
					InputStream is = null;
					OZRepositoryAdapterManager adapter = OZRepositoryAdapterFactory.getInstance();
					adapter.getOZRepository().updateSesssionState(session, 2);
	
					if (includeField.getOZURL() == null || includeField.getOZURL().length() == 0) {
						is = adapter.getItem(session, includeField.getCategory() + "/"
								+ includeField.getServerFileName(), 1);
					} else {
						try {
							String path = includeField.getOZURL();
							if (path.startsWith("ozp://"))
								path = path.substring(6);
							if (!path.startsWith("/"))
								path = "/" + path;
							is = adapter.getItem(session, path, 1);
						} catch (Exception ex) {
							logger.error(ex);
							//for debug
							if (attributeList != null) {
								ex.printStackTrace();
							}
						}
					}
	
					// A new loader with its own stack parses the nested file with the same session
					// and setting, and the result is merged under the include field's name.
					DataModuleLoaderImpl1 subReportLoader = new DataModuleLoaderImpl1(session);
					OZDataModule subDataModule = subReportLoader.getDataModule(is, this.createObjStream);
					dataModule.include(subDataModule, includeField.getFieldName());
				}
	
			}
		} catch (Exception e) {
			//for debug
			if (attributeList != null) {
				e.printStackTrace();
			}

			// Every failure is wrapped in a SAXException so that getDataModule maps it to a bind
			// exception.
			throw new SAXException(e);
		}
	}

	/**
	 * Recoverable parse errors are logged and rethrown, so they stop parsing just as fatal errors
	 * do, while warnings are only logged.
	 */
	@Override
	public void error(SAXParseException e) throws SAXParseException {
		//for debug
		if (attributeList != null) {
			e.printStackTrace();
		}

		logger.error(formatParseError(e));
		throw e;
	}

	@Override
	public void warning(SAXParseException ex) throws SAXParseException {
		logger.warn(formatParseError(ex));
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		//for debug
		if (attributeList != null) {
			e.printStackTrace();
		}

		String msg = formatParseError(e);

		logger.error(msg);
		throw e;
	}

	@Override
	public void characters(char ac[], int i, int j) throws SAXException {
		// Text outside any component is dropped, and text inside a skipped unknown element goes to
		// the enclosing component if it is textable.
		if (componentStack.empty()) {
			return;
		}
		OZComponent c = (OZComponent) componentStack.peek();
		if (c instanceof OZTextable)
			((OZTextable) c).addChars(ac, i, j);
	}

	/**
	 * Produces text such as "Line :3; Col :15; Msg : ..." from the parser's position and message.
	 */
	private String formatParseError(SAXParseException spe) {

		return "Line :" + spe.getLineNumber() + "; Col :" + spe.getColumnNumber() + "; Msg : "
				+ spe.getMessage();
	}

	/**
	 * Within this class the only effect of setting a list is that caught exceptions also print
	 * their stack traces.
	 */
	public void setQDAttributeList(OZAttributeList list) {
		attributeList = list;
	}

	public static void main(String args[]) throws Exception {
	}
}
