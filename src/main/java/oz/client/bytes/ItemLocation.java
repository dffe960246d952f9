package oz.client.bytes;

/**
 * One item's address: the parsed folder and file name, plus the fields used by its FROM_* source
 * kind. The FROM_* strings are the values RepositoryAgent.sourceTypeCode compares against.
 */
public class ItemLocation {
    /* Item source types  */
    public static final String FROM_LOCAL = "FROM_LOCAL";
    public static final String FROM_OZSERVER = "FROM_OZSERVER";
    public static final String FROM_OZP = "FROM_OZP";
    public static final String FROM_HTTP = "FROM_HTTP";
    public static final String FROM_FILE = "FROM_FILE";
    /** The resolved full location path of current item */
    public String resolvedPath;
    /** item type source type */
    public String sourceType;
    /** for server location */
    public String user;
    public String password;
    public String host;
    public String port;
    public String servletName;
    /** for ozp location */
    public String ozpPath;
    /** for location */
    public String folder;
    public String fileName;
    /** for localPath */
    public String localRootPath;

    //////////////////
    // Methods
    //////////////////

    /**
     * Gets the full item path
     *
     * @return the full item path
     */
    public String getFullPath() {
        // The root folder "/" is left out to avoid a doubled slash. Folder "/" gives "b.ozr", and
        // folder "/a" gives "/a/b.ozr".
        if(this.folder.equals("/")) {
            return this.fileName;
        }
        return this.folder + "/" + this.fileName;
    }

    /**
     * create a full item url from location info.
     *
     * @return String full item url.
     */
    public String toUrl(RepositoryAgent agent) {

        // Requires sourceType to be set. For http and file sources, servletName holds the whole
        // URL and is returned as is.
        if((this.sourceType.equals(ItemLocation.FROM_HTTP)) ||
                (this.sourceType.equals(ItemLocation.FROM_FILE))) {

            return this.servletName;
        }

        String url = "ozp://" + getFullPath();

        if(this.sourceType.equals(ItemLocation.FROM_LOCAL)) {
            url += "://ozplocal://" + this.localRootPath;

        } else if(this.sourceType.equals(ItemLocation.FROM_OZSERVER)) {
            // add server params
            if(this.servletName == null) {
                url += "://ozptcp://" + this.user + ":" + this.password + "@" +
                        this.host + ":" + this.port;
            } else {
                url += "://ozphttp://" + this.user + ":" + this.password + "@" + this.servletName ;
            }

        } else if(this.sourceType.equals(ItemLocation.FROM_OZP)) {
            //  add ozp file info.
            url += "://ozpfile://file://" + this.ozpPath;

        } else if(agent != null) {
            // no source info. use Attribute's param.
            url += agent.buildUrl();
        }
        return url;
    }
}
