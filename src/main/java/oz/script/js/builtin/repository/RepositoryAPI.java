/*
 * Exposes repository operations to Rhino scripts as a built-in object. A login call creates either
 * a remote or a local OZJSRepository implementation, and later calls delegate to that instance for
 * file transfer, check-in and check-out, history, category, group, user and permission work. Each
 * single-item call clears the last-error fields and invokes the repository; on an
 * OZJSRepositoryException it records the code and message and returns false, null, an empty string
 * or "None", so a script reads GetLastErrorCode afterwards. Batch overloads validate their
 * parallel arrays, call the single-item form per entry, and write each entry's error code as a
 * decimal string into a caller-supplied NativeArray. Error text for codes comes from an XML file
 * parsed into a map when the object is built.
 */
package oz.script.js.builtin.repository;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import oz.framework.cp.OZCPException;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZHistoryInfo;
import oz.framework.repositoryex.info.IOZHistoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.framework.repositoryex.info.IOZUserInfo;
import oz.framework.repositoryex.info.IOZUserInfoList;
import oz.framework.repositoryex.info.ISearchResult;
import oz.script.js.IBuiltInObject;
import oz.script.js.builtin.common.OZBinary;
import oz.server.OZServer;
import oz.server.ResourceManager;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;

/**
 * Each instance holds its own repository session, last-error fields and message map. Single-item
 * operations begin with clearLastError, so the error fields describe only the most recent such
 * call. The batch methods and the login methods do not clear the fields themselves.
 */
