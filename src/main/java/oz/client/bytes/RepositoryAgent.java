package oz.client.bytes;

import com.ralreto.util.OZStreamUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.OZException;
import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkRepositoryAPI;
import oz.framework.cp.client.OZServletAPIImpl;
import oz.framework.cp.io.OZDataInputStream;
import oz.util.OZAttributeList;
import oz.util.archive.PathNormalizer;
import oz.util.archive.ProjectArchive;

/**
 * Object Repository util class.
 *
 */
@SuppressWarnings({"deprecation","unchecked","rawtypes"})
public class RepositoryAgent {

    ////////////////////////////////////////////////////////////////
    // Constants
    ////////////////////////////////////////////////////////////////

    /** Invalid location error code */
    public static final int ERR_LOCATION_SYNTAX_INVALID = 12001001;
    /** No action error code */
    public static final int ERR_NO_ACTION = 12001002;
    /** Unknown location source type error code */
    public static final int ERR_UNKNOWN_LOCATION_SOURCE = 12001003;
    /** No file error code */
    public static final int ERR_NO_FILE = 12001004;
    /** I/O error code */
    public static final int ERR_IO_EXCEPTION = 12001005;
    /** Repository access error code*/
    public static final int ERR_REPOSITORY_ACCESS = 12001000;
    public static final int ERR_SECURITY_EXCEPTION = 12001006;

    ////////////////////////////////////////////////////////////////
    // Define Constants
    ////////////////////////////////////////////////////////////////

    /** Null directive type */
    public static final int NULL_DIRECTIVE = -1;

    /** Location is Repository path: "ozp://..." */
    public static final int PROTOCOL_OZP = 0;
    /** Location is HTTP: "http://..." */
    public static final int PROTOCOL_HTTP = 4;
    /** Location is FILE: "file://...." */
    public static final int PROTOCOL_FILE = 5;

    private static final String REPOSITORY_AGENT_SOURCE_PREFIX = "repository_agent.item_fetch_src.args.";

    /** Repository agent type codes */
    private static final int FROM_OZSERVER = 1;
    private static final int FROM_LOCAL = 2;
    private static final int FROM_OZP = 3;
    // FROM_HTTP_DIRECT and FROM_FILE_DIRECT share the values of PROTOCOL_HTTP and PROTOCOL_FILE.
    // That shared value is how fetchBytes routes the direct http and file results of parseUrl.
    private static final int FROM_HTTP_DIRECT = 4;
    private static final int FROM_FILE_DIRECT = 5;

    ////////////////////////////////////////////////////////////////
    // Type definition
    ////////////////////////////////////////////////////////////////

    // AttributeList for repository_agent setting
    OZAttributeList attributes;

    Hashtable cache = null;
    private int agentType;
    private String ozServerHost;
    private int ozServerPort;
    private String ozServletName;
    private String ozpFilePath;
    private String user;
    private String password;
    private String encryptedPassword;
    /** The root folder where repository files have been laid out on local disk. */
    private String localRootPath;

    ////////////////////////////////////////////////////////////////
    // methods
    ////////////////////////////////////////////////////////////////

    /**
     * constructor
     */
    public RepositoryAgent() {
        attributes = new OZAttributeList();
        this.cache = new Hashtable();
    }

    /**
     * Set RepositoryAgent Attributes
     *
     * @param ozpAttributes Attributes for RepositoryAgent
     */
    public void addAttributes(OZAttributeList ozpAttributes) {
        // Every setting is re-read from the merged list after each call.
        attributes.addAttributeList(ozpAttributes);

        // set each properties.
        loadSettings();
    }

    /**
     * load Repository setting from AttributeList
     */
    private void loadSettings() {

        // repository params
        agentType = RepositoryAgent.sourceTypeCode(attributes.get("repository_agent.type"));

        ozServerHost = attributes.get("repository_agent.ozserver.server");
        String str = attributes.get("repository_agent.ozserver.port");
        // A missing port reads as 0. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException out of addAttributes.
        if( str == null ) str = "0";
        ozServerPort = Integer.parseInt(str);
        ozServletName = attributes.get("repository_agent.ozserver.servlet");
        
        localRootPath = attributes.get("repository_agent.local.root_path");

        ozpFilePath = attributes.get("repository_agent.ozp.file_Path");

        user = attributes.get("repository_agent.user");
        password = attributes.get("repository_agent.pass");
        encryptedPassword = attributes.get("repository_agent.pass_encrypted");
    }

