/*
 * Loads an XML source from an HTTP(S) URL, a local file or a repository path, parses it once with
 * either the Xerces DOM builder or the dom4j SAX reader, and caches the document until free is
 * called. init or setAttr read the attributes and normalise the parser choice and the URL-encoding
 * and POST flags, which openSource later obeys. Both document getters substitute parameters into
 * the URL and schema path, resolve paths, forward the client's Cookie header and report timing and
 * outcome through setTrace. HTTP responses are buffered in memory, passed through
 * XMLUtil.removeCRLF and may be copied to a numbered log file, which free deletes after a
 * successful bind and prunes to a configured maximum count.
 */
package oz.dm.meta;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;

import org.dom4j.DocumentException;
import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import oz.Helper;
import oz.dm.OZBindException;
import oz.dm.meta.xmldtd.XMLUtil;
import oz.framework.udl.UserDefinedLogManager;
import oz.framework.log.OZLogManager;
import oz.framework.policy.ExceptionFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.helper.StringUtil;
import oz.server.ResourceManager;
import oz.udl.OZXMLLogTarget;
import oz.util.StringUtil2;

/**
 * XMLをXercesまたはDom4jで読み込むデータストア
 */


public class OZXMLExDataStore extends OZAbstractDataStore implements IXPath, OZXMLLogTarget {

    // XercesでパースしたXMLドキュメント
    private org.w3c.dom.Document xercesDocument = null;

    // Dom4jでパースしたXMLドキュメント
    private org.dom4j.Document dom4jDocument = null;

    /**
     * Starts as the configured URL, then the getters and openSource overwrite it with the
     * parameter-replaced, resolved and possibly URL-encoded form, so a reload after free starts
     * from the rewritten value.
     */
    private String xmlURL;
    private String sampleXmlURL;
    private String schemaPath;
    private String namespace;
    private long urlAccessTime = 0;
    /**
     * Either "true" after a successful load or "false:" followed by the exception message.
     */
    private String urlAccessState;

    /**
     * Fetched from ResourceManager on the first setTrace call and reused afterwards.
     */
    private UserDefinedLogManager udlManager;

    /**
     * Base name of the HTTP response log file; with log type 1 a blank value is replaced by a
     * default name, and with type 2 a blank value turns logging off.
     */
    String fileNameToLog; // Log ファイル名

    /**
     * XPath Parserを取得する
     * @return xmlParser
     */
    public String getXMLParser() {
        return xmlParser;
    }
    /**
     * XPath Parserをセットする
     * @param xmlParser
     */
    public void setXMLParser(String xmlParser) {
        // Stored exactly as given; only init and setAttr reduce unknown parser names to an empty
        // string.
        this.xmlParser = xmlParser;
    }

    /**
     * XMLURLを取得する
     * @return String XMLURL
     */
    public String getXMLURL() {
        return xmlURL;
    }

    /**
     * XMLURLをセットする
     * @param url String
     */
    public void setXMLURL(String url) {
        xmlURL = url;
    }

    /**
     * SCHEMAPATHを取得する
     * @return String SCHEMAPATH
     */
    public String getSCHEMAPATH() {
        return schemaPath;
    }

    /**
     * SCHEMAPATHをセットする
     * @param path String
     */
    public void setSCHEMAPATH(String path) {
        schemaPath = path;
    }

    /**
     * SAMPLEXMLURLを取得する
     * @return String SAMPLEXMLURL
     */
    public String getSAMPLEXMLURL() {
        return sampleXmlURL;
    }

    /**
     * SAMPLEXMLURLをセットする
     * @param url String
     */
    public void setSAMPLEXMLURL(String url) {
        sampleXmlURL = url;
    }

    /**
     * NSを取得する
     * @return String Namespace
     */
    public String getNS() {
        return namespace;
    }

    /**
     * NSをセットする
     * @param ns String
     */
    public void setNS(String ns) {
        namespace = ns;
    }

    /**
     * 出力するファイル名を取得する
     * @return String
     */
    public String getFileNameToLog() {
        return fileNameToLog;
    }

    /**
     * 出力するファイル名をセットする
     * @param file String
     */
    public void setFileNameToLog(String file) {
        fileNameToLog = file;
    }

