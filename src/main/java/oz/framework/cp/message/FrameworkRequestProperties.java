/*
 * Carries administrative requests that change server configuration: global property sets, data
 * source definitions, the security policy, external modules, client-pool aliases, mail
 * configurations and SVG viewer aliases. read and write must match field for field. Each sends the
 * environment and an int type code, then a payload whose layout depends on that type. fetchMessage
 * runs after read and switches on the same type. It hands the payload fields to one of the
 * ResourceManager's managers and then writes a FrameworkResponseProperties that carries the same
 * type and the environment. The attribute list for every add and modify case travels in the one
 * mailConfig field, whatever the target.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.datasource.DataSourceManager;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.framework.policy.SecurityPolicy;
import oz.framework.scheduler.SchedulerException;
import oz.server.ResourceManager;
import oz.util.OZAttributeList;
import oz.util.SortProperties;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;

/*******************************************************************************
 * Title	     : Request Message Related to MailConfig,DataSourceManager,UDLManager
 * Module		 : oz.framework.cp <br>
 * Remark		 : MailConfig, DataSource, Security Policy, External Module, SAP alias, SVGViewer<br> 
 ******************************************************************************/
public class FrameworkRequestProperties extends OZCPRequestAbstract implements OZFrameworkConst {
	
    /* formatter:off */ 
    protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".FrameworkRequestParameterCM");
    
    /**
     * Each payload field below is filled by read only for the request types that use it; the
     * others stay at whatever they held, null on a fresh instance.
     */
    private String datasourceName;
    private String targetDatasourceName;
    private String datasourceVendor;
    private String externalModuleName;
    private String modifiedExternalModuleName;
    private String mailAlias;
    private String modifiedMailAlias;
    /**
     * Holds the alias name for both the ADD/MODIFY/REMOVE_SAP_ALIAS and the SVG viewer alias
     * cases.
     */
    private String sapAliasName;
    private String sapAliasType;
    /**
     * Shared by MODIFY_SAP_ALIAS and MODIFY_SVGVIEWER_ALIAS as the second name after sapAliasName.
     */
    private String targetAliasName;
    
    /**
     * Key/value payload of SET_UDL_PROPERTY and SET_USL_PROPERTY.
     */
    private Properties properties;
    /**
     * Payload of SECURE_POLICY_SAVE, moved with StreamUtil's property reader and writer.
     */
    private SortProperties sortProperties;
    /**
     * Attribute list for every ADD and MODIFY case: data sources, external modules, client pools,
     * mail and SVG viewer aliases.
     */
    private OZAttributeList mailConfig;
    
    /**
     * write sends these fields as they stand, so for ADD_MAIL and MODIFY_MAIL they must be set
     * before write is called.
     */
    public void setMailAlias(String mailAlias) {
		this.mailAlias = mailAlias;
	}
    
	public void setModifiedMailAlias(String modifiedMailAlias) {
		this.modifiedMailAlias = modifiedMailAlias;
	}
    
	public void setMailConfig(OZAttributeList mailConfig) {
		this.mailConfig = mailConfig;
	}

    /**
     * Constructor
     */
    public FrameworkRequestProperties() {
        // write sends this name first, ahead of the environment and type.
        setClassName("oz.framework.cp.message.FrameworkRequestProperties");
    }

    /**
     * Read request from network
     */
    public void read(OZDataInputStream in) throws IOException {
        // The order here is environment, then type, then payload, matching write after the class
        // name that write puts first.
        env.read(in);
        setType(in.readInt());

        // Types not listed, such as the GET_* requests, have no payload beyond environment and
        // type, and the switch has no default, so nothing more is read for them.
        switch (getType()) {
        case SET_UDL_PROPERTY:
        case SET_USL_PROPERTY:
        /*
            Global properties
            properties - Properties
        */
            properties = new Properties();
            // A count is followed by that many key/value string pairs. A repeated key overwrites
            // the earlier one, so with count 3 and keys a, b, a the map ends with size 2 and the
            // log shows "properties;2".
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                properties.put(in.readString(), in.readString());
            }
            // Only the entry count goes into serviceParameter, not the values.
            serviceParameter.append("properties;" + properties.size() );
            break;
        //Data Source
        case ADD_DATASOURCE :
        /*
            Add DataSource
            datasourceName - String
            datasourceVendor - String
            properties - OZAttributeList
        */
        	datasourceName = in.readString();
            datasourceVendor = in.readString();
            // A fresh list is created and then filled from the stream by its own read, which pairs
            // with mailConfig.write in write.
            mailConfig = new OZAttributeList();
            mailConfig.read(in);
            serviceParameter.append("datasource name;" + datasourceName + ",datasource vendor;"
                    + datasourceVendor + ",properties;" + mailConfig.count());
            break;
        case MODIFY_DATASOURCE :
        /*
            Modify DataSource
            datasourceName - String
            targetDatasourceName - String
            datasourceVendor - String
            properties - OZAttributeList
        */
        	datasourceName = in.readString();
        	// The order is name, then target name, then vendor, and it must match write.
        	targetDatasourceName = in.readString();
            datasourceVendor = in.readString();
            mailConfig = new OZAttributeList();
            mailConfig.read(in);
            serviceParameter.append("datasource name;" + datasourceName +",target datasource name" + targetDatasourceName+ ",datasource vendor;"
                    + datasourceVendor + ",properties;" + mailConfig.count());
            break;
        case REMOVE_DATASOURCE :
        /*
            Remove DataSource
            datasourceName - String
        */
        	datasourceName = in.readString();
            serviceParameter.append("datasource name;" + datasourceName);
            break;
        case SECURE_POLICY_SAVE :
        /*
            Security Policy Config
            properties - SortProperties
        */
            sortProperties = StreamUtil.readProperties(in);
            break;
            
        // external module
        case ADD_EXTERNAL_MODULE:
        /*
			Add External Module
			externalModuleName - String
            properties - OZAttributeList
         */
        	externalModuleName = in.readString();
            mailConfig = new OZAttributeList();
            mailConfig.read(in);
            serviceParameter.append("external module name;" + externalModuleName
                    + ",properties;" + mailConfig.count());
            break;
        case MODIFY_EXTERNAL_MODULE:
        /*
			Change External Module
			externalModuleName - String
			modifiedExternalModuleName - String
            properties - OZAttributeList
         */
        	externalModuleName = in.readString();
        	modifiedExternalModuleName = in.readString();
            mailConfig = new OZAttributeList();
            mailConfig.read(in);
            serviceParameter.append("external module name;" + externalModuleName
            		+ ",modified external module name;" + modifiedExternalModuleName
                    + ",properties;" + mailConfig.count());
            break;
        case REMOVE_EXTERNAL_MODULE:
        /*
			Remove External Module
			externalModuleName - String
         */
        	externalModuleName = in.readString();
            serviceParameter.append("external module name;" + externalModuleName);
            break;
        	
        // SAP alias
        case ADD_SAP_ALIAS:
        /*
			Add SAP Client Pool
			sapAliasName - String
			sapAliasType - String
            properties - OZAttributeList
         */
        	sapAliasName = in.readString();
        	// The alias name comes before the type string; write sends them in the same order.
        	sapAliasType = in.readString();
            mailConfig = new OZAttributeList();
            mailConfig.read(in);
            serviceParameter.append("SAP alias name;" + sapAliasName
            		+",type;" + sapAliasType
                    + ",properties;" + mailConfig.count());
            break;
        case MODIFY_SAP_ALIAS:
        /*
			Modify SAP Client Pool
			sapAliasName - String
			targetAliasName - String
			sapAliasType - String
            properties - OZAttributeList
         */
        	sapAliasName = in.readString();
        	// The order is alias name, target alias name, then type.
        	targetAliasName = in.readString();
        	sapAliasType = in.readString();
            mailConfig = new OZAttributeList();
            mailConfig.read(in);
            serviceParameter.append("SAP alias name;" + sapAliasName
            		+",target alias name" + targetAliasName
            		+",type;" + sapAliasType
                    + ",properties;" + mailConfig.count());
            break;
        case REMOVE_SAP_ALIAS:
        /*
			Remove SAP Client Pool
			sapAliasName - String
         */
        	sapAliasName = in.readString();
            serviceParameter.append("SAP remove alias name;" + sapAliasName);
            break;
		case ADD_MAIL:
			// Same layout as an external module add: a name followed by the attribute list.
			mailAlias = in.readString();
			mailConfig = new OZAttributeList();
			mailConfig.read(in);
			serviceParameter.append("mail config name;" + mailAlias);
            serviceParameter.append(",properties;" + mailConfig.count());
			break;
		case MODIFY_MAIL:
			mailAlias = in.readString();
			// The current alias is read first, then the new alias.
			modifiedMailAlias = in.readString();
			mailConfig = new OZAttributeList();
			mailConfig.read(in);
			serviceParameter.append("mail config name;" + mailAlias);
			serviceParameter.append(",new mail config name;" + modifiedMailAlias);
            serviceParameter.append(",properties;" + mailConfig.count());
			break;
		case REMOVE_MAIL:
			mailAlias = in.readString();
			serviceParameter.append("mail config name;" + mailAlias);
			break;
        // SVGViewer
        case ADD_SVGVIEWER_ALIAS:
        /*
			Add SVGViewer alias
			sapAliasName - String
            properties - OZAttributeList
         */
        	sapAliasName = in.readString();
            mailConfig = new OZAttributeList();
            mailConfig.read(in);
            serviceParameter.append("SVGVIEWER alias name;" + sapAliasName
            		+",type;" + sapAliasType
                    + ",properties;" + mailConfig.count());
            break;
        case MODIFY_SVGVIEWER_ALIAS:
        /*
			Modify SVGViewer alias
			sapAliasName - String
			targetAliasName - String
            properties - OZAttributeList
         */
        	sapAliasName = in.readString();
        	// The second name goes into targetAliasName, the field MODIFY_SAP_ALIAS also uses.
        	targetAliasName = in.readString();
            mailConfig = new OZAttributeList();
            mailConfig.read(in);
            serviceParameter.append("SVGVIEWER alias name;" + sapAliasName
            		+",target alias name" + targetAliasName
                    + ",properties;" + mailConfig.count());
            break;
        case REMOVE_SVGVIEWER_ALIAS:
        /*
			Remove SVGViewer alias
			sapAliasName - String
         */
        	sapAliasName = in.readString();
            serviceParameter.append("SVGVIEWER remove alias name;" + sapAliasName);
            break;
        }

    }

    /**
     * Write request to network
     */
    public void write(OZDataOutputStream out) throws IOException {

        //Class name
        out.writeString(this.getClassName());
        // The class name goes first, then the environment; read expects the environment at the
        // point where it starts.
        env.write(out);

        //Type
        out.writeInt(getType());
        switch (getType()) {
        case SET_USL_PROPERTY:
        case SET_UDL_PROPERTY:
            // The size is written before the pairs. size counts only the map's own entries, while
            // propertyNames also walks any defaults, so the count matches the pairs sent only for
            // a Properties without defaults, like the one read builds.
            Enumeration en = properties.propertyNames();
            out.writeInt(properties.size());
            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();
                out.writeString(key);
                out.writeString(properties.getProperty(key));
            }
            break;
       //Data Source
        case ADD_DATASOURCE :
        	out.writeString(datasourceName);
            out.writeString(datasourceVendor);
            // This is the counterpart of mailConfig.read in read, so mailConfig must be non-null
            // for every ADD and MODIFY type.
            mailConfig.write(out);
            break;
        case MODIFY_DATASOURCE :
        	out.writeString(datasourceName);
        	out.writeString(targetDatasourceName);
            out.writeString(datasourceVendor);
            mailConfig.write(out);
            break;
        case REMOVE_DATASOURCE :
        	out.writeString(datasourceName);
            break;
        case SECURE_POLICY_SAVE:
            // Pairs with StreamUtil.readProperties in read.
            StreamUtil.writeProperties(out, sortProperties);
            break;        
        // external module
        case ADD_EXTERNAL_MODULE:
        	out.writeString(externalModuleName);
        	mailConfig.write(out);
            break;
        case MODIFY_EXTERNAL_MODULE:
        	out.writeString(externalModuleName);
        	out.writeString(modifiedExternalModuleName);
        	mailConfig.write(out);
        	break;
        case REMOVE_EXTERNAL_MODULE:
        	out.writeString(externalModuleName);
        	break;

        // SAP alias
		case ADD_SAP_ALIAS:
			// The name and then the type, in the same order read uses for ADD_SAP_ALIAS.
			out.writeString(sapAliasName);
        	out.writeString(sapAliasType);
        	mailConfig.write(out);
        	break;
		case MODIFY_SAP_ALIAS:
			out.writeString(sapAliasName);
			out.writeString(targetAliasName);
        	out.writeString(sapAliasType);
        	mailConfig.write(out);
        	break;
		case REMOVE_SAP_ALIAS:
			out.writeString(sapAliasName);
			break;
		case ADD_MAIL:
			out.writeString(mailAlias);
			mailConfig.write(out);
			break;
		case MODIFY_MAIL:
			out.writeString(mailAlias);
			out.writeString(modifiedMailAlias);
			mailConfig.write(out);
			break;
		case REMOVE_MAIL:
			out.writeString(mailAlias);
			break;
			
        // SVGViewer
        case ADD_SVGVIEWER_ALIAS:
        	// Only the alias name and the list are sent, with no type string, matching read for
        	// ADD_SVGVIEWER_ALIAS.
        	out.writeString(sapAliasName);
        	mailConfig.write(out);
        	break;
        case MODIFY_SVGVIEWER_ALIAS:
        	out.writeString(sapAliasName);
        	out.writeString(targetAliasName);
        	mailConfig.write(out);
        	break;
        case REMOVE_SVGVIEWER_ALIAS:
        	out.writeString(sapAliasName);
        	break;
        }

    }

    /**
     * Process the request and write the response
     * @see oz.framework.cp.message.OZCPRequestAbstract#fetchMessage(oz.framework.cp.io.OZDataOutputStream, javax.servlet.http.HttpServlet, javax.servlet.http.HttpServletRequest)
     */
    public void fetchMessage(OZDataOutputStream out, HttpServlet servlet,
            HttpServletRequest request) throws OZCPException {
        // The response repeats this request's type, so the caller can decode the reply with the
        // same switch.
        FrameworkResponseProperties response = new FrameworkResponseProperties();
        ResourceManager resourceManager = ResourceManager.getInstance();
        cat.debug("Function Type [" + OZCPMessageAbstract.getTypeName(getType()) + "]");
        response.setType(getType());
        translateEnv(response.getEnvironment());
        
        Object propertyData=null;

        try {
        	
            // Each case makes at most one manager call. An OZCPException thrown inside a case
            // leaves before response.write, so nothing is written for a failed request.
            switch (getType()) {

            // Nothing to do for these requests
            case GET_DATASOURCE_ALIAS_LIST:
            case GET_EXTERNAL_MODULE_LIST:
            case GET_EXTERNAL_PROPERTY_LIST:
            case GET_MAIL_ALIAS_LIST:
            case GET_UDR_PROPERTY:
            case GET_SVGVIEWER_ALIAS_LIST:
            	break;
            // DataSource
            case GET_UDL_PROPERTY:
            	response.setAttributes(resourceManager.getUDLManager().getAttributes());            	
	            break;
            // After saving, each submitted pair is also put into the list returned by
            // getAttributes. newcfg is not attached to the response.
            case SET_UDL_PROPERTY:
                resourceManager.getUDLManager().saveProperties(properties);
                OZAttributeList newcfg = resourceManager.getUDLManager().getAttributes();
                Enumeration en = properties.propertyNames();
                while (en.hasMoreElements()) {
                    String key = (String) en.nextElement();
                    newcfg.put(key, properties.getProperty(key));
                }
                break;
            case GET_USL_PROPERTY:
            	response.setProperties(resourceManager.getUSLManager().getConfiguration());
            	break;
            case SET_USL_PROPERTY:
                // The configuration is replaced first; then, for each submitted key,
                // getConfiguration is fetched again and the value set on it.
                resourceManager.getUSLManager().setConfiguration(properties);
                Enumeration en1 = properties.propertyNames();
                while (en1.hasMoreElements()) {
                    Properties cfg = resourceManager.getUSLManager().getConfiguration();
                    String key = (String) en1.nextElement();
                    cfg.setProperty(key, properties.getProperty(key));
                }
                break;
            case GET_DATASOURCE_PROPERTY_LIST:
            	// The returned manager is discarded, and vendorFields is then read statically from
            	// DataSourceManager.
            	resourceManager.getDataSourceManager();
            	response.setDictionary(DataSourceManager.vendorFields);
	            break;
            case ADD_DATASOURCE :
				resourceManager.getDataSourceManager().addDataSource(datasourceName,datasourceVendor,mailConfig);
	            break;
            case MODIFY_DATASOURCE :
				resourceManager.getDataSourceManager().modifyDataSource(datasourceName,targetDatasourceName,datasourceVendor,mailConfig);
	            break;
            case REMOVE_DATASOURCE :
                resourceManager.getDataSourceManager().removeDataSource(datasourceName);
            	break;
            // Security Policy
            case SECURE_POLICY_LOAD :
                {
                	// The return value of getSecurityPolicyManagerEx is discarded before the
                	// SecurityPolicy singleton is used.
                	resourceManager.getSecurityPolicyManagerEx();
	                SecurityPolicy secMan = SecurityPolicy.getInstance();
	                response.setSortProperties(secMan.getNormalizedProperties());
                    break;
                }
            case SECURE_POLICY_SAVE:
                {
                	resourceManager.getSecurityPolicyManagerEx();
                    SecurityPolicy securityPolicy = SecurityPolicy.getInstance();
                    securityPolicy.saveProperties(sortProperties);
                    break;
                }
            // External Module Configure
            case ISHIDDEN_EXTERNAL_MODULE:
            	// True when the module attribute array has at least one entry; a length of 0 gives
            	// false.
            	response.setIsExteral_module(resourceManager.getExternalModuleManager().getModuleAttributes().length > 0);
            	break;
            case ADD_EXTERNAL_MODULE:
				resourceManager.getExternalModuleManager().addModule(externalModuleName,mailConfig);
	            break;
            case MODIFY_EXTERNAL_MODULE:
				resourceManager.getExternalModuleManager().updateModule(externalModuleName,modifiedExternalModuleName,mailConfig);
	            break;
            case REMOVE_EXTERNAL_MODULE:
                resourceManager.getExternalModuleManager().removeModule(externalModuleName);
            	break;
            // SAP alias
            case GET_SAP_ALIAS_LIST:
            	if(resourceManager.getSAPClientManager() == null)
            		throw new OZCPException(18000000, "Not supported. SAP Manager Loading error");
            	response.setDictionary(resourceManager.getSAPClientManager().getAliasList());
            	break;
            case GET_SAP_PROPERTY_LIST:
            	if(resourceManager.getSAPClientManager() == null)
            		throw new OZCPException(18000000, "Not supported. SAP Manager Loading error");
            	response.setDictionary(resourceManager.getSAPClientManager().getPropertyList());            	
            	break;
            case ADD_SAP_ALIAS:
            	if(resourceManager.getSAPClientManager() == null)
            		throw new OZCPException(18000000, "Not supported. SAP Manager Loading error");
				try {
					resourceManager.getSAPClientManager().addClientPool(sapAliasName, sapAliasType,mailConfig);
				} catch (IOException ie) {
					cat.error(ie.getMessage(), ie);
					throw new OZCPException(16001003, ie.getMessage());
				}
	            break;
            case MODIFY_SAP_ALIAS :
            	if(resourceManager.getSAPClientManager() == null)
            		throw new OZCPException(18000000, "Not supported. SAP Manager Loading error");
				try {
					resourceManager.getSAPClientManager().modifyClientPool(sapAliasName, targetAliasName, sapAliasType,mailConfig);
				} catch (IOException ie) {
					cat.error(ie.getMessage(), ie);
					throw new OZCPException(16001004, ie.getMessage());
				}
	            break;
            case REMOVE_SAP_ALIAS :
            	if(resourceManager.getSAPClientManager() == null)
            		throw new OZCPException(18000000, "Not supported. SAP Manager Loading error");
				try {
					resourceManager.getSAPClientManager().removeClientPool(sapAliasName);
				} catch (IOException ie) {
					cat.error(ie.getMessage(), ie);
					throw new OZCPException(16001005, ie.getMessage());
				}
            	break;
			// Mail cases catch nothing themselves; an IOException from them reaches the outer
			// handler and becomes 10901000.
			case ADD_MAIL:
				resourceManager.getOZMailManager().addConfig(mailAlias,mailConfig);
				break;
			case REMOVE_MAIL:
				resourceManager.getOZMailManager().removeConfig(mailAlias);
				break;
			case MODIFY_MAIL:
				resourceManager.getOZMailManager().updateConfig(mailAlias,modifiedMailAlias,mailConfig);
				break;
            // SVGViewer
            case ADD_SVGVIEWER_ALIAS:
				try {
					resourceManager.getSVGViewerManager().addAlias(sapAliasName,mailConfig);
				} catch (SchedulerException le) {
					cat.error(le.getMessage(), le);
					throw new OZCPException(le.getCode(), le.getMessage());
				}
	            break;
            case MODIFY_SVGVIEWER_ALIAS:
				try {
					resourceManager.getSVGViewerManager().modifyAlias(sapAliasName,targetAliasName,mailConfig);
				} catch (SchedulerException le) {
					cat.error(le.getMessage(), le);
					throw new OZCPException(le.getCode(), le.getMessage());
				}
	            break;
            case REMOVE_SVGVIEWER_ALIAS :
				try {
					resourceManager.getSVGViewerManager().removeAlias(sapAliasName);
				} catch (SchedulerException le) {
					cat.error(le.getMessage(), le);
					throw new OZCPException(le.getCode(), le.getMessage());
				}
            	break;
            // Any type not handled above fails with 10903000, and nothing is written.
            default:
                throw new OZCPException(10903000,
                        "Requested service is not supported in this version");
            }
            response.write(out);
        } catch (IOException e) {
            cat.error("Exception occured during fetching", e);
            throw new OZCPException(10901000, e.getMessage());
        }
    }
}