    private String getFetchArg(String name) {
        String param_name = REPOSITORY_AGENT_SOURCE_PREFIX + name;
        return attributes.get(param_name);
    }

    ////////////////////////////////////////////////////////////////
    // Define Methods
    ////////////////////////////////////////////////////////////////

    /**
     * Parse URL and setting the ItemLocation
     *
     * @param url String
     * @param location ItemLocation
     *
     * @return int direcive_type
     */
    private int resolveSource(String url, ItemLocation location) throws OZCPException {

        // Parse URL
        int urlType = parseUrl(url, location);

        // Section #1: Parse the URL down to either OZP, file and http explicit. //
        switch (urlType) {
        // parseUrl found no "://", or a single scheme that is neither ozp, http nor file.
        case NULL_DIRECTIVE:
            // Error: Invalid OZURL(long string)
            String messageStr = "Error: invalid OZURL '"+url + "'.\n" +
                "       OZURL must be one of following form.\n"+
                "\n"+
                "          ozp://category/itemname.xxx...\n"+
                "          file://c:\\my_folder\\myfile.xxx\n"+
                "          http://my_web_url\n"+
                "\n";
            throw new OZCPException(ERR_LOCATION_SYNTAX_INVALID, messageStr);

        // Repository-style URLs may be replaced by a configured fetch argument. The replacement is
        // parsed into the same location object and must itself be a repository-style URL.
        case PROTOCOL_OZP:
        case FROM_OZSERVER:
        case FROM_LOCAL:
        case FROM_OZP:

            // a fetch argument configured for this URL replaces it
            String customUrl = getFetchArg(url);
            if (customUrl != null && customUrl.length() != 0) {
                urlType = parseUrl(customUrl, location);
                switch (urlType) {
                case PROTOCOL_OZP:
                case FROM_OZSERVER:
                case FROM_LOCAL:
                case FROM_OZP:
                    url = customUrl;
                    break;
                default:
                    // Error: invalid forced OZURL
                    messageStr = "Error: invalid forced OZURL '"+customUrl + "'.\n" +
                        "       OZURL must be one of following form.\n"+
                        "\n"+
                        "          ozp://category/itemname.xxx...\n"+
                        "          file://c:\\my_folder\\myfile.xxx\n"+
                        "          http://my_web_url\n"+
                        "\n";
                    throw new OZCPException(ERR_LOCATION_SYNTAX_INVALID, messageStr);
                }
            }
            break;

        // Direct http and file URLs are returned without any fetch-argument lookup.
        case FROM_FILE_DIRECT:
        default:
        }
        return urlType;
    }

    /**
     * Create a ItemLocation
     *
     * @param url String
     * @param location ItemLocation
     *
     * @exception OZCPException
     *
     * @return int
     */
    private int parseUrl(String url, ItemLocation location) throws OZCPException {
        int count = 0;

        int[] pos_schemes = new int[10];

        pos_schemes[0] = url.indexOf("://");

        // find every "://" in the URL
        while (pos_schemes[count++] != -1) {
            pos_schemes[count] = url.indexOf("://", pos_schemes[count-1]+3);
        }
        // The loop counts one past the last hit, so after this decrement count equals the number
        // of "://" found.
        count--;

        if (count == 0) {
            // no scheme in the URL
            return NULL_DIRECTIVE;
        }

        String pool_path_string = null;
        // count >= 1 means "://" was found, so the URL has at least three characters here. A
        // single non-ozp scheme is accepted only when it starts with http or file in any case, so
        // "https" also maps to FROM_HTTP_DIRECT. Any URL with two or more "://" takes the else
        // branch, whatever its first scheme.
        if ((count == 1) && (!url.substring(0, 3).equalsIgnoreCase("ozp"))) {
            // if schem does not start with "ozp" ...
            if (url.length() > 4) {
                String schemes = url.substring(0, 4);
                if (schemes.equalsIgnoreCase("http")) {
                    // from internet.
                    return FROM_HTTP_DIRECT;

                } else if (schemes.equalsIgnoreCase("file")) {
                    // from local dir.
                    return FROM_FILE_DIRECT;

                } else {
                    // Error: Invalid URL
                    return NULL_DIRECTIVE;
                }

            } else {
                // Error: Invalid URL
                return NULL_DIRECTIVE;
            }
        } else {
            // Following from OZP or ozpXXX
            pos_schemes[count] = url.length();

            // Section #2: Parse "ozp://..../"  //
            pool_path_string = replaceAll(url.substring(pos_schemes[0]+3, pos_schemes[1]), "\\", "/");

            // Backslashes were already turned into slashes. No slash means the item sits in the
            // root folder "/". Otherwise the folder gets a leading "/", so "a/b.ozr" gives folder
            // "/a" and fileName "b.ozr".
            if (pool_path_string.lastIndexOf("/") == -1) {
                location.folder = "/";
            } else {
                location.folder = pool_path_string.substring(0, pool_path_string.lastIndexOf("/"));
                if (!location.folder.startsWith("/")) {
                    location.folder = "/" + location.folder;
                }
            }
            location.fileName = pool_path_string.substring(pool_path_string.lastIndexOf("/")+1, pool_path_string.length());

            if (count == 1) {
                // Simple form: use the URL. (the URL just contains "ozp://")
                // fill location with default location form params.
                fillLocation(location);
                return agentType;

            } else {
                // Section #3: Parse "ozpXXX://" syntax. //
                // Don't forget we've already parsed out the OZPPOOL part //
                parseDirective(location, url, pos_schemes);
                return sourceTypeCode(location.sourceType);
            }
        }
    }