    /**
     * After init or setAttr this is empty or a case-insensitive match of DOM4J or XERCES, keeping
     * the caller's case; nothing in this class branches on it.
     */
    private String xmlParser;
    /**
     * When true, openSource encodes the whole URL string, scheme included, before converting it
     * with XMLUtil.CreateURLVX.
     */
    private boolean urlEncode;

    /**
     * URLをURLエンコードするか否か
     * @return boolean
     */
    public boolean getURLEncode() {
        return urlEncode;
    }

    /**
     * URLをURLエンコードするか否か
     * @param urlenc boolean
     */
    public void setURLEncode(boolean urlenc) {
        urlEncode = urlenc;
    }

    /**
     * When true and the target is HTTP(S), the query after '?' is sent as the request body instead
     * of in the URL.
     */
    private boolean doPost;
    
    /**
     * URLのクエリをPOSTで送信するか否かをセットする
     * @param post boolean
     */
    public void setDoPost(boolean post) {
        doPost = post;
    }

    /**
     * URLのクエリをPOSTで送信するか
     * @return boolean
     */
    public boolean getDoPost() {
        return doPost;
    }


    /**
     * デザイン時用のxmlを使うか
     * @return boolean
     */
    protected final boolean useDesignFile() {
        // A sample URL made only of spaces counts as blank, so the real XMLURL is used even at
        // design time.
        return getDataModule().isDesignTime() && sampleXmlURL != null && !sampleXmlURL.trim().equals("");
    }
    
    @Override
    public String getDBSessionID() {
        // Always empty for this store.
        return "";
    }

    /**
     * DataSource定義からXML関連の属性を読み込む
     * @throws OZBindException
     */
    public void init() throws OZBindException {
        // DataSource要素の定義情報(XMLプロパティ)を取得する
        AttributeList al = getDataSourceAttribute("XML", getAttr(), null);

        // SAX AttributeList.getValue returns null for an absent attribute, so any of these fields
        // may be null.
        xmlURL = al.getValue("XMLURL");
        sampleXmlURL = al.getValue("SAMPLEXMLURL");
        schemaPath = al.getValue("SCHEMAPATH");
        fileNameToLog = al.getValue("FILENAMETOLOG");
        xmlParser = al.getValue("XMLPARSER");
        // For example "dom4j" is kept unchanged, while "saxon" or a missing value becomes an empty
        // string.
        if (StringUtil2.isNullOrEmpty(xmlParser)){
        	xmlParser = "";	
        } else if (!"DOM4J".equalsIgnoreCase(xmlParser) && !"XERCES".equalsIgnoreCase(xmlParser)){
        	xmlParser = "";	
        }
        // Only the word "true" in any case enables the flag; "yes", "1" or an absent value leave
        // it false.
        urlEncode = "true".equalsIgnoreCase(al.getValue("URLENCODE"));
        doPost = "true".equalsIgnoreCase(al.getValue("DOPOST"));
    }

    /**
     * Set by openSource whenever the HTTP response was copied to a log file; free reads it to
     * decide whether logFileName is removed.
     */
    private boolean logFileUsed = false;

    /**
     * Full path of the most recent log file created by writeLogFile.
     */
    private String logFileName;


    /**
     * ドキュメントを解放し、不要になったログファイルを削除する
     */
    public void free() {
        // Clearing both cached documents makes the next getter call fetch and parse the source
        // again.
        xercesDocument = null;
        dom4jDocument = null;
        if (logFileUsed) {
            // After a failed bind the log file is kept on disk and only its name is written to the
            // error log.
            if (getDataModule().IsBindingSuccess()) {
                File file = new File(logFileName);
                try {
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception e) {
                    cat.error("Error occured during delete log file  [" + e.getMessage() + "]");
                }
            } else {
                cat.error("Error Log Data FileName : " + logFileName);
            }
        }

        // Pruning runs on every free, whether or not this instance wrote a log file.
        if (OZLogManager.getXMLStoreLogMaxCount() > 0) {
            File logRoot = new File(OZLogManager.getXMLStoreLogLocation());
            String[] files = logRoot.list(new OZXMLExDataStore$LogFileFilter(this));
            // Surplus count: with 12 accepted files and a maximum of 10, count is 2; a missing
            // directory gives a null list and a count of 0.
            int count = (files == null) ? 0 : files.length - OZLogManager.getXMLStoreLogMaxCount();
            if (count > 0) {
                // Names carry a 17-digit timestamp after the base name, so for files with the same
                // base name the sorted order starts with the earliest.
                Arrays.sort(files);
                File delFile = null;

                for (int i = 0; i < count; i++) {
                    delFile = new File(OZLogManager.getXMLStoreLogLocation() + "/" + files[i]);
                    // A failed delete is only logged and the loop moves on to the next surplus
                    // file.
                    if (!delFile.delete()) {
                        cat.warn("file not delete :" + files[i]);
                    }
                }
            }
        }
    }

