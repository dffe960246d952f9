/*
 * Builds downloadable document packages for reports and applications, entirely in memory, and
 * returns each as an InputStream. The constructor chooses where data comes from. The first four
 * constructors set up the remote framework server through repositoryApi and frameworkApi. The
 * fifth sets up servlet-side access through servletApi, which the "2" variants and getOZD3 rely
 * on. Callers first set state with the add and set methods: report parameters, per-ODI parameter
 * tables, ODI path remappings, password, memo flag and data-module type. They then call a getOZD
 * or getOZU variant, which fetches the report or application bytes, binds the ODI entries those
 * bytes declare, and serializes a data module per entry. The single-item getOZD, getOZD2 and
 * getOZD3 write a header plus an OzzParamArchiveWriter package. The no-argument getOZD/getOZD2 and
 * getOZU instead fill a ProjectArchive from reportInfos or odiEntries.
 */
package oz.framework.cp.client;

import com.ralreto.file.OZCommonFileHeader;
import com.ralreto.file.VERSION_INFO;
import com.ralreto.ozz.impl.OzzParamArchiveWriter;
import com.ralreto.sec.simple.OZByteSortWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.OZException;
import oz.client.bytes.RepositoryAgent;
import oz.dm.MaxRowsOfSet;
import oz.dm.OZBindException;
import oz.dm.Parameter;
import oz.dm.hc.HCDataModule;
import oz.dm.meta.UserParameterLoaderFactory;
import oz.framework.api.IReportInfo;
import oz.framework.api.Module;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.odm.DynamicParameter;
import oz.framework.odm.OZDataSetInfo;
import oz.framework.odm.OZODIItem;
import oz.framework.odm.OZParameter;
import oz.framework.odm.OZReportParameter;
import oz.framework.odm.OdiEntry;
import oz.framework.odm.OdiListLoader;
import oz.server.LicenseManager;
import oz.server.ResourceManager;
import oz.util.OZAttributeList;
import oz.util.StreamUtil;
import oz.util.StringUtil2;
import oz.util.UrlEncoder;
import oz.util.archive.ProjectArchive;
import oz.util.archive.ReportWriter;

/**
 * An instance keeps every parameter, ODI table and registered report between calls, and only the
 * multi-argument getOZD overloads clear reportInfos, so a fresh instance per document keeps builds
 * from mixing.
 */
public class OZDMaker {
	/**
	 * Passed to OzzParamArchiveWriter.setMemoAllowed in the single-item builds and to
	 * buildReportHeader in the multi-report builds.
	 */
	private boolean memoAllowed = false;
	/**
	 * Used as the save password for every archive this class writes; it stays empty unless
	 * setPassword is called.
	 */
	private String password = "";
	private final boolean sortEnabled = true;
	private final boolean compressEnabled = true;
	/**
	 * Passed unchanged as the flags argument of every getDataModule call made here.
	 */
	private final int dataModuleFlags = 17;
	/**
	 * Passed unchanged as the type argument of every getDataModule call made here.
	 */
	private final int dataModuleType = 1;
	/**
	 * Last argument of every getDataModule call; setServerDMType switches it between 32 and 33.
	 */
	private int serverDMType = 32;

	/**
	 * Report-level name to value pairs. They serve as the fallback when an ODI has no table of its
	 * own, and buildConnectionArgs writes them out as the connection args.
	 */
	private Hashtable parameters = new Hashtable();
	/**
	 * Maps an ODI full path to its Hashtable of name to value pairs. The three-argument
	 * addODIParameter stores keys with ".odi" stripped, and the four-argument one stores the path
	 * exactly as given.
	 */
	private Hashtable odiParameters = new Hashtable();
	/**
	 * Filled only by addApplicationParameter and read only by getOZU, which writes it as
	 * "application.param".
	 */
	private Hashtable applicationParameters = new Hashtable();
	/**
	 * OdiEntry objects in the order the four-argument addODIParameter created them; getOZU walks
	 * this list.
	 */
	private Vector odiEntries = new Vector();
	/**
	 * Maps a full path to a Vector of parameter Hashtables; getOZU serializes one data module per
	 * distinct table found here.
	 */
	private Hashtable odiParameterLists = new Hashtable();
	/**
	 * Keys are uppercased local paths and values are ODIPath objects, so resolveCategory and
	 * resolveOdiName remap entries case-insensitively.
	 */
	private Hashtable odiPaths = new Hashtable();

	/**
	 * Set only by the four network constructors. applyFormParameters checks this for null to
	 * decide between repository and servlet lookups.
	 */
	private OZFrameworkRepositoryAPI repositoryApi;
	private OZFrameworkAPI frameworkApi;
	/**
	 * Set only by the servlet constructor; repositoryApi and frameworkApi then stay null, so
	 * callers must use the servlet-side methods.
	 */
	private OZServletAPIImpl servletApi;
	/**
	 * Servlet and request are handed through to every servletApi call. The request also provides
	 * the Cookie header forwarded by fetchRemoteData.
	 */
	private HttpServlet servlet;
	private HttpServletRequest servletRequest;

	/**
	 * The three framework fields are set together by setFrameworkURL and read only by the getOZD
	 * overload that takes a properties table.
	 */
	private String frameworkHost;
	private String frameworkUrl;
	private String frameworkPath;

	/**
	 * Both remote APIs receive the same address, port, credentials and transport flag.
	 */
	public OZDMaker(String inputsVectoraddr, int portNumber, String userId, String userPwd, boolean isTCP)
			throws OZCPException {
		repositoryApi = new OZFrameworkRepositoryAPI(inputsVectoraddr, portNumber, userId, userPwd, isTCP);
		frameworkApi = new OZFrameworkAPI(inputsVectoraddr, portNumber, userId, userPwd, isTCP);
	}

	/**
	 * When flag is true, getUSL is called right away with an empty host, "/" and null parameters.
	 */
	public OZDMaker(String inputsVectoraddr, int portNumber, String userId, String userPwd, boolean isTCP, boolean flag)
			throws OZCPException {
		repositoryApi = new OZFrameworkRepositoryAPI(inputsVectoraddr, portNumber, userId, userPwd, isTCP);
		frameworkApi = new OZFrameworkAPI(inputsVectoraddr, portNumber, userId, userPwd, isTCP);
		if (flag)
			frameworkApi.getUSL("", "/", null);
	}

	/**
	 * URL-based counterpart of the address/port constructor; both remote APIs share the same URL
	 * and credentials.
	 */
	public OZDMaker(String serverURL, String userId, String userPwd, boolean isHTTP) throws OZCPException {
		repositoryApi = new OZFrameworkRepositoryAPI(serverURL, userId, userPwd, isHTTP);
		frameworkApi = new OZFrameworkAPI(serverURL, userId, userPwd, isHTTP);
	}

	/**
	 * Same as the previous constructor, plus an immediate getUSL call when flag is true.
	 */
	public OZDMaker(String serverURL, String userId, String userPwd, boolean isHTTP, boolean flag)
			throws OZCPException {
		repositoryApi = new OZFrameworkRepositoryAPI(serverURL, userId, userPwd, isHTTP);
		frameworkApi = new OZFrameworkAPI(serverURL, userId, userPwd, isHTTP);
		if (flag) {
			frameworkApi.getUSL("", "/", null);
		}
	}

	/**
	 * Servlet mode. Methods that dereference frameworkApi, such as getUSL, createRepositoryAgent
	 * and buildOdiStream, cannot be used from an instance built this way.
	 */
	public OZDMaker(String contentPath, String servletURI, ResourceManager resourceManager, HttpServlet servlet,
			HttpServletRequest req) {
		servletApi = new OZServletAPIImpl(contentPath, servletURI, resourceManager);
		this.servlet = servlet;
		this.servletRequest = req;
	}

	/**
	 * Delegates to frameworkApi, so it needs one of the network constructors.
	 */
	public void getUSL(String host, String servlet, Parameter[] params) throws OZCPException {
		frameworkApi.getUSL(host, servlet, params);
	}