    private void fillLocation(ItemLocation location) throws OZCPException {

        // Set Location of AttributeList
        String path = null;
        switch (agentType) {
        case FROM_OZSERVER:

            location.sourceType = ItemLocation.FROM_OZSERVER;

            // user, password
            location.user = user;
            location.password = password;

            // Local Path
            location.localRootPath = this.localRootPath;

            // A non-empty servlet name wins over host and port. Only one of the two is copied into
            // the location.
            if ((this.ozServletName != null) && (this.ozServletName.length() != 0)) {
                // Servlet
                location.servletName = this.ozServletName;
            } else {
                // server host and port
                location.host = this.ozServerHost;
                location.port = String.valueOf(this.ozServerPort);
            }

            // set the full location path of current item. caution to path separator.
            if (location.folder.equals("/")) {
                path = location.localRootPath + location.folder + location.fileName;
            } else {
                path = location.localRootPath + location.folder + "\\" + location.fileName;
            }
            location.resolvedPath = replaceAll(path, "/", "\\");

            break;

        case FROM_LOCAL:

            location.sourceType = ItemLocation.FROM_LOCAL;

            location.localRootPath = this.localRootPath;

            // set the full location path of current item.
            if (location.folder.equals("/")) {
                path = location.localRootPath + location.folder + location.fileName;
            } else {
                path = location.localRootPath + location.folder + "\\" + location.fileName;
            }
            location.resolvedPath = replaceAll(path, "/", "\\");

            break;

        case FROM_OZP:

            location.sourceType = ItemLocation.FROM_OZP;
            location.ozpPath = this.ozpFilePath;

            // Set path
            if (location.folder.equals("/")) {
                path = location.ozpPath + "_tmpfolder" + location.folder + location.fileName;
            } else {
                path = location.ozpPath + "_tmpfolder" + location.folder + "/" + location.fileName;
            }
            location.resolvedPath = replaceAll(path.substring(path.indexOf("//")+2, path.length()), "/", "\\");

            break;

        default:
            // Error: Unknwon source type
            throw new OZCPException(ERR_UNKNOWN_LOCATION_SOURCE, "Error: unknwon source type. '"+agentType);
        }
    }

