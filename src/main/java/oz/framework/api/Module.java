package oz.framework.api;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZDMaker;
import oz.framework.odm.OZDataSetInfo;
import oz.framework.odm.OZODIItem;
import oz.framework.odm.OZParameter;
import oz.framework.odm.OZReportParameter;
import oz.util.StreamUtil;
import oz.util.archive.PathNormalizer;

/**
 * Report Module
 */
public class Module {

    /**
     * Every call on this class is delegated to this OZDMaker, which is created once by the
     * constructor.
     */
    private OZDMaker dmaker = null;


    /**
     * Constructor
     *
     * @param mAddress
     * @param mPort
     * @param userId
     * @param password
     * @param compress
     * @throws OZCPException
     */
    public Module(String mAddress, int mPort, String userId, String password, boolean compress) throws OZCPException {
    	dmaker = new OZDMaker(mAddress, mPort, userId, password, compress);
	}

	/**
	 * Constructor
	 *
	 * @param mAddress
	 * @param mPort
	 * @param userId
	 * @param password
	 *
	 * @throws OZCPException
	 */
    public Module(String mAddress, int mPort, String userId, String password) throws OZCPException {
    	this(mAddress, mPort, userId, password, false);
    }

    /**
     * Same as the compress constructor, and also passes previewJabberAccess on to OZDMaker.
     */
    public Module(String mAddress, int mPort, String userId, String password, boolean compress, boolean previewJabberAccess) throws OZCPException {
    	dmaker = new OZDMaker(mAddress, mPort, userId, password, compress, previewJabberAccess);
    }

    /**
     * Constructor
     *
     * @param mJKey
     * @param userId
     * @param password
     * @param compress
     * @throws OZCPException
     */
    public Module(String mJKey, String userId, String password, boolean compress) throws OZCPException {
    	dmaker = new OZDMaker(mJKey, userId, password, compress);
	}

	/**
	 * Constructor
	 *
	 * @param mJKey
	 * @param userId
	 * @param password
	 *
	 * @throws OZCPException
	 */
    public Module(String mJKey, String userId, String password) throws OZCPException {
    	this(mJKey, userId, password, false);
    }

    /**
     * Key-based form that also passes previewJabberAccess on to OZDMaker.
     */
    public Module(String mJKey, String userId, String password, boolean compress, boolean previewJabberAccess) throws OZCPException {
    	dmaker = new OZDMaker(mJKey, userId, password, compress, previewJabberAccess);
    }

    public void setMemoAllowed(boolean tempMemoAllowed) {
    	dmaker.setMemoAllowed(tempMemoAllowed);
    }

    public void setPassword(String password) {
    	dmaker.setPassword(password);
    }

    /**
     * Set Parameter
     *
     * @param name
     * @param value
     */
    public void	addParameter(String name, String value) {
    	dmaker.addParameter(name, value);
    }

    /**
     * Add application parameter
     *
     * @param name	A parameter name.
     * @param value	A string value to be set to the parameter.
     */
    public void	addApplicationParameter(String name, String value) {
    	dmaker.addApplicationParameter(name, value);
    }

    /**
	 * Add parameter value for ODI.
	 *
	 * @param odiName
	 * @param paramName
	 * @param value
	 */
	public void addODIParameter(String odiName, String paramName, String value) {
	    dmaker.addODIParameter(odiName, paramName, value);
	}

    /**
     * Registers ODI path
     *
     * @param odiName
     * @param odiPath
     *
     * @throws IllegalArgumentException
     */
    public void registODIPath(String odiName, String odiPath) throws IllegalArgumentException {
    	dmaker.registODIPath(odiName, odiPath);
    }

    /**
     * Save report as OZD
     *
     * @param storePath
     * @param category
     * @param reportName
     *
     * @throws OZCPException
     */
    public void saveOZD(String storePath, String category, String reportName) throws OZCPException {
    	// Any failure, including file errors, is rethrown as OZCPException carrying only the
    	// message, so the original cause and stack trace are lost.
    	InputStream is = null;
    	try {
    		is = dmaker.getOZD(category, reportName);

    		// Creates the directories before the file is opened, since FileOutputStream does not
    		// create missing parent directories.
    		createParentDirs(storePath);

    		// If the copy fails, this stream is not closed; only the input stream is closed in
    		// finally.
    		FileOutputStream fos = new FileOutputStream(storePath);
    		OZDMaker.copy(is, fos);
    		fos.flush(); fos.close();

    	} catch(Exception e) {
    		throw new OZCPException(e.getMessage());
    	} finally {
    		if (is != null) {
    			try {
    				is.close();
    			} catch(Exception e) {}
    		}
    	}
    }