	public void setMemoAllowed(boolean flag) {
		memoAllowed = flag;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Comparison ignores case: "FILE" or "file" selects 33, and any other text, including "",
	 * selects 32. A null argument throws NullPointerException.
	 */
	public void setServerDMType(String memoType) {
		if (memoType.equalsIgnoreCase("file")) {
			serverDMType = 33;
		} else {
			serverDMType = 32;
		}
	}

	/**
	 * Hashtable rejects null keys and values with NullPointerException; a repeated key overwrites
	 * the earlier value.
	 */
	public void addParameter(String key, String value) {
		parameters.put(key, value);
	}

	/**
	 * Same Hashtable rules as addParameter; only getOZU reads these values.
	 */
	public void addApplicationParameter(String key, String value) {
		applicationParameters.put(key, value);
	}

	/**
	 * The path is stored without a trailing ".odi" in any letter case, so "/sales/q1.ODI" and
	 * "/sales/q1" share one table. The first call for a path also appends that table to
	 * odiParameterLists. Later calls reuse both, so the list keeps a single entry for the path.
	 */
	public void addODIParameter(String fullODIPath, String k, String v) {
		fullODIPath = this.stripOdiExtension(fullODIPath);
		Hashtable odiParameter = (Hashtable) odiParameters.get(fullODIPath);
		if (odiParameter == null) {
			odiParameter = new Hashtable();
			odiParameters.put(fullODIPath, odiParameter);
			Vector v2 = (Vector) odiParameterLists.get(fullODIPath);
			if (v2 == null)
				v2 = new Vector();
			v2.add(odiParameter);
			odiParameterLists.put(fullODIPath, v2);
		}
		odiParameter.put(k, v);
	}

	/**
	 * Registers an ODI entry for getOZU together with its parameter table. odiName gets ".odi"
	 * appended unless it already ends in ".odi" or ".ozr" in any case, so "sales" becomes
	 * "sales.odi". A null param2 is replaced by an empty table. What happens next depends on the
	 * value param2 holds under fullODIPath. Every branch ends by adding the entry to odiEntries
	 * and storing the table under the unstripped fullODIPath.
	 */
	public void addODIParameter(String fullODIPath, String odiName, String category, Hashtable param2)
			throws OZCPException {
		boolean newHashFlag = false;
		if (param2 == null) {
			param2 = new Hashtable();
			newHashFlag = true;
		}

		String lowerCaseOdiName = odiName.toLowerCase();
		// The suffix test ignores surrounding blanks, but only names that fail it are trimmed
		// before ".odi" is added.
		if (!(lowerCaseOdiName.trim().endsWith(".odi") || lowerCaseOdiName.trim().endsWith(".ozr"))) {
			odiName = odiName.trim() + ".odi";
		}
		OdiEntry entry = new OdiEntry("", category, odiName);
		entry.setFullPath(fullODIPath);
		// A Vector or String stored under the ODI's own path inside param2 selects case 2; any
		// other non-null value there is rejected below.
		Object o = param2.get(fullODIPath);
		if (o == null) { //case 1: has not used fullODIPath yet
			if (newHashFlag) { //case 1-1: not use hashParam before

				Vector vParam = (Vector) odiParameterLists.get(fullODIPath);
				if (vParam == null) {
					vParam = new Vector();
				}
				vParam.add(param2);
				odiParameterLists.put(fullODIPath, vParam);
			} else { //case 1-2: use hashParam before
				// Each value is read as a String. A non-String value raises ClassCastException,
				// which is turned into the OZCPException below, so the table must hold only String
				// values.
				Enumeration ks = param2.keys();
				String tmp;
				while (ks.hasMoreElements()) {
					try {
						tmp = (String) param2.get((String) ks.nextElement());
					} catch (Exception ex) {
						throw new OZCPException("odiName and HashParam odiName is not equals...");
					}
				}
				Vector vParam = (Vector) odiParameterLists.get(fullODIPath);
				if (vParam == null) {
					vParam = new Vector();
				}
				vParam.add(param2);
				odiParameterLists.put(fullODIPath, vParam);
			}
		} else { //case 2: use fullODIPath in HashParam before
			// A Vector found under the path replaces the whole list for that ODI. Its first
			// element becomes the parameter table, so the Vector must be non-empty and hold
			// Hashtables.
			if (o instanceof Vector) {
				odiParameterLists.put(fullODIPath, (Vector) o);
				param2 = (Hashtable) ((Vector) o).elementAt(0);
			} else if (o instanceof String) {
				// A String under the path is kept as an ordinary parameter; the table itself is
				// appended to the list.
				Vector vParam = (Vector) odiParameterLists.get(fullODIPath);
				if (vParam == null) {
					vParam = new Vector();
				}
				vParam.add(param2);
				odiParameterLists.put(fullODIPath, vParam);
			} else {
				throw new OZCPException("Illegual HashParam type...");
			}

		}

		// Entries are appended even when the same path was registered before, so getOZU can fetch
		// that ODI's object stream more than once.
		odiEntries.add(entry);
		this.odiParameters.put(fullODIPath, param2);

	}

	/**
	 * Backslashes become slashes, then the path splits at the last slash. Example:
	 * "reports\\sales\\q1.odi" gives category "reports/sales" and name "q1.odi". Paths containing
	 * "://" or no slash at all, and names not ending in ".odi" or ".ozr" in any case, throw
	 * IllegalArgumentException. A repeated local path overwrites the earlier mapping.
	 */
	public void registODIPath(String odiLocalPath, String odiPath) throws IllegalArgumentException {
		String normalizedPath = odiPath.replace('\\', '/');
		if (normalizedPath.indexOf("://") >= 0) {
			throw new IllegalArgumentException("not supported path :" + normalizedPath);
		}
		int lastSlashIdx = normalizedPath.lastIndexOf("/");
		if (lastSlashIdx < 0) {
			throw new IllegalArgumentException("not supported path :" + normalizedPath);
		}
		String category = normalizedPath.substring(0, lastSlashIdx);
		String odiName = normalizedPath.substring(lastSlashIdx + 1);
		if (!(odiName.toUpperCase().endsWith(".ODI") || odiName.toUpperCase().endsWith(".OZR"))) {
			throw new IllegalArgumentException("no odi path :" + normalizedPath);
		}
		odiPaths.put(odiLocalPath.toUpperCase(), new ODIPath(category, odiName));
	}

	/**
	 * Only the getOZD overload with a properties table reads these, and only when fWUrl is
	 * non-empty.
	 */
	public void setFrameworkURL(String fWUrl, String host, String path) {
		this.frameworkUrl = fWUrl;
		this.frameworkHost = host;
		this.frameworkPath = path;
	}

	// ============ Public ============== //

	public InputStream getOZD(String itemName, String category) throws OZCPException {
		// Single-report build against the repository server. It fetches the report (type 20001),
		// binds its ODI entries and builds the per-ODI data stream from parameters and
		// odiParameters. It sorts the report bytes and the connection args through
		// OZByteSortWriter, writes an "OZD" header, and lets OzzParamArchiveWriter pack everything
		// under password. Null arguments throw before any server call.
		if (itemName == null) {
			// developer exception, not need log
			throw new OZCPException("Illegual Argument item is null");
		}

		if (category == null) {
			// developer exception, not need log
			throw new OZCPException("Illegual Argument category is null");
		}

		try {
			// Example: "REQ/709/" becomes "/REQ/709", so the repository and the loader see one
			// canonical category form.
			category = this.normalizePath(category);
			// The unsorted report bytes are used twice: to bind ODI entries here and as input to
			// the sorter below.
			byte[] ozr = fetchItemBytes(itemName, category, 20001);
			// bindReportItems runs first, and buildOdiStream then serializes one data module per
			// entry it returned.
			InputStream arg3Stream = this.buildOdiStream(
					this.bindReportItems(category, itemName, ozr),
					parameters, odiParameters, itemName, category);

			// 1. ozr (SORT)
			OZByteSortWriter sorter = new OZByteSortWriter();
			ByteArrayInputStream tis = new ByteArrayInputStream(ozr);
			ByteArrayOutputStream outTMs = new ByteArrayOutputStream();
			// The sorted copy, not the raw bytes, is what goes into the package as the first
			// input.
			sorter.write(tis, outTMs);
			ByteArrayInputStream arg1Is = new ByteArrayInputStream(outTMs.toByteArray());

			// 2. connection parameters (SORT)
			OZByteSortWriter sorter2 = new OZByteSortWriter();
			ByteArrayOutputStream outT2Ms = new ByteArrayOutputStream();
			// When no report parameters were added, the sorter receives an empty stream.
			sorter2.write(buildConnectionArgs(), outT2Ms);
			ByteArrayInputStream arg2Is = new ByteArrayInputStream(outT2Ms.toByteArray());

			// final out stream
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			// write header
			OZCommonFileHeader fileHeader = new OZCommonFileHeader("OZD");
			// The header goes into outStream before writer.save appends the package, so the header
			// bytes come first in the result.
			fileHeader.SetVersion(new VERSION_INFO(3, 0, 0, 1));
			fileHeader.SetDescriptionText("OZ Document File");
			fileHeader.WriteHeader(outStream);

			OzzParamArchiveWriter writer = new OzzParamArchiveWriter();
			writer.setMemoAllowed(memoAllowed);
			writer.setParamInput(arg2Is);
			writer.setInputs(arg1Is, arg3Stream);
			// The modi slot is always filled with an empty stream.
			writer.setModiInput(new ByteArrayInputStream(new byte[0]));
			writer.save(outStream, password);

			return new ByteArrayInputStream(outStream.toByteArray());

		} catch (Throwable ex) {
			System.out.println(ex.toString());
			throw new OZCPException(ex.toString());
		}
	}

	/**
	 * Servlet-mode counterpart of getOZD(itemName, category). The report comes from
	 * fetchReportBytes, and every ODI entry goes through buildRemoteOdiStream, which builds a
	 * servlet-side data module for it and never fetches from the entry's URL. The packing steps
	 * after that match the repository version.
	 */
	public InputStream getOZD2(String itemName, String category) throws OZCPException {
		if (itemName == null) {
			// developer exception, not need log
			throw new OZCPException("Illegual Argument item is null");
		}

		if (category == null) {
			// developer exception, not need log
			throw new OZCPException("Illegual Argument category is null");
		}

		try {
			category = this.normalizePath(category);
			byte[] ozr = fetchReportBytes(itemName, category);
			// buildRemoteOdiStream reads the instance parameters and odiParameters through
			// loadServletOdiParameters instead of taking them as arguments.
			InputStream arg3Stream = this.buildRemoteOdiStream(bindReportItems(category, itemName, ozr));

			// 1. ozr (SORT)
			OZByteSortWriter sorter = new OZByteSortWriter();
			ByteArrayInputStream tis = new ByteArrayInputStream(ozr);
			ByteArrayOutputStream outTMs = new ByteArrayOutputStream();
			sorter.write(tis, outTMs);
			ByteArrayInputStream arg1Is = new ByteArrayInputStream(outTMs.toByteArray());

			// 2. connection parameters (SORT)
			OZByteSortWriter sorter2 = new OZByteSortWriter();
			ByteArrayOutputStream outT2Ms = new ByteArrayOutputStream();
			sorter2.write(buildConnectionArgs(), outT2Ms);
			ByteArrayInputStream arg2Is = new ByteArrayInputStream(outT2Ms.toByteArray());

			// final out stream
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			// write header
			OZCommonFileHeader fileHeader = new OZCommonFileHeader("OZD");
			fileHeader.SetVersion(new VERSION_INFO(3, 0, 0, 1));
			fileHeader.SetDescriptionText("OZ Document File");
			fileHeader.WriteHeader(outStream);

			OzzParamArchiveWriter writer = new OzzParamArchiveWriter();
			writer.setMemoAllowed(memoAllowed);
			writer.setParamInput(arg2Is);
			writer.setInputs(arg1Is, arg3Stream);
			writer.setModiInput(new ByteArrayInputStream(new byte[0]));
			writer.save(outStream, password);

			return new ByteArrayInputStream(outStream.toByteArray());

		} catch (Throwable ex) {
			// Unlike the repository version, nothing is printed before wrapping.
			throw new OZCPException(ex.toString());
		}

	}


 /**
  * Servlet-mode build that takes precomputed data for each ODI from sdmHash instead of asking the
  * server for data modules. sdmHash must map every bound entry's full path to an InputStream of
  * that entry's bytes.
  */
 public InputStream getOZD3(String itemName, String category, Hashtable sdmHash) throws OZCPException {
  if (itemName == null) {
   // developer exception, not need log
   throw new OZCPException("Illegual Argument item is null");
  }
  if (category == null) {
   // developer exception, not need log
   throw new OZCPException("Illegual Argument category is null");
  }
  if (sdmHash == null) {
   // developer exception, not need log
   throw new OZCPException("Illegual sdm data is null");
  }
  try {
   category = this.normalizePath(category);
   byte[] ozr = fetchReportBytes(itemName, category);
   // The keys must match getFullPath() of the bound entries exactly, since buildSdmStream does no
   // extension stripping or case folding.
   InputStream arg3Stream = this.buildSdmStream(bindReportItems(category, itemName, ozr), sdmHash);
   // 1. ozr (SORT)
   OZByteSortWriter sorter = new OZByteSortWriter();
   ByteArrayInputStream tis = new ByteArrayInputStream(ozr);
   ByteArrayOutputStream outTMs = new ByteArrayOutputStream();
   sorter.write(tis, outTMs);
   ByteArrayInputStream arg1Is = new ByteArrayInputStream(outTMs.toByteArray());
   // 2. connection parameters (SORT)
   OZByteSortWriter sorter2 = new OZByteSortWriter();
   ByteArrayOutputStream outT2Ms = new ByteArrayOutputStream();
   sorter2.write(buildConnectionArgs(), outT2Ms);
   ByteArrayInputStream arg2Is = new ByteArrayInputStream(outT2Ms.toByteArray());
   // final out stream
   ByteArrayOutputStream outStream = new ByteArrayOutputStream();
   // write header
   OZCommonFileHeader fileHeader = new OZCommonFileHeader("OZD");
   fileHeader.SetVersion(new VERSION_INFO(3, 0, 0, 1));
   fileHeader.SetDescriptionText("OZ Document File");
   fileHeader.WriteHeader(outStream);
   OzzParamArchiveWriter writer = new OzzParamArchiveWriter();
   writer.setMemoAllowed(memoAllowed);
   writer.setParamInput(arg2Is);
   writer.setInputs(arg1Is, arg3Stream);
   writer.setModiInput(new ByteArrayInputStream(new byte[0]));
   writer.save(outStream, password);
   return new ByteArrayInputStream(outStream.toByteArray());
  } catch (Throwable ex) {
   throw new OZCPException(ex.toString());
  }
 }

 /**
  * Output layout is an int entry count, then for each entry its full path written with writeUTF2,
  * an int length and the raw bytes. This is the same framing buildOdiStream uses. Each stream from
  * sdmhash is read to its end here.
  */
 private InputStream buildSdmStream(OdiEntry[] entries, Hashtable sdmhash) throws Exception {
  ByteArrayOutputStream bos = new ByteArrayOutputStream();
  byte[] sdmData = null;
  OZDataOutputStream outBos = new OZDataOutputStream(bos);
  outBos.writeInt(entries.length);
  for (int i = 0; i < entries.length; i++) {

   outBos.writeUTF2(entries[i].getFullPath());
   sdmData = StreamUtil.readAllBytes((InputStream) sdmhash.get(entries[i].getFullPath()));
   // A null read result, for example when an entry has no stream in the table, stops the whole
   // build with "sdm is wrong".
   if (sdmData == null) {
    throw new Exception("sdm is wrong");
   }
   outBos.writeInt(sdmData.length);
   outBos.write(sdmData);

  }

  byte[] bs = bos.toByteArray();

  return new ByteArrayInputStream(bs);

 }

	/**
	 * Filled by addReport and read by the no-argument getOZD and getOZD2. Those two never clear
	 * it, so calling them twice packs earlier reports again; only the multi-argument getOZD
	 * overloads clear it.
	 */
	private List reportInfos = new Vector();

	/**
	 * Returns the new info object so the caller can attach parameters, URLs and properties before
	 * building. Null arguments throw, and duplicates are allowed.
	 */
	public OZReportInfo addReport(String category, String reportName)
			throws OZCPException {
		if (reportName == null) {
			// developer exception, not need log
			throw new OZCPException("Illegual Argument itemName is null");
		}

		if (category == null) {
			// developer exception, not need log
			throw new OZCPException("Illegual Argument categoryName is null");
		}

		OZReportInfo reportInfo = new OZReportInfo(category, reportName);
		reportInfos.add(reportInfo);
		return reportInfo;
	}

	/**
	 * Same as addReport(category, reportName), then sets the display name later used in the
	 * startup info.
	 */
	public OZReportInfo addReport(String category, String reportName, String displayName)
			throws OZCPException {
		OZReportInfo info = this.addReport(category, reportName);
		info.setDisplayName(displayName);
		return info;
	}

	/**
	 * Multi-report build against the repository server. For each registered report it adds the
	 * report bytes and the object streams of plain ODI entries. When SDM saving is on it also adds
	 * per-entry data modules, then the remote URL caches and a set of per-report config entries.
	 * Finally it writes one system header naming all reports and saves the archive under password.
	 */
	public InputStream getOZD() throws OZCPException {
		if (reportInfos.isEmpty()) {
			throw new OZCPException("No report entry is registered. Call addReport(String,String) in advance. ");
		}

		try {
			ProjectArchive projectArchive = new ProjectArchive();

			ReportWriter reportWriter = new ReportWriter();

			StringBuffer reportNames = new StringBuffer();

			for (int p = 0; p < reportInfos.size(); p++) {
				OZReportInfo reportInfo = (OZReportInfo) reportInfos.get(p);
				// The per-report directory comes from the report's position and item name; the
				// names are joined with ';' for the final header, e.g. two reports give
				// "first;second".
				String reportName = reportWriter.getReportPath(p, reportInfo.getItemName());
				if (0 < reportNames.length()) {
					reportNames.append(';');
				}
				reportNames.append(reportName);

				// URLs attached to the report are fetched later into the ra_cache entries.
				String[] ozslbUrls = new String[reportInfo.getURLs().size()];
				ozslbUrls = (String[]) reportInfo.getURLs().toArray(ozslbUrls);

				//////////////////////////////////////////////////
				// add ozr
				//////////////////////////////////////////////////

				byte[] ozrBytes = fetchItemBytes(reportInfo.getItemName(), reportInfo.getCategoryName(), 20001);

				// The report bytes go into the archive under the category without its leading
				// slash. They are reused below to bind the ODI entries.
				ByteArrayInputStream is = new ByteArrayInputStream(ozrBytes);

				// -> repository
				projectArchive.addEntry(
						reportWriter.stripLeadingSlash(reportInfo.getCategoryName()),
						reportInfo.getItemName(),
						is);
				is.close();

				//////////////////////////////////////////////////
				// add sdm stream and formparam
				//////////////////////////////////////////////////

				// fetch all odientry in ozr
				OdiEntry[] entries = this.bindReportItemsChecked(reportInfo.getCategoryName(), reportInfo.getItemName(),
						ozrBytes, true);

				// Entries are bound with charset validation switched on. objStreams keeps one slot
				// per entry, and URL and data-service entries leave their slot null.
				byte[][] objStreams = new byte[entries.length][];

				// Each entry falls into one of three kinds: URL-backed, data service, or a plain
				// ODI that gets an object stream.
				for (int od = 0; od < entries.length; od++) {
					// url odientry. convert param
					if (entries[od].hasUrl()) {
						// A framework URL registered for this full path is a two-element String
						// array: element 0 replaces the entry URL, and element 1 becomes its
						// label. fetchRemoteData later passes that label to UrlEncoder.
						Object obj = reportInfo.getFrameworkURL().get(entries[od].getFullPath());
						if (obj != null) {
							entries[od].setUrl(((String[]) obj)[0]);
							entries[od].setLabel(((String[]) obj)[1]);
						}

						// URL entries take their parameters from the report's default form
						// parameters, overlaid with the ODI or report values; no object stream is
						// stored for them.
						this.applyFormParameters(entries[od], reportInfo.getItemName(),
								reportInfo.getCategoryName(),
								reportInfo.getODIParameters(entries[od].getFullPath()),
								reportInfo.getFormParameters());
						continue;
					}

					// data service odientry
					if (entries[od].isDataService()) {
						// Each export name is evaluated against the form parameters with "#" as
						// the opening tag. A name that fails to evaluate is kept unchanged,
						// because formatParameterValue falls back to it.
						String[] exportNames = entries[od].getExportNames();
						entries[od].clearExportNames();
						for (int se = 0; se < exportNames.length; se++) {
							String sn = this.formatParameterValue(reportInfo.getFormParameters(), exportNames[se], "#");
							entries[od].addExportName(sn);
						}
						continue;
					}

					// This call also sets the entry's parameters to the overlaid defaults. The SDM
					// loop below reads getParameters(), so it must keep running after this loop.
					objStreams[od] = fetchRepositoryObjStream(entries[od], reportInfo.getFormParameters(),
							reportInfo.getODIParameters());
					ByteArrayInputStream bis = new ByteArrayInputStream(objStreams[od]);
					// Object streams are named "@" plus the ODI name plus "_obj_stream", inside
					// the entry's category without a leading slash.
					projectArchive.addEntry(
							reportWriter.stripLeadingSlash(entries[od].getCategory()),
							"@" + entries[od].getODIName() + "_obj_stream",
							bis);
					bis.close();
				}

				// One counter numbers all ra_cache entries of this report. Example: two
				// data-service exports containing "://" followed by one report URL produce entries
				// "0", "1" and "2".
				int index = 0;

				////////////////////////////////////////////////////////////
				// make and write odi stream
				////////////////////////////////////////////////////////////

				RepositoryAgent repositoryAgent = this.createRepositoryAgent();

				// Data modules are written only when SDM saving was requested for this report, as
				// the three-argument getOZD does by default.
				if (reportInfo.isSDMSave()) {

					for (int i = 0; i < entries.length; i++) {
						String[] paramNames = null;
						Parameter[] params = entries[i].getParameters();
						String fileNameBase = null;
						String fileNameHash = null;
						// URL entries name their data after the full path. Plain ODIs name it
						// after the ODI name plus its parameter values, so the same ODI with
						// different values gets a different file.
						if (entries[i].hasUrl()) {
							fileNameBase = entries[i].getFullPath();
							fileNameHash = reportWriter.hashName(fileNameBase, true);
						} else {
							fileNameBase = reportWriter.formatParameters(
									entries[i].getODIName(),
									params);
							fileNameHash = reportWriter.hashName(fileNameBase, false);
						}

						// Called for every kind of entry. Data-service entries get an empty array,
						// and their bytes are not stored because that branch adds only fetched
						// export URLs.
						byte[] bytes = serializeDataModule(entries[i], params, fileNameBase);
						ByteArrayInputStream byteArrInputStream = new ByteArrayInputStream(bytes);

						if (entries[i].hasUrl()) {
							// Remote URL data is stored under the report's "usescheduleddata"
							// folder, keyed by the hashed full path.
							projectArchive.addEntry(
									reportName + "/usescheduleddata",
									fileNameHash,
									byteArrInputStream);
						} else if (entries[i].isDataService()) {
							paramNames = entries[i].getExportNames();
							for (int k = 0; k < paramNames.length; k++) {
								// Only export names that look like URLs, i.e. contain "://", are
								// fetched and cached.
								if (paramNames[k].indexOf("://") != -1) {
									byte[] collectedBytes = repositoryAgent.fetchBytes(paramNames[k], true);
									ByteArrayInputStream collectedStream = new ByteArrayInputStream(collectedBytes);
									projectArchive.addEntry(
											reportName + "/ra_cache",
											"" + (index++),
											collectedStream);
									collectedBytes = null;
									collectedStream.close();
									collectedStream = null;
								}
							}
						} else {
							projectArchive.addEntry(
									reportWriter.stripLeadingSlash(entries[i].getCategory()),
									fileNameHash,
									byteArrInputStream);
						}
						byteArrInputStream.close();
						byteArrInputStream = null;

					}
				}

				// collect url stream
				for (int i = 0; i < ozslbUrls.length; i++) {
					// Fetched through the agent built from the frameworkApi credentials; the
					// numbering continues from the data-service URLs above.
					byte[] collectedBytes = repositoryAgent.fetchBytes(ozslbUrls[i], true);
					ByteArrayInputStream collectedStream = new ByteArrayInputStream(collectedBytes);
					projectArchive.addEntry(
							reportName + "/ra_cache",
							"" + (index++),
							collectedStream);
					collectedBytes = null;
					collectedStream.close();
					collectedStream = null;
				}

				// write ra.conf
				byte[] rabytes = reportWriter.buildResourceMap(
						reportInfo.getCategoryName(),
						reportInfo.getItemName(),
						reportName, //storedirectory->uniquefilename
						entries, ozslbUrls);
				// The resource map is built after the loops so that the entries passed in already
				// carry the URLs, labels, parameters and export names set above.
				ByteArrayInputStream raSt = new ByteArrayInputStream(rabytes);
				projectArchive.addEntry(
						reportName,
						"ra.conf",
						raSt);
				raSt.close();
				raSt = null;

				// parameter stream
				byte[] paramCont = reportWriter.buildConnectionProperties(reportInfo.getFormParameters());
				// Stores the report's form parameters as "report.paramww".
				ByteArrayInputStream paramIn = new ByteArrayInputStream(paramCont);
				projectArchive.addEntry(
						reportName,
						"report.paramww",
						paramIn);
				paramIn.close();
				paramIn = null;

				// odi parameter stream
				byte[] odiCont = reportWriter.buildOdiProperties(entries);
				// Stores the per-entry parameters as "report.odiparamw"; these are the parameter
				// values the loops above left on each entry.
				ByteArrayInputStream odiIn = new ByteArrayInputStream(odiCont);
				projectArchive.addEntry(
						reportName,
						"report.odiparamw",
						odiIn);
				odiIn.close();
				odiIn = null;

				// report password stream
				byte[] pCont = reportWriter.buildPasswordKeys();
				// The password-key entry is built without arguments, so its content does not
				// depend on this report.
				ByteArrayInputStream passIn = new ByteArrayInputStream(pCont);
				projectArchive.addEntry(
						reportName,
						"report.formpass",
						passIn);
				passIn.close();
				passIn = null;

				// Added only when the repository server reports the e-form flag. The content is
				// two big-endian ints, 2002 then 0, eight bytes in all.
				if (this.repositoryApi != null && this.repositoryApi.m_isEform) {
					ByteArrayOutputStream input_bos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(input_bos);
					dos.writeInt(2002);
					dos.writeInt(0);
					byte[] src_conf = input_bos.toByteArray();
					input_bos.close();
					input_bos = null;
					dos = null;

					ByteArrayInputStream input_bis = new ByteArrayInputStream(src_conf);
					src_conf = null;

					projectArchive.addEntry(
							reportName,
							"report.input",
							input_bis);
					input_bis.close();
					input_bis = null;
				}

				// startup info stream
				byte[] startInfoCont = reportWriter.buildReportInfo(
						reportInfo.getCategoryName(),
						reportInfo.getItemName(),
						reportInfo.getDisplayName(),
						!"false".equalsIgnoreCase(reportInfo.getPropertiesValue("use_ozd_parameter")),
						this.repositoryApi.m_nMultiScreenLic,
						entries);

				// The use_ozd_parameter flag is true unless the property equals "false" ignoring
				// case, so a missing property counts as true. The multi-screen value comes from
				// repositoryApi.
				ByteArrayInputStream startupIn = new ByteArrayInputStream(startInfoCont);
				projectArchive.addEntry(
						reportName,
						"startup.confw",
						startupIn);
				startupIn.close();
				startupIn = null;

				// Each key of the result XML table becomes a file name inside the report folder;
				// entries with a null byte array are skipped.
				Hashtable htResultXml = reportInfo.getResultXML();
				if (htResultXml != null) {
					Enumeration fileNames = htResultXml.keys();
					while (fileNames.hasMoreElements()) {
						String fileName = (String) fileNames.nextElement();
						byte[] resultXmlCont = (byte[]) htResultXml.get(fileName);
						if (resultXmlCont == null)
							continue;
						ByteArrayInputStream resultXmlIn = new ByteArrayInputStream(resultXmlCont);
						projectArchive.addEntry(
								reportName,
								fileName,
								resultXmlIn);
						resultXmlIn.close();
						resultXmlIn = null;
					}
				}

			}

			// report header stream
			byte[] rhCont = reportWriter.buildReportHeader(reportNames.toString(), password, memoAllowed);
			// Written once after the loop under "/@oz_system/ozreport3.0"; it lists every report
			// folder with the password and memo flag.
			ByteArrayInputStream rhIn = new ByteArrayInputStream(rhCont);
			projectArchive.addEntry(
					"/@oz_system/ozreport3.0",
					"startup.confw",
					rhIn);
			rhIn.close();
			rhIn = null;

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// The archive is saved in memory and the bytes are copied into the returned stream.
			projectArchive.save(outputStream, password);

			outputStream.flush();
			outputStream.close();
			byte[] outBytes = outputStream.toByteArray();
			ByteArrayInputStream outStream = new ByteArrayInputStream(outBytes);
			outBytes = null;

			return outStream;

		} catch (Throwable ex) {
			// Any failure is printed with its stack trace and rethrown as OZCPException carrying
			// ex.toString().
			ex.printStackTrace();
			throw new OZCPException(ex.toString());
		}
	}

	/**
	 * Servlet-mode counterpart of getOZD(). Data comes from servletApi and the servlet agent, and
	 * data modules are written for every entry without an SDM-save check. Data-service entries are
	 * named by their hashed full path. The e-form entry and the multi-screen value come from
	 * LicenseManager, and no result XML is added.
	 */
	public InputStream getOZD2() throws OZCPException {
		if (reportInfos.isEmpty()) {
			throw new OZCPException("No report entry is registered. Call addReport(String,String) in advance. ");
		}

		try {
			ProjectArchive projectArchive = new ProjectArchive();

			ReportWriter reportWriter = new ReportWriter();

			StringBuffer reportNames = new StringBuffer();

			for (int p = 0; p < reportInfos.size(); p++) {
				OZReportInfo reportInfo = (OZReportInfo) reportInfos.get(p);
				String reportName = reportWriter.getReportPath(p, reportInfo.getItemName());
				if (0 < reportNames.length()) {
					reportNames.append(';');
				}
				reportNames.append(reportName);

				String[] ozslbUrls = new String[reportInfo.getURLs().size()];
				ozslbUrls = (String[]) reportInfo.getURLs().toArray(ozslbUrls);

				//////////////////////////////////////////////////
				// add ozr
				//////////////////////////////////////////////////

				byte[] ozrBytes = fetchReportBytes(reportInfo.getItemName(), reportInfo.getCategoryName());

				ByteArrayInputStream is = new ByteArrayInputStream(ozrBytes);

				// -> repository
				projectArchive.addEntry(
						reportWriter.stripLeadingSlash(reportInfo.getCategoryName()),
						reportInfo.getItemName(),
						is);
				// The report goes into the archive before its ODI entries are bound from the same
				// bytes.
				is.close();
				is = null;

				//////////////////////////////////////////////////
				// add sdm stream and formparam
				//////////////////////////////////////////////////

				// fetch all odientry in ozr
				OdiEntry[] entries = this.bindReportItemsChecked(reportInfo.getCategoryName(), reportInfo.getItemName(),
						ozrBytes, true);

				byte[][] objStreams = new byte[entries.length][];

				for (int od = 0; od < entries.length; od++) {
					// url odientry. convert param
					if (entries[od].hasUrl()) {
						Object obj = reportInfo.getFrameworkURL().get(entries[od].getFullPath());
						if (obj != null) {
							entries[od].setUrl(((String[]) obj)[0]);
							entries[od].setLabel(((String[]) obj)[1]);
						}

						this.applyFormParameters(entries[od], reportInfo.getItemName(),
								reportInfo.getCategoryName(),
								reportInfo.getODIParameters(entries[od].getFullPath()),
								reportInfo.getFormParameters());
						continue;
					}

					// data service odientry
					if (entries[od].isDataService()) {
						String[] exportNames = entries[od].getExportNames();
						entries[od].clearExportNames();
						for (int se = 0; se < exportNames.length; se++) {
							String sn = this.formatParameterValue(reportInfo.getFormParameters(), exportNames[se], "#");
							entries[od].addExportName(sn);
						}
						continue;
					}

					// The servlet variant also sets the entry's parameters, and the data-module
					// loop below relies on them.
					objStreams[od] = fetchServletObjStream(entries[od], reportInfo.getFormParameters(),
							reportInfo.getODIParameters());
					ByteArrayInputStream bis = new ByteArrayInputStream(objStreams[od]);
					projectArchive.addEntry(
							reportWriter.stripLeadingSlash(entries[od].getCategory()),
							"@" + entries[od].getODIName() + "_obj_stream",
							bis);
					bis.close();
					bis = null;
				}

				int index = 0;

				////////////////////////////////////////////////////////////
				// make and write odi stream
				////////////////////////////////////////////////////////////

				RepositoryAgent repositoryAgent = this.createServletAgent();

				// Unlike the repository version, every entry gets a data module here, whatever its
				// report info says.
				for (int i = 0; i < entries.length; i++) {
					String[] paramNames = null;
					Parameter[] params = entries[i].getParameters();
					String fileNameBase = null;
					String fileNameHash = null;
					// Here data-service entries are also named from their full path; in the
					// repository version they take the ODI name and parameters.
					if (entries[i].hasUrl() || entries[i].isDataService()) {
						fileNameBase = entries[i].getFullPath();
						fileNameHash = reportWriter.hashName(fileNameBase, true);
					} else {
						fileNameBase = reportWriter.formatParameters(
								entries[i].getODIName(),
								params);
						fileNameHash = reportWriter.hashName(fileNameBase, false);
					}

					// Data-service entries produce an empty array, as on the repository side, so
					// only their fetched export URLs are stored.
					byte[] bytes = serializeServletDataModule(entries[i], params, fileNameBase);
					ByteArrayInputStream byteArrInputStream = new ByteArrayInputStream(bytes);

					if (entries[i].hasUrl()) {
						projectArchive.addEntry(
								reportName + "/usescheduleddata",
								fileNameHash,
								byteArrInputStream);
					} else if (entries[i].isDataService()) {
						paramNames = entries[i].getExportNames();
						for (int k = 0; k < paramNames.length; k++) {
							if (paramNames[k].indexOf("://") != -1) {
								// The servlet, request and servletApi are handed to the agent so
								// it can fetch within the current request.
								byte[] collectedBytes = repositoryAgent.fetchBytesFromServlet(paramNames[k], true,
										servletApi, servlet, servletRequest);
								ByteArrayInputStream collectedStream = new ByteArrayInputStream(collectedBytes);
								projectArchive.addEntry(
										reportName + "/ra_cache",
										"" + (index++),
										collectedStream);
								collectedBytes = null;
								collectedStream.close();
								collectedStream = null;
							}
						}
					} else {
						projectArchive.addEntry(
								reportWriter.stripLeadingSlash(entries[i].getCategory()),
								fileNameHash,
								byteArrInputStream);
					}
					byteArrInputStream.close();
					byteArrInputStream = null;

				}

				// collect url stream
				for (int i = 0; i < ozslbUrls.length; i++) {
					byte[] collectedBytes = repositoryAgent.fetchBytesFromServlet(ozslbUrls[i], true, servletApi, servlet,
							servletRequest);
					ByteArrayInputStream collectedStream = new ByteArrayInputStream(collectedBytes);
					projectArchive.addEntry(
							reportName + "/ra_cache",
							"" + (index++),
							collectedStream);
					collectedBytes = null;
					collectedStream.close();
					collectedStream = null;
				}

				// write ra.conf
				byte[] rabytes = reportWriter.buildResourceMap(
						reportInfo.getCategoryName(),
						reportInfo.getItemName(),
						reportName, //storedirectory->uniquefilename
						entries, ozslbUrls);
				ByteArrayInputStream raSt = new ByteArrayInputStream(rabytes);
				projectArchive.addEntry(
						reportName,
						"ra.conf",
						raSt);
				raSt.close();
				raSt = null;

				// parameter stream
				byte[] paramCont = reportWriter.buildConnectionProperties(reportInfo.getFormParameters());
				ByteArrayInputStream paramIn = new ByteArrayInputStream(paramCont);
				projectArchive.addEntry(
						reportName,
						"report.paramww",
						paramIn);
				paramIn.close();
				paramIn = null;

				// odi parameter stream
				byte[] odiCont = reportWriter.buildOdiProperties(entries);
				ByteArrayInputStream odiIn = new ByteArrayInputStream(odiCont);
				projectArchive.addEntry(
						reportName,
						"report.odiparamw",
						odiIn);
				odiIn.close();
				odiIn = null;

				// report password stream
				byte[] pCont = reportWriter.buildPasswordKeys();
				ByteArrayInputStream passIn = new ByteArrayInputStream(pCont);
				projectArchive.addEntry(
						reportName,
						"report.formpass",
						passIn);
				passIn.close();
				passIn = null;

				// The e-form entry depends on the license manager here, not on a repository flag,
				// because no repositoryApi exists in servlet mode.
				if (LicenseManager.useEForm) {
					ByteArrayOutputStream input_bos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(input_bos);
					dos.writeInt(2002);
					dos.writeInt(0);
					byte[] src_conf = input_bos.toByteArray();
					input_bos.close();
					input_bos = null;
					dos = null;

					ByteArrayInputStream input_bis = new ByteArrayInputStream(src_conf);
					src_conf = null;

					projectArchive.addEntry(
							reportName,
							"report.input",
							input_bis);
					input_bis.close();
					input_bis = null;
				}

				// startup info stream
				byte[] startInfoCont = reportWriter.buildReportInfo(
						reportInfo.getCategoryName(),
						reportInfo.getItemName(),
						reportInfo.getDisplayName(),
						!"false".equalsIgnoreCase(reportInfo.getPropertiesValue("use_ozd_parameter")),
						LicenseManager.submonitorFlags,
						entries);

				ByteArrayInputStream startupIn = new ByteArrayInputStream(startInfoCont);
				projectArchive.addEntry(
						reportName,
						"startup.confw",
						startupIn);
				startupIn.close();
				startupIn = null;
			}

			// report header stream
			byte[] rhCont = reportWriter.buildReportHeader(reportNames.toString(), password, memoAllowed);
			ByteArrayInputStream rhIn = new ByteArrayInputStream(rhCont);
			projectArchive.addEntry(
					"/@oz_system/ozreport3.0",
					"startup.confw",
					rhIn);
			rhIn.close();
			rhIn = null;

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			projectArchive.save(outputStream, password);

			outputStream.flush();
			outputStream.close();
			byte[] outBytes = outputStream.toByteArray();
			ByteArrayInputStream outStream = new ByteArrayInputStream(outBytes);
			outBytes = null;

			return outStream;

		} catch (Throwable ex) {
			ex.printStackTrace();
			throw new OZCPException(ex.toString());
		}
	}

	/**
	 * Shortcut that saves SDM data and adds no result XML.
	 */
	public InputStream getOZD(String itemName, String category, String[] ozaUrls) throws OZCPException {
		return this.getOZD(itemName, category, ozaUrls, true, null);
	}

	/**
	 * Turns the instance-level parameters and ODI tables into a single registered report and
	 * builds it with getOZD(). reportInfos is cleared first, so only this report is packed. The
	 * framework URL set by setFrameworkURL is not applied here.
	 */
	public InputStream getOZD(String itemName, String category,
			String[] ozaUrls, boolean withSDMs, Hashtable htResultXml)
			throws OZCPException {

		// A null category stays null and makes addReport throw; "" becomes "/".
		category = this.normalizePath(category);

		reportInfos.clear();

		IReportInfo reportInfo = this.addReport(category, itemName);
		Iterator it = parameters.entrySet().iterator();
		Map.Entry entry = null;
		while (it.hasNext()) {
			entry = (Map.Entry) it.next();
			reportInfo.addParameter((String) entry.getKey(), (String) entry.getValue());
		}

		// Keys of odiParameters are passed on as ODI names. For tables made by the three-argument
		// addODIParameter these are full paths without ".odi".
		it = odiParameters.entrySet().iterator();
		Iterator it2 = null;
		Map.Entry entry2 = null;
		String odiName = null;
		while (it.hasNext()) {
			entry = (Map.Entry) it.next();
			odiName = (String) entry.getKey();
			// fullPath,odiparam
			it2 = ((Map) entry.getValue()).entrySet().iterator();
			// param Name,value
			while (it2.hasNext()) {
				entry2 = (Map.Entry) it2.next();
				reportInfo.addODIParameter(odiName, (String) entry2.getKey(), (String) entry2.getValue());
			}
		}

		// Attaches the caller's URLs, which getOZD() later fetches into ra_cache.
		reportInfo.addURL(ozaUrls);
		((OZReportInfo) reportInfo).setSDMSave(withSDMs);
		((OZReportInfo) reportInfo).setResultXML(htResultXml);

		// From here on, the build follows the remote-server path of getOZD().
		return this.getOZD();
	}

	/**
	 * Same copy of parameters as the previous overload. It also attaches the framework URL when
	 * one was set and copies every properties entry, e.g. use_ozd_parameter, into the report info.
	 * It does not change the SDM-save flag.
	 */
	public InputStream getOZD(String itemName, String category,
			String[] ozaUrls, Hashtable properties)
			throws OZCPException {
		category = this.normalizePath(category);

		reportInfos.clear();

		IReportInfo reportInfo = this.addReport(category, itemName);
		Iterator it = parameters.entrySet().iterator();
		Map.Entry entry = null;
		String key = null;
		while (it.hasNext()) {
			entry = (Map.Entry) it.next();
			reportInfo.addParameter((String) entry.getKey(), (String) entry.getValue());
		}

		it = odiParameters.entrySet().iterator();
		Iterator it2 = null;
		Map.Entry entry2 = null;
		String odiName = null;
		while (it.hasNext()) {
			entry = (Map.Entry) it.next();
			odiName = (String) entry.getKey();
			// fullPath,odiparam
			it2 = ((Map) entry.getValue()).entrySet().iterator();
			// param Name,value
			while (it2.hasNext()) {
				entry2 = (Map.Entry) it2.next();
				reportInfo.addODIParameter(odiName, (String) entry2.getKey(), (String) entry2.getValue());
			}
		}

		reportInfo.addURL(ozaUrls);

		// Only a non-empty URL is attached; host and path travel with it.
		if (!StringUtil2.isNullOrEmpty(frameworkUrl)) {
			reportInfo.addFrameworkURL(frameworkUrl, this.frameworkHost, this.frameworkPath);
		}

		// Property values are cast to String, so the table must hold only String values.
		if (properties != null && properties.size() > 0) {
			Enumeration propEnum = properties.keys();
			while (propEnum.hasMoreElements()) {
				key = (String) propEnum.nextElement();
				reportInfo.addProperties(key, (String) properties.get(key));
			}
		}
		// Delegates to getOZD(), which reads these properties when it writes the startup info.
		return this.getOZD();
	}

	/**
	 * Builds an application package from the item of type 20000. For every ODI entry registered
	 * through the four-argument addODIParameter it adds the object stream and one data module per
	 * distinct parameter set. It then fetches ozsbUrls into ra_cache and writes the resource map,
	 * application parameters and two startup entries. ozsbUrls must not be null.
	 */
	public InputStream getOZU(String itemName, String category, String[] ozsbUrls) throws OZCPException {
		if (itemName == null) {
			// developer exception, not need log
			throw new OZCPException("Illegual Argument item is null");
		}

		if (category == null) {
			// developer exception, not need log
			throw new OZCPException("Illegual Argument category is null");
		}

		try {
			// Categories are normalized before use, e.g. "apps/" becomes "/apps".
			category = this.normalizePath(category);
			ProjectArchive projectArchive = new ProjectArchive();

			ReportWriter reportWriter = new ReportWriter();

			// unique directory name
			String uniquePath = reportWriter.getApplicationPath(0, itemName);

			// 1. oza
			byte[] ozaBytes = fetchItemBytes(itemName, category, 20000);

			// Type 20000 makes fetchItemBytes rebuild an "OZA" header with the application
			// description.
			ByteArrayInputStream is = new ByteArrayInputStream(ozaBytes);

			// -> repository
			projectArchive.addEntry(
					reportWriter.stripLeadingSlash(category),
					itemName,
					is);
			is.close();
			is = null;

			//////////////////////////////////////////////////
			// 2. oza sdm and formparam
			//////////////////////////////////////////////////

			OdiEntry[] entries = new OdiEntry[odiEntries.size()];

			// entries keeps the same order as odiEntries and is later passed to the resource map.
			OdiEntry tempEnt;
			Vector vtPar;
			Hashtable hteach;
			Parameter[] tempParams;
			Enumeration paramenum;
			String tempParamKey;
			String tempParamV;
			// recordKey stores "category/cacheFileName" strings already written, so a repeated ODI
			// or parameter set is not serialized twice.
			Hashtable recordKey = new Hashtable();
			ByteArrayInputStream is2;

			for (int i = 0, j = odiEntries.size(); i < j; i++) {
				tempEnt = (OdiEntry) odiEntries.elementAt(i);
				entries[i] = tempEnt;
				// obj stream
				byte[] objStream = this.fetchObjStream(tempEnt);
				// fetchObjStream applies any odiPaths remapping and resets the entry's parameters
				// to the ODI defaults. The else branch below relies on those defaults.
				ByteArrayInputStream bis = new ByteArrayInputStream(objStream);
				projectArchive.addEntry(
						reportWriter.stripLeadingSlash(tempEnt.getCategory()),
						"@" + tempEnt.getODIName() + "_obj_stream",
						bis);
				bis.close();
				bis = null;

				// parameter sets registered for this ODI
				vtPar = (Vector) this.odiParameterLists.get(tempEnt.getFullPath());
				// Every entry added by the four-argument addODIParameter also has a list under the
				// same full path, since each of its branches puts one there.
				for (int k = 0; k < vtPar.size(); k++) {
					hteach = (Hashtable) vtPar.elementAt(k);
					if (hteach != null && hteach.size() > 0) {
						// The array is filled in the table's enumeration order, and that order
						// feeds the cache name. Only the table's own pairs are used, with no
						// defaults merged in.
						tempParams = new Parameter[hteach.size()];
						paramenum = hteach.keys();
						tempParamKey = null;
						tempParamV = null;
						int ko = 0;
						while (paramenum.hasMoreElements()) {
							// a parameter
							tempParamKey = (String) paramenum.nextElement();
							tempParamV = (String) hteach.get(tempParamKey);
							tempParams[ko++] = new Parameter(tempParamKey,
									tempParamV);
						}
						// sdm file name from the ODI path and parameters
						String cacheBaseName = reportWriter.formatParameters(tempEnt.getFullPath(), tempParams);
						// The cache file name comes from the full path plus parameter values.
						// Example: two tables with equal pairs for one ODI give the same name, so
						// the second is skipped.
						String cacheFileName = reportWriter.hashCacheName(cacheBaseName);

						if (recordKey.get(
								reportWriter.stripLeadingSlash(tempEnt.getCategory()) + "/" + cacheFileName) == null) {
							// create sdm stream
							byte[] sdmBytes = this.serializeDataModule(tempEnt, tempParams,
									cacheBaseName);
							// The data module is serialized with the cache base name as its
							// leading string.
							is2 = new ByteArrayInputStream(sdmBytes);
							projectArchive.addEntry(
									reportWriter.stripLeadingSlash(tempEnt.getCategory()),
									cacheFileName,
									is2);
							is2.close();
							is2 = null;
							recordKey.put(reportWriter.stripLeadingSlash(tempEnt.getCategory()) +
									"/" + cacheFileName, reportWriter.stripLeadingSlash(tempEnt.getCategory()) +
									"/" + cacheFileName);
						}
					} else {
						// An empty or null table falls back to the default parameters loaded by
						// fetchObjStream.
						tempParams = tempEnt.getParameters();
						String cacheBaseName = reportWriter.formatParameters(tempEnt.getFullPath(), tempParams);
						String cacheFileName = reportWriter.hashCacheName(cacheBaseName);

						if (recordKey.get(
								reportWriter.stripLeadingSlash(tempEnt.getCategory()) + "/" + cacheFileName) == null) {
							byte[] sdmBytes = this.serializeDataModule(tempEnt, tempParams,
									cacheBaseName);
							is2 = new ByteArrayInputStream(sdmBytes);
							projectArchive.addEntry(
									reportWriter.stripLeadingSlash(tempEnt.getCategory()),
									cacheFileName,
									is2);
							is2.close();
							is2 = null;

							recordKey.put(reportWriter.stripLeadingSlash(tempEnt.getCategory()) +
									"/" + cacheFileName, reportWriter.stripLeadingSlash(tempEnt.getCategory()) +
									"/" + cacheFileName);
						}
					}
				}
			}

			RepositoryAgent repositoryAgent = this.createRepositoryAgent();

			// collect url stream
			for (int i = 0; i < ozsbUrls.length; i++) {
				// These cache names are simply "0", "1" and so on, following the URL positions,
				// since nothing else uses ra_cache in this package.
				byte[] collectedBytes = repositoryAgent.fetchBytes(ozsbUrls[i], true);
				ByteArrayInputStream collectedStream = new ByteArrayInputStream(collectedBytes);
				projectArchive.addEntry(
						uniquePath + "/ra_cache",
						"" + i,
						collectedStream);
				collectedBytes = null;
				collectedStream.close();
				collectedStream = null;
			}

			// write ra.conf
			byte[] rabytes = reportWriter.encodeUtf16Map(
					category,
					itemName,
					uniquePath, //storedirectory->uniquefilename
					entries, ozsbUrls);
			// Written into the unique application folder chosen at the start of the build.
			ByteArrayInputStream raSt = new ByteArrayInputStream(rabytes);
			projectArchive.addEntry(
					uniquePath,
					"ra.conf",
					raSt);
			raSt.close();
			raSt = null;

			// parameter stream
			byte[] paramCont = reportWriter.buildFetchUnitProperties(applicationParameters);
			// Only applicationParameters is written here; the report-level parameters are not part
			// of an application package.
			ByteArrayInputStream paramIn = new ByteArrayInputStream(paramCont);
			projectArchive.addEntry(
					uniquePath,
					"application.param",
					paramIn);
			paramIn.close();
			paramIn = null;

			// application startup info
			byte[] startInfoCont = reportWriter.buildApplicationInfo(
					category,
					itemName);
			// The application's own startup entry records its category and item name.
			ByteArrayInputStream startupIn = new ByteArrayInputStream(startInfoCont);
			projectArchive.addEntry(
					uniquePath,
					"startup.conf",
					startupIn);
			startupIn.close();
			startupIn = null;

			// system startup info
			startInfoCont = reportWriter.buildCategoryInfo(uniquePath);
			// The system entry under "/@oz_system/ozapplication3.0" points to the unique folder.
			startupIn = new ByteArrayInputStream(startInfoCont);
			projectArchive.addEntry(
					"/@oz_system/ozapplication3.0",
					"startup.conf",
					startupIn);
			startupIn.close();
			startupIn = null;

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// Saved with the same password field the report builds use.
			projectArchive.save(outputStream, password);

			outputStream.flush();
			outputStream.close();
			byte[] outBytes = outputStream.toByteArray();
			ByteArrayInputStream outStream = new ByteArrayInputStream(outBytes);
			outBytes = null;

			return outStream;

		} catch (Throwable ex) {
			ex.printStackTrace();
			throw new OZCPException(ex.toString());
		}
	}

	// ============ private areas ============== //
	/**
	 * Sets the entry's parameters from the report's default form parameters for its path.
	 */
	private void applyFormParameters(OdiEntry entry, String reportName, String reportCategory, Map odiParameters,
			Map parameters) throws OZCPException {

		// fetch default param from repository
		Parameter[] serverParams = null;
		// In servlet mode the defaults come from servletApi with the current request; otherwise
		// they come from the repository.
		if (repositoryApi == null) {
			serverParams = this.servletApi.getDefaultFormParameter(reportName, reportCategory, servlet, servletRequest);
		} else {
			serverParams = repositoryApi.getDefaultFormParameter(reportName, reportCategory);
		}

		Vector vt = new Vector();
		// Only defaults prefixed by the entry's full path and a dot are kept, minus that prefix.
		// Example: for "/a/sales", "/a/sales.region" becomes "region" and "/a/other.x" is dropped.
		String fullPath = entry.getFullPath() + ".";
		for (int i = 0; i < serverParams.length; i++) {
			if (serverParams[i].name.startsWith(fullPath)) {
				vt.add(new Parameter(serverParams[i].name.substring(fullPath.length()),
						serverParams[i].value));
			}
		}
		serverParams = (Parameter[]) vt.toArray(new Parameter[0]);

		// apply full param
		if (null == odiParameters) {
			// With no ODI-specific table the report-level map is used. If both are null, the
			// stripped defaults are applied unchanged.
			odiParameters = parameters;
		}

		if (null != odiParameters) {
			for (int i = 0; i < serverParams.length; i++) {
				String value = (String) odiParameters.get(serverParams[i].name);
				if (value != null) {
					// Only names that already exist among the defaults are overridden; extra keys
					// in the maps are ignored.
					serverParams[i].value = value;
				}
			}
		}

		// always formparameter
		entry.setParameters(serverParams);
	}

	/**
	 * Evaluates exportName as a "formparameter" expression against ht. If binding or evaluating
	 * throws OZCPException, the original exportName is returned unchanged.
	 */
	private String formatParameterValue(Hashtable ht, String exportName, String openTag) {
		try {
			DynamicParameter df = new DynamicParameter("formparameter", openTag);
			df.bind(ht, exportName);
			return df.evaluate();
		} catch (OZCPException ex) {
		}
		return exportName;
	}

	/**
	 * Fetches the report from the repository, strips the rebuilt header again and loads the
	 * parameter description with the loader's second flag set to true. Needs repositoryApi.
	 */
	public OZReportParameter getOZReportParameter(String categoryName, String reportName) throws OZCPException {
		if (reportName == null)
			throw new OZCPException("Illegual Argument item is null");

		if (categoryName == null)
			throw new OZCPException("Illegual Argument category is null");

		try {
			categoryName = this.normalizePath(categoryName);
			byte[] ozr = this.fetchItemBytes(reportName, categoryName, 20001);
			ByteArrayInputStream bis = null;
			// A null byte array is turned into an explicit OZCPException before parsing; the outer
			// catch wraps it once more with toString().
			if (ozr == null) {
				throw new OZCPException("OZR data is null.");
			}
			try {
				bis = new ByteArrayInputStream(ozr);
				OdiListLoader stylesheet = new OdiListLoader(categoryName, reportName);
				// fetchItemBytes put a fresh "OZR" header back on the bytes, so fetchHeaderStream
				// removes it before the loader reads them.
				return stylesheet.loadWithFx(fetchHeaderStream(bis, "OZR"), true).toReportParameter();

			} catch (OZBindException ex) {
				throw new OZCPException(ex.getMessage());
			} finally {
				if (bis != null) {
					try {
						bis.close();
					} catch (Exception ign) {
					}
					bis = null;
				}
			}

		} catch (Throwable ex) {
			System.out.println(ex.toString());
			throw new OZCPException(ex.toString());
		}
	}

	/**
	 * Loads the ODI's default parameters from the repository and converts them with
	 * OdiEntry.convertParameters. Needs repositoryApi.
	 */
	public OZParameter[] getODIParameter(String categoryName, String odiName)
			throws OZCPException {
		if (odiName == null)
			throw new OZCPException("Illegual Argument odi item is null");
		if (categoryName == null)
			throw new OZCPException("Illegual Argument category is null");

		categoryName = normalizePath(categoryName);

		Parameter[] tmp = this.repositoryApi.getDefaultParameterEx(odiName, categoryName);
		return OdiEntry.convertParameters(tmp);
	}

	/**
	 * Reads item type 40000 from the repository, strips its "OZR" header and buffers the rest,
	 * then parses it with this instance handed to the loader. The result is the report's ODI list.
	 */
	public OZODIItem[] getOZQReportParameter(String categoryName, String reportName) throws OZCPException {
		if (reportName == null) {
			// developer exception, not need log
			throw new OZCPException("Illegual Argument item is null");
		}
		if (categoryName == null) {
			// developer exception, not need log
			throw new OZCPException("Illegual Argument category is null");
		}

		categoryName = this.normalizePath(categoryName);
		InputStream isr = null;
		ByteArrayInputStream bis = null;
		byte[] oz_bytes = null;

		try {
			// The stream is fully copied and then closed in finally before parsing starts.
			isr = fetchHeaderStream(repositoryApi.getDirectItem(reportName, 40000, categoryName), "OZR");
			// read into memory
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			StreamUtil.copyStream(isr, bos);
			oz_bytes = bos.toByteArray();
			bos = null;
		} catch (OZCPException ocex) {
			throw ocex;
		} catch (Exception ex) {
			throw new OZCPException(ex.toString());
		} finally {
			StreamUtil.closeQuietly(isr);
			isr = null;
		}

		try {
			bis = new ByteArrayInputStream(oz_bytes);
			OdiListLoader stylesheet = new OdiListLoader(categoryName, reportName);
			// The bytes are already headerless here, so the loader gets them directly.
			return stylesheet.load(bis, this).toReportParameter().getODIList();
		} catch (OZBindException ex) {
			throw new OZCPException(ex.getMessage());
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception ign) {
				}
				bis = null;
			}
		}
	}

	/**
	 * Pure delegation to frameworkApi; needs a network constructor.
	 */
	public OZDataSetInfo[] getOZReportDataSetInfo(String reportName, String categoryName) throws OZCPException {
		return this.frameworkApi.getOZReportDataSetInfo(reportName, categoryName);
	}

	/**
	 * Loads the ODI defaults through servletApi and overlays them with the table stored under the
	 * entry's full path, falling back to the report-level map. It stores the result on the entry
	 * and returns the object stream's bytes. Any failure becomes OZCPException with a fixed
	 * prefix.
	 */
	private byte[] fetchServletObjStream(OdiEntry entry, Map parameters, Map odiParameters) throws OZCPException {
		// fetch ODI object directory
		try {
			// fetch default value
			Parameter[] params = this.servletApi.getDefaultParameter(entry.getODIName(), entry.getCategory(), servlet,
					servletRequest);

			// apply full param
			Map newparam = (Map) odiParameters.get(entry.getFullPath());
			if (newparam == null) {
				newparam = parameters;
			}
			String newval = null;
			for (int i = 0; i < params.length; i++) {
				newval = (String) newparam.get(params[i].name);
				if (null != newval) {
					params[i].value = newval;
				}
			}

			entry.setParameters(params);

			// The object stream is requested with 0L as its third argument and read fully into
			// memory.
			InputStream in = this.servletApi.getObjStream(entry.getODIName(), entry.getCategory(), 0L, servlet, servletRequest);
			return StreamUtil.readAllBytes(in);

		} catch (Exception ex) {
			String errorString = "Failed to create ODI object stream; " + ex.getMessage();
			throw new OZCPException(errorString);
		}
	}

	private byte[] fetchRepositoryObjStream(OdiEntry entry, Map parameters, Map odiParameters) throws OZCPException {
		try {
			// Repository counterpart of fetchServletObjStream. The ODI table is looked up by the
			// entry's full path as given, without stripping ".odi", and the inner catch wraps
			// every Exception with the same prefix.
			try {
				// fetch default value
				Parameter[] params = this.repositoryApi.getDefaultParameter(entry.getODIName(), entry.getCategory());

				// apply full param
				Map newparam = (Map) odiParameters.get(entry.getFullPath());
				if (newparam == null) {
					newparam = parameters;
				}
				String newval = null;
				for (int i = 0; i < params.length; i++) {
					newval = (String) newparam.get(params[i].name);
					if (null != newval) {
						params[i].value = newval;
					}
				}

				entry.setParameters(params);

				InputStream in = this.repositoryApi.getObjStream(entry.getODIName(), entry.getCategory(), 0L);
				return StreamUtil.readAllBytes(in);

			} catch (Exception ex) {
				String errorString = "Failed to create ODI object stream; " + ex.getMessage();
				throw new OZCPException(errorString);
			}
		} catch (Throwable t) {
			throw t;
		}
	}

	/**
	 * fetch ODI object stream with the ODI's default parameters
	 */
	private byte[] fetchObjStream(OdiEntry entry) throws OZCPException {
		// Unlike fetchRepositoryObjStream, this uses the odiPaths remapping for both name and
		// category and applies no overrides, only the defaults.
		try {
			String newodiName = resolveOdiName(entry);
			String newfullpath = resolveCategory(entry);
			entry.setParameters(this.repositoryApi.getDefaultParameter(newodiName, newfullpath));
			InputStream in = this.repositoryApi.getObjStream(newodiName, newfullpath, 0L);
			return StreamUtil.readAllBytes(in);
		} catch (Exception ex) {
			String errorString = "Failed to create ODI object stream; " + ex.getMessage();
			throw new OZCPException(errorString);
		}
	}

	/**
	 * The agent copies the frameworkApi credentials. TCP connections pass port and address, and
	 * other connections pass the server URL.
	 */
	private RepositoryAgent createRepositoryAgent() {
		OZAttributeList attr = new OZAttributeList();
		attr.put("repository_agent.type", "FROM_OZSERVER");
		attr.put("repository_agent.user", frameworkApi.getUserName());
		attr.put("repository_agent.pass", frameworkApi.getPasswd());
		if (frameworkApi.getIsTCP()) {
			attr.put("repository_agent.ozserver.port", Integer.toString(frameworkApi.getServerPort()));
			attr.put("repository_agent.ozserver.server", frameworkApi.getServerAddress());
		} else {
			attr.put("repository_agent.ozserver.servlet", frameworkApi.getServerURL());
		}

		RepositoryAgent agent = new RepositoryAgent();
		agent.addAttributes(attr);
		return agent;
	}

	/**
	 * Servlet-mode agent with only the environment's user and password; the servlet objects are
	 * passed on each fetch instead.
	 */
	private RepositoryAgent createServletAgent() {
		OZAttributeList attr = new OZAttributeList();
		attr.put("repository_agent.type", "FROM_OZSERVER");
		attr.put("repository_agent.user", servletApi.environment.getUser());
		attr.put("repository_agent.pass", servletApi.environment.getPasswd());
		RepositoryAgent agent = new RepositoryAgent();
		agent.addAttributes(attr);
		return agent;
	}

	/**
	 * Posts the parameters to the entry's URL and returns the response body.
	 */
	private byte[] fetchRemoteData(OdiEntry entry, Parameter[] params) throws Exception {

		// The response body is buffered fully in bos.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		URL url = new URL(entry.getUrl());
		URLConnection urlConn = url.openConnection();

		// forward the caller's cookies
		if (this.servletRequest != null) {
			String cookie = this.servletRequest.getHeader("Cookie");
			if (cookie != null && !"".equals(cookie)) {
				// Forwarding the caller's Cookie header lets the remote URL see the same session;
				// an empty header is not sent.
				urlConn.setRequestProperty("Cookie", cookie);
			}
		}

		// post
		if (urlConn instanceof HttpURLConnection) {
			// Only HTTP connections switch to POST. Other URL types skip this block and are simply
			// read.
			urlConn.setDoOutput(true);
			urlConn.setDoInput(true);
			((HttpURLConnection) urlConn).setRequestMethod("POST");
			if (null != params) {
				StringBuffer postCont = new StringBuffer();
				// Pairs are joined with '&' in array order, e.g. region=EU and year=2020 give
				// "region=EU&year=2020". Names go through URLEncoder. Values go through
				// UrlEncoder, with the entry label as second argument when the label is non-empty.
				for (int j = 0; j < params.length; j++) {
					if (j > 0) {
						postCont.append('&');
					}
					postCont.append(URLEncoder.encode(params[j].name)).append('=');
					if (StringUtil2.isNullOrEmpty(entry.getLabel())) {
						postCont.append(UrlEncoder.encode(params[j].value));
					} else {
						postCont.append(UrlEncoder.encode(params[j].value, entry.getLabel()));
					}
				}

				// With null params no body is written, but the request is still sent as POST.
				OutputStream eos = urlConn.getOutputStream();
				OutputStreamWriter osw = new OutputStreamWriter(eos);
				osw.write(postCont.toString());
				osw.flush();
				osw = null;
				postCont = null;
				eos = null;
			}
		}
		// getInputStream sends the request and returns the response body copied below.
		InputStream urlIs = urlConn.getInputStream();

		StreamUtil.copyStream(urlIs, bos);
		bos.flush();
		return bos.toByteArray();
	}

	/**
	 * Returns one of three things: the response body for URL entries, an empty array for
	 * data-service entries, or a serialized data module. The data-module form is anotherParam as a
	 * string, a true flag, then the module bytes. The module is fetched from frameworkApi with the
	 * remapped ODI name and category.
	 */
	private byte[] serializeDataModule(OdiEntry entry, Parameter[] params, String anotherParam)
			throws Exception {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] bytesTmp = null;

		if (entry.hasUrl()) {

			return this.fetchRemoteData(entry, params);

		} else {

			if (entry.isDataService()) {
				return new ByteArrayOutputStream().toByteArray();
			}

			OZDataOutputStream outBos = new OZDataOutputStream(baos);
			String odiName = resolveOdiName(entry);
			String category = resolveCategory(entry);

			outBos.writeString(anotherParam);

			outBos.writeBoolean(true);
			// Both true flags and the empty name and row-limit arrays are fixed for every request
			// made here.
			HCDataModule hcdm = frameworkApi.getDataModule(odiName, category,
					params, true, true, dataModuleType,
					dataModuleFlags, new String[0], new MaxRowsOfSet[0],
					this.serverDMType);
			hcdm.write(outBos);
			outBos.flush();
			outBos.close();

			bytesTmp = baos.toByteArray();

			baos.close();
			baos = null;

			return bytesTmp;
		}
	}

	/**
	 * Servlet counterpart of serializeDataModule with the same three outcomes and byte layout.
	 * Here the module comes from servletApi with the current servlet and request.
	 */
	private byte[] serializeServletDataModule(OdiEntry entry, Parameter[] params, String anotherParam)
			throws Exception {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] bytesTmp = null;

		if (entry.hasUrl()) {

			return this.fetchRemoteData(entry, params);

		} else {

			if (entry.isDataService()) {
				return new ByteArrayOutputStream().toByteArray();
			}

			OZDataOutputStream outBos = new OZDataOutputStream(baos);
			String odiName = resolveOdiName(entry);
			String category = resolveCategory(entry);

			outBos.writeString(anotherParam);

			outBos.writeBoolean(true);
			HCDataModule hcdm = this.servletApi.getDataModule(odiName, category, params,
					true, true, dataModuleType,
					dataModuleFlags, new String[0], new MaxRowsOfSet[0],
					this.serverDMType, this.servlet, this.servletRequest);

			hcdm.write(outBos);
			outBos.flush();
			outBos.close();

			bytesTmp = baos.toByteArray();

			baos.close();
			baos = null;

			return bytesTmp;
		}
	}

	/**
	 * Reads the whole item, strips its header, and rebuilds a fresh header with the same type and
	 * version. The description text is chosen by item type. Type 20001 means "OZR" and the report
	 * description, and any other type, e.g. 20000, means "OZA" and the application description.
	 * OZCPException passes through unchanged, and other exceptions are wrapped with toString().
	 */
	private byte[] fetchItemBytes(String item, String category, int type) throws OZCPException {
		String fileType;
		if (20001 == type) {
			fileType = "OZR";
		} else {
			fileType = "OZA";
		}

		InputStream stream = null;
		byte[] payload = null;
		ByteArrayOutputStream packer = null;
		ByteArrayOutputStream output = null;

		try {
			stream = repositoryApi.getDirectItem(item, type, category);
			packer = new ByteArrayOutputStream();
			StreamUtil.copyStream(stream, packer);
			payload = packer.toByteArray();
			stream.close();
			packer.close();
			packer = null;

			stream = new ByteArrayInputStream(payload);
			OZCommonFileHeader headerHelper = new OZCommonFileHeader(fileType);
			// The true flag is passed on to FetchHeader; the stream returned is the body after the
			// header.
			stream = headerHelper.FetchHeader(stream, true);
			packer = new ByteArrayOutputStream();
			StreamUtil.copyStream(stream, packer);
			payload = packer.toByteArray();
			packer.close();
			packer = null;
			stream.close();
			stream = null;

			// plain XML content is returned without a file header
			boolean xmlPayload = payload.length > 5 && payload[0] == '<' && payload[1] == '?' && payload[2] == 'x'
					&& payload[3] == 'm' && payload[4] == 'l';
			// The check needs more than five bytes, so a body of exactly "<?xml" still gets a
			// rebuilt header.
			if (xmlPayload)
				return payload;

			// The file type and version come from the header just read, so only the description
			// text changes.
			OZCommonFileHeader rebuild = new OZCommonFileHeader(headerHelper.GetFileType());
			rebuild.SetVersion(headerHelper.GetVersion());
			if (20001 == type)
				rebuild.SetDescriptionText("OZ Report File");
			else
				rebuild.SetDescriptionText("OZ Application File");

			output = new ByteArrayOutputStream();
			if (!rebuild.WriteHeader(output))
				throw new OZException("Error In FileHeader Writer");

			output.write(payload);
			return output.toByteArray();
		} catch (OZCPException h) {
			throw h;
		} catch (Exception ex) {
			throw new OZCPException(ex.toString());
		} finally {
			StreamUtil.closeQuietly(stream);
		}
	}

	/**
	 * Servlet counterpart of fetchItemBytes that always uses type 20001 and "OZR". Every exception
	 * here, OZCPException included, is rewrapped with its toString() text.
	 */
	private byte[] fetchReportBytes(String reportName, String categoryName) throws OZCPException {
		InputStream stream = null;
		byte[] payload = null;
		ByteArrayOutputStream packer = null;

		try {
			stream = servletApi.getDirectItem(reportName, 20001, categoryName,
					servlet, servletRequest);
			packer = new ByteArrayOutputStream();
			StreamUtil.copyStream(stream, packer);
			payload = packer.toByteArray();
			stream.close();
			stream = new ByteArrayInputStream(payload);
			OZCommonFileHeader headerHelper = new OZCommonFileHeader("OZR");
			stream = headerHelper.FetchHeader(stream, true);
			packer = new ByteArrayOutputStream();
			StreamUtil.copyStream(stream, packer);
			payload = packer.toByteArray();
			stream.close();
			stream = null;

			// plain XML content is returned without a file header
			boolean xmlPayload = payload.length > 5 && payload[0] == '<' && payload[1] == '?' && payload[2] == 'x'
					&& payload[3] == 'm' && payload[4] == 'l';
			if (xmlPayload)
				return payload;

			OZCommonFileHeader rebuild = new OZCommonFileHeader(headerHelper.GetFileType());
			rebuild.SetVersion(headerHelper.GetVersion());
			rebuild.SetDescriptionText("OZ Report File");

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!rebuild.WriteHeader(out))
				throw new OZException("Error In FileHeader Writer");

			out.write(payload);
			payload = out.toByteArray();
			out = null;
			return payload;
		} catch (Exception ex) {
			throw new OZCPException(ex.toString());
		} finally {
			StreamUtil.closeQuietly(stream);
		}
	}

	/**
	 * Parses the headerless report with loadWithFx(…, true) and returns its ODI entries. A null
	 * byte array is rejected before parsing.
	 */
	private OdiEntry[] bindReportItems(String categoryName, String reportName, byte[] ozrBytes)
			throws OZCPException {
		if (ozrBytes == null) {
			throw new OZCPException("no ozr");
		}
		ByteArrayInputStream io = null;
		try {
			io = new ByteArrayInputStream(ozrBytes);
			OdiListLoader stylesheet = new OdiListLoader(categoryName, reportName);
			return stylesheet.loadWithFx(fetchHeaderStream(io, "OZR"), true).getODIs();
		} catch (OZBindException ex) {
			throw new OZCPException(ex.getMessage());
		} finally {
			if (io != null) {
				try {
					io.close();
				} catch (Exception ign) {
				}
				io = null;
			}
		}
	}

	/**
	 * Same as bindReportItems, but calls loadWithOptions so the caller chooses charset validation;
	 * the multi-report builds pass true.
	 */
	private OdiEntry[] bindReportItemsChecked(String categoryName, String reportName, byte[] ozrBytes,
			boolean validateUnknownCharset) throws OZCPException {
		if (ozrBytes == null) {
			throw new OZCPException("no ozr");
		}
		ByteArrayInputStream io = null;
		try {
			io = new ByteArrayInputStream(ozrBytes);
			OdiListLoader stylesheet = new OdiListLoader(categoryName, reportName);
			return stylesheet.loadWithOptions(fetchHeaderStream(io, "OZR"), true, validateUnknownCharset).getODIs();
		} catch (OZBindException ex) {
			throw new OZCPException(ex.getMessage());
		} finally {
			if (io != null) {
				try {
					io.close();
				} catch (Exception ignore) {
				}
				io = null;
			}
		}
	}

	/**
	 * Output layout is an int count, then per entry its full path written with writeUTF2, an int
	 * length and the bytes. URL entries get form parameters and their fetched response. The ODI
	 * table for them is looked up under the path without ".odi". Plain ODIs load their parameters
	 * from the ODI file and get a frameworkApi data module.
	 */
	private InputStream buildOdiStream(OdiEntry[] arrOdiEntry, Map parameters, Map odiParameters, String reportName,
			String reportCategory) throws Exception {

		HCDataModule hcDM = null;
		byte[] bytesTmp = null;
		OZDataOutputStream dsos = null;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OZDataOutputStream dos = new OZDataOutputStream(baos);

		dos.writeInt(arrOdiEntry.length);

		for (int i = 0; i < arrOdiEntry.length; i++) {

			if (arrOdiEntry[i].hasUrl()) {
				applyFormParameters(arrOdiEntry[i], reportName, reportCategory,
						(Map) odiParameters.get(stripOdiExtension(arrOdiEntry[i].getFullPath())), parameters);
				// For URL entries serializeDataModule returns the POST response, so the stored
				// bytes are the remote body and not a data module.
				bytesTmp = serializeDataModule(arrOdiEntry[i], arrOdiEntry[i].getParameters(),
						arrOdiEntry[i].getFullPath());

				dos.writeUTF2(arrOdiEntry[i].getFullPath());
				dos.writeInt(bytesTmp.length);
				dos.write(bytesTmp);
				bytesTmp = null;
			} else {
				// The ODI file is read with the remapped name and category, but the parameter
				// table is still chosen by the entry's own full path.
				Parameter[] params = loadOdiParameters(arrOdiEntry[i].getFullPath(),
						resolveOdiName(arrOdiEntry[i]),
						resolveCategory(arrOdiEntry[i]),
						parameters, odiParameters);

				hcDM = frameworkApi.getDataModule(resolveOdiName(arrOdiEntry[i]),
						resolveCategory(arrOdiEntry[i]), params, true, true,
						dataModuleType, dataModuleFlags,
						new String[0], new MaxRowsOfSet[0], this.serverDMType);

				ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
				dsos = new OZDataOutputStream(bos2);
				hcDM.write(dsos);
				dos.writeUTF2(arrOdiEntry[i].getFullPath());
				// size() is taken before the copy, so the length prefix matches the bytes written
				// right after it.
				dos.writeInt(bos2.size());
				dos.write(bos2.toByteArray());
				bos2.close();
				bos2 = null;
				dsos.close();
				dsos = null;
			}
		}
		return new ByteArrayInputStream(baos.toByteArray());
	}

	/**
	 * Servlet counterpart of buildOdiStream with the same framing. It has no URL branch, so every
	 * entry becomes a servlet data module built from loadServletOdiParameters.
	 */
	private InputStream buildRemoteOdiStream(OdiEntry[] odientryEnties) throws Exception {
		HCDataModule hcDM = null;
		OZDataOutputStream dsos = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OZDataOutputStream dos = new OZDataOutputStream(baos);
		dos.writeInt(odientryEnties.length);
		for (int i = 0; i < odientryEnties.length; i++) {
			Parameter[] params = loadServletOdiParameters(
					odientryEnties[i].getFullPath(),
					resolveOdiName(odientryEnties[i]),
					resolveCategory(odientryEnties[i]));
			hcDM = this.servletApi.getDataModule(resolveOdiName(odientryEnties[i]),
					resolveCategory(odientryEnties[i]), params, true, true,
					dataModuleType, dataModuleFlags,
					new String[0], new MaxRowsOfSet[0], this.serverDMType,
					this.servlet, this.servletRequest);

			ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
			dsos = new OZDataOutputStream(bos2);
			hcDM.write(dsos);
			dos.writeUTF2(odientryEnties[i].getFullPath());
			dos.writeInt(bos2.size());
			dos.write(bos2.toByteArray());
			bos2.close();
			bos2 = null;
			dsos.close();
			dsos = null;
		}
		return new ByteArrayInputStream(baos.toByteArray());
	}

	/**
	 * Example: parameters {a=1, b=2} give "connection.pcount=2\n", then "connection.args1=a=1\n"
	 * and "connection.args2=b=2\n", in enumeration order. The text is encoded as UTF-16LE, which
	 * writes no byte-order mark. An empty table gives zero bytes.
	 */
	private ByteArrayInputStream buildConnectionArgs() throws OZCPException {
		try {
			if (this.parameters.size() == 0)
				return new ByteArrayInputStream(new byte[0]);

			// final out stream
			ByteArrayOutputStream argBos = new ByteArrayOutputStream();

			Enumeration paramKeys = this.parameters.keys();
			String newkey = null;
			StringBuffer sb = new StringBuffer();
			int numberC = 1;
			sb.append("connection.pcount=" + this.parameters.size() + "\n");
			while (paramKeys.hasMoreElements()) {
				newkey = (String) paramKeys.nextElement();
				sb.append("connection.args" + numberC + "=");
				sb.append(newkey + "=" + parameters.get(newkey) + "\n");
				numberC++;
			}
			argBos.write(sb.toString().getBytes("utf-16le"));
			return new ByteArrayInputStream(argBos.toByteArray());
		} catch (Exception ex) {
			throw new OZCPException(ex.getMessage());
		}
	}

	/**
	 * Reads the ODI file (type 10000), strips its "ODI" header and loads its declared parameters.
	 * It then overrides values from the table stored under newpath without ".odi", or from the
	 * report-level map when that table is missing.
	 */
	private Parameter[] loadOdiParameters(String newpath, String odiName, String category,
			Map parameters, Map odiParameters) throws OZCPException {
		Parameter[] params = null;
		InputStream in = null;

		try {
			in = repositoryApi.getDirectItem(odiName, 10000, category);
			// Loader output keeps the ODI file's parameter order; only values are replaced below,
			// and no names are added.
			params = UserParameterLoaderFactory.getLoader().load(fetchHeaderStream(in, "ODI"));

			Map newparam = (Map) odiParameters.get(stripOdiExtension(newpath));
			if (newparam == null) {
				newparam = parameters;
			}
			String newval = null;
			for (int i = 0; i < params.length; i++) {
				newval = (String) newparam.get(params[i].name);
				if (null != newval) {
					params[i].value = newval;
				}
			}
			return params;

		} catch (OZBindException ex) {
			throw new OZCPException(ex.getMessages());
		}
	}

	/**
	 * Servlet version of loadOdiParameters that reads the instance maps directly instead of taking
	 * them as arguments.
	 */
	private Parameter[] loadServletOdiParameters(String newpath, String odiName, String category)
			throws OZCPException, Exception {
		Parameter[] params = null;
		InputStream in = null;

		try {
			in = this.servletApi.getDirectItem(odiName, 10000, category,
					this.servlet, this.servletRequest);
			// Same "ODI" header strip and loader as the repository version.
			params = UserParameterLoaderFactory.getLoader().load(fetchHeaderStream(in, "ODI"));

			Hashtable newparam = (Hashtable) this.odiParameters.get(stripOdiExtension(newpath));
			if (newparam == null) {
				newparam = this.parameters;
			}
			String newval = null;
			for (int i = 0; i < params.length; i++) {
				newval = (String) newparam.get(params[i].name);
				if (null != newval) {
					params[i].value = newval;
				}
			}
			return params;

		} catch (OZBindException ex) {
			throw new OZCPException(ex.getMessages());
		}
	}

	/**
	 * Any header error becomes OZCPException whose message names the expected header type.
	 */
	private InputStream fetchHeaderStream(InputStream in, String headerType) throws OZCPException {
		try {
			return new OZCommonFileHeader(headerType).FetchHeader(in);
		} catch (Exception ex) {
			throw new OZCPException("Error occured during file header fatching " + headerType + " :: " + ex.getMessage());
		}
	}

	/**
	 * Removes a trailing ".odi" in any case, e.g. "/a/b.Odi" becomes "/a/b"; ".ozr" and other
	 * suffixes are kept.
	 */
	private String stripOdiExtension(String odiName) {
		if (odiName.toUpperCase().endsWith(".ODI"))
			return odiName.substring(0, odiName.length() - 4);
		return odiName;
	}

	/**
	 * Uses the path registered with registODIPath for this entry's full path, matched
	 * case-insensitively, or else the entry's own category.
	 */
	private String resolveCategory(OdiEntry entry) {
		ODIPath pathInfo = (ODIPath) this.odiPaths.get(
				entry.getFullPath().toUpperCase());
		if (null == pathInfo)
			return entry.getCategory();
		return pathInfo.getCategory();
	}

	/**
	 * Same lookup as resolveCategory, returning the registered ODI name or the entry's own name.
	 */
	private String resolveOdiName(OdiEntry entry) {
		ODIPath pathInfo = (ODIPath) this.odiPaths.get(
				entry.getFullPath().toUpperCase());
		if (null == pathInfo)
			return entry.getODIName();
		return pathInfo.getODIName();
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1 and returns the byte total. Neither stream
	 * is closed.
	 */
	public static int copy(InputStream in, OutputStream out) throws IOException
	{
		int total = 0;
		byte[] bytes = new byte[1024];
		int count;
		while ((count = in.read(bytes)) >= 0)
		{
			out.write(bytes, 0, count);
			total += count;
		}
		return total;
	}

	/**
	 * Example: "REQ/709/" becomes "/REQ/709", "" becomes "/" and "/" stays "/". A single character
	 * such as "a" is returned unchanged because both steps need a length above 1. Only one
	 * trailing slash is removed, so "a//" becomes "/a/".
	 */
	private String normalizePath(String categoryName) {
		if (categoryName == null)
			return null;
		else if (categoryName.equals(""))
			return "/";

		// 1. add a leading separator if missing
		if (categoryName.length() > 1 && !categoryName.startsWith("/")) {
			categoryName = "/" + categoryName;
		}

		// 2. drop a trailing separator
		if (categoryName.length() > 1 && categoryName.endsWith("/")) {
			categoryName = categoryName.substring(0, categoryName.length() - 1);
		}
		return categoryName;
	}

	/**
	 * Sample driver that goes through Module instead of this class: it registers one report with
	 * one ODI parameter, builds the document and writes it to a local file.
	 */
	public static void main(String[] args) {
		try {
			String inputsVectoraddr = "127.0.0.1";
			int port = 8005;
			String user = "admin";
			String pass = "admin";
			Module module = new Module(inputsVectoraddr, port, user, pass);
			module.addReport("Sample.ozr", "/REQ/709").addODIParameter("test", "addRowCount", "10");

			InputStream is = module.getOZD();
			FileOutputStream fos = new FileOutputStream("D:/TEST_OZD.ozd");
			StreamUtil.copyStream(is, fos);
			fos.flush();
			fos.close();
			fos = null;

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