    private void parseDirective(ItemLocation location, String url, int[] pos_schemes) throws OZCPException {
        // Section #3: Parse "ozpXXX://" syntax. //
        // Don't forget we've already parsed out the OZPPOOL part //
        String scheme = url.substring(pos_schemes[1] + 3, pos_schemes[2]);
        String locationString_ = url.substring(pos_schemes[2] + 3, url.length());

        String path;
        if (scheme.equalsIgnoreCase("ozptcp")) {
            // For "user:pw@host:1234" the parts are "user", "pw", "host" and "1234". The user ends
            // at the first ":", the password runs to the first "@", the host runs to the last ":",
            // and the port follows it. The port stays text until openStream parses it.
            String user = locationString_.substring(0, locationString_.indexOf(":"));
            String password = locationString_.substring(locationString_.indexOf(":")+1, (locationString_.indexOf(":")+1)+locationString_.indexOf("@")-user.length()-1);
            String host = locationString_.substring(locationString_.indexOf("@")+1, (locationString_.indexOf("@")+1)+locationString_.lastIndexOf(":")-locationString_.indexOf("@")-1);
            String port = locationString_.substring(locationString_.lastIndexOf(":")+1, locationString_.length());

            location.sourceType = ItemLocation.FROM_OZSERVER;
            location.user = user;
            location.password = password;
            location.host = host;
            location.port = port;

            // Local Path
            location.localRootPath = this.localRootPath;

            // set the full location path of current item.
            if (location.folder.equals("/")) {
                path = location.localRootPath + location.folder + location.fileName;
            } else {
                path = location.localRootPath + location.folder + "\\" + location.fileName;
            }
            location.resolvedPath = replaceAll(path, "/", "\\");

        } else if (scheme.equalsIgnoreCase("ozphttp")) {
            String user = locationString_.substring(0, locationString_.indexOf(":"));
            String password = locationString_.substring(locationString_.indexOf(":")+1, (locationString_.indexOf(":")+1)+locationString_.indexOf("@")-user.length()-1);
            // Everything after the first "@" is the servlet name, which may be a full http URL.
            String servletName = locationString_.substring(locationString_.indexOf("@")+1, locationString_.length());

            location.sourceType = ItemLocation.FROM_OZSERVER;
            location.user = user;
            location.password = password;
            location.servletName = servletName;

            // Local Path
            location.localRootPath = this.localRootPath;

            // set the full location path of current item.
            if (location.folder.equals("/")) {
                path = location.localRootPath + location.folder + location.fileName;
            } else {
                path = location.localRootPath + location.folder + "\\" + location.fileName;
            }
            location.resolvedPath = replaceAll(path, "/", "\\");

        } else if (scheme.equalsIgnoreCase("ozpfile")) {
            location.sourceType = ItemLocation.FROM_OZP;
            location.ozpPath = locationString_;

            // Set path
            if (location.folder.equals("/")) {
                path = location.ozpPath + "_tmpfolder" + location.folder + location.fileName;
            } else{
                path = location.ozpPath + "_tmpfolder" + location.folder + "/" + location.fileName;
            }
            location.resolvedPath = replaceAll(path.substring(path.indexOf("//")+2, path.length()), "/", "\\");

        } else if (scheme.equalsIgnoreCase("ozplocal")) {
            location.sourceType = ItemLocation.FROM_LOCAL;
            location.localRootPath = locationString_;

            // set the full location path of current item.
            if (location.folder.equals("/")) {
                path = location.localRootPath + location.folder + location.fileName;
            } else {
                path = location.localRootPath + location.folder + "\\" + location.fileName;
            }
            location.resolvedPath = replaceAll(path, "/", "\\");

        } else {
            throw new OZCPException(ERR_UNKNOWN_LOCATION_SOURCE,
                    "Error: unknown OZURL repository source directive. '" + url+"' -> '"+scheme+"'");
        }
    }

    /**
     * get file type by file extension.
     *
     * @param fileName item file name.
     *
     * @return odi: 10000, oza: 20000, ozr: 20001, ozc/sdm: 20002, ozf: 20003, ozs/ozd: 20004,
     *         jpg/tiff/tif/gif/png: 30001, bmp: 30002, other: 40000
     */
    public static synchronized int classifyExtension(String fileName) {
        // With no dot, lastIndexOf gives -1, so the whole name is the extension and "README" falls
        // through to 40000. Matching ignores case.
        String ext = fileName.substring(fileName.lastIndexOf(".")+1, fileName.length());

        if        (ext.equalsIgnoreCase("odi"))      {
            return 10000;
        } else if (ext.equalsIgnoreCase("ozr"))      {
            return 20001;
        } else if (ext.equalsIgnoreCase("oza"))      {
            return 20000;
        } else if (ext.equalsIgnoreCase("ozc"))      {
            return 20002;
        } else if (ext.equalsIgnoreCase("sdm"))      {
            return 20002;
        } else if (ext.equalsIgnoreCase("ozf"))      {
            return 20003;
        } else if (ext.equalsIgnoreCase("ozs"))      {
            return 20004;
        } else if (ext.equalsIgnoreCase("ozd"))      {
            return 20004;
        } else if (ext.equalsIgnoreCase("jpg"))      {
            return 30001;
        } else if (ext.equalsIgnoreCase("tiff"))     {
            return 30001;
        } else if (ext.equalsIgnoreCase("tif"))      {
            return 30001;
        } else if (ext.equalsIgnoreCase("gif"))      {
            return 30001;
        } else if (ext.equalsIgnoreCase("png"))      {
            return 30001;
        } else if (ext.equalsIgnoreCase("bmp"))      {
            return 30002;
        } else {
            return 40000;
        }
    }