	public void addODIParameter(String odiName, String paramName, String value, Hashtable parameterDefines) throws OZCPException {
	    dmaker.addODIParameter(odiName, paramName, value, parameterDefines);
	}

	/**
	 * Works on the normalized path and cuts at its last "/"; for "D:/out/a.ozd" it creates
	 * "D:/out". A path without "/" has no directory part, so nothing is created.
	 */
	private void createParentDirs(String path) {
		String temp = PathNormalizer.normalize(path);
		int idx = temp.lastIndexOf("/");
		if (idx < 0) return;
		File f = new File(temp.substring(0, idx));
		if (!f.exists()) f.mkdirs();
	}

    /**
     * Returns the OZD.
     *
     * @param category	Report URL의 디렉토리 이름
     * @param reportName	Category안에 저장될 Report 이름 (*.ozr, *.ozf)
     *
     * @return
     * @throws OZCPException
     */
    public InputStream getOZD(String category, String reportName) throws OZCPException {
    	return dmaker.getOZD(category, reportName);
    }

    /**
     * Saves the OZD with resource files to the path.
     *
     * @param storePath
     * @param category
     * @param reportName
     * @param resources
     *
     * @throws OZCPException
     */
    public void saveOZD(String storePath, String category, String reportName, String resources[]) throws OZCPException {
    	// Same flow as the two-argument save, but the OZD also carries the listed resources.
    	InputStream is = null;
    	try {
    		is = dmaker.getOZD(category, reportName, resources);
    		createParentDirs(storePath);

    		FileOutputStream fos = new FileOutputStream(storePath);
    		OZDMaker.copy(is, fos);
    		fos.flush(); fos.close();

    	} catch(Exception e) {
    		throw new OZCPException(e.getMessage());
    	} finally {
    		if (is != null) {
    			try {
    				is.close();
    			} catch(Exception e) {}
    		}
    	}
    }

    /**
     * Writes the OZU form of the report and its resources, following the same flow as saveOZD.
     */
    public void saveOZU(String storePath, String category, String reportName, String[] resources) throws OZCPException {
    	InputStream is = null;
    	try {
    		is = dmaker.getOZU(category, reportName, resources);
    		createParentDirs(storePath);

    		FileOutputStream fos = new FileOutputStream(storePath);
    		OZDMaker.copy(is, fos);
    		fos.flush(); fos.close();

    	} catch(Exception e) {
    		throw new OZCPException(e.getMessage());
    	} finally {
    		if (is != null) {
    			try {
    				is.close();
    			} catch(Exception e) {}
    		}
    	}
	}

    /**
     * Returns the OZD with resource files.
     *
     * @param category
     * @param reportName
     * @param resources
     *
     * @return
     * @throws OZCPException
     */
    public InputStream getOZD(String category, String reportName, String resources[]) throws OZCPException {
    	return dmaker.getOZD(category, reportName, resources);
    }

    /**
	 * Returns the an OZD which contains selected sections with resource files.
	 *
	 * @param category
	 * @param reportName
	 * @param sections	sections to be extracted
	 * @param fitPaperHeight adjust paper height
	 * @param paramValue	bindValue 용 parameter value
	 *
	 * @return
	 * @throws OZCPException
	 */
	public InputStream getOZD(String category, String reportName, String[] sections, boolean fitPaperHeight, Hashtable paramValue) throws OZCPException {
		return dmaker.getOZD(category, reportName, sections, fitPaperHeight, paramValue);
	}

    /**
     * ozr을 ozu로 변환하여 주기
     * @param category
     * @param reportName
     * @param resources
     * @return
     * @throws OZCPException
     */
	public InputStream getOZU(String category, String reportName, String[] resources) throws OZCPException {
		return dmaker.getOZU(category, reportName, resources);
	}

