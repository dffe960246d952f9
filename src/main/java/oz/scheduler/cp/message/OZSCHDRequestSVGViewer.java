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
    private String jsonString;
    private String exportToken;
    private String alias;
    private ServerInfo serverInfo;
    private String charSet;
    private String requestURI;
    private String docindex;
    private String pagenum;
    private String htmlStatus;
    private String fileName;
    private int hashCode;
    private String processorID;
    private int docCnt;
    private String[] ozds;
    private String[] params;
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
        try {
            logger.debug("Reading Message is successfully completed");
            OZSCHDResponseSVGViewer resSvgViewer = new OZSCHDResponseSVGViewer();
            resSvgViewer.setVersion(getVersion());
            resSvgViewer.setType(getType());
            String preMsg = "";
            if (!StringUtil2.isNullOrEmpty(this.processorID)) {
                preMsg = "[" + this.processorID + "] ";
            }
            if (OZScheduler.getImmediately()) {
                logger.error("Requested service is not supported in this license");
                throw new SchedulerException(270006002, "Requested service is not supported in this license");
            }
            logger.debug(preMsg + "Function Type [" + getTypeName(getType()) + "]");

            ViewerService svgViewer = ViewerService.getInstance();

            switch (this.type) {
                case 110:
                    this.token = createToken();
                    try {
                        resSvgViewer.setJSONObject(svgViewer.buildJsonWithProperties(new SortProperties(),
                            JsonUtils.parseArrayProperties(this.jsonString, "param"), token, alias, hashCode));
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        throw new SchedulerException(20701000, e.getMessage());
                    }
                    break;
                case 111:
                    resSvgViewer.setJSONObject(svgViewer.getJsonObject(token, this.jsonString, this.processorID));
                    break;
                case 112:
                    resSvgViewer.setContent3(svgViewer.getTable(token, jsonString, this.processorID));
                    break;
                case 113:
                    resSvgViewer.setJSONObject(svgViewer.getJsonByPath(token, this.jsonString, this.processorID));
                    break;
                case 114:
                    resSvgViewer.setJSONObject(svgViewer.getJsonByName(token, this.jsonString));
                    break;
                case 115:
                    resSvgViewer.setContent2(svgViewer.getTableWithPrefix(token, exportToken, charSet, this.processorID));
                    break;
                case 116:
                    resSvgViewer.setJSONObject(svgViewer.getJsonWithOptions(token, this.jsonString, this.processorID));
                    break;
                case 117:
                    resSvgViewer.setJSONObject(svgViewer.getJsonSimple(token, this.jsonString));
                    break;
                case 118:
                    resSvgViewer.setContent2(svgViewer.getTableFiltered(this.token, this.exportToken, this.processorID));
                    break;
                case 119:
                    resSvgViewer.setProperty(svgViewer.loadProperties());
                    break;
                case 120:
                    svgViewer.saveProperties(this.property);
                    resSvgViewer.setProperty(svgViewer.loadProperties());
                    break;
                case 122:
                    this.token = createToken();
                    try {
                        resSvgViewer.setJSONObject(svgViewer.buildJsonWithDefaults(new SortProperties(),
                            JsonUtils.buildChildProperties(this.ozds, this.params, token), token, alias, hashCode));
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        throw new SchedulerException(20701000, e.getMessage());
                    }
                    break;
                case 123:
                    resSvgViewer.setJSONObject(svgViewer.getJsonFromName(token, this.processorID));
                    break;
                case 124:
                    resSvgViewer.setContent2(svgViewer.getTableByName(token));
                    break;
                case 125:
                    this.token = createToken();
                    try {
                        resSvgViewer.setJSONObject(svgViewer.buildJsonAlternate(new SortProperties(),
                            JsonUtils.buildChildProperties(this.ozds, this.params, token), token, alias, hashCode));
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        throw new SchedulerException(20701000, e.getMessage());
                    }
                    break;
                case 126:
                    resSvgViewer.setJSONObject(svgViewer.getJsonWithKey(token, this.processorID));
                    break;
                case 127:
                    resSvgViewer.setContent2(svgViewer.getTableWithKey(token, charSet));
                    break;
                case 128:
                    resSvgViewer.setContent3(svgViewer.getDetailTable(token, this.jsonString, this.requestURI, this.processorID));
                    break;
                case 129:
                    resSvgViewer.setContent2(svgViewer.getTableWide(this.token, this.htmlStatus, this.docindex,
                            this.pagenum, this.fileName));
                    break;
                case 130:
                    resSvgViewer.setContent3(svgViewer.getNamedTable(this.token, this.jsonString, this.processorID));
                    break;
                default:
                    break;
            }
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
        try {
            super.read(stream);
            this.type = stream.readInt();
            switch (this.type) {
                case 110:
                    this.jsonString = stream.readString();
                    this.alias = stream.readString();
                    this.hashCode = stream.readInt();
                    this.processorID = stream.readString();
                    break;
                case 111:
                    this.token = stream.readString();
                    this.jsonString = stream.readString();
                    this.processorID = stream.readString();
                    break;
                case 112:
                    this.token = stream.readString();
                    this.jsonString = stream.readString();
                    this.processorID = stream.readString();
                    break;
                case 113:
                    this.token = stream.readString();
                    this.jsonString = stream.readString();
                    this.processorID = stream.readString();
                    break;
                case 114:
                    this.token = stream.readString();
                    this.jsonString = stream.readString();
                    this.processorID = stream.readString();
                    break;
                case 115:
                    this.token = stream.readString();
                    this.exportToken = stream.readString();
                    this.charSet = stream.readString();
                    this.processorID = stream.readString();
                    break;
                case 116:
                    this.token = stream.readString();
                    this.jsonString = stream.readString();
                    this.processorID = stream.readString();
                    break;
                case 117:
                    this.token = stream.readString();
                    this.jsonString = stream.readString();
                    this.processorID = stream.readString();
                    break;
                case 118:
                    this.token = stream.readString();
                    this.exportToken = stream.readString();
                    this.processorID = stream.readString();
                    break;
                case 119:
                    serverInfo = new ServerInfo();
                    serverInfo.read(stream);
                    break;
                case 120:
                    serverInfo = new ServerInfo();
                    serverInfo.read(stream);
                    this.property = readProperties(stream);
                    break;
                case 122:
                    this.alias = stream.readString();
                    readDocuments(stream);
                    this.hashCode = stream.readInt();
                    this.processorID = stream.readString();
                    break;
                case 123:
                    this.token = stream.readString();
                    this.processorID = stream.readString();
                    break;
                case 124:
                    this.token = stream.readString();
                    this.processorID = stream.readString();
                    break;
                case 125:
                    this.alias = stream.readString();
                    readDocuments(stream);
                    this.hashCode = stream.readInt();
                    this.processorID = stream.readString();
                    break;
                case 126:
                    this.token = stream.readString();
                    this.processorID = stream.readString();
                    break;
                case 127:
                    this.token = stream.readString();
                    this.charSet = stream.readString();
                    this.processorID = stream.readString();
                    break;
                case 128:
                    this.token = stream.readString();
                    this.jsonString = stream.readString();
                    this.requestURI = stream.readString();
                    this.processorID = stream.readString();
                    break;
                case 129:
                    this.token = stream.readString();
                    this.htmlStatus = stream.readString();
                    this.docindex = stream.readString();
                    this.pagenum = stream.readString();
                    this.fileName = stream.readString();
                    this.processorID = stream.readString();
                    break;
                case 130:
                    this.token = stream.readString();
                    this.jsonString = stream.readString();
                    this.processorID = stream.readString();
                    break;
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
        super.write(stream);
        stream.writeInt(this.type);

        switch (this.type) {
            case 110:
                stream.writeString(this.jsonString);
                stream.writeString(this.alias);
                stream.writeInt(this.hashCode);
                stream.writeString(this.processorID);
                break;
            case 111:
                stream.writeString(this.token);
                stream.writeString(this.jsonString);
                stream.writeString(this.processorID);
                break;
            case 112:
                stream.writeString(this.token);
                stream.writeString(this.jsonString);
                stream.writeString(this.processorID);
                break;
            case 113:
                stream.writeString(this.token);
                stream.writeString(this.jsonString);
                stream.writeString(this.processorID);
                break;
            case 114:
                stream.writeString(this.token);
                stream.writeString(this.jsonString);
                stream.writeString(this.processorID);
                break;
            case 115:
                stream.writeString(this.token);
                stream.writeString(this.exportToken);
                stream.writeString(this.charSet);
                stream.writeString(this.processorID);
                break;
            case 116:
                stream.writeString(this.token);
                stream.writeString(this.jsonString);
                stream.writeString(this.processorID);
                break;
            case 117:
                stream.writeString(this.token);
                stream.writeString(this.jsonString);
                stream.writeString(this.processorID);
                break;
            case 118:
                stream.writeString(this.token);
                stream.writeString(this.exportToken);
                stream.writeString(this.processorID);
                break;
            case 119:
                this.serverInfo.write(stream);
                break;
            case 120:
                this.serverInfo.write(stream);
                writeProperties(stream, this.property);
                break;
            case 122:
                stream.writeString(this.alias);
                stream.writeInt(this.docCnt);
                for (int i = 0; i < this.docCnt; i++) {
                    stream.writeString(this.ozds[i]);
                    stream.writeString(this.params[i]);
                }
                stream.writeInt(this.hashCode);
                stream.writeString(this.processorID);
                break;
            case 123:
                stream.writeString(this.token);
                stream.writeString(this.processorID);
                break;
            case 124:
                stream.writeString(this.token);
                stream.writeString(this.processorID);
                break;
            case 125:
                stream.writeString(this.alias);
                stream.writeInt(this.docCnt);
                for (int i = 0; i < this.docCnt; i++) {
                    stream.writeString(this.ozds[i]);
                    stream.writeString(this.params[i]);
                }
                stream.writeInt(this.hashCode);
                stream.writeString(this.processorID);
                break;
            case 126:
                stream.writeString(this.token);
                stream.writeString(this.processorID);
                break;
            case 127:
                stream.writeString(this.token);
                stream.writeString(this.charSet);
                stream.writeString(this.processorID);
                break;
            case 128:
                stream.writeString(this.token);
                stream.writeString(this.jsonString);
                stream.writeString(this.requestURI);
                stream.writeString(this.processorID);
                break;
            case 129:
                stream.writeString(this.token);
                stream.writeString(this.htmlStatus);
                stream.writeString(this.docindex);
                stream.writeString(this.pagenum);
                stream.writeString(this.fileName);
                stream.writeString(this.processorID);
                break;
            case 130:
                stream.writeString(this.token);
                stream.writeString(this.jsonString);
                stream.writeString(this.processorID);
                break;
            default:
                break;
        }
    }

    /** OTHER METHODS **************************************************************************************************/
    private void readDocuments(OZDataInputStream stream) throws IOException {
        this.docCnt = stream.readInt();
        if (this.docCnt < 0) {
            throw new IOException("Invalid document count: " + this.docCnt);
        }
        List<String> ozdList = new ArrayList<String>();
        List<String> paramList = new ArrayList<String>();
        for (int i = 0; i < this.docCnt; i++) {
            ozdList.add(stream.readString());
            paramList.add(stream.readString());
        }
        this.ozds = ozdList.toArray(new String[0]);
        this.params = paramList.toArray(new String[0]);
    }
    // Token = current time in millis followed by the last part of a fresh VMID
    private String createToken() {
        String s = new VMID().toString();
        String s2 = s.substring(s.lastIndexOf(":") + 1);
        String s3 = System.currentTimeMillis() + s2;
        return s3;
    }
}