    // A non-empty servletName selects the servlet constructor; otherwise host and port are used.
    // OZCPException is rethrown unchanged.
    private InputStream openRepositoryStream(String host, int port, String servletName, String user, String password, 
            String fileName, int fileType, String itemFolder, boolean isRefFolder) throws OZCPException {

        try {
            OZFrameworkRepositoryAPI standaloneRepositoryAPI = null;
            if ( (servletName != null) && (servletName.length() != 0)) {
                // servlet name
                standaloneRepositoryAPI = new OZFrameworkRepositoryAPI(servletName, user, password, true);
            } else {
                // port
                standaloneRepositoryAPI = new OZFrameworkRepositoryAPI(host, port, user, password, true);
            }
            
            InputStream in = null;
            if (isRefFolder) {
                in = standaloneRepositoryAPI.getDirectItem(fileName, fileType, itemFolder);
            } else {
                in = standaloneRepositoryAPI.getDirectItem(fileName, fileType, itemFolder);
            }
            return in;
            
        } catch (OZCPException ex) {
            throw ex;
        }
    }

    /**
     * fetch file bytes from location of URL.
     *
     * @param url item file's location URL.
     * @param noCache not used cache.
     *
     * @return item file bytes.
     *
     * @exception OZCPException.
     */
    public byte[] fetchBytes(String url, boolean noCache) throws OZCPException {

        String messageStr = null;

        ItemLocation location = new ItemLocation();
        ByteData bd = getCached(url);
        // The cache is consulted only when noCache is false.
        if (!noCache && bd != null) {
            return bd.bytes;
        }
        byte[] bytes = null;

        switch (resolveSource(url, location)) {
        case NULL_DIRECTIVE:
            break;

        case PROTOCOL_HTTP:
            bytes = fetchUrlBytes(url);
            break;

        case PROTOCOL_FILE:
            File file = openFile(url.substring(7, url.length()));
            bytes = readFileBytes(file);
            break;

        default:
            // get bytes form attributes at default.
            bytes = readBytes(location, true);
            break;
        }

        return bytes;
    }

    /**
     * fetch file bytes from location of URL. using in server
     *
     * @param url item file's location URL.
     * @param noCache not used cache.
     *
     * @return item file bytes.
     *
     * @exception OZCPException.
     */
    public byte[] fetchBytesFromServlet(String url, boolean noCache, 
            OZServletAPIImpl servletAPI, HttpServlet callerServlet, HttpServletRequest request) throws OZCPException {


        String messageStr = null;

        ItemLocation location = new ItemLocation();
        ByteData bd = getCached(url);
        if (!noCache && bd != null) {
            return bd.bytes;
        }
        byte[] bytes = null;

        // Same routing as fetchBytes, except that repository items are read through the caller's
        // servlet API by file name, type and folder instead of openStream.
        switch (resolveSource(url, location)) {
        case NULL_DIRECTIVE:
            break;

        case PROTOCOL_HTTP:
            bytes = fetchUrlBytes(url);
            break;

        case PROTOCOL_FILE:
            File file = openFile(url.substring(7, url.length()));
            bytes = readFileBytes(file);
            break;

        default:
            // get bytes form attributes at default.
            bytes = readBytesFromServlet(location, true, servletAPI, callerServlet, request);
            break;
        }

        return bytes;
    }

    /**
     * read item file bytes from the given location
     *
     * @param location ItemLocation
     * @param noCache not used cache.
     *
     * @return item file bytes.
     *
     * @exception OZCPException.
     */
    public byte[] readBytes(ItemLocation location, boolean noCache) throws OZCPException {
        DataInputStream stream_ = null;

        // The cache key is the location rendered back into a URL by toUrl.
        ByteData byteData = getCached(location.toUrl(this));
        if (!noCache && byteData != null) {
            return byteData.bytes;
        }

        // open InputStream
        try {
            // Opened with zli false, so an ozp-archive location reads from the archive instead of
            // throwing.
            stream_ = this.openStream(location, false, false);

        } catch (OZException ex) {
            // Error: Open Stream
            throw new OZCPException(ERR_REPOSITORY_ACCESS, ex.getMessage());
        }

        byte[] imageBytes = null;
        try {
            // get bytes from InputStream
            imageBytes = stream_.readAllBytes();
            stream_.close(); stream_ = null;

        } catch (IOException ex) {
            // Error: read file bytes from InputStream
            String messageStr = "Failed to read data from DataInputStream;"+ex.getMessage();
            throw new OZCPException(ERR_SECURITY_EXCEPTION, messageStr);
        }

        return imageBytes;
    }