    /**
     * Note the argument order: the caller passes the group first, but OZDMaker receives the report
     * name first.
     */
    public IReportInfo addReport(String groupName, String reportName)
    	throws OZCPException {
    	return dmaker.addReport(reportName, groupName);
    }

	public IReportInfo addReport(String groupName, String reportName, String jdbcConnection)
	throws OZCPException {
    	return dmaker.addReport(reportName, groupName, jdbcConnection);
	}

    /**
     * Returns the OZD.
     *
     * @return
     * @throws OZCPException
     */
    public InputStream getOZD() throws OZCPException {
    	return dmaker.getOZD();
    }

    /**
     * Saves the OZD to a file represented by the "storePath".
     *
     * @param storePath
     * @throws OZCPException
     */
    public void saveOZD(String storePath) throws OZCPException {
    	// Fetched before the try block, so an OZCPException here propagates unwrapped. The input
    	// stream is never closed by this method.
    	InputStream is = getOZD();
    	OutputStream os = null;

    	try {
    		createParentDirs(storePath);
    		os = new BufferedOutputStream(new FileOutputStream(storePath));
    		StreamUtil.copyStream(is, os);
    		os.flush();
    	} catch(IOException ioe) {
    		throw new OZCPException(ioe.getMessage());
    	} finally {
    		StreamUtil.closeQuietly(os);
    	}
    }

    /**
     * Returns all parameters in a report.
     *
     * @param category
     * @param reportName
     * @return
     * @throws OZCPException
     */
    public OZReportParameter getOZReportParameter(String category, String reportName) throws OZCPException {
    	return dmaker.getOZReportParameter(category, reportName);
    }

	public OZParameter[] getODIParameter(String category, String reportName) throws OZCPException {
	    return dmaker.getODIParameter(category, reportName);
	}

	/**
	 * Returns all OZODIItems in a report.
	 *
	 * @param category
	 * @param reportName
	 *
	 * @return
	 * @throws OZCPException
	 */
	public OZODIItem[] getOZQReportParameter(String category, String reportName) throws OZCPException {
	    return dmaker.getOZQReportParameter(category, reportName);
	}

    /**
	 * Returns all Dataset information in a report.
	 *
	 * @param category
	 * @param reportName
	 * @return
	 * @throws OZCPException
	 */
	public OZDataSetInfo[] getOZReportDataSetInfo(String category, String reportName) throws OZCPException {
	    return dmaker.getOZReportDataSetInfo(category, reportName);
	}

    /**
     * Manual run; the unused address, port and server variables are ignored, and the module
     * connects to the local host instead.
     */
    public static void main(String[] args) {
    	System.out.println("NOT SUPPORT TEST PROGRAM");
    	try {
    		String mAddress 	= "203.0.113.10";
    		int mPort		= 8003;
    		String server = "http://203.0.113.11/oz/server";
    		String userId = "admin", password = "admin";

    		Module module = new Module("127.0.0.1", 8003, "admin", "admin", false, true);

    		module.registODIPath("OZP_PARAM", "/test/OZP_PARAM.odi");
    		module.registODIPath("OZP_DB", "/test/OZP_DB.odi");

    		module.addParameter("FORM_PARAM1", "COCO 폼 파라미터 1");
    		module.addParameter("FORM_PARAM2", "COCO 폼 파라미터 2");

    		module.addODIParameter("OZP_PARAM", "ODI_PARAM1", "테스트 ODI 파라미터 1");
    		module.addODIParameter("OZP_PARAM", "ODI_PARAM2", "테스트 ODI 파라미터 2");

    		module.addODIParameter("OZP_DB", "condition", "KIA");

    		String image2[] = new String[] {
									"http://203.0.113.12/img/ban_center.gif",
				    				"http://203.0.113.12/img/img_interview.gif",
				    				"ozp://img/netiq.gif",
				    				"ozp://img/credos.gif",
				    				"ozp://img/enterprise.gif",
				    				"ozp://img/sephia.gif",
							};
    		module.setMemoAllowed(true);

			// The category and report name are passed here as "OZP_TEST.ozr" and "/", which is
			// reversed from the parameter order of saveOZD.
			module.saveOZD("D:/OZP_TEST_20050906.ozd", "OZP_TEST.ozr", "/", image2);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
}