public class RepositoryAPI implements IBuiltInObject {
    /**
     * Shared by every instance. Each setLastError call also writes here at error level, so
     * failures reach the server log even when a script ignores the return value.
     */
    private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".ScriptModule");

    /**
     * Null until one of the login methods succeeds, and null again after Release. Every repository
     * operation dereferences it directly, so those methods need a prior successful login.
     */
    private OZJSRepository repository;
    /**
     * Holds the last recorded failure. setLastError sets it, and clearLastError resets it to 0 and
     * the empty string. Batch methods read it after each per-entry call to fill their error-code
     * arrays.
     */
    private long lastErrorCode;
    private String lastErrorMessage;

    /**
     * Maps Long error codes to message text from the XML file. Keys are boxed as Long, so a lookup
     * must use a Long, not an Integer, to find an entry.
     */
    private HashMap errorMessages = new HashMap();

    /**
     * Each instance starts with an empty map, so the size check passes and every construction
     * parses the file into that instance's map. A bare standalone server reads the file from
     * bin/res under the home directory; any other mode reads it from conf.
     */
    public RepositoryAPI() {
        if (errorMessages.size() == 0) {
            if (OZServer.isBareStandAlone) {
                loadErrorMessages(ResourceManager.getInstance().getPathProperties().getHomeDir() + "/bin/res/server_error_msg_en_us.xml");
            } else {
                loadErrorMessages(ResourceManager.getInstance().getPathProperties().getHomeDir() + "/conf/server_error_msg_en_us.xml");
            }
        }
    }

    /**
     * Drops the session reference so the next LoginToServer or Login call builds a new repository.
     * The login methods skip construction while a repository is still held.
     */
    public void Release() {
        if (repository != null) {
            repository = null;
        }
    }

    /**
     * Never throws. A missing file, or any exception while parsing, is logged and recorded as last
     * error 10611002. Whatever entries were already put into the map are kept.
     */
    private void loadErrorMessages(String sErrMsgPath) {
        Element root = null;
        FileInputStream fis = null;

        try {
            logger.info("Loading server_error_msg_en_us.xml");

            File xmlFile = new File(sErrMsgPath);
            // The existence check comes first so that a missing file is reported with its own
            // message instead of a parser exception.
            if (!xmlFile.exists()) {
                String sMsg = "server_error_msg_en_us.xml is not found.";

                logger.error(sMsg);
                setLastError(10611002, sMsg);
                return;
            }

            // The Xerces factory implementation is instantiated directly rather than through
            // DocumentBuilderFactory.newInstance, so this parser is used whatever the JAXP
            // configuration says.
            DocumentBuilderFactoryImpl docBuilderFactory = new DocumentBuilderFactoryImpl();
            // external entities are not resolved
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

            fis = new FileInputStream(xmlFile);
            Document docErr = docBuilder.parse(fis);
            // The document's first child node is taken as the root, and its element children are
            // the message entries. Non-element children, such as whitespace text between entries,
            // are skipped by the instanceof test below.
            root = (Element) docErr.getChildNodes().item(0);

            NodeList nodeList = root.getChildNodes();
            int len = nodeList.getLength();
            String sCode = null;
            String sMsg = null;
            Element element = null;
            Text text = null;

            for (int i = 0; i < len; i++) {
                if (nodeList.item(i) instanceof Element) {
                    element = (Element) nodeList.item(i);
                    // The code attribute must parse as a decimal long in the Long constructor
                    // below. A missing attribute yields the empty string, and it or any
                    // non-numeric code throws NumberFormatException. The outer catch turns that
                    // into a 10611002 error and ends the loop, keeping the entries read so far.
                    sCode = element.getAttribute("code").toUpperCase();
                    if (element.getChildNodes() != null) {
                        // Only the first child is read, and it is cast to Text. An entry whose
                        // first child is another node type, such as a nested element, aborts
                        // loading through the catch. An entry with no children gives item(0) as
                        // null and therefore an empty message.
                        text = (Text) element.getChildNodes().item(0);
                    } else {
                        text = null;
                    }
                    sMsg = (text == null)? "": text.getData();
                    // Example: an entry with code="100" and text "Bad path" stores 100L -> "Bad
                    // path". A later entry with the same code replaces the earlier message in the
                    // map.
                    errorMessages.put(new Long(sCode), sMsg);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            setLastError(10611002, e.getMessage());
            return;
        } finally {
            // The file stream is closed on every path, including the early return for a parse
            // failure. A close failure is ignored so that it cannot replace the recorded error.
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ie) {
            }
        }
    }

    /**
     * Connects to a remote server by host and port. When a repository is already held, the
     * arguments are ignored and true is returned. A connection failure leaves repository null and
     * records the OZCPException's code and message. The last error is not cleared first, so after
     * a success it still holds whatever an earlier call recorded.
     */
    public boolean LoginToServer(String a_sIP, int a_iPort, String a_sUserName, String a_sPassword, boolean a_bConcurrentUser) {
        boolean bReturn = true;

        try {
            if (repository == null) {
                repository = new OZJSRemoteRepositoryImpl(a_sIP, a_iPort, a_sUserName, a_sPassword, a_bConcurrentUser);
            }
        } catch (OZCPException e) {
            setLastError(e.getErrorCode(), e.getMessage());
            bReturn = false;
        }

        return bReturn;
    }

    /**
     * Same as the host-and-port form but takes one server URL. An existing repository is likewise
     * kept and the arguments ignored.
     */
    public boolean LoginToServer(String a_sURL, String a_sUserName, String a_sPassword, boolean a_bConcurrentUser) {
        boolean bReturn = true;
        try {
            if (repository == null) {
                repository = new OZJSRemoteRepositoryImpl(a_sURL, a_sUserName, a_sPassword, a_bConcurrentUser);
            }
        } catch (OZCPException e) {
            setLastError(e.getErrorCode(), e.getMessage());
            bReturn = false;
        }

        return bReturn;
    }

    /**
     * Opens a local repository with the given credentials. Like the remote forms, it keeps an
     * existing repository. On failure it reports the exception's getErrorMessage text rather than
     * getMessage.
     */
    public boolean Login(String a_sUserName, String a_sPassword) {
        boolean bReturn = true;
        try {
            if (repository == null) {
                repository = new OZJSLocalRepositoryImpl(a_sUserName, a_sPassword);
            }
        } catch (OZJSRepositoryException e) {
            setLastError(e.getErrorCode(), e.getErrorMessage());
            bReturn = false;
        }

        return bReturn;
    }

    /**
     * Clears the last error and reports success. The repository reference stays in place, so
     * Release is the call that lets a later login create a new one.
     */
    public boolean Logout() {
        clearLastError();
        boolean bReturn = false;

        try {
            bReturn = true;
        } catch (Exception e) {
            setLastError(0, e.toString());
        }

        return bReturn;
    }

    private void clearLastError() {
        lastErrorCode = 0;
        lastErrorMessage = "";
    }

    /**
     * Records the failure and logs it as "[code] message". Callers pass 0 when no code is known,
     * as Logout does.
     */
    private void setLastError(long a_errorCode, String a_errorMessage) {
        lastErrorCode = a_errorCode;
        lastErrorMessage = a_errorMessage;
        logger.error("[" + a_errorCode + "] " + a_errorMessage);
    }

    /**
     * Returns the exception text from the last failure, or the empty string after clearLastError.
     * Before any call it is null, unless the constructor recorded a message-file error.
     */
    public String GetLastDetailErrorMessage() {
        return lastErrorMessage;
    }

    /**
     * Returns 0 when the most recent clearing call succeeded. Otherwise it holds the repository's
     * code, 10606033 for a local stream failure, or 10611002 from message loading.
     */
    public long GetLastErrorCode() {
        return lastErrorCode;
    }

    /**
     * Looks up text loaded from the XML file. An unknown code returns null from the map, not "no
     * message"; that text is returned only if the lookup itself throws.
     */
    public String GetErrorMessageByCode(long a_Code) {
        String a_ErrorCode = null;
        try {
            a_ErrorCode = (String) errorMessages.get(new Long(a_Code));
        } catch (Exception e) {
            a_ErrorCode = "no message";
        }

        return a_ErrorCode;
    }

    /**
     * Returns null on failure, with the cause in the last-error fields.
     */
    public String GetAccessibleTopNodePath() {
        clearLastError();
        String sResult = null;

        try {
            sResult = repository.getAccessibleTopNode();
        } catch (OZJSRepositoryException e) {
            setLastError(e.getErrorCode(), e.getErrorMessage());
        }

        return sResult;
    }

    /**
     * Fills the two arrays in parallel, so index i of each describes the same category. Entries
     * are written from 0 upward without clearing, so slots past the new size keep their old
     * values. A failure part-way leaves the earlier slots filled.
     */
    public boolean GetCategoryListInCategory(String a_sCategoryPath, NativeArray sCategoryNameList, NativeArray sCategoryIDList) {
        clearLastError();
        boolean bReturn = false;

        try {
            IOZCategoryInfoList ozCategoryInfoList = repository.getCategoryListInCategory(a_sCategoryPath);
            int len = ozCategoryInfoList.getSize();
            IOZCategoryInfo ozCategoryInfo;

            for (int i = 0; i < len; i++) {
                ozCategoryInfo = ozCategoryInfoList.getCategoryInfo(i);
                sCategoryNameList.put(i, sCategoryNameList, ozCategoryInfo.getCategoryName());
                sCategoryIDList.put(i, sCategoryIDList, ozCategoryInfo.getCategoryID());
            }

            bReturn = true;
        } catch (OZJSRepositoryException e) {
            setLastError(e.getErrorCode(), e.getErrorMessage());
        }

        return bReturn;
    }

    /**
     * Writes only item names, at indices 0 to size-1. An empty category returns true with nothing
     * written.
     */
    public boolean GetItemListInCategory(String a_sCategoryPath, NativeArray sItemNameList) {
        clearLastError();
        boolean bReturn = false;
        try {
            IOZItemInfoList ozItemInfoList = repository.getItemListInCategory(a_sCategoryPath);

            int len = ozItemInfoList.getSize();

            for (int i = 0; i < len; i++) {
                sItemNameList.put(i, sItemNameList, ozItemInfoList.getItemInfo(i).getItemName());
            }
            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return bReturn;
    }

    /**
     * False means either that the item is absent or that the lookup failed. GetLastErrorCode tells
     * the two apart, being 0 only for an absent item.
     */
    public boolean IsFileExist(String a_RepositoryFilePath) {
        clearLastError();
        boolean bReturn = false;
        try {
            bReturn = repository.hasItemInRepository(a_RepositoryFilePath);
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return bReturn;
    }

    /**
     * @param a_RepositoryFilePathList 서버 리포지토리 경로 목록
     * @param a_clientFilePathList     클라이언트 파일 경로 목록
     * @param a_ErrorCodeList          개별 작업별 error code 목록
     * @return boolean - 성공 여부(성공:true, 실패:false)
     */
    public boolean DownloadFile(String[] a_RepositoryFilePathList, NativeArray a_clientFilePathList, NativeArray a_ErrorCodeList, boolean[] checkAttrList) {

        // Any rejected input writes "10606034" to index 0 of the error array and returns false
        // before anything is downloaded. Rejected inputs are a null or empty path list, or a
        // client list or read-only flag array of another length. The client and flag arrays
        // themselves must be non-null, since their lengths are read directly.
        if (null == a_RepositoryFilePathList || a_RepositoryFilePathList.length == 0) {
            a_ErrorCodeList.put(0, a_ErrorCodeList, "10606034");
            return false;
        } else if (a_RepositoryFilePathList.length != a_clientFilePathList.getLength() || a_RepositoryFilePathList.length != checkAttrList.length) {
            a_ErrorCodeList.put(0, a_ErrorCodeList, "10606034");
            return false;
        }

        boolean bResult = true;
        long llErrorCode = 0;
        // Every entry is attempted even after a failure. Each slot receives "0" or the failing
        // call's code as a decimal string. For three paths where only the second fails with code
        // 5, the array becomes ["0", "5", "0"] and the method returns false.
        for (int i = 0; i < a_RepositoryFilePathList.length; i++) {
            // Each client entry is cast to String, so this form accepts only local file paths.
            // checkAttrList[i] decides whether that downloaded file is made read-only.
            if (DownloadFile(a_RepositoryFilePathList[i], (String) a_clientFilePathList.get(i, a_clientFilePathList), checkAttrList[i])) {
                llErrorCode = 0;
            } else {
                llErrorCode = GetLastErrorCode();
                bResult = false;
            }
            a_ErrorCodeList.put(i, a_ErrorCodeList, "" + llErrorCode);
        }

        return bResult;
    }

    /**
     * Accepts either local path strings or wrapped OZBinary targets. The same rejection rules
     * apply, without a flag array.
     */
    public boolean DownloadFile(String[] a_RepositoryFilePathList, NativeArray a_clientFilePathList, NativeArray a_ErrorCodeList) {
        if (null == a_RepositoryFilePathList || a_RepositoryFilePathList.length == 0) {
            a_ErrorCodeList.put(0, a_ErrorCodeList, "10606034");
            return false;
        }

        if (a_RepositoryFilePathList.length != a_clientFilePathList.getLength()) {
            a_ErrorCodeList.put(0, a_ErrorCodeList, "10606034");
            return false;
        }

        // Only element 0 decides the form. A String there sends the whole list to the path
        // overload with an all-false read-only array, since a new boolean array starts false.
        // Otherwise every element is unwrapped as an OZBinary, so the list must hold one kind
        // throughout.
        if (a_clientFilePathList.get(0, a_clientFilePathList) instanceof java.lang.String) {
            return DownloadFile(a_RepositoryFilePathList, a_clientFilePathList, a_ErrorCodeList, new boolean[a_RepositoryFilePathList.length]);
        }

        boolean bResult = true;
        long llErrorCode = 0;
        for (int i = 0; i < a_RepositoryFilePathList.length; i++) {
            // Each element must be a NativeJavaObject wrapping an OZBinary. The content is read
            // into that object instead of a file, and the per-entry codes are recorded as in the
            // path form.
            if (DownloadFile(a_RepositoryFilePathList[i], (OZBinary) ((NativeJavaObject) a_clientFilePathList.get(i, a_clientFilePathList)).unwrap())) {
                llErrorCode = 0;
            } else {
                llErrorCode = GetLastErrorCode();
                bResult = false;
            }
            a_ErrorCodeList.put(i, a_ErrorCodeList, "" + llErrorCode);
        }

        return bResult;
    }

    /**
     * Writes the downloaded content to the destination path, replacing any existing file, and
     * marks it read-only only after the write completes. A local write failure is recorded as
     * 10606033. The returned stream is closed when the method ends.
     */
    public boolean DownloadFile(String a_SourceFilePath, String a_DestinationFilePath, boolean a_bReadOnly) {
        clearLastError();
        boolean bReturn = false;
        InputStream is = null;
        try {
            is = repository.downloadFile(a_SourceFilePath);
            saveStreamToFile(a_DestinationFilePath, is);

            if (a_bReadOnly) {
                new File(a_DestinationFilePath).setReadOnly();
            }

            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        } finally {
            StreamUtil.closeQuietly(is);
        }
        return bReturn;
    }

    /**
     * Downloads with the read-only flag off.
     */
    public boolean DownloadFile(String a_SourceFilePath, String a_DestinationFilePath) {
        return DownloadFile(a_SourceFilePath, a_DestinationFilePath, false);
    }

    /**
     * Reads the content into the OZBinary. An IOException from that read is recorded as 10606033,
     * the same code saveStreamToFile uses for local write failures.
     */
    public boolean DownloadFile(String a_SourceFilePath, OZBinary a_DestinationFile) {
        clearLastError();
        boolean bReturn = false;
        try {
            InputStream is = repository.downloadFile(a_SourceFilePath);
            a_DestinationFile.ReadFromInputStream(is);

            bReturn = true;
        } catch (IOException ex) {
            setLastError(10606033L, ex.getMessage());
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }
        return bReturn;
    }

    /**
     * Fetches the given stored version rather than the current one and writes it to a local file.
     * There is no read-only option here, and the stream is closed in the finally block.
     */
    public boolean DownloadFileByVersion(String a_SourceFilePath, int a_version, String a_DestinationFilePath) {
        clearLastError();
        boolean bReturn = false;
        InputStream is = null;
        try {
            is = repository.downloadFile(a_SourceFilePath, a_version);
            saveStreamToFile(a_DestinationFilePath, is);

            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        } finally {
            StreamUtil.closeQuietly(is);
        }
        return bReturn;
    }

    /**
     * Version counterpart of the OZBinary download. Read failures map to 10606033, and repository
     * failures keep their own codes.
     */
    public boolean DownloadFileByVersion(String a_SourceFilePath, int a_version, OZBinary a_DestinationFile) {
        clearLastError();
        boolean bReturn = false;
        try {
            InputStream is = repository.downloadFile(a_SourceFilePath, a_version);
            a_DestinationFile.ReadFromInputStream(is);

            bReturn = true;
        } catch (IOException ex) {
            setLastError(10606033L, ex.getMessage());
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }
        return bReturn;
    }

    public boolean UploadFile(NativeArray a_LocalFilePathList, String[] a_DestinationFilePathList, NativeArray a_ErrorCodeList, boolean[] a_bCheckInAttrList, String a_CheckInComment) {

        // Rejects a null or empty destination list, or a local list or flag array of another
        // length. In that case it writes "10606034" at index 0 and uploads nothing.
        if (null == a_DestinationFilePathList || a_DestinationFilePathList.length == 0) {
            a_ErrorCodeList.put(0, a_ErrorCodeList, "10606034");
            return false;
        } else if (a_DestinationFilePathList.length != a_LocalFilePathList.getLength() || a_DestinationFilePathList.length != a_bCheckInAttrList.length) {
            a_ErrorCodeList.put(0, a_ErrorCodeList, "10606034");
            return false;
        }

        int iLen = a_DestinationFilePathList.length;
        boolean bResult = true;
        long llErrorCode = 0;

        for (int i = 0; i < iLen; i++) {
            // Unlike the download batch, the kind is checked per element, so strings and wrapped
            // OZBinary objects may be mixed. Both branches record "0" or the failing code at the
            // same index, and the loop continues past failures.
            if (a_LocalFilePathList.get(i, a_LocalFilePathList) instanceof java.lang.String) {
                if (UploadFile((String) a_LocalFilePathList.get(i, a_LocalFilePathList), a_DestinationFilePathList[i], a_bCheckInAttrList[i], a_CheckInComment)) {
                    llErrorCode = 0;
                } else {
                    llErrorCode = GetLastErrorCode();
                    bResult = false;
                }
                a_ErrorCodeList.put(i, a_ErrorCodeList, "" + llErrorCode);
            } else {
                if (UploadFile((OZBinary) ((NativeJavaObject) a_LocalFilePathList.get(i, a_LocalFilePathList)).unwrap(), a_DestinationFilePathList[i], a_bCheckInAttrList[i], a_CheckInComment)) {
                    llErrorCode = 0;
                } else {
                    llErrorCode = GetLastErrorCode();
                    bResult = false;
                }
                a_ErrorCodeList.put(i, a_ErrorCodeList, "" + llErrorCode);
            }
        }

        return bResult;
    }

    public boolean UploadFile(NativeArray a_LocalFilePathList, String[] a_DestinationFilePathList, NativeArray a_ErrorCodeList, String a_CheckInComment) {

        if (null == a_DestinationFilePathList || a_DestinationFilePathList.length == 0) {
            a_ErrorCodeList.put(0, a_ErrorCodeList, "10606034");
            return false;
        } else if (a_DestinationFilePathList.length != a_LocalFilePathList.getLength()) {
            a_ErrorCodeList.put(0, a_ErrorCodeList, "10606034");
            return false;
        }

        // Every check-in flag defaults to false. The full batch form called below repeats the
        // length checks.
        boolean[] checkInAttrList = new boolean[a_DestinationFilePathList.length];
        Arrays.fill(checkInAttrList, false);

        return UploadFile(a_LocalFilePathList, a_DestinationFilePathList, a_ErrorCodeList, checkInAttrList, a_CheckInComment);
    }

    /**
     * A local file that cannot be opened surfaces as an OZJSRepositoryException built with no
     * arguments, whose code and message are whatever that constructor sets. The local path is also
     * passed to the repository as the source name argument.
     */
    public boolean UploadFile(String a_SourceFilePath, String a_DestinationFilePath, boolean a_bCheckInAttr, String a_CheckInComment) {
        clearLastError();
        boolean bReturn = false;
        InputStream is = null;
        try {
            is = openFileStream(a_SourceFilePath);
            repository.uploadFile(is, a_SourceFilePath, a_DestinationFilePath, a_bCheckInAttr, a_CheckInComment);
            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        } finally {
            StreamUtil.closeQuietly(is);
        }

        return bReturn;
    }

    public boolean UploadFile(String a_SourceFilePath, String a_DestinationFilePath, String a_CheckInComment) {
        return UploadFile(a_SourceFilePath, a_DestinationFilePath, false, a_CheckInComment);
    }

    /**
     * The OZBinary's GetName value is passed as the source name. Its input stream is closed in the
     * finally block whatever the outcome.
     */
    public boolean UploadFile(OZBinary a_SourceFile, String a_DestinationFilePath, boolean a_bCheckInAttr, String a_CheckInComment) {
        clearLastError();
        boolean bReturn = false;
        InputStream is = null;
        try {
            is = a_SourceFile.GetInputStream();
            repository.uploadFile(is, a_SourceFile.GetName(), a_DestinationFilePath, a_bCheckInAttr, a_CheckInComment);
            bReturn = true;

        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        } finally {
            StreamUtil.closeQuietly(is);
        }

        return bReturn;
    }

    /**
     * Uploads with the check-in flag off.
     */
    public boolean UploadFile(OZBinary a_SourceFile, String a_DestinationFilePath, String a_CheckInComment) {
        return UploadFile(a_SourceFile, a_DestinationFilePath, false, a_CheckInComment);
    }

    public boolean CheckIn(NativeArray a_LocalFilePathList, String[] a_RepositoryFilePathList, NativeArray a_ErrorCodeList, boolean[] a_bKeepCheckedOutAttr, String a_CheckInComment) {
        // Only the two path lists are compared. a_bKeepCheckedOutAttr must still have an entry for
        // every path, because the loop indexes it directly.
        if (null == a_RepositoryFilePathList || a_RepositoryFilePathList.length == 0) {
            a_ErrorCodeList.put(0, a_ErrorCodeList, "10606034");
            return false;
        } else if (a_RepositoryFilePathList.length != a_LocalFilePathList.getLength()) {
            a_ErrorCodeList.put(0, a_ErrorCodeList, "10606034");
            return false;
        }

        boolean bResult = true;
        long llErrorCode = 0;

        int iLen = a_RepositoryFilePathList.length;
        for (int i = 0; i < iLen; i++) {
            // Strings and wrapped OZBinary objects may be mixed. Each element's kind picks the
            // file or in-memory CheckIn, and the slot gets "0" or that call's code.
            if (a_LocalFilePathList.get(i, a_LocalFilePathList) instanceof java.lang.String) {
                if (CheckIn((String) a_LocalFilePathList.get(i, a_LocalFilePathList),
                        a_RepositoryFilePathList[i],
                        a_bKeepCheckedOutAttr[i], a_CheckInComment)) {
                    llErrorCode = 0;
                } else {
                    llErrorCode = GetLastErrorCode();
                    bResult = false;
                }
                a_ErrorCodeList.put(i, a_ErrorCodeList, "" + llErrorCode);
            } else {
                if (CheckIn((OZBinary) ((NativeJavaObject) a_LocalFilePathList.get(i, a_LocalFilePathList)).unwrap(),
                        a_RepositoryFilePathList[i],
                        a_bKeepCheckedOutAttr[i], a_CheckInComment)) {
                    llErrorCode = 0;
                } else {
                    llErrorCode = GetLastErrorCode();
                    bResult = false;
                }
                a_ErrorCodeList.put(i, a_ErrorCodeList, "" + llErrorCode);
            }
        }

        return bResult;
    }

    public boolean CheckIn(NativeArray a_LocalFilePathList, String[] a_RepositoryFilePathList, NativeArray a_ErrorCodeList, String a_CheckInComment) {
        if (null == a_RepositoryFilePathList || a_RepositoryFilePathList.length == 0) {
            a_ErrorCodeList.put(0, a_ErrorCodeList, "10606034");
            return false;
        } else if (a_RepositoryFilePathList.length != a_LocalFilePathList.getLength()) {
            a_ErrorCodeList.put(0, a_ErrorCodeList, "10606034");
            return false;
        }

        // Every keep-checked-out flag defaults to false before delegating to the full batch form.
        boolean[] keepCheckedOutAttrList = new boolean[a_RepositoryFilePathList.length];
        Arrays.fill(keepCheckedOutAttrList, false);

        return CheckIn(a_LocalFilePathList, a_RepositoryFilePathList, a_ErrorCodeList, keepCheckedOutAttrList, a_CheckInComment);
    }

    /**
     * Opens the local file, then passes the keep-checked-out flag, destination path, stream and
     * comment to the repository in that order, which differs from uploadFile's argument order. The
     * stream is closed afterwards whether or not the check-in succeeded.
     */
    public boolean CheckIn(String a_SourceFilePath, String a_DestinationFilePath, boolean a_bKeepCheckedOutAttr, String a_CheckInComment) {
        clearLastError();
        boolean bReturn = false;
        InputStream is = null;
        try {
            is = openFileStream(a_SourceFilePath);
            repository.checkIn(a_bKeepCheckedOutAttr, a_DestinationFilePath, is, a_CheckInComment);

            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        } finally {
            StreamUtil.closeQuietly(is);
        }

        return bReturn;
    }

    public boolean CheckIn(String a_SourceFilePath, String a_DestinationFilePath, String a_CheckInComment) {
        return CheckIn(a_SourceFilePath, a_DestinationFilePath, false, a_CheckInComment);
    }

    /**
     * Checks in the OZBinary's content with the same argument order as the file form. Its stream
     * is closed in the finally block.
     */
    public boolean CheckIn(OZBinary a_SourceFile, String a_DestinationFilePath, boolean a_bKeepCheckedOutAttr, String a_CheckInComment) {
        clearLastError();
        boolean bReturn = false;
        InputStream is = null;

        try {
            is = a_SourceFile.GetInputStream();
            repository.checkIn(a_bKeepCheckedOutAttr, a_DestinationFilePath, is, a_CheckInComment);

            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        } finally {
            StreamUtil.closeQuietly(is);
        }

        return bReturn;
    }

    public boolean CheckIn(OZBinary a_SourceFile, String a_DestinationFilePath, String a_CheckInComment) {
        return CheckIn(a_SourceFile, a_DestinationFilePath, false, a_CheckInComment);
    }

    public boolean CheckOut(String[] a_RepositoryFilePathList, NativeArray a_LocalFilePathList, NativeArray a_ErrorCodeList, boolean[] a_bReadOnlyAttrList, String[] a_CheckOutCommendList) {

        // Only the repository and local lists are compared. a_bReadOnlyAttrList needs an entry for
        // each path, while a null comment list is accepted.
        if (null == a_RepositoryFilePathList || a_RepositoryFilePathList.length == 0) {
            a_ErrorCodeList.put(0, a_ErrorCodeList, "10606034");
            return false;
        } else if (a_RepositoryFilePathList.length != a_LocalFilePathList.getLength()) {
            a_ErrorCodeList.put(0, a_ErrorCodeList, "10606034");
            return false;
        }

        boolean bResult = true;
        long llErrorCode = 0;

        int iLen = a_RepositoryFilePathList.length;
        String sCheckOutComment[] = new String[iLen];

        for (int i = 0; i < iLen; i++) {

            // A null list or a null entry becomes an empty comment. For comments {"a", null}, the
            // two calls receive "a" and "".
            if (a_CheckOutCommendList == null || a_CheckOutCommendList[i] == null) {
                sCheckOutComment[i] = "";
            } else {
                sCheckOutComment[i] = a_CheckOutCommendList[i];
            }

            // The kind is tested per element, so local paths and wrapped OZBinary targets may be
            // mixed within one call.
            if (a_LocalFilePathList.get(i, a_LocalFilePathList) instanceof java.lang.String) {
                if (CheckOut(a_RepositoryFilePathList[i], (String) a_LocalFilePathList.get(i, a_LocalFilePathList),
                        a_bReadOnlyAttrList[i], sCheckOutComment[i])) {
                    llErrorCode = 0;
                } else {
                    llErrorCode = GetLastErrorCode();
                    bResult = false;
                }
                a_ErrorCodeList.put(i, a_ErrorCodeList, "" + llErrorCode);
            } else {
                if (CheckOut(a_RepositoryFilePathList[i], (OZBinary) ((NativeJavaObject) a_LocalFilePathList.get(i, a_LocalFilePathList)).unwrap(),
                        a_bReadOnlyAttrList[i], sCheckOutComment[i])) {
                    llErrorCode = 0;
                } else {
                    llErrorCode = GetLastErrorCode();
                    bResult = false;
                }
                a_ErrorCodeList.put(i, a_ErrorCodeList, "" + llErrorCode);
            }
        }

        return bResult;
    }

    public boolean CheckOut(String[] a_RepositoryFilePathList, NativeArray a_LocalFilePathList, NativeArray a_ErrorCodeList, String[] a_CheckOutCommendList) {

        if (null == a_RepositoryFilePathList || a_RepositoryFilePathList.length == 0) {
            a_ErrorCodeList.put(0, a_ErrorCodeList, "10606034");
            return false;
        } else if (a_RepositoryFilePathList.length != a_LocalFilePathList.getLength()) {
            a_ErrorCodeList.put(0, a_ErrorCodeList, "10606034");
            return false;
        }

        // Every read-only flag defaults to false here, while the single-file CheckOut(path, path,
        // comment) and CheckOut(path, path) forms default to true.
        boolean[] bReadOnlyAttrList = new boolean[a_RepositoryFilePathList.length];
        Arrays.fill(bReadOnlyAttrList, false);

        return CheckOut(a_RepositoryFilePathList, a_LocalFilePathList, a_ErrorCodeList, bReadOnlyAttrList, a_CheckOutCommendList);
    }

    /**
     * The repository call receives the local path and flag, and returns a stream. This method
     * writes that stream to a_LocalFilePath only when a_bReadOnly is true, so with false no local
     * file is written here. A null comment is sent as an empty string.
     */
    public boolean CheckOut(String a_RepositoryFilePath, String a_LocalFilePath, boolean a_bReadOnly, String a_CheckOutComment) {
        clearLastError();
        boolean bReturn = false;
        InputStream is = null;
        try {
            is = repository.checkOut(a_RepositoryFilePath, a_LocalFilePath, a_bReadOnly, a_CheckOutComment == null ? "" : a_CheckOutComment);

            if (a_bReadOnly) {
                saveStreamToFile(a_LocalFilePath, is);
            }

            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        } finally {
            StreamUtil.closeQuietly(is);
        }

        return bReturn;
    }

    /**
     * Defaults to read-only, so the content is saved locally by the four-argument form.
     */
    public boolean CheckOut(String a_RepositoryFilePath, String a_LocalFilePath, String a_CheckOutComment) {
        return CheckOut(a_RepositoryFilePath, a_LocalFilePath, true, a_CheckOutComment);
    }

    /**
     * The OZBinary's name is passed where the path form passes the local file path. Its content is
     * filled only in read-only mode, and read errors map to 10606033.
     */
    public boolean CheckOut(String a_RepositoryFilePath, OZBinary a_DestinationFile, boolean a_bReadOnly, String a_CheckOutComment) {
        clearLastError();
        boolean bReturn = false;
        InputStream is = null;
        try {
            is = repository.checkOut(a_RepositoryFilePath, a_DestinationFile.GetName(), a_bReadOnly, a_CheckOutComment == null ? "" : a_CheckOutComment);

            if (a_bReadOnly) {
                a_DestinationFile.ReadFromInputStream(is);
            }

            bReturn = true;
        } catch (IOException ex) {
            setLastError(10606033L, ex.getMessage());
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        } finally {
            // Closed by hand rather than through StreamUtil. A close failure is ignored so that
            // the recorded result stands.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
                is = null;
            }

        }

        return bReturn;
    }

    /**
     * Checks out into an OZBinary with an empty comment.
     */
    public boolean CheckOut(String a_RepositoryFilePath, OZBinary a_DestinationFile, boolean a_bReadOnly) {
        return CheckOut(a_RepositoryFilePath, a_DestinationFile, a_bReadOnly, "");
    }

    /**
     * Defaults to read-only with an empty comment, so the file is written locally.
     */
    public boolean CheckOut(String a_RepositoryFilePath, String a_LocalFilePath) {
        return CheckOut(a_RepositoryFilePath, a_LocalFilePath, true, "");
    }

    /**
     * Uses an empty comment, leaving the read-only choice to the caller.
     */
    public boolean CheckOut(String a_RepositoryFilePath, String a_LocalFilePath, boolean a_bReadOnly) {
        return CheckOut(a_RepositoryFilePath, a_LocalFilePath, a_bReadOnly, "");
    }

    public boolean CheckOut(String[] a_RepositoryFilePathList, NativeArray a_LocalFilePathList, NativeArray a_ErrorCodeList) {
        // Passes a null comment list, which the batch turns into empty comments. Going through the
        // four-argument batch also defaults every read-only flag to false.
        return CheckOut(a_RepositoryFilePathList, a_LocalFilePathList, a_ErrorCodeList, (String[]) null);
    }

    public boolean UndoCheckOut(String[] a_RepositoryFilePathList, NativeArray a_ErrorCodeList, boolean[] a_bDownLoadAttr, NativeArray a_FilePathList) {

        // All three lists must be non-null and non-empty, and they must match in length. Any
        // failure writes "10606034" at index 0 and returns false with nothing undone.
        if (null == a_RepositoryFilePathList || a_RepositoryFilePathList.length == 0) {
            a_ErrorCodeList.put(0, a_ErrorCodeList, "10606034");
            return false;
        }

        if (null == a_bDownLoadAttr || a_bDownLoadAttr.length == 0) {
            a_ErrorCodeList.put(0, a_ErrorCodeList, "10606034");
            return false;
        }

        if (null == a_FilePathList || a_FilePathList.getLength() == 0) {
            a_ErrorCodeList.put(0, a_ErrorCodeList, "10606034");
            return false;
        }

        if (a_RepositoryFilePathList.length != a_bDownLoadAttr.length || a_RepositoryFilePathList.length != a_FilePathList.getLength()) {
            a_ErrorCodeList.put(0, a_ErrorCodeList, "10606034");
            return false;
        }

        int iLen = a_RepositoryFilePathList.length;
        boolean bResult = true;
        long llErrorCode = 0;
        for (int i = 0; i < iLen; i++) {
            a_FilePathList.get(i, a_FilePathList);

            // The local entry's kind is tested per element. A String is used as a file path and
            // anything else is unwrapped as an OZBinary, with a_bDownLoadAttr[i] deciding whether
            // content is written.
            if (a_FilePathList.get(i, a_FilePathList) instanceof java.lang.String) {
                if (UndoCheckOut(a_RepositoryFilePathList[i], a_bDownLoadAttr[i], (String) a_FilePathList.get(i, a_FilePathList))) {
                    llErrorCode = 0;
                } else {
                    llErrorCode = GetLastErrorCode();
                    bResult = false;
                }
                a_ErrorCodeList.put(i, a_ErrorCodeList, "" + llErrorCode);
            } else {
                if (UndoCheckOut(a_RepositoryFilePathList[i], a_bDownLoadAttr[i], (OZBinary) ((NativeJavaObject) a_FilePathList.get(i, a_FilePathList)).unwrap())) {
                    llErrorCode = 0;
                } else {
                    llErrorCode = GetLastErrorCode();
                    bResult = false;
                }
                a_ErrorCodeList.put(i, a_ErrorCodeList, "" + llErrorCode);
            }
        }

        return bResult;
    }

    public boolean UndoCheckOut(String[] a_RepositoryFilePathList, NativeArray a_ErrorCodeList) {
        // Only the path list is checked here; the generated arrays below always match its length.
        if (null == a_RepositoryFilePathList || a_RepositoryFilePathList.length == 0) {
            a_ErrorCodeList.put(0, a_ErrorCodeList, "10606034");
            return false;
        }

        // Undoes checkouts without keeping content. All download flags are false and every local
        // entry is an empty string, which routes each item through the path form without writing a
        // file.
        boolean[] bReadOnlyAttrList = new boolean[a_RepositoryFilePathList.length];
        Arrays.fill(bReadOnlyAttrList, false);

        NativeArray localFilePathList = new NativeArray(a_RepositoryFilePathList.length);
        for (int i = 0; i < a_RepositoryFilePathList.length; i++) {
            localFilePathList.put(i, localFilePathList, "");
        }

        return UndoCheckOut(a_RepositoryFilePathList, a_ErrorCodeList, bReadOnlyAttrList, localFilePathList);
    }

    /**
     * The repository returns a stream for the item's content. Only when a_bDownloadLocalFile is
     * true is it saved to a_LocalFilePath, replacing any file there, and the stream is closed
     * either way.
     */
    public boolean UndoCheckOut(String a_RepositoryFilePath, boolean a_bDownloadLocalFile, String a_LocalFilePath) {
        clearLastError();
        boolean bReturn = false;
        InputStream is = null;

        try {
            is = repository.undoCheckOut(a_RepositoryFilePath, a_bDownloadLocalFile);
            if (a_bDownloadLocalFile) {
                saveStreamToFile(a_LocalFilePath, is);
            }

            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        } finally {
            StreamUtil.closeQuietly(is);
        }

        return bReturn;
    }

    /**
     * Same as the path form, but restored content goes into the OZBinary, and read failures map to
     * 10606033.
     */
    public boolean UndoCheckOut(String a_RepositoryFilePath, boolean a_bDownloadLocalFile, OZBinary a_DestinationFile) {
        clearLastError();
        boolean bReturn = false;
        InputStream is = null;

        try {
            is = repository.undoCheckOut(a_RepositoryFilePath, a_bDownloadLocalFile);
            if (a_bDownloadLocalFile) {
                a_DestinationFile.ReadFromInputStream(is);
            }
            bReturn = true;
        } catch (IOException ex) {
            setLastError(10606033L, ex.getMessage());
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        } finally {
            StreamUtil.closeQuietly(is);
        }

        return bReturn;
    }

    /**
     * Undoes the checkout without saving. The empty path is never opened because the download flag
     * is false.
     */
    public boolean UndoCheckOut(String a_RepositoryFilePath) {
        return UndoCheckOut(a_RepositoryFilePath, false, "");
    }

    /**
     * Returns the empty string on failure. A caller can tell that apart from a real empty result
     * only through GetLastErrorCode.
     */
    public String GetCheckOutFolder(String a_RepositoryFilePath) {
        clearLastError();
        try {
            return repository.getCheckOutFolder(a_RepositoryFilePath);
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return "";
    }

    /**
     * Like GetCheckOutFolder, it returns the empty string on failure.
     */
    public String GetCheckOutUserName(String a_RepositoryFilePath) {
        clearLastError();
        try {
            return repository.getCheckOutUserName(a_RepositoryFilePath);
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return "";
    }

    /**
     * The script passes the new name first, but the repository call takes the parent path first,
     * so the arguments are reordered here.
     */
    public boolean AddCategory(String a_CategoryName, String a_ParentCategoryFilepath, String a_CategoryDescription) {
        clearLastError();
        boolean bReturn = false;
        try {
            repository.addCategory(a_ParentCategoryFilepath, a_CategoryName, a_CategoryDescription);
            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return bReturn;
    }

    public boolean DeleteCategory(String a_ParentCategoryFilepath, String a_CategoryName) {
        clearLastError();
        boolean bReturn = false;
        try {
            repository.deleteCategory(a_ParentCategoryFilepath, a_CategoryName);
            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return bReturn;
    }

    /**
     * Deletes every path with one shared comment and continues past failures. Each index of the
     * error array gets "0" or the failing code. Only a null or empty list is rejected, with
     * "10606034" at index 0.
     */
    public boolean DeleteItems(String[] a_ItemFilepathList, NativeArray a_ErrorCodeList, String a_DeleteComment) {
        if (null == a_ItemFilepathList || a_ItemFilepathList.length == 0) {
            a_ErrorCodeList.put(0, a_ErrorCodeList, "10606034");
            return false;
        }

        boolean bResult = true;
        long llErrorCode = 0;

        int iLen = a_ItemFilepathList.length;
        for (int i = 0; i < iLen; i++) {
            if (DeleteItem(a_ItemFilepathList[i], a_DeleteComment)) {
                llErrorCode = 0;
            } else {
                llErrorCode = GetLastErrorCode();
                bResult = false;
            }
            a_ErrorCodeList.put(i, a_ErrorCodeList, "" + llErrorCode);
        }
        return bResult;

    }

    public boolean DeleteItem(String a_ItemFilepath, String a_DeleteComment) {
        clearLastError();
        boolean bReturn = false;
        try {
            repository.deleteItem(a_ItemFilepath, a_DeleteComment);
            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return bReturn;
    }

    public boolean RenameCategory(String a_ParentCategoryFilepath, String a_CategoryName, String a_NewCategoryName) {
        clearLastError();
        boolean bReturn = false;
        try {
            repository.renameCategory(a_ParentCategoryFilepath, a_CategoryName, a_NewCategoryName);
            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return bReturn;
    }

    public boolean RenameItem(String a_ParentCategoryFilepath, String a_ItemName, String a_NewItemName) {
        clearLastError();
        boolean bReturn = false;
        try {
            repository.renameItem(a_ParentCategoryFilepath, a_ItemName, a_NewItemName);
            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return bReturn;
    }

    /**
     * Fills parallel arrays with one index per history entry. Versions are stored as strings, so 3
     * becomes "3". Check-in times become java.util.Date values built from the long as milliseconds
     * since the epoch. The comment array is optional; with null, comments are skipped.
     */
    public boolean GetHistoryItemList(String a_ItemFilepath, NativeArray a_ItemIDList, NativeArray a_VersionList, NativeArray a_CheckInTimeList, NativeArray a_CheckInUserList, NativeArray a_CheckInCommentList) {
        clearLastError();
        boolean bReturn = false;
        try {
            IOZHistoryInfoList ozHistoryInfoList = repository.getHistoryItemList(a_ItemFilepath);
            int len = ozHistoryInfoList.getSize();
            IOZHistoryInfo ozHistoryInfo;

            for (int i = 0; i < len; i++) {
                ozHistoryInfo = ozHistoryInfoList.getHistoryInfo(i);
                a_ItemIDList.put(i, a_ItemIDList, ozHistoryInfo.getItemID());
                a_VersionList.put(i, a_VersionList, "" + ozHistoryInfo.getHistoryItemVersion());
                a_CheckInTimeList.put(i, a_CheckInTimeList, new Date(ozHistoryInfo.getHistoryCheckInTime()));
                a_CheckInUserList.put(i, a_CheckInUserList, ozHistoryInfo.getHistoryCheckInUser());
                if (null != a_CheckInCommentList) {
                    a_CheckInCommentList.put(i, a_CheckInCommentList, ozHistoryInfo.getHistoryCheckInComment());
                }
            }

            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return bReturn;
    }

    public boolean GetHistoryItemList(String a_ItemFilepath, NativeArray a_ItemIDList, NativeArray a_VersionList, NativeArray a_CheckInTimeList, NativeArray a_CheckInUserList) {
        // Five-array form that skips check-in comments.
        return GetHistoryItemList(a_ItemFilepath, a_ItemIDList, a_VersionList, a_CheckInTimeList, a_CheckInUserList, null);
    }

    /**
     * The version number and comment go to the repository unchanged; there is no local range
     * check.
     */
    public boolean RollbackItem(String a_ItemFilepath, int a_HistoryItemVersion, String a_Comment) {
        clearLastError();
        boolean bReturn = false;
        try {
            repository.rollbackItem(a_ItemFilepath, a_HistoryItemVersion, a_Comment);
            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return bReturn;
    }

    public boolean ClearHistoryItem(String a_ItemFilepath, int a_HistoryItemVersion) {
        clearLastError();
        boolean bReturn = false;
        try {
            repository.clearHistoryItem(a_ItemFilepath, a_HistoryItemVersion);
            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return bReturn;
    }

    public String GetGroupPathOfUser(String a_UserName) {
        clearLastError();
        try {
            return repository.getGroupPathOfUser(a_UserName);
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return "";
    }

    /**
     * Returns early on failure instead of using a result flag. Entries written before an exception
     * remain in the arrays.
     */
    public boolean GetGroupListInGroup(String a_GroupPath, NativeArray a_GroupNameList, NativeArray a_GroupIDList) {
        clearLastError();
        try {
            IOZGroupInfoList ozGroupInfoList = repository.getGroupListInGroup(a_GroupPath);
            int len = ozGroupInfoList.getSize();
            IOZGroupInfo ozGroupInfo;

            for (int i = 0; i < len; i++) {
                ozGroupInfo = ozGroupInfoList.getGroupInfo(i);
                a_GroupNameList.put(i, a_GroupNameList, ozGroupInfo.getGroupName());
                a_GroupIDList.put(i, a_GroupIDList, ozGroupInfo.getGroupID());
            }
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
            return false;
        }

        return true;
    }

    /**
     * Flattens the admin maps of every subgroup into one array with a running index, storing map
     * values, not keys. Two groups with two and one admins fill indices 0 to 2. Within a group,
     * the order follows HashMap iteration and is unspecified.
     */
    public boolean GetGroupAdminListInGroup(String a_GroupPath, NativeArray a_GroupAdminList) {
        clearLastError();
        try {
            IOZGroupInfoList ozGroupInfoList = repository.getGroupListInGroup(a_GroupPath);
            int len = ozGroupInfoList.getSize();
            IOZGroupInfo ozGroupInfo;

            int idx = 0;

            for (int i = 0; i < len; i++) {
                ozGroupInfo = ozGroupInfoList.getGroupInfo(i);
                HashMap adminhash = ozGroupInfo.getGroupAdminList();
                Iterator it = adminhash.keySet().iterator();

                while (it.hasNext()) {
                    // Keys and values are cast to String, so the maps returned by
                    // getGroupAdminList must hold strings.
                    a_GroupAdminList.put(idx++, a_GroupAdminList, (String) adminhash.get((String) it.next()));
                }
            }
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
            return false;
        }

        return true;
    }

    /**
     * Writes name, password and description into three parallel arrays, exactly as the user info
     * objects return them.
     */
    public boolean GetUserListInGroup(String a_GroupPath, NativeArray a_UserNameList, NativeArray a_PasswordList, NativeArray a_UserDescList) {
        clearLastError();
        try {
            IOZUserInfoList ozUserInfoList = repository.getUserListInGroup(a_GroupPath);
            int len = ozUserInfoList.getSize();
            IOZUserInfo ozUserInfo;

            for (int i = 0; i < len; i++) {
                ozUserInfo = ozUserInfoList.getUserInfo(i);
                a_UserNameList.put(i, a_UserNameList, ozUserInfo.getUserName());
                a_PasswordList.put(i, a_PasswordList, ozUserInfo.getPassword());
                a_UserDescList.put(i, a_UserDescList, ozUserInfo.getDesc());
            }
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
            return false;
        }

        return true;
    }

    public boolean CreateGroup(String a_ParentGroupPath, String a_NewGroupName, String a_GroupDesc) {
        clearLastError();
        boolean bReturn = false;
        try {
            repository.createGroup(a_ParentGroupPath, a_NewGroupName, a_GroupDesc);
            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return bReturn;
    }

    public boolean CreateGroup(String a_ParentGroupPath, String a_NewGroupName) {
        // Creates the group with an empty description.
        return CreateGroup(a_ParentGroupPath, a_NewGroupName, "");
    }

    public boolean DeleteGroup(String a_GroupPath) {
        clearLastError();
        boolean bReturn = false;
        try {
            repository.deleteGroup(a_GroupPath);
            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return bReturn;
    }

    public boolean UpdateGroupName(String a_GroupPath, String a_NewGroupName) {
        clearLastError();
        boolean bReturn = false;
        try {
            repository.updateGroupName(a_GroupPath, a_NewGroupName);
            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return bReturn;
    }

    public boolean CreateUser(String a_UserName, String a_UserPassword, String a_GroupPath, String a_UserDesc) {
        clearLastError();
        boolean bReturn = false;
        try {
            repository.createUser(a_UserName, a_UserPassword, a_GroupPath, a_UserDesc);
            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return bReturn;
    }

    public boolean CreateUser(String a_UserName, String a_UserPassword, String a_GroupPath) {
        // Creates the user with an empty description.
        return CreateUser(a_UserName, a_UserPassword, a_GroupPath, "");
    }

    public boolean UpdateUserName(String a_UserName, String a_NewUserName) {
        clearLastError();
        boolean bReturn = false;
        try {
            repository.updateUserName(a_UserName, a_NewUserName);
            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return bReturn;
    }

    /**
     * False covers both a false answer from the repository and a failed call. Only a failed call
     * leaves a nonzero last error code.
     */
    public boolean CheckUserPassword(String a_UserName, String a_UserPassword) {
        clearLastError();
        try {
            return repository.checkUserPassword(a_UserName, a_UserPassword);
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return false;
    }

    public boolean UpdateUserPassword(String a_UserName, String a_CurrentUserPassword, String a_NewUserPassword) {
        clearLastError();
        boolean bReturn = false;
        try {
            repository.updateUserPassword(a_UserName, a_CurrentUserPassword, a_NewUserPassword);
            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return bReturn;
    }

    public boolean UpdateUserDescription(String a_UserName, String a_UserDesc) {
        clearLastError();
        boolean bReturn = false;
        try {
            repository.updateUserDescription(a_UserName, a_UserDesc);
            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return bReturn;
    }

    public boolean DeleteUser(String a_UserName) {
        clearLastError();
        boolean bReturn = false;

        try {
            repository.deleteUser(a_UserName);
            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return bReturn;
    }

    public boolean AddGroupAdmin(String a_GroupName, String a_UserName) {
        clearLastError();
        boolean bReturn = false;

        try {
            repository.addGroupAdmin(a_GroupName, a_UserName);
            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return bReturn;
    }

    public boolean RemoveGroupAdmin(String a_GroupName, String a_UserName) {
        clearLastError();
        boolean bReturn = false;
        try {
            repository.removeGroupAdmin(a_GroupName, a_UserName);
            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return bReturn;
    }

    /**
     * The auth name is converted by accessLevelCode before the query, so an unrecognized name such
     * as "Write" becomes 0. Each group's ID is written into the path array.
     */
    public boolean GetGroupListAuthToItem(String a_ItemPath, String a_AuthString, NativeArray a_GroupNameList, NativeArray a_GroupPathList) {
        clearLastError();
        try {
            byte au = accessLevelCode(a_AuthString);
            IOZGroupInfoList ozGroupInfoList = repository.getGroupListAuthToItem(a_ItemPath, au);
            int len = ozGroupInfoList.getSize();
            IOZGroupInfo ozGroupInfo;

            for (int i = 0; i < len; i++) {
                ozGroupInfo = ozGroupInfoList.getGroupInfo(i);
                a_GroupNameList.put(i, a_GroupNameList, ozGroupInfo.getGroupName());
                a_GroupPathList.put(i, a_GroupPathList, ozGroupInfo.getGroupID());
            }

            return true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return false;
    }

    /**
     * Converts the auth name the same way, then fills the user name, password and description
     * arrays by index.
     */
    public boolean GetUserListAuthToItem(String a_ItemPath, String a_AuthString, NativeArray a_UserNameList, NativeArray a_PasswordList, NativeArray a_UserDescList) {
        clearLastError();
        try {
            byte au = accessLevelCode(a_AuthString);
            IOZUserInfoList ozUserInfoList = repository.getUserListAuthToItem(a_ItemPath, au);
            int len = ozUserInfoList.getSize();
            IOZUserInfo ozUserInfo;

            for (int i = 0; i < len; i++) {
                ozUserInfo = ozUserInfoList.getUserInfo(i);
                a_UserNameList.put(i, a_UserNameList, ozUserInfo.getUserName());
                a_PasswordList.put(i, a_PasswordList, ozUserInfo.getPassword());
                a_UserDescList.put(i, a_UserDescList, ozUserInfo.getDesc());
            }
            return true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return false;
    }

    /**
     * Category counterpart of GetGroupListAuthToItem. Group IDs again fill the path array.
     */
    public boolean GetGroupListAuthToCategory(String a_CategoryPath, String a_AuthString, NativeArray a_GroupNameList, NativeArray a_GroupPathList) {
        clearLastError();
        try {
            byte au = accessLevelCode(a_AuthString);
            IOZGroupInfoList ozGroupInfoList = repository.getGroupListAuthToCategory(a_CategoryPath, au);
            int len = ozGroupInfoList.getSize();
            IOZGroupInfo ozGroupInfo;

            for (int i = 0; i < len; i++) {
                ozGroupInfo = ozGroupInfoList.getGroupInfo(i);
                a_GroupNameList.put(i, a_GroupNameList, ozGroupInfo.getGroupName());
                a_GroupPathList.put(i, a_GroupPathList, ozGroupInfo.getGroupID());
            }

            return true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return false;
    }

    /**
     * Category counterpart of GetUserListAuthToItem, with the same three parallel arrays.
     */
    public boolean GetUserListAuthToCategory(String a_CategoryPath, String a_AuthString, NativeArray a_UserNameList, NativeArray a_PasswordList, NativeArray a_UserDescList) {
        clearLastError();
        try {
            byte au = accessLevelCode(a_AuthString);
            IOZUserInfoList ozUserInfoList = repository.getUserListAuthToCategory(a_CategoryPath, au);
            int len = ozUserInfoList.getSize();
            IOZUserInfo ozUserInfo;

            for (int i = 0; i < len; i++) {
                ozUserInfo = ozUserInfoList.getUserInfo(i);
                a_UserNameList.put(i, a_UserNameList, ozUserInfo.getUserName());
                a_PasswordList.put(i, a_PasswordList, ozUserInfo.getPassword());
                a_UserDescList.put(i, a_UserDescList, ozUserInfo.getDesc());
            }
            return true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return false;
    }

    /**
     * Converts the repository's byte level to a name. "None" is returned both for level 0 and on
     * failure, so check GetLastErrorCode to tell them apart.
     */
    public String GetUserAuthToCategory(String a_CategoryPath, String a_UserName) {
        clearLastError();
        try {
            return accessLevelName(repository.getUserAuthToCategory(a_CategoryPath, a_UserName));
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return "None";
    }

    /**
     * Same conversion and "None" fallback, for a group's level on a category.
     */
    public String GetGroupAuthToCategory(String a_CategoryPath, String a_GroupPath) {
        clearLastError();
        try {
            return accessLevelName(repository.getGroupAuthToCategory(a_CategoryPath, a_GroupPath));
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return "None";
    }

    /**
     * Same conversion and "None" fallback, for a user's level on an item.
     */
    public String GetUserAuthToItem(String a_ItemPath, String a_UserName) {
        clearLastError();
        try {
            return accessLevelName(repository.getUserAuthToItem(a_ItemPath, a_UserName));
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return "None";
    }

    /**
     * Same conversion and "None" fallback, for a group's level on an item.
     */
    public String GetGroupAuthToItem(String a_ItemPath, String a_GroupPath) {
        clearLastError();
        try {
            return accessLevelName(repository.getGroupAuthToItem(a_ItemPath, a_GroupPath));
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return "None";
    }

    /**
     * An unrecognized auth string is sent as level 0, the same code "None" gets, and the
     * repository call still runs.
     */
    public boolean UpdateItemUserAuth(String a_ItemPath, String a_UserPath, String a_AuthString) {
        clearLastError();
        boolean bReturn = false;
        try {
            byte au = accessLevelCode(a_AuthString);
            repository.updateItemUserAuth(a_ItemPath, a_UserPath, au);
            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return bReturn;
    }

    public boolean UpdateItemGroupAuth(String a_ItemPath, String a_GroupPath, String a_AuthString) {
        clearLastError();
        boolean bReturn = false;
        try {
            byte au = accessLevelCode(a_AuthString);
            repository.updateItemGroupAuth(a_ItemPath, a_GroupPath, au);
            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return bReturn;
    }

    public boolean UpdateCategoryUserAuth(String a_CategoryPath, String a_UserPath, String a_AuthString) {
        clearLastError();
        boolean bReturn = false;
        try {
            byte au = accessLevelCode(a_AuthString);
            repository.updateCategoryUserAuth(a_CategoryPath, a_UserPath, au);
            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return bReturn;
    }

    public boolean UpdateCategoryGroupAuth(String a_CategoryPath, String a_GroupPath, String a_AuthString) {
        clearLastError();
        boolean bReturn = false;
        try {
            byte au = accessLevelCode(a_AuthString);
            repository.updateCategoryGroupAuth(a_CategoryPath, a_GroupPath, au);
            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return bReturn;
    }

    /**
     * Index i of both output arrays matches result i. A current-item hit records its ID with
     * version 0, and a history hit records its stored version. A result that is neither leaves
     * index i unset in both arrays.
     */
    public boolean SearchItems(String a_categoryPath, int a_iOption, String a_srchFilename, String a_srchKeyword, String a_srchUsername, String a_srchDateFrom, String a_srchDateTo, NativeArray a_ItemIDList, NativeArray a_VersionList) {
        clearLastError();
        boolean bReturn = false;
        try {
            ISearchResult rs[] = repository.searchItem(a_categoryPath, a_iOption, a_srchFilename, a_srchKeyword, a_srchUsername, a_srchDateFrom, a_srchDateTo);
            int len = rs.length;
            ISearchResult aResult;
            for (int i = 0; i < len; i++) {
                aResult = rs[i];
                if (aResult.isItemInfo()) {
                    a_ItemIDList.put(i, a_ItemIDList, aResult.getItemInfo().getItemID());
                    a_VersionList.put(i, a_VersionList, new Integer(0));
                } else if (aResult.isHistoryInfo()) {
                    a_ItemIDList.put(i, a_ItemIDList, aResult.getHistoryInfo().getItemID());
                    a_VersionList.put(i, a_VersionList, new Integer(aResult.getHistoryInfo().getHistoryItemVersion()));
                }
            }
            bReturn = true;
        } catch (OZJSRepositoryException ex) {
            setLastError(ex.getErrorCode(), ex.getErrorMessage());
        }

        return bReturn;
    }

    /**
     * Wraps the file in a BufferedInputStream. Any failure to open it, including a missing file,
     * is rethrown as a plain OZJSRepositoryException.
     */
    private InputStream openFileStream(String a_filePath) throws OZJSRepositoryException {
        InputStream is = null;

        try {
            is = new BufferedInputStream(new FileInputStream(a_filePath));
        } catch (Exception exp) {
            throw new OZJSRepositoryException();
        }

        return is;
    }

    /**
     * Opening the FileOutputStream creates or truncates the file, so a failure during copying
     * leaves a partial file. Any exception is rethrown as 10606033 with the original message. The
     * output is closed in finally, while the input stays open for the caller to close.
     */
    private void saveStreamToFile(String a_sFilePath, InputStream a_is) throws OZJSRepositoryException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(a_sFilePath);

            copyStream(a_is, fos);
        } catch (Exception ex) {
            throw new OZJSRepositoryException(10606033L, ex.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Copies until read returns -1, in reads of up to 4096 bytes, and returns the total. For 10000
     * bytes delivered in full blocks, the reads give 4096, 4096 and 1808, totalling 10000.
     * saveStreamToFile does not use the count.
     */
    private int copyStream(InputStream a_is, OutputStream a_os) throws IOException {
        byte block[] = new byte[1024 * 4];
        int size;
        int streamSize = 0;

        while (true) {
            if (-1 != (size = a_is.read(block))) {
                a_os.write(block, 0, size);
                streamSize += size;
            } else {
                break;
            }
        }

        return streamSize;
    }

    /**
     * Maps a level by thresholds, so values between the named codes round down. 3 gives "Read", 5
     * and 7 give "ReadWrite", and 0 or any negative byte gives "None".
     */
    private String accessLevelName(byte a_AccessLevel) {
        if (a_AccessLevel >= 4) {
            return "ReadWrite";
        }

        if (a_AccessLevel >= 2) {
            return "Read";
        }

        if (a_AccessLevel >= 1) {
            return "View";
        }

        return "None";
    }

    /**
     * Case-insensitive inverse of accessLevelName. "readwrite" gives 7, which accessLevelName maps
     * back to "ReadWrite". Null or an unknown name gives 0, which maps back to "None".
     */
    private byte accessLevelCode(String a_AccessLevel) {
        if ("ReadWrite".equalsIgnoreCase(a_AccessLevel)) {
            return 7;
        }

        if ("Read".equalsIgnoreCase(a_AccessLevel)) {
            return 2;
        }

        if ("View".equalsIgnoreCase(a_AccessLevel)) {
            return 1;
        }

        return 0;
    }

    /**
     * Ignores its argument and prints a fixed marker to standard output.
     */
    public void test(Object[] paramArray) {
        System.out.println("called Object[]..");
    }

    /**
     * Prints a different marker than the single-array form, so output shows which overload was
     * chosen.
     */
    public void test(Object[] paramArray, NativeArray param) {
        System.out.println("called...");
    }

    /**
     * Prints ".. case 1" for arguments that do not match the String and OZBinary form.
     */
    public void test1(Object param, Object param2) {
        System.out.println(".. case 1");
    }

    /**
     * Prints ".. case 2" when called with a String and an OZBinary.
     */
    public void test1(String param, OZBinary bin) {
        System.out.println(".. case 2");
    }
}