    private byte[] readBytesFromServlet(ItemLocation location, boolean noCache, 
            OZServletAPIImpl servletAPI, HttpServlet callerServlet, HttpServletRequest request) throws OZCPException {

        ByteData byteData = getCached(location.toUrl(this));
        if (!noCache && byteData != null) {
            return byteData.bytes;
        }

        // get bytes from InputStream
        return OZStreamUtil.getBytes( servletAPI.getDirectItem(location.fileName, 
                    classifyExtension(location.fileName), location.folder, callerServlet, request) );
    }
    
    // A location with its own sourceType is opened from its fields, and one without falls back to
    // the agent settings. zli is passed on as the reference-folder flag and is refused for ozp
    // archives.
    public OZDataInputStream openStream(ItemLocation location, boolean zli, boolean existsOnDisk) throws OZException, OZCPException {

        // Open InputStream
        InputStream stream = null;
        // convert item file name to item folder index
        int itemType = classifyExtension(location.fileName);

        if ((location.sourceType != null) && (location.sourceType.length() != 0)) {
            // from Location Attribute.
            String sourceType = location.sourceType;

            if (sourceType.equals(ItemLocation.FROM_OZSERVER)) {
                // from OZ server
                if (location.servletName == null) {
                    // from tcp (server + port)
                    stream = openRepositoryStream(location.host, Integer.parseInt(location.port), "", 
                            location.user, location.password, location.fileName, itemType, location.folder, zli);
                } else {
                    // from http (webserver servlet name)
                    stream = openRepositoryStream("", 0, location.servletName, 
                            location.user, location.password, location.fileName, itemType, location.folder, zli);
                }

                return new OZDataInputStream(stream);

            } else if (sourceType.equals(ItemLocation.FROM_OZP)) {
                // from ozp file
                if (zli) {
                    // ERROR: no action
                    throw new OZCPException(ERR_NO_ACTION, "Error: fetch local odi instance stream is not supported.");

                } else {

                    // get bytes from ozp ozpFilePath
                    ProjectArchive ozpManager = new ProjectArchive();
                    // A new archive object is created and loaded for each item read.
                    ozpManager.load(location.ozpPath);

                    byte[] bytes = ozpManager.readEntry(location.folder, location.fileName);
                    
                    // read bytes as InputStream
                    return new OZDataInputStream(new DataInputStream( new ByteArrayInputStream(bytes) ));
                }

            } else if (sourceType.equals(ItemLocation.FROM_LOCAL)) {
                // from local disk
                String localRootPath_ = "";
                String path = null;

                // if local root path specif-ed.
                if ((location.localRootPath != null) && (location.localRootPath.length() != 0)) {
                    // set the full location path of local item. caution to separator.
                    path = location.localRootPath + "/" + location.getFullPath();
                } else {
                    // do not use local path.
                    path = location.getFullPath();
                }
                // localItemPath rejects a path that resolves outside localRootPath. With no root,
                // the current directory is the limit.
                DataInputStream in = this.openFileStream(localItemPath(location.localRootPath, path));
                return new OZDataInputStream(in);

            } else {
                // Error: Unknwon source type
                String messageStr = "Error: unknwon source type: '"+sourceType+"'";
                throw new OZCPException(ERR_UNKNOWN_LOCATION_SOURCE, messageStr);
            }

        } else {
            // from repository_agent setting. (default).
            switch (agentType) {
            case FROM_OZSERVER:
                try {
                    stream = openRepositoryStream(this.ozServerHost, this.ozServerPort, this.ozServletName,
                            this.user, this.password, location.fileName, itemType, location.folder, zli);
                } catch (OZCPException ex) {
                    // Error: Open Stream
                    throw ex;
                }

                return new OZDataInputStream(stream);

            case FROM_OZP:
                if (this.ozpFilePath == null) {
                    return new OZDataInputStream(stream);
                }

                // get bytes from ozp ozpFilePath
                ProjectArchive ozpManager = new ProjectArchive();
                ozpManager.load(this.ozpFilePath);

                byte[] bytes = ozpManager.readEntry(location.folder, location.fileName);

                // read bytes as InputStream
                DataInputStream in = new DataInputStream( new ByteArrayInputStream(bytes) );

                return new OZDataInputStream(in);

            case FROM_LOCAL:
                // get file's path, dropping a trailing separator of the folder
                String folder_path = location.folder;
                // Trims one trailing "/" or "\" so the join adds a single separator. With root
                // "C:/repo", folder "/a/" gives "C:/repo/a/b.ozr" and folder "/" gives
                // "C:/repo/b.ozr".
                if (folder_path.length() > 0) {
                    String last_char = replaceAll(folder_path.substring(folder_path.length()-1, folder_path.length()), "\\", "/");
                    if (last_char.equals("/")) {
                        folder_path = folder_path.substring(0, folder_path.length()-1);
                    }
                }
                String file_path = localRootPath + folder_path + "/" + location.fileName;

                in = openFileStream(localItemPath(localRootPath, file_path));

                return new OZDataInputStream(in);

            default:
                // Error: Unknwon source type
                String messageStr = "Error: unknwon source type. '"+agentType;
                throw new OZCPException(ERR_UNKNOWN_LOCATION_SOURCE, messageStr);
            }
        }
    }