    /**
     * 属性をセットし、XML関連の属性を読み込む
     * @param attr
     */
    @Override
    public void setAttr(AttributeList attr) {
        // Base attributes are applied first; the XML-specific values below then replace any that
        // init stored.
        super.setAttr(attr);
        namespace = attr.getValue("NS");
        // Same normalisation as in init: unknown or missing parser names become an empty string.
        xmlParser = attr.getValue("XMLPARSER");
        if (StringUtil2.isNullOrEmpty(xmlParser)){
        	xmlParser = "";	
        } else if (!"DOM4J".equalsIgnoreCase(xmlParser) && !"XERCES".equalsIgnoreCase(xmlParser)){
        	xmlParser = "";	
        }
        urlEncode = "true".equalsIgnoreCase(attr.getValue("URLENCODE"));
        doPost = "true".equalsIgnoreCase(attr.getValue("DOPOST"));
    }

    /**
     * xercesのXPathParserで使用するNamespaceを取得する
     * @return String Namespace
     */
    public String getNamespace() {
        // Returns the same field as getNS, set only through setAttr or setNS.
        return namespace;
    }

    /**
     * XercesのXPathParserで使用するSourceを取得する
     * @return org.w3c.dom.Document
     * @throws OZBindException
     */
    public org.w3c.dom.Document getXercesSourceDocument() throws OZBindException {
        // The start time is taken before the cache check, but a trace is written only when a parse
        // happens.
        long start = System.currentTimeMillis();
        InputStream input = null;

        try {
            // すでにXMLSourceが構築されている場合は何もしない
            if (xercesDocument == null) {

                // Parameter replacement is applied to the sample URL at design time and to the
                // configured URL otherwise.
                if (useDesignFile()) {
                    xmlURL = replaceParameter(sampleXmlURL);
                } else {
                    xmlURL = replaceParameter(xmlURL);
                }
                schemaPath = replaceParameter(schemaPath);
                xmlURL = StringUtil2.resolvePath(xmlURL);
                schemaPath = StringUtil2.resolvePath(schemaPath);

                // Setup DOM parser.
                org.apache.xerces.jaxp.DocumentBuilderFactoryImpl factory = new org.apache.xerces.jaxp.DocumentBuilderFactoryImpl();
                // The builder does not validate, is namespace aware and does not load external
                // DTDs; the entity features sit in their own try because an unsupported feature
                // throws, and the defaults are then kept.
                factory.setValidating(false);
                factory.setNamespaceAware(true);
                factory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", new Boolean(false));
                // 外部エンティティを解決しない
                try {
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception e) {
                }

                DocumentBuilder builder = factory.newDocumentBuilder();

                //入力ファイルを取得する
                String cookie;
			    // A data module that is not an OZDataModuleImpl throws ClassCastException, which
			    // the Throwable handler turns into a bind exception.
			    OZDataModuleImpl dataModuleImpl = (OZDataModuleImpl)getDataModule();
                // The client's cookies travel with the XML request; with no servlet request an
                // empty cookie is passed and no Cookie header is set.
                if (dataModuleImpl.http_request != null) {
                    cookie = dataModuleImpl.http_request.getHeader("Cookie");
                    input = openSource(xmlURL, cookie);
                } else {
                    input = openSource(xmlURL, "");
                }

                // Create document.
                xercesDocument = builder.parse(input, xmlURL);

                cat.debug("XPath Parser is xerces.");

                long end = System.currentTimeMillis();
                // Success is traced with the state "true" and the elapsed milliseconds.
                setTrace(xmlURL, start, end, "true");
                cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + ", " + (end - start) + "msec> Connected to "
                        + xmlURL);
            }
            // Later calls reach this line directly and return the cached document without touching
            // the source.
            return xercesDocument;

        } catch (SAXException e) {
            SAXParseException spe = null;
            String message = null;
            // Only a SAXParseException carries a position, giving a message ending for example in
            // "[line:3][col:15]".
            if (e instanceof SAXParseException) {
                // SAXParserの場合には、エラーとなった行・列位置を出力する
                spe = (SAXParseException) e;
                message = "Fail to parse  XML :" + xmlURL + " [line:" + spe.getLineNumber() + "][col:" + spe.getColumnNumber() + "]";
            } else {
                message = "Fail to parse XML :" + xmlURL;
            }
            cat.error(Helper.msg(10110004, getDataModule().getODIFilename(), getName(), message), e);

            long end = System.currentTimeMillis();
            setTrace(xmlURL, start, end, "false:" + e.getMessage());

            // Parse failures are logged, traced as "false:" plus the message, and rethrown as a
            // bind exception carrying the original cause.
            throw ExceptionFactory.createBindException(10110004, getName(), message, e);

        } catch (IOException e) {
            String message = "Fail to parse XML :" + xmlURL;
            cat.error(Helper.msg(10110004, getDataModule().getODIFilename(), getName(), message), e);

            long end = System.currentTimeMillis();
            setTrace(xmlURL, start, end, "false:" + e.getMessage());

            throw ExceptionFactory.createBindException(10110004, getName(), message, e);

        } catch (OZBindException e) {
            // A bind exception from openSource, such as an invalid URL, is rethrown unchanged
            // without a second log entry or trace.
            throw e;

        } catch (Throwable t) {
            String message = "Fail to parse XML :" + xmlURL;
            cat.error(Helper.msg(10110004, getDataModule().getODIFilename(), getName(), message), t);

            long end = System.currentTimeMillis();
            setTrace(xmlURL, start, end, "false:" + t.getMessage());

            throw ExceptionFactory.createBindException(10110004, getName(), message, t);
        } finally {
            // The input is closed on every path and close errors are ignored; with file logging it
            // is the stream reading the log file.
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
        }

    }

    /**
    * Dom4JのXPathParserで使用するSourceを取得する
    * @return org.dom4j.Document
    * @throws OZBindException
    */
    public org.dom4j.Document getDom4jSourceDocument() throws OZBindException {
        // Follows the same cache-then-load flow as the Xerces getter, but with the dom4j
        // SAXReader.
        long start = System.currentTimeMillis();
        InputStream input = null;

        try {
            // すでにXMLSourceが構築されている場合は何もしない
            if (dom4jDocument == null) {
                if (useDesignFile()) {
                    xmlURL = replaceParameter(sampleXmlURL);
                } else {
                    xmlURL = replaceParameter(xmlURL);
                }
                this.schemaPath = replaceParameter(schemaPath);
                // As for Xerces, a relative path is taken from the server's home; an ozp:// URL of
                // the data file is left for openSource to read from the repository.
                if (useDesignFile() || !xmlURL.startsWith("ozp://")) {
                    xmlURL = StringUtil2.resolvePath(xmlURL);
                }
                this.schemaPath = StringUtil2.resolvePath(schemaPath);

                // Setup SAX parser.
                org.dom4j.io.SAXReader reader = new org.dom4j.io.SAXReader();
                // Each SAXReader feature is set inside a try because the underlying parser may
                // reject it; a rejected feature keeps its default.
                reader.setValidation(false);
                try {
                    reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                } catch (Exception e) {
                }
                // 外部エンティティを解決しない
                try {
                    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception e) {
                }
                //入力ファイルを取得する
                String cookie;
			    // The cast and cookie forwarding work as in the Xerces getter.
			    OZDataModuleImpl dataModuleImpl = (OZDataModuleImpl)getDataModule();
                if (dataModuleImpl.http_request != null) {
                    cookie = dataModuleImpl.http_request.getHeader("Cookie");
                    input = openSource(xmlURL, cookie);
                } else {
                    input = openSource(xmlURL, "");
                }

                // Create document.
                dom4jDocument = reader.read(input);

                cat.debug("XPath Parser is dom4j.");

                long end = System.currentTimeMillis();
                setTrace(xmlURL, start, end, "true");
                cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + ", " + (end - start) + "msec> Connected to "
                        + xmlURL);

            }

            // Once parsed, the cached dom4j document is returned until free clears it.
            return dom4jDocument;

        } catch (Throwable t) {
            String message = null;
            if (t instanceof DocumentException) {
                DocumentException e = (DocumentException) t;
                // dom4j wraps the SAX error, so the nested exception is checked for a line and
                // column position.
                Throwable org = e.getNestedException();
                // SAXParserの場合には、エラーとなった行・列位置を出力する
                if (org instanceof SAXParseException) {
                    SAXParseException spe = (SAXParseException) org;
                    message = "Fail to parse  XML :" + xmlURL + " [line:" + spe.getLineNumber() + "][col:" + spe.getColumnNumber() + "]";
                } else {
                    message = "Fail to parse XML :" + xmlURL;
                }
            } else {
                message = "Fail to parse XML :" + xmlURL;
            }
            cat.error(Helper.msg(10110004, getDataModule().getODIFilename(), getName(), message), t);

            long end = System.currentTimeMillis();
            setTrace(xmlURL, start, end, "false:" + t.getMessage());

            throw ExceptionFactory.createBindException(10110004, getName(), message, t);

        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * ODIのクラスIDを取得する
     * @return int
     */
    @Override
    public int getODI_ClassID() {
        return 110;
    }

    /**
     * JavaScriptイベントIDを取得する
     * @return int 
     */
    @Override
    public int getJavaScriptEventID() {
        return 2004;
    }

    /**
     * ODIファイル名を返す.
     * @return String ODI file name
     */
    public String getODIName() {
        return getDataModule().getODIFilename();
    }

    /**
     * DataSet名を返す.
     * @return String DataSet name
     */
    public String getDataSetName() {
        return "";
    }

    /**
     * DataStore名を返す.
     * @return String DataStore name
     */
    public String getDataStoreName() {
        return getName();
    }

    /**
     * パラメータを返す
     * @return HashMap parameter names and values
     */
    public HashMap getOZParam() {
        // Returns an empty map when there is no parameter set; null field arrays count as empty.
        HashMap paramMap = new HashMap();
        OZDataSet param_set = getDataModule().getParameterSet();
        if (param_set == null)
            return paramMap; // No parameter dataset.
        OZField[] dataset = param_set.getDataFields();
        OZField[] calclist = param_set.getCalcFields();
        int index = 0;
        int calclistlen = (null == calclist ? 0 : calclist.length);
        int datalistlen = (null == dataset ? 0 : dataset.length);
        int arrlen = datalistlen + calclistlen;
        // データフィールド
        for (int i = 0; i < datalistlen; i++) {
            // Data fields go in first, so a calculated field with the same name overwrites that
            // value in the map.
            paramMap.put(dataset[i].getFieldName(), //フィールド名称
                getDataModule().getParameterValue(dataset[i].getFieldName())); //値
        }
        // 計算フィールド
        for (int i = 0; i < calclistlen; i++) {
            paramMap.put(calclist[i].getFieldName(), //フィールド名称
                getDataModule().getParameterValue(calclist[i].getFieldName())); //値
        }
        return paramMap;
    }

    /**
     * IPアドレスを返す.
     * @return String IPAddress
     */

    public String getIPAddress() {
        return getDataModule().getClientIP();
    }

    /**
     * サーブレットリクエストを返す.
     * @return HttpServletRequest servlet request
     */
    public HttpServletRequest getHttpRequest() {
        // May be null outside a servlet request; the document getters check for null before
        // reading the Cookie header.
        return ((OZDataModuleImpl) getDataModule()).http_request;
    }

    /**
     * サーブレットを返す.
     * @return HttpServlet servlet
     */
    public HttpServlet getHttpServlet() {
        return ((OZDataModuleImpl) getDataModule()).http_servlet;
    }

    /**
     * ユーザID.
     * @return String user ID
     */
    public String getUserID() {
        return getDataModule().getUserID();
    }

    /**
     * プロセッサIDを返す.
     * @return processor ID.
     */
    public String getProcessorID() {
        return getDataModule().getProcessorID();
    }

    /**
     * URLを返す
     * @return URL
     */
    public String getURL() {
        return xmlURL;
    }

    /**
     * 与えられたURLを保持
     * @param _url URL
     */
    public void setURL(String _url) {
        setXMLURL(_url);
    }

    /**
     * 処理時間.
     * @return Access time
     */
    public long getURLAccessTime() {
        return urlAccessTime;
    }

    /**
     *
     * @param _accessTime Access time
     */
    public void setURLAccessTime(long _accessTime) {
        urlAccessTime = _accessTime;
    }

    /**
     * 処理状態.
     * @return Access state
     */
    public String getURLAccessState() {
        return urlAccessState;
    }

    /**
     *
     * @param _accessState Access state
     */
    public void setURLAccessState(String _accessState) {
        urlAccessState = _accessState;
    }

    /**
     * ユーザ定義ログが有効な場合、URLアクセスの結果を記録する
     */
    public void setTrace(String _url, long _start, long _end, String _accessState) {
        // Lazy lookup keeps ResourceManager out of construction; the manager is then reused by
        // later traces.
        if (udlManager == null) {
            udlManager = ResourceManager.getInstance().getUDLManager();
        }

        // With user-defined logging off nothing is recorded, so the URL, time and state getters
        // keep their earlier values.
        if (udlManager.isUserDefinedLogEnabled()) {
            setURL(_url);
            setURLAccessTime(_end - _start);
            setURLAccessState(_accessState);
            // Passes this store, whose getters now return the fresh URL, elapsed time and state.
            udlManager.traceUserDefinedLog(this);
        }
    }

    /**
     * Opens the resolved URL and returns a stream: buffered bytes or a log file for HTTP(S), a
     * file or repository stream for file:/, and null when the converted URL has neither form.
     */
    private InputStream openSource(String url, String cookie) throws Exception {
        InputStream input = null;
        if (urlEncode) {
            url = StringUtil.urlEncode(url);
        }
        // newurl is used for the scheme test and the connection, while xmlURL keeps the possibly
        // encoded unconverted string.
        String newurl = XMLUtil.CreateURLVX(url);
        this.xmlURL = url;
        if (StringUtil2.startsWithIgnoreCase(newurl, "http://") || StringUtil2.startsWithIgnoreCase(newurl, "https://")) {
            try {
                // HTTP接続。リクエストヘッダー部にクッキーを埋め込む
                URLConnection connection;
                URL inputurl = null;
                String postData = null;
                
                //POST時のQueryパラメータです。
                if (doPost) {
                    int splitter = newurl.indexOf("?");
                    if (splitter >= 0) {
                        postData = newurl.substring(splitter + 1);
                        newurl = newurl.substring(0, splitter);
                    }
                    try {
                        inputurl = new URL(newurl);
                    } catch (MalformedURLException me) {
                        String message = "[URL : " + inputurl + "] Fail to connect. Invalid URL Address.";
                        cat.error(Helper.msg(10101010, getDataModule().getODIFilename(), getName(), message), me);
                        throw ExceptionFactory.createBindException(10101010, getName(), message, me);
                    }
                    // Without '?' the URL has no query, so getQuery returns null and no body is
                    // written.
                    if (splitter < 0) {
                        postData = inputurl.getQuery();
                    }
                } else {
                    try {
                        inputurl = new URL(newurl);
                    } catch (MalformedURLException me) {
                        String message = "[URL : " + inputurl + "] Fail to connect. Invalid URL Address.";
                        cat.error(Helper.msg(10101010, getDataModule().getODIFilename(), getName(), message), me);
                        throw ExceptionFactory.createBindException(10101010, getName(), message, me);
                    }
                }
                
                connection = inputurl.openConnection();
                // A null or empty cookie leaves the request without a Cookie header.
                if (cookie != null && !"".equals(cookie)) {
                    connection.setRequestProperty("Cookie", cookie);
                }
                
                if (doPost) {
                    // setDoOutput must come before getOutputStream; the body is written in the
                    // platform default charset and is sent only when there is query data.
                    if (connection instanceof HttpURLConnection) {
                        ((HttpURLConnection) connection).setDoOutput(true);
                        ((HttpURLConnection) connection).setDoInput(true);
                        ((HttpURLConnection) connection).setRequestMethod("POST");
                        if (postData != null) {
                            OutputStream out = connection.getOutputStream();
                            OutputStreamWriter outLine = new OutputStreamWriter(out);
                            outLine.write(postData);
                            outLine.flush();
                        }
                    } else {
                        // A POST option on a non-HTTP connection is ignored, and the request goes
                        // out as an ordinary read.
                        cat.warn("The protocol of this connection is not HTTP. So do post option is ignored");
                    }
                }
                
                input = connection.getInputStream();

                // The whole response is read into memory in 2048-byte chunks before parsing, so
                // the parser never works on the live connection.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] b = new byte[2048];
                int n = -1;
                while ((n = input.read(b)) > -1) {
                    bos.write(b, 0, n);
                }
                ByteArrayInputStream bis = XMLUtil.removeCRLF(bos.toByteArray());
                // Log type 1 always logs, using a default name when none is set; type 2 logs only
                // when a file name is configured; any other type uses the buffered bytes directly.
                switch (OZLogManager.getXMLStoreLogType()) {
                    case 1 :
                        input = bis;
                        fileNameToLog = (fileNameToLog == null || fileNameToLog.trim().equals("")) ? "OZHTTP_XPATH.LOG" : fileNameToLog;
                        logFileUsed = true;
                        // When logged, the returned stream reads back from the written log file
                        // instead of from memory.
                        input = writeLogFile(input);
                        break;
                    case 2 :
                        if (fileNameToLog == null || fileNameToLog.trim().equals("")) {
                            input = bis;
                        } else {
                            input = bis;
                            logFileUsed = true;
                            input = writeLogFile(input);
                        }
                        break;
                    default :
                        input = bis;
                }
            } catch (Exception e) {
                throw e;
            }
        } else if (StringUtil2.startsWithIgnoreCase(newurl, "file:/")) {
            try {
                OZRepositoryAdapterManager manager  = OZRepositoryAdapterFactory.getInstance();
                if (xmlURL.startsWith("ozp://")) {
                    if (manager.getRepositoryType().equalsIgnoreCase("NONE")) {
                        String path = StringUtil2.expandOzpPath(url);
                        input = new FileInputStream(path);    
                    } else {
                        input = manager.getItem(url.substring(6));
                    }
                } else {
                    // Plain file paths are opened from url, not from the converted newurl.
                    input = new FileInputStream(url);    
                }
            } catch (Exception e) {
              throw e;
            }
        }
        return input;
    }

    /**
     * Static lock shared by every instance; it guards the static counter and the creation of log
     * file names and files.
     */
    private static final Object[] LOG_LOCK            = new Object[0];

    /**
     * One formatter per instance, used only inside the LOG_LOCK block.
     */
    private SimpleDateFormat      logDateFormat       = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    /**
     * Appended to each name so two logs written in the same millisecond still get different files.
     */
    private static int            logFileCounter;

    private InputStream writeLogFile(InputStream stream) throws IOException {
        synchronized (LOG_LOCK) {
            // The name takes the form location/base.timestamp_counter, where the timestamp has 17
            // digits; the counter is incremented before use, so the first file ends in "_1".
            logFileName = OZLogManager.getXMLStoreLogLocation() + "/" + fileNameToLog + "." + logDateFormat.format(new Date(System.currentTimeMillis())) + "_" + ++logFileCounter;
            // The counter goes back to 0 just below Integer.MAX_VALUE, so the next name ends in
            // "_1" again.
            if (logFileCounter >= Integer.MAX_VALUE - 1) {
                logFileCounter = 0;
            }
        }
        cat.info("File to log : " + logFileName);

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        try {
            bis = new BufferedInputStream(stream);
            synchronized (LOG_LOCK) {
                bos = new BufferedOutputStream(new FileOutputStream(logFileName));
            }
            byte[] b = new byte[2048];
            int n = -1;
            while ((n = bis.read(b)) > -1) {
                bos.write(b, 0, n);
            }
            // The finally block closes and flushes bos before the caller reads this stream, so the
            // caller sees the complete copy.
            return new FileInputStream(logFileName);
        } catch (IOException e) {
            String msg = "Fail to write log. file name is " + logFileName + " I/O error occured : " + e.getMessage();
            cat.error(msg, e);
            // The failure is logged with the file name and rethrown; openSource lets it propagate
            // to the getter's handler.
            throw e;
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }
        }

    }

}
