/*
 * Carries one viewer or scheduler request across the network and, on the receiving side, carries
 * it out. The int type chooses which fields travel. write sends the base header, then the type,
 * then that type's fields in a fixed order, and read takes them back in the same order.
 * fetchMessage then branches on the type into the ViewerService instance returned by
 * getInstance(), puts the result into an OZSCHDResponseSVGViewer as JSON, properties or file
 * content, and writes that response to the output stream. Kinds that start a job make a fresh
 * token; later kinds send a token back in their own token field.
 */
package oz.scheduler.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.rmi.dgc.VMID;
import java.util.ArrayList;
import java.util.List;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.IMessageConst;
import oz.scheduler.export.JsonUtils;
import oz.scheduler.export.ViewerService;
import oz.scheduler.main.OZScheduler;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSCHEDULERVER;

public class OZSCHDRequestSVGViewer extends OZSCHDRequestAbstract implements IMessageConst {
    /** STATIC ATTRIBUTES **********************************************************************************************/
    private static final OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION
            + ".OZSCHDRequestSVGViewer");
    /** GET-SET ********************************************************************************************************/
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** ATTRIBUTES *****************************************************************************************************/
    private String token = "";
    /**
     * Request parameters as JSON text. For SVGVIEWER_NEWFRAME only the "param" entries are parsed
     * out of it here; the other kinds pass the text on to ViewerService as it came.
     */
    private String jsonString;
    /**
     * Second token naming an output file, sent only by SVGVIEWER_GET_EXPORT and
     * SVGVIEWER_GET_PRINT.
     */
    private String exportToken;
    /**
     * Together with hashCode, handed to the ViewerService calls that start a job; it travels only
     * with SVGVIEWER_NEWFRAME and the two scheduler request kinds.
     */
    private String alias;
    /**
     * Travels only with the two property kinds, SVGVIEWER_GET_PROPERTY and SVGVIEWER_SET_PROPERTY.
     */
    private ServerInfo serverInfo;
    /**
     * Passed on only when fetching export output, for SVGVIEWER_GET_EXPORT and
     * GET_SCHEDULER_EXPORT.
     */
    private String charSet;
    /**
     * Sent only by SVGVIEWER_GETMHTPAGE and passed to getMhtPage.
     */
    private String requestURI;
    /**
     * docindex, pagenum, htmlStatus and fileName together address one image for
     * SVGVIEWER_GETIMAGE. They stay text here and go to getImageGzip unparsed.
     */
    private String docindex;
    private String pagenum;
    private String htmlStatus;
    private String fileName;
    private int hashCode;
    /**
     * Optional caller id. When it is non-empty it prefixes the fetchMessage debug line as "[id] ",
     * and it is passed to most ViewerService calls.
     */
    private String processorID;
    /**
     * Number of documents in a scheduler print or export request. write emits exactly this many
     * ozds/params pairs, so it must not exceed the length of either array.
     */
    private int docCnt;
    /**
     * ozds and params are parallel arrays: entry i of each belongs to the same document, and both
     * go together into JsonUtils.buildChildProperties.
     */
    private String[] ozds;
    private String[] params;
    /**
     * Properties to store for SVGVIEWER_SET_PROPERTY; read fills it from the stream right after
     * the ServerInfo.
     */
    private SortProperties property;

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    public SortProperties getProperty() {
        return property;
    }

    public void setProperty(SortProperties property) {
        this.property = property;
    }

    public void setJsonString(String jsonString) {
        this.jsonString = jsonString;
    }

    public String getJsonString() {
        return this.jsonString;
    }

    public void setRequestURI(String requestURI) {
        this.requestURI = requestURI;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setExportToken(String exportToken) {
        this.exportToken = exportToken;
    }

    public void setDocindex(String docindex) {
        this.docindex = docindex;
    }

    public void setPagenum(String pagenum) {
        this.pagenum = pagenum;
    }

    public void setHtmlStatus(String htmlStatus) {
        this.htmlStatus = htmlStatus;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setDocCnt(int docCnt) {
        this.docCnt = docCnt;
    }

    public void setOZDS(String[] ozds) {
        this.ozds = ozds;
    }

    /**
     * Sets the per-document parameter array. Call it together with setOZDS and setDocCnt so that
     * write finds docCnt entries in both arrays.
     */
    public void setParmas(String[] params) {
        this.params = params;
    }

    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

    public void setHashCode(int hashCode) {
        this.hashCode = hashCode;
    }

    public void setProcessorID(String processorID) {
        this.processorID = processorID;
    }

    /** CONSTRUCTORS ***************************************************************************************************/

    public OZSCHDRequestSVGViewer() {
        setClassName("oz.scheduler.cp.message.OZSCHDRequestSVGViewer");
    }

    /** READ/WRITE *****************************************************************************************************/
    @Override
    public void fetchMessage(OZDataOutputStream stream) throws SchedulerException, IOException {
        // Only SchedulerException and IOException are caught at this level. The first is logged
        // and rethrown unchanged; the second is logged and wrapped in a SchedulerException
        // carrying its message.
        try {
            logger.debug("Reading Message is successfully completed");
            // The response echoes the request's version and type. For a type with no case below,
            // these are all it carries.
            OZSCHDResponseSVGViewer resSvgViewer = new OZSCHDResponseSVGViewer();
            resSvgViewer.setVersion(getVersion());
            resSvgViewer.setType(getType());
            // preMsg tags the debug line with the processor id. For example, processorID "p1"
            // gives "[p1] Function Type [...]", while null or empty gives no prefix.
            String preMsg = "";
            if (!StringUtil2.isNullOrEmpty(this.processorID)) {
                preMsg = "[" + this.processorID + "] ";
            }
            // When OZScheduler.getImmediately() is true, every request of this class is refused
            // here, before any ViewerService call and before any response bytes are written.
            if (OZScheduler.getImmediately()) {
                logger.error("Requested service is not supported in this license");
                throw new SchedulerException(270006002, "Requested service is not supported in this license");
            }
            logger.debug(preMsg + "Function Type [" + getTypeName(getType()) + "]");

            // Every branch below uses this one ViewerService instance.
            ViewerService svgViewer = ViewerService.getInstance();

            switch (this.type) {
                case SVGVIEWER_NEWFRAME:
                    // The new token replaces whatever read left in the field and is handed to
                    // startNewFrame. SVGVIEWER_NEWFRAME sends no token on the wire for this
                    // reason.
                    this.token = createToken();
                    try {
                        // The frame starts from an empty SortProperties, with the "param" entries
                        // of jsonString as parameters. Any exception here, checked or not, is
                        // logged and becomes a SchedulerException with the same message.
                        resSvgViewer.setJSONObject(svgViewer.startNewFrame(new SortProperties(),
                            JsonUtils.parseArrayProperties(this.jsonString, "param"), token, alias, hashCode));
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        throw new SchedulerException(20701000, e.getMessage());
                    }
                    break;
                case SVGVIEWER_CHECKSTATUS:
                    // Follow-up kinds use the token read from the stream rather than a fresh one.
                    resSvgViewer.setJSONObject(svgViewer.getDocsStatus(token, this.jsonString, this.processorID));
                    break;
                case SVGVIEWER_GETPAGE:
                    // The page kinds (GETPAGE, GETMHTPAGE, GETPDFPAGE) fill the response through
                    // setContentFromPathWithError, while file downloads use setContentFromPath.
                    resSvgViewer.setContentFromPathWithError(svgViewer.getSvgPage(token, jsonString, this.processorID));
                    break;
                case SVGVIEWER_REQUEST_EXPORT:
                    resSvgViewer.setJSONObject(svgViewer.requestExport(token, this.jsonString, this.processorID));
                    break;
                case SVGVIEWER_CHECK_EXPORT:
                    resSvgViewer.setJSONObject(svgViewer.checkExportStatus(token, this.jsonString));
                    break;
                case SVGVIEWER_GET_EXPORT:
                    // exportToken picks which exported file of the job to return, and charSet is
                    // passed along with it.
                    resSvgViewer.setContentFromPath(svgViewer.getExportedFile(token, exportToken, charSet, this.processorID));
                    break;
                case SVGVIEWER_REQUEST_PRINT:
                    resSvgViewer.setJSONObject(svgViewer.requestPrint(token, this.jsonString, this.processorID));
                    break;
                case SVGVIEWER_CHECK_PRINT:
                    resSvgViewer.setJSONObject(svgViewer.checkPrintStatus(token, this.jsonString));
                    break;
                case SVGVIEWER_GET_PRINT:
                    // Same pattern as SVGVIEWER_GET_EXPORT, but without a charSet.
                    resSvgViewer.setContentFromPath(svgViewer.getPrintedFile(this.token, this.exportToken, this.processorID));
                    break;
                case SVGVIEWER_GET_PROPERTY:
                    // Returns the viewer properties as loadProperties currently gives them.
                    resSvgViewer.setProperty(svgViewer.loadProperties());
                    break;
                case SVGVIEWER_SET_PROPERTY:
                    // Saving comes before the reload, so the response holds the values as they
                    // read back after this save.
                    svgViewer.saveProperties(this.property);
                    resSvgViewer.setProperty(svgViewer.loadProperties());
                    break;
                case REQUEST_SCHEDULER_PRINT:
                    // As with SVGVIEWER_NEWFRAME, a fresh token is made. buildChildProperties
                    // receives it along with the ozds/params pairs that readDocuments filled.
                    this.token = createToken();
                    try {
                        resSvgViewer.setJSONObject(svgViewer.requestSchedulerPrint(new SortProperties(),
                            JsonUtils.buildChildProperties(this.ozds, this.params, token), token, alias, hashCode));
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        throw new SchedulerException(20701000, e.getMessage());
                    }
                    break;
                case CHECK_SCHEDULER_PRINT:
                    // Status is looked up by the token read from the stream, together with
                    // processorID.
                    resSvgViewer.setJSONObject(svgViewer.checkSchedulerPrint(token, this.processorID));
                    break;
                case GET_SCHEDULER_PRINT:
                    // The PDF comes back as file content addressed by the token alone.
                    resSvgViewer.setContentFromPath(svgViewer.getPdfFile(token));
                    break;
                case REQUEST_SCHEDULER_EXPORT:
                    // Same flow as REQUEST_SCHEDULER_PRINT, ending in requestSchedulerExport;
                    // errors are wrapped the same way.
                    this.token = createToken();
                    try {
                        resSvgViewer.setJSONObject(svgViewer.requestSchedulerExport(new SortProperties(),
                            JsonUtils.buildChildProperties(this.ozds, this.params, token), token, alias, hashCode));
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        throw new SchedulerException(20701000, e.getMessage());
                    }
                    break;
                case CHECK_SCHEDULER_EXPORT:
                    resSvgViewer.setJSONObject(svgViewer.checkSchedulerExport(token, this.processorID));
                    break;
                case GET_SCHEDULER_EXPORT:
                    // charSet is passed on when collecting the exported files.
                    resSvgViewer.setContentFromPath(svgViewer.getExportFiles(token, charSet));
                    break;
                case SVGVIEWER_GETMHTPAGE:
                    // The MHT page additionally needs requestURI, which only this kind reads.
                    resSvgViewer.setContentFromPathWithError(svgViewer.getMhtPage(token, this.jsonString, this.requestURI, this.processorID));
                    break;
                case SVGVIEWER_GETIMAGE:
                    // The four image address strings are passed exactly as read.
                    resSvgViewer.setContentFromPath(svgViewer.getImageGzip(this.token, this.htmlStatus, this.docindex,
                            this.pagenum, this.fileName));
                    break;
                case SVGVIEWER_GETPDFPAGE:
                    resSvgViewer.setContentFromPathWithError(svgViewer.getPdfPage(this.token, this.jsonString, this.processorID));
                    break;
                // Unknown types do nothing here, so the response sent holds only version and type.
                default:
                    break;
            }
            // Writing happens only after the switch finishes. An exception above leaves the stream
            // untouched by this method.
            resSvgViewer.write(stream);
            stream.flush();
        } catch (SchedulerException se) {
            logger.error("Exception occured during fetching", se);
            throw se;
        } catch (IOException ie) {
            logger.error("Exception occured during fetching", ie);
            throw new SchedulerException(20701000, ie.getMessage());
        }
    }

    @Override
    public void read(OZDataInputStream stream) throws IOException {
        // Fields are read in exactly the order write emits them for the same type. A change to one
        // side must be mirrored on the other, or every later field is misparsed.
        try {
            super.read(stream);
            // The type follows the base header and decides which fields come next.
            this.type = stream.readInt();
            switch (this.type) {
                // No token arrives here, because fetchMessage creates one for this kind.
                case SVGVIEWER_NEWFRAME:
                    this.jsonString = stream.readString();
                    this.alias = stream.readString();
                    this.hashCode = stream.readInt();
                    this.processorID = stream.readString();
                    break;
                case SVGVIEWER_CHECKSTATUS:
                    this.token = stream.readString();
                    this.jsonString = stream.readString();
                    this.processorID = stream.readString();
                    break;
                case SVGVIEWER_GETPAGE:
                    this.token = stream.readString();
                    this.jsonString = stream.readString();
                    this.processorID = stream.readString();
                    break;
                case SVGVIEWER_REQUEST_EXPORT:
                    this.token = stream.readString();
                    this.jsonString = stream.readString();
                    this.processorID = stream.readString();
                    break;
                case SVGVIEWER_CHECK_EXPORT:
                    this.token = stream.readString();
                    this.jsonString = stream.readString();
                    this.processorID = stream.readString();
                    break;
                // This kind places exportToken and charSet between token and processorID.
                case SVGVIEWER_GET_EXPORT:
                    this.token = stream.readString();
                    this.exportToken = stream.readString();
                    this.charSet = stream.readString();
                    this.processorID = stream.readString();
                    break;
                case SVGVIEWER_REQUEST_PRINT:
                    this.token = stream.readString();
                    this.jsonString = stream.readString();
                    this.processorID = stream.readString();
                    break;
                case SVGVIEWER_CHECK_PRINT:
                    this.token = stream.readString();
                    this.jsonString = stream.readString();
                    this.processorID = stream.readString();
                    break;
                case SVGVIEWER_GET_PRINT:
                    this.token = stream.readString();
                    this.exportToken = stream.readString();
                    this.processorID = stream.readString();
                    break;
                case SVGVIEWER_GET_PROPERTY:
                    // Property kinds carry a ServerInfo, which reads its own fields from the
                    // stream, instead of token and processorID.
                    serverInfo = new ServerInfo();
                    serverInfo.read(stream);
                    break;
                case SVGVIEWER_SET_PROPERTY:
                    serverInfo = new ServerInfo();
                    serverInfo.read(stream);
                    // The properties follow the ServerInfo on the stream.
                    this.property = readProperties(stream);
                    break;
                // Scheduler request kinds send alias, then the document list, then hashCode and
                // processorID. There is no token, since fetchMessage makes one.
                case REQUEST_SCHEDULER_PRINT:
                    this.alias = stream.readString();
                    // Sets docCnt, ozds and params from the stream.
                    readDocuments(stream);
                    this.hashCode = stream.readInt();
                    this.processorID = stream.readString();
                    break;
                case CHECK_SCHEDULER_PRINT:
                    this.token = stream.readString();
                    this.processorID = stream.readString();
                    break;
                case GET_SCHEDULER_PRINT:
                    this.token = stream.readString();
                    this.processorID = stream.readString();
                    break;
                case REQUEST_SCHEDULER_EXPORT:
                    this.alias = stream.readString();
                    readDocuments(stream);
                    this.hashCode = stream.readInt();
                    this.processorID = stream.readString();
                    break;
                case CHECK_SCHEDULER_EXPORT:
                    this.token = stream.readString();
                    this.processorID = stream.readString();
                    break;
                case GET_SCHEDULER_EXPORT:
                    this.token = stream.readString();
                    this.charSet = stream.readString();
                    this.processorID = stream.readString();
                    break;
                case SVGVIEWER_GETMHTPAGE:
                    this.token = stream.readString();
                    this.jsonString = stream.readString();
                    this.requestURI = stream.readString();
                    this.processorID = stream.readString();
                    break;
                // This kind has the longest layout: token, four image address strings, then
                // processorID.
                case SVGVIEWER_GETIMAGE:
                    this.token = stream.readString();
                    this.htmlStatus = stream.readString();
                    this.docindex = stream.readString();
                    this.pagenum = stream.readString();
                    this.fileName = stream.readString();
                    this.processorID = stream.readString();
                    break;
                case SVGVIEWER_GETPDFPAGE:
                    this.token = stream.readString();
                    this.jsonString = stream.readString();
                    this.processorID = stream.readString();
                    break;
                // Unknown types read nothing after the type.
                default:
                    break;
            }
        } catch (IOException ie) {
            logger.error("Error occured during reading Message via network", ie);
            throw ie;
        }
    }

    @Override
    public void write(OZDataOutputStream stream) throws IOException {
        // The header and type go first so the reader can pick the matching branch before any
        // payload.
        super.write(stream);
        stream.writeInt(this.type);

        switch (this.type) {
            case SVGVIEWER_NEWFRAME:
                stream.writeString(this.jsonString);
                stream.writeString(this.alias);
                stream.writeInt(this.hashCode);
                stream.writeString(this.processorID);
                break;
            case SVGVIEWER_CHECKSTATUS:
                stream.writeString(this.token);
                stream.writeString(this.jsonString);
                stream.writeString(this.processorID);
                break;
            case SVGVIEWER_GETPAGE:
                stream.writeString(this.token);
                stream.writeString(this.jsonString);
                stream.writeString(this.processorID);
                break;
            case SVGVIEWER_REQUEST_EXPORT:
                stream.writeString(this.token);
                stream.writeString(this.jsonString);
                stream.writeString(this.processorID);
                break;
            case SVGVIEWER_CHECK_EXPORT:
                stream.writeString(this.token);
                stream.writeString(this.jsonString);
                stream.writeString(this.processorID);
                break;
            case SVGVIEWER_GET_EXPORT:
                stream.writeString(this.token);
                stream.writeString(this.exportToken);
                stream.writeString(this.charSet);
                stream.writeString(this.processorID);
                break;
            case SVGVIEWER_REQUEST_PRINT:
                stream.writeString(this.token);
                stream.writeString(this.jsonString);
                stream.writeString(this.processorID);
                break;
            case SVGVIEWER_CHECK_PRINT:
                stream.writeString(this.token);
                stream.writeString(this.jsonString);
                stream.writeString(this.processorID);
                break;
            case SVGVIEWER_GET_PRINT:
                stream.writeString(this.token);
                stream.writeString(this.exportToken);
                stream.writeString(this.processorID);
                break;
            case SVGVIEWER_GET_PROPERTY:
                // serverInfo must be set before a property kind is written, or this throws
                // NullPointerException.
                this.serverInfo.write(stream);
                break;
            case SVGVIEWER_SET_PROPERTY:
                this.serverInfo.write(stream);
                // The properties follow the ServerInfo, matching readProperties in read.
                writeProperties(stream, this.property);
                break;
            case REQUEST_SCHEDULER_PRINT:
                stream.writeString(this.alias);
                // The count goes out before the pairs, and each pair is ozd then params, the order
                // readDocuments expects. With docCnt 2 the stream holds count, ozd0, param0, ozd1,
                // param1.
                stream.writeInt(this.docCnt);
                for (int i = 0; i < this.docCnt; i++) {
                    stream.writeString(this.ozds[i]);
                    stream.writeString(this.params[i]);
                }
                stream.writeInt(this.hashCode);
                stream.writeString(this.processorID);
                break;
            case CHECK_SCHEDULER_PRINT:
                stream.writeString(this.token);
                stream.writeString(this.processorID);
                break;
            case GET_SCHEDULER_PRINT:
                stream.writeString(this.token);
                stream.writeString(this.processorID);
                break;
            // Same layout as REQUEST_SCHEDULER_PRINT; only the type value differs.
            case REQUEST_SCHEDULER_EXPORT:
                stream.writeString(this.alias);
                stream.writeInt(this.docCnt);
                for (int i = 0; i < this.docCnt; i++) {
                    stream.writeString(this.ozds[i]);
                    stream.writeString(this.params[i]);
                }
                stream.writeInt(this.hashCode);
                stream.writeString(this.processorID);
                break;
            case CHECK_SCHEDULER_EXPORT:
                stream.writeString(this.token);
                stream.writeString(this.processorID);
                break;
            case GET_SCHEDULER_EXPORT:
                stream.writeString(this.token);
                stream.writeString(this.charSet);
                stream.writeString(this.processorID);
                break;
            case SVGVIEWER_GETMHTPAGE:
                stream.writeString(this.token);
                stream.writeString(this.jsonString);
                stream.writeString(this.requestURI);
                stream.writeString(this.processorID);
                break;
            case SVGVIEWER_GETIMAGE:
                stream.writeString(this.token);
                stream.writeString(this.htmlStatus);
                stream.writeString(this.docindex);
                stream.writeString(this.pagenum);
                stream.writeString(this.fileName);
                stream.writeString(this.processorID);
                break;
            case SVGVIEWER_GETPDFPAGE:
                stream.writeString(this.token);
                stream.writeString(this.jsonString);
                stream.writeString(this.processorID);
                break;
            // Other types write only the header and type.
            default:
                break;
        }
    }

    /** OTHER METHODS **************************************************************************************************/
    private void readDocuments(OZDataInputStream stream) throws IOException {
        // Reads the count, rejects a negative one, then reads docCnt pairs. A count of 0 yields
        // two empty arrays.
        this.docCnt = stream.readInt();
        // A negative count would skip the loop and leave empty arrays while docCnt stays negative,
        // so it is refused as a stream error.
        if (this.docCnt < 0) {
            throw new IOException("Invalid document count: " + this.docCnt);
        }
        List<String> ozdList = new ArrayList<String>();
        List<String> paramList = new ArrayList<String>();
        for (int i = 0; i < this.docCnt; i++) {
            ozdList.add(stream.readString());
            paramList.add(stream.readString());
        }
        // toArray with a zero-length array allocates arrays sized to the lists, so both arrays end
        // up exactly docCnt long.
        this.ozds = ozdList.toArray(new String[0]);
        this.params = paramList.toArray(new String[0]);
    }
    // Token = current time in millis followed by the last part of a fresh VMID
    private String createToken() {
        // Only the text after the last colon is kept: for "a:b:c", s2 is "c". With no colon,
        // lastIndexOf gives -1 and substring(0) keeps the whole string.
        String s = new VMID().toString();
        String s2 = s.substring(s.lastIndexOf(":") + 1);
        // The millis value is written in decimal, with s2 appended directly and no separator.
        return System.currentTimeMillis() + s2;
    }
}