    // Returns path with "/" turned into "\", after checking that its canonical form lies under the
    // canonical root. Both root and target get a trailing separator, so root "C:\repo" accepts
    // "C:\repo" and "C:\repo\a\b.ozr" but rejects "C:\repo2\x".
    private String localItemPath(String root, String path) throws OZCPException {
        String itemPath = replaceAll(path, "/", "\\");
        try {
            File base = ((root == null) || (root.length() == 0))
                    ? new File("").getAbsoluteFile()
                    : new File(PathNormalizer.normalize(replaceAll(root, "/", "\\")));
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            String target = new File(PathNormalizer.normalize(itemPath)).getCanonicalPath();
            if (!(target + File.separator).startsWith(basePath)) {
                throw new OZCPException(ERR_NO_FILE, "Error: item path is outside the local root path; " + path);
            }
        } catch (IOException ex) {
            // Canonicalisation failures surface as ERR_IO_EXCEPTION, apart from the outside-root
            // ERR_NO_FILE.
            throw new OZCPException(ERR_IO_EXCEPTION, "Fail to resolve item path; " + ex.getMessage());
        }
        return itemPath;
    }

    /**
     * create a full item URL
     *
     * @return String full item URL
     */
    public String buildUrl() {
        String url = "";

        switch (agentType) {
        case FROM_OZSERVER:
            if ((this.ozServletName != null) && (this.ozServletName.length() != 0)) {
                // Servlet
                url += "://ozphttp://" + this.user + ":" + this.password + "@" + this.ozServletName;
            } else {
                // server host and port
                url += "://ozptcp://" + this.user + ":" + this.password + "@" +
                this.ozServerHost + ":" + String.valueOf(this.ozServerPort);
            }
            break;

        case FROM_LOCAL:
            url += "://ozplocal://" + localRootPath;
            break;

        case FROM_OZP:
            url += "://" + "ozpfile" + "://file://" + this.ozpFilePath;
            break;

        default:
        }
        return url;
    }

    /**
     * get agent type by text.
     *
     * @param sourceType
     *
     * @return int
     */
    public static int sourceTypeCode(String sourceType) {
        // A missing or unrecognised name yields FROM_LOCAL, which is also what loadSettings stores
        // when no type is configured. The direct kinds are spelled "FROM_HTTP_DIRECT" and
        // "FROM_FILE_DIRECT", not ItemLocation.FROM_HTTP or FROM_FILE.
        int sourceTypeCode = FROM_LOCAL;

        if (sourceType == null) {
            sourceTypeCode = FROM_LOCAL;
        } else if (sourceType.equals(ItemLocation.FROM_OZSERVER)) {
            sourceTypeCode = FROM_OZSERVER;
        } else if (sourceType.equals(ItemLocation.FROM_LOCAL)) {
            sourceTypeCode = FROM_LOCAL;
        } else if (sourceType.equals(ItemLocation.FROM_OZP)) {
            sourceTypeCode = FROM_OZP;
        } else if (sourceType.equals("FROM_HTTP_DIRECT")) {
            sourceTypeCode = FROM_HTTP_DIRECT;
        } else if (sourceType.equals("FROM_FILE_DIRECT")) {
            sourceTypeCode = FROM_FILE_DIRECT;
        }

        return sourceTypeCode;
    }

    ////////////////////////////////////////////////////////////////
    // java.io classes methods
    ////////////////////////////////////////////////////////////////

    /**
     * open a item file as File object.
     *
     * @param path file path.
     *
     * @return File object.
     *
     * @exception OZCPException.
     */
    public File openFile(String path) throws OZCPException {
        File file = null;

        // new File(null) throws NullPointerException, which is reported as ERR_NO_FILE.
        try { // handling if path has null text
            file = new File(path);

            if (file.exists() == false) {
                throw new OZCPException(ERR_NO_FILE, "Error: File could not be opened; "+path);
            }

        } catch (NullPointerException ex) {
            throw new OZCPException(ERR_NO_FILE, "Error: File path string is empty; "+ex.getMessage());
        }

        return file;
    }

    /**
     * read item file as byte[].
     *
     * @param file item file.
     *
     * @return byte[] of item file.
     *
     * @exception OZCPException.
     */
    public byte[] readFileBytes(File file) throws OZCPException {
        byte[] bytes = null;

        try {
            FileInputStream in = new FileInputStream(file);
            int len = (int) file.length();

            bytes = new byte[len];
            in.read(bytes, 0, len);
            in.close(); in = null;

        } catch (IOException ex) {
            throw new OZCPException(ERR_REPOSITORY_ACCESS, ex.getMessage());
        } catch (Exception ex) {
            throw new OZCPException(ERR_REPOSITORY_ACCESS, ex.getMessage());
        }

        return bytes;
    }

    /**
     * open Item as DataInputStream.
     *
     * @param path file path.
     *
     * @return DataInputStream object.
     *
     * @exception OZCPException.
     */
    public DataInputStream openFileStream(String path) throws OZCPException {

        try {
            // Null or empty paths skip normalisation.
            if ((path != null) && (path.length() != 0)) {
                path = PathNormalizer.normalize(path);
            }

            return new DataInputStream(new FileInputStream(new File(path).getAbsolutePath()));

        } catch (FileNotFoundException ex) {
            String messageStr = "Can't find file; "+ex.getMessage();
            throw new OZCPException(ERR_NO_FILE, messageStr);
        }
    }

    ////////////////////////////////////////////////////////////////
    // java.net classes methods
    ////////////////////////////////////////////////////////////////

    /**
     * Fetch item file byte[] from URL String path.
     *
     * @param urlStr item file url.
     *
     * @return byte[] item file bytes.
     *
     * @exception OZCPException.
     */
    public byte[] fetchUrlBytes(String urlStr) throws OZCPException {
        byte[] bytes = null;
        URLConnection connection = null;

        try {
            // create URL connection
            URL url = new URL(urlStr);
            connection = url.openConnection();

        } catch (MalformedURLException ex) {
            String messageStr = "Malformed URL Exception :  " + urlStr+";"+ex.getMessage();
            throw new OZCPException(ERR_REPOSITORY_ACCESS, messageStr);

        } catch (IOException ex) {
            String messageStr = "Fail to open Connection :  " + urlStr+";"+ex.getMessage();
            throw new OZCPException(ERR_IO_EXCEPTION, messageStr);
        }
        // getContentLength is -1 when the length is unknown. The array then starts empty and is
        // replaced by readAllBytes; otherwise readFully fills exactly that many bytes.
        bytes = new byte[Math.max(connection.getContentLength(), 0)];

        try {
            // read bytes from connection
            DataInputStream in = new DataInputStream(connection.getInputStream());
            if (connection.getContentLength() < 0) bytes = in.readAllBytes(); else in.readFully(bytes);
            in.close(); in = null;

        } catch (IOException ex) {
            // Error: read file bytes from InputStream
            String messageStr = "Fail to read data from "+urlStr+" InputStream ;"+ex.getMessage();
            throw new OZCPException(ERR_SECURITY_EXCEPTION, messageStr);
        }

        return bytes;
    }

    ////////////////////////////////////////////////////////////////
    // java.lang.String classes methods
    ////////////////////////////////////////////////////////////////

    public ByteData getCached(String url) {

        ByteData bd = (ByteData)this.cache.get(url);
        if (bd != null) {
            return bd;
        }

        return null;
    }   

    /**
     * Replaces every occurrence of a match string in a text.
     *
     * @param _target_string text
     * @param _match string to search for
     * @param _replace replacement string
     *
     * @return result.
     */
    public String replaceAll(String _target_string, String _match, String _replace) {
        // Literal, non-regex replacement, so callers can pass a bare backslash, which
        // String.replaceAll would reject as a pattern. _match must be non-empty, since an empty
        // match is found at index 0 on each pass and the remaining text never shrinks.
        int pos = 0;
        String match = new String(_match);
        String replace = new String(_replace);
        String target_string = new String(_target_string);
        StringBuffer result = new StringBuffer();

        while (target_string.length() != 0) {
            // search "match" string
            pos = (target_string.indexOf(match));

            if (pos == -1) {
                // no match string founded.
                result.append(target_string);
                break;
            }

            int next_pos = pos+match.length();
            String tmp = target_string.substring(0, pos);
            result.append(tmp);
            result.append(replace);

            target_string = target_string.substring(next_pos);
        }
        return new String(result);
    }
}
