/*
 * Serves data-module requests from a client protocol. read() decodes one typed request from the
 * network stream into this object's fields, and fetchMessage() then dispatches on the request
 * type. Depending on the type, it loads an item from the repository and binds it against the
 * database, answers from a scheduled snapshot, or replays cached bytes. The data is either sent
 * whole through responseModule or streamed as rows are fetched. Concurrent requests for the same
 * cache key are serialized through acquireCacheKey, binding-state markers and a per-key semaphore.
 * read must run before fetchMessage, because fetchMessage works only from the fields read fills.
 */
package oz.framework.cp.message;

import com.ralreto.file.OZCommonFileHeader;
import com.ralreto.util.OZSemaphore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.dm.Address;
import oz.dm.DMConst;
import oz.dm.MasterParamList;
import oz.dm.MaxRowsOfSet;
import oz.dm.OZBindException;
import oz.dm.Parameter;
import oz.dm.Sleeper;
import oz.dm.VersionInfo;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataModuleFactory;
import oz.dm.intermediate.IFileDataModule;
import oz.dm.meta.DBConnectionManager;
import oz.dm.meta.DataModuleLoader;
import oz.dm.meta.DataModuleLoaderFactory;
import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZDataModuleImpl;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZField;
import oz.dm.meta.UserParameterLoader;
import oz.dm.meta.UserParameterLoaderFactory;
import oz.framework.cache.CacheException;
import oz.framework.cache.CacheManager;
import oz.framework.config.DataBindInfoManager;
import oz.framework.cp.OZCPException;
import oz.framework.cp.ParamCipher;
import oz.framework.cp.io.BlockOutputStream;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.io.WriteBufferStream;
import oz.framework.cp.message.repository.OZCompatiblizer;
import oz.framework.db.PoolManager;
import oz.framework.db.StoredPoolManager;
import oz.framework.odm.OdiEntry;
import oz.framework.odm.OdiListLoader;
import oz.framework.odm.OZDataSetInfo;
import oz.framework.policy.ExceptionFactory;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.schedule.ScheduledDataException;
import oz.framework.schedule.ScheduledDataManager;
import oz.server.OZServer;
import oz.server.OZServlet;
import oz.server.ResourceManager;
import oz.server.ServerException;
import oz.util.OZAttributeList;
import oz.util.StreamUtil;
import oz.util.StringUtil2;
import oz.util.archive.PathNormalizer;

public class FrameworkRequestDataModule extends FrameworkRequestDataModuleCM
{
  /**
   * Static, so it is shared by every request instance. It maps a cache key to the temporary file
   * path recorded for that key's last bind, so that a later bind for the same key can delete the
   * older file before recording its own.
   */
  private static Hashtable fileNameCache = new Hashtable();

  /**
   * Filled only by read for GET_USDM2: the length and last-modified time of the copy the client
   * already holds; trySDMResponse(String) compares them with the snapshot on the server.
   */
  protected int nLoaclCacheLength = 0;
  protected long LoaclCacheModifiedTime = 0;

  /* Response DataModule */
  FrameworkResponseDataModule responseModule =
    new FrameworkResponseDataModule();

  /**
   * Client stream saved by fetchMessage; sendCachedData writes header and cached data through it.
   */
  private OZDataOutputStream outputStream = null;
  /**
   * Set true as soon as a fetch path starts; sendCachedData returns early when it is set, and
   * fetchMessage's error handlers write the error into the stream instead of throwing when it is
   * set and the fetch mode is 16.
   */
  private boolean dataSent = false;
  /**
   * Reset to true by each fetchMessage call; acquireCacheKey sets it false when hasValidCacheKey
   * returns -1, after which no semaphore is taken and cacheModule stores nothing.
   */
  private boolean useCache  = true;
  /**
   * Key from the last acquireCacheKey call; registerCacheFile uses it to index fileNameCache.
   */
  private String cacheKey   = null;
  private ResourceManager resourceManager = ResourceManager.getInstance();
  /**
   * Milliseconds parsed from the client's cached date, or 0 when none was sent or it failed to
   * parse; passed to the repository when the item is fetched.
   */
  private long cacheTimestamp = 0;
  /**
   * Pattern includes milliseconds because read appends ".999" to the client's seconds-precision
   * date before parsing.
   */
  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  /**
   * Builds the cache key from the decoded request; types other than GET_DATAMODULE and
   * GET_APPLICATION_DM yield an empty string. For a report with category sales, item q1, one
   * parameter year=2020 and no row limits or invalid sets, the result is
   * "datamodule.report.[sales].[q1].[N].[year=2020]", where N is the fetch-mode name. Since
   * parameter names and values are appended in array order, the same values in a different order
   * produce a different key and so a separate cache entry.
   */
  @Override
  public String getCacheKey() {
	StringBuffer sb = new StringBuffer();
	if(type == GET_DATAMODULE)
	{
		sb.append("datamodule.report.[");
		sb.append(getCategoryName());
		sb.append("].[");
		sb.append(getItemName());
		sb.append("].[");
		// XML service requests are keyed as WEBSERVICE, keeping them apart from other clients;
		// otherwise 16 is subtracted from the fetch mode, so mode 16 picks the first entry of
		// DMConst.fetch_type_name.
		if("XML".equals(getServiceType()))
			sb.append("WEBSERVICE");
		else
			sb.append(DMConst.fetch_type_name[getFetchMode()-16]);
		sb.append("]");
		for(int i = 0; i < params.length; i++)
		{
			sb.append(".[");
			sb.append(params[i].name);
			sb.append("=");
			sb.append(params[i].value);
			sb.append("]");
		}
		// Per-dataset row limits change the bound data, so each set name and limit is part of the
		// key.
		for(int i = 0; i < maxRows.length; i++)
		{
			  sb.append(".[");
			  sb.append(maxRows[i].GetSetName());
			  sb.append("=");
			  sb.append(maxRows[i].GetMaxRow());
			  sb.append("]");
		}
		// Invalid dataset names are appended bare, without brackets.
		for(int i = 0; i < invalidDataSet.length; i++)
		{
			  sb.append(".");
			  sb.append(invalidDataSet[i]);
		}
	}
	else if(type == GET_APPLICATION_DM)
	{
		// Application keys also carry the dataset name and number, and end with each master
		// parameter list's toString rather than the invalid dataset names.
		sb.append("datamodule.application.[");
		sb.append(getCategoryName());
		sb.append("].[");
		sb.append(getItemName());
		sb.append("].[");
		sb.append(dataSetName);
		sb.append("].[");
		sb.append(dataSetNo);
		sb.append("].[");
		if("XML".equals(getServiceType()))//for the webservice
			sb.append("WEBSERVICE");
		else
			sb.append(DMConst.fetch_type_name[getFetchMode()-16]);
		sb.append("]");
		for(int i = 0; i < params.length; i++)
		{
			sb.append(".[");
			sb.append(params[i].name);
			sb.append("=");
			sb.append(params[i].value);
			sb.append("]");
		}
		for(int i = 0; i < maxRows.length; i++)
		{
			  sb.append(".[");
			  sb.append(maxRows[i].GetSetName());
			  sb.append("=");
			  sb.append(maxRows[i].GetMaxRow());
			  sb.append("]");
		}
		for(int i = 0; i < mpl.length; i++)
		{
			  sb.append(".");
			  sb.append(mpl[i].toString());
		}
	}
	return sb.toString();
  }

  /**
   * Serialized module produced by cacheModule; this is what the cache stores for the key.
   */
  protected byte[] dmContent;
  @Override
  public byte[] getCacheObject() {
	  return dmContent;
  }
  Vector dbSessionIDs = null;

	/**
	 * Joins the session IDs collected from the last bound module with commas, e.g. ["a","b"] gives
	 * "a,b"; a null or empty list gives "".
	 */
	@Override
	public String getDBSessionIDList()
	{
		if(dbSessionIDs != null)
		{
			int idCount = dbSessionIDs.size();
			if(idCount > 0)
			{
				String retVal = ((String)dbSessionIDs.elementAt(0))+"";
				for(int i = 1; i < idCount; i++)
				{
					retVal += ","+(String)dbSessionIDs.elementAt(i);
				}
				return retVal;
			}
			else
			{
				return "";
			}
		}
		else
		{
			return "";
		}
	}

  /**
   * Releases any module still attached to responseModule before a new bind replaces it.
   */
  private void closeDataModule() throws IOException
  {
    IDataModule dm = responseModule.getDataModule();
    if(dm != null)
    {
      dm.Close();
      dm.CleanUp();
    }
  }

  /**
   * Replays cache bytes in the layout cacheModule writes: int module type, int fetch mode, a UTF2
   * file name, then module data. For fetch mode 17 it rebuilds the module from the bytes and
   * attaches it to responseModule, which fetchMessage later writes out. For other modes it writes
   * the common header and copies the cached data straight to outputStream, reading from the named
   * file when one is given, otherwise from the rest of the bytes.
   */
  @Override
  protected void sendCachedData(byte[] hit) throws OZCPException
  {
    if(true == dataSent) { return; }

    IDataModule aDM = null;
    OZDataInputStream bindDataStream = null;
	try {
	  bindDataStream = new OZDataInputStream(new ByteArrayInputStream(hit));
	  // Fields must be read in the same order cacheModule wrote them.
	  int dataModuleType = bindDataStream.readInt();
	  int dataModuleFetchMode = bindDataStream.readInt();
	  String sTemporaryFileName = bindDataStream.readUTF2();

	  if(true == forceRefresh && !sTemporaryFileName.equals(""))
	  {
	  }

	  responseModule.setDmType(getDmType());
	  responseModule.setFetchMode(getFetchMode());

	  if(dataModuleFetchMode == 17)
	  {
		aDM = IDataModuleFactory.GetInstance(dataModuleType, sTemporaryFileName);
		if(true == forceRefresh)
		{
		}
		else
		{
		  // Unless a refresh is forced, the module's data is read from the rest of the cache
		  // bytes.
		  aDM.ReadCachedData(bindDataStream, dataModuleType);
		}
	  }
	  else{
		  aDM = IDataModuleFactory.GetInstance(dataModuleType, sTemporaryFileName);
		  if(false == dataSent && false == forceRefresh) {
			// Resets responseModule from the request before its common header is written.
			prepareResponse();
			responseModule.WriteDMCommon(outputStream);
			OZDataInputStream fileStream = null;
			// An empty file name means the data follows in the cache bytes themselves.
			if(StringUtil2.isNullOrEmpty(sTemporaryFileName)) {
				aDM.SetCachedDataStream(bindDataStream);
			}
			else {
				fileStream = new OZDataInputStream(new FileInputStream(sTemporaryFileName));
				aDM.SetCachedDataStream(fileStream);
			}
				OZDataOutputStream os = outputStream;
			// Compressed responses go through a BlockOutputStream; if one cannot be created, the
			// plain stream is used and only an error is logged.
			if(true == getCompress()) {
			  try {
				  os = new OZDataOutputStream(new BlockOutputStream(outputStream));
			  } catch(IOException ioe) {
				( cat).error("can not create ZIP Stream", ioe);
			  }
			}
			aDM.WriteCachedDataToOutputStream(os);
			if ( null != fileStream ) {
				fileStream.close();
			}
		  }
	  }

	  bindDataStream.close();
	  outputStream.flush();
	}
	catch(IOException ioe) {
	  (  cat).error("Error occured during loading cached DataModule", ioe);
	  throw new OZCPException(ioe.getMessage());
	}

  // The module is attached and its session IDs copied even for streamed modes, so
  // getDBSessionIDList reflects the replayed module.
  responseModule.setDataModule(aDM);
  dbSessionIDs = aDM.getDBSessionIDList();
}

	/**
	 * Answers from the scheduled snapshot at the given relative path. The snapshot and its
	 * modified time go to responseModule along with the client's local-cache key and length. The
	 * length is kept only when the client sent 0 or the times match; with a client length of 5000
	 * and differing times it becomes 0. Returns true whenever no exception is thrown; a
	 * ServerException is reported as ScheduledDataException 15001003.
	 */
	protected boolean trySDMResponse(String sdmFilePath) throws ScheduledDataException
	{
		boolean isHit = false;
		long retValLastModifiedTime = 0;
		try
		{
			ScheduledDataManager sdm = ScheduledDataManager.getInstance();
			// One-element array serves as an out parameter through which readDataModule returns
			// the file's modified time.
			long[] retrunValLastModifiedTime = {0};
			IDataModule dm = sdm.readDataModule(sdmFilePath,retrunValLastModifiedTime);

			responseModule.setDataModule(dm);
			responseModule.setModifiedTime(retrunValLastModifiedTime[0]);

			responseModule.setLoaclCacheKey(getLoaclCacheKey());
			responseModule.setLoaclCacheLength(nLoaclCacheLength);

			if (0 == nLoaclCacheLength || retrunValLastModifiedTime[0] == LoaclCacheModifiedTime)
			{
			}
			else
			{
				// the client's local copy is outdated
				responseModule.setLoaclCacheLength(0);
			}

			if(null != dm)
			{
				dbSessionIDs = dm.getDBSessionIDList();
			}
			isHit = true;
			(  cat).debug("Hit ScheduledDataModule");
		}
		catch (ServerException se)
		{

			String msg = "can't get srmgnr.properties info.";
			( cat).error(msg);
			throw new ScheduledDataException(15001003, msg);
		}
		return(isHit);
	}

	/**
	 * Looks up a snapshot matching category, item and parameters and attaches it only when found,
	 * so false means a live bind is needed. ScheduledDataExceptions are logged and rethrown; any
	 * other exception becomes code 15001000.
	 */
	protected boolean trySDMResponse(String categoryName, String itemName, Parameter[] parameters) throws ScheduledDataException {
		boolean isHit = false;
		try
		{
			ScheduledDataManager sdm = ScheduledDataManager.getInstance();
			IDataModule dm = sdm.findDataModule(categoryName, itemName, parameters);
			if(null != dm)
			{
				responseModule.setDataModule(dm);
				dbSessionIDs = dm.getDBSessionIDList();
				isHit = true;
			}
		}
		catch (ServerException se)
		{

			String msg = "can't get srmgnr.properties info.";
			( cat).error(msg);
			throw new ScheduledDataException(15001003, msg);
		}
		catch (ScheduledDataException sdme)
		{ cat.error(sdme.getMessage()); throw sdme; }
		catch (Exception ioe)
		{ cat.error(ioe.getMessage()); throw new ScheduledDataException(15001000,"Unknown Error occured : "+ioe.getMessage()); }
		return(isHit);
	}
  /**
   * read Message via TCP Stream and store it into memory(DataModule)
   *
   * @param       is        input stream to taken from
   *
   * @exception   java.io.IOException
   */
  @Override
  public void read(OZDataInputStream is)
                      throws java.io.IOException, OZCPException
  {
    try
    {
		// The environment is read first because the client version it carries decides which
		// optional fields follow.
		this.env.read(is);

      // Every later field depends on the type, and all reads must follow the client's write order
      // exactly.
      setType(is.readInt());

      switch(type)
      {
      case GET_DEFAULT_PARAMETER:
        setItemName(is.readString());
        setItemType(is.readInt());
        setCategoryId(is.readInt());

        /*
         *  Parameter For Service
         */
        serviceParameter.append("item name;");
        serviceParameter.append(itemName);
        serviceParameter.append(",item type;");
        serviceParameter.append(itemType);
        serviceParameter.append(",category name;");
        serviceParameter.append(categoryName);

        break;
      case GET_DATAMODULE:
        setItemName(is.readString());
        setItemType(is.readInt());
        setCategoryName(is.readString());
        forceRefresh = is.readBoolean();
        doCompress = is.readBoolean();

		// Clients at version 20140527 or later send the date of their cached copy. Appending
		// ".999" makes the parsed time the last millisecond of that second; an empty or
		// unparseable value gives 0.
		if(this.env.getCPYourVersion()>=20140527) {
			String cachedDate = is.readString();
			if(StringUtil2.isNullOrEmpty(cachedDate))
			{
				cacheTimestamp = 0;
			}
			else
			{
				try {
					cacheTimestamp = dateFormat.parse(cachedDate + ".999").getTime();
				} catch(ParseException pe) {
					cacheTimestamp = 0;
				}
			}
		} else {
			cacheTimestamp = 0;
		}

		Parameter[] p = null;
		int nTemp = -1;
		// From client version 20110224, a compressed request carries the parameter block as a zip
		// item read through its own stream; otherwise the parameters follow inline.
		if(this.env.getCPYourVersion()>=20110224 && doCompress) {
			OZDataInputStream nis = new OZDataInputStream(StreamUtil.readZipItem(is));

			nTemp = nis.readInt();
			// A negative count is rejected before the array is allocated.
			if(nTemp < 0)
			  throw new java.io.IOException("Negative count of OZ parameter");

			p = null;
			params = new Parameter[nTemp];

			for(int i = 0; i < nTemp; i++)
			{
			  params[i] = new Parameter();
			  params[i].name = nis.readString();
			  String temp = nis.readString();
			  // Values whose lowercase form starts with the server-encryption prefix are decrypted
			  // with the prefix removed. The longer prefix with the utf-8 tag calls decrypt with
			  // true; the plain prefix uses the one-argument form.
			  if(temp.toLowerCase().startsWith("[encryptedforserver].")) {
				  if(temp.toLowerCase().startsWith("[encryptedforserver].[utf-8].")) {
					  temp = ParamCipher.decrypt(temp.substring("[encryptedforserver].[utf-8].".length()), true);
				  } else {
					  temp = ParamCipher.decrypt(temp.substring("[encryptedforserver].".length()));
				  }
			  }
			  params[i].value = temp;
			}
		} else {
			nTemp = is.readInt();
			if(nTemp < 0)
			  throw new java.io.IOException("Negative count of OZ parameter");

			p = null;
			params = new Parameter[nTemp];

			for(int i = 0; i < nTemp; i++)
			{
			  params[i] = new Parameter();
			  params[i].name = is.readString();
			  String temp = is.readString();
			  if(temp.toLowerCase().startsWith("[encryptedforserver].")) {
				  if(temp.toLowerCase().startsWith("[encryptedforserver].[utf-8].")) {
					  temp = ParamCipher.decrypt(temp.substring("[encryptedforserver].[utf-8].".length()), true);
				  } else {
					  temp = ParamCipher.decrypt(temp.substring("[encryptedforserver].".length()));
				  }
			  }
			  params[i].value = temp;
			}
		}

        // After the parameters come, in this order: client module type, cached module type, fetch
        // mode, invalid dataset names, then row limits.
        setDmType(is.readInt());
        setCachedDMType(is.readInt());
        setFetchMode(is.readInt());

        invalidDataSet = new String[is.readInt()];

        for(int i = 0; i < invalidDataSet.length; i++)
        {
          invalidDataSet[i] = is.readString();
        }

        maxRows = new MaxRowsOfSet[is.readInt()];

        for(int i = 0; i < maxRows.length; i++)
        {
          maxRows[i] = new MaxRowsOfSet();
          maxRows[i].Read(is);
        }

        /*
         *  Parameter For Service
         */
        serviceParameter.append("item name;");
        // serviceParameter accumulates a text summary of the decoded request as name;value pairs
        // separated by commas.
        serviceParameter.append(itemName);
        serviceParameter.append(",item type;");
        serviceParameter.append(itemType);
        serviceParameter.append(",category name;");
        serviceParameter.append(categoryName);
        serviceParameter.append(",force refresh;");
        serviceParameter.append(forceRefresh);
		serviceParameter.append(",Compress;");
		serviceParameter.append(doCompress);
        serviceParameter.append(",data module type;");
        serviceParameter.append(dmType);
        serviceParameter.append(",fetch mode;");
        serviceParameter.append(fetchMode);
        serviceParameter.append(",invalid DataSet;");
        serviceParameter.append("String::"+invalidDataSet.length);
        serviceParameter.append(",OZParam;");
        // nTemp holds the parameter count read above, from whichever stream supplied it.
        for(int i = 0; i < nTemp; i++)
        {
            serviceParameter.append("["+params[i].name+"=");
            serviceParameter.append(params[i].value+"]");
        }
        break;
      case GET_USDM:
        setItemName(is.readString());
        setItemType(is.readInt());
        setCategoryName(is.readString());

		// Only clients at version 20050126 or later send the compression flag; for older clients
		// doCompress is left unchanged.
		if(this.env.getCPYourVersion()>=20050126) {
			doCompress = is.readBoolean();
		}
        serviceParameter.append("item name;");
        serviceParameter.append(itemName);
        serviceParameter.append(",item type;");
        serviceParameter.append(itemType);
        serviceParameter.append(",category name;");
        serviceParameter.append(categoryName);
        break;

      // Reads the same header and parameter block as GET_DATAMODULE, then a dataset name and
      // number and master parameter lists instead of invalid dataset names.
      case GET_APPLICATION_DM:
        setItemName(is.readString());
        setItemType(is.readInt());
		setCategoryName(is.readString());
        forceRefresh = is.readBoolean();
        doCompress = is.readBoolean();

		Parameter[] p2 = null;
		int nTemp2 = -1;
		if(this.env.getCPYourVersion()>=20110224 && doCompress) {
			OZDataInputStream nis = new OZDataInputStream(StreamUtil.readZipItem(is));

			nTemp2 = nis.readInt();

			if(nTemp2 < 0)
			  throw new java.io.IOException("Negative count of OZ parameter");
			p2 = null;
			params = new Parameter[nTemp2];

			for(int i = 0; i < nTemp2; i++)
			{
			  params[i] = new Parameter();
			  params[i].name = nis.readString();
			  String temp = nis.readString();
			  if(temp.toLowerCase().startsWith("[encryptedforserver].")) {
				  if(temp.toLowerCase().startsWith("[encryptedforserver].[utf-8].")) {
					  temp = ParamCipher.decrypt(temp.substring("[encryptedforserver].[utf-8].".length()), true);
				  } else {
					  temp = ParamCipher.decrypt(temp.substring("[encryptedforserver].".length()));
				  }
			  }
			  params[i].value = temp;
			}
		} else {
			nTemp2 = is.readInt();
			if(nTemp2 < 0)
			  throw new java.io.IOException("Negative count of OZ parameter");
			params = new Parameter[nTemp2];

			for(int i = 0; i < nTemp2; i++)
			{
			  params[i] = new Parameter();
			  params[i].name = is.readString();
			  String temp = is.readString();
			  if(temp.toLowerCase().startsWith("[encryptedforserver].")) {
				  if(temp.toLowerCase().startsWith("[encryptedforserver].[utf-8].")) {
					  temp = ParamCipher.decrypt(temp.substring("[encryptedforserver].[utf-8].".length()), true);
				  } else {
					  temp = ParamCipher.decrypt(temp.substring("[encryptedforserver].".length()));
				  }
			  }
			  params[i].value = temp;
			}
		}

        setDmType(is.readInt());
        setCachedDMType(is.readInt());
        setFetchMode(is.readInt());

        setDataSetName(is.readString());
        setDataSetNo(is.readInt());

        // The master parameter count sizes mpl; zero gives an empty array, not null.
        int nMasterParams = is.readInt();
        mpl = new MasterParamList[nMasterParams];

        if(nMasterParams > 0)
        {
          for(int i = 0; i < nMasterParams; i++)
          {
            mpl[i] = new MasterParamList();
            mpl[i].read(is);
          }
        }

        maxRows = new MaxRowsOfSet[is.readInt()];

        for(int i = 0; i < maxRows.length; i++)
        {
          maxRows[i] = new MaxRowsOfSet();
          maxRows[i].Read(is);
        }

        /*
         *  Parameter For Service
         */
        serviceParameter.append("item name;");
        serviceParameter.append(itemName);
        serviceParameter.append(",item type;");
        serviceParameter.append(itemType);
        serviceParameter.append(",category name;");
        serviceParameter.append(categoryName);
        serviceParameter.append(",force refresh;");
        serviceParameter.append(forceRefresh);
		serviceParameter.append(",Compress;");
		serviceParameter.append(doCompress);
        serviceParameter.append(",data module type;");
        serviceParameter.append(dmType);
        serviceParameter.append(",fetch mode;");
        serviceParameter.append(fetchMode);
        serviceParameter.append(",invalid DataSet;");

        // This branch does not read invalidDataSet, so it may still be null, and the summary then
        // reports zero.
        if(invalidDataSet == null)
        {
          serviceParameter.append("String::0");
        }
        else
        {
          serviceParameter.append("String::"+invalidDataSet.length);
        }

        serviceParameter.append(",OZParam;");
        for(int i = 0; i < nTemp2; i++)
        {
            serviceParameter.append("["+params[i].name+"=");
            serviceParameter.append(params[i].value+"]");
        }

        serviceParameter.append(",dataset name;");
        serviceParameter.append(dataSetName);
        serviceParameter.append(",dataset number;");
        serviceParameter.append(dataSetNo);
        serviceParameter.append(",master parameter;");

        for(int i = 0; i < nMasterParams; i++)
        {
          serviceParameter.append(mpl[i].toString());
        }
        break;

	  // Besides item and category, carries the client's local-cache key, length and modified time,
	  // which trySDMResponse(String) uses to decide whether the client copy is current.
	  case GET_USDM2:
		setItemName(is.readString());
		setItemType(is.readInt());
		setCategoryName(is.readString());
		doCompress = is.readBoolean();
		setLoaclCacheKey(is.readString());
		nLoaclCacheLength = is.readInt();
		LoaclCacheModifiedTime = is.readLong();
		serviceParameter.append("item name;");
		serviceParameter.append(itemName);
		serviceParameter.append(",item type;");
		serviceParameter.append(itemType);
		serviceParameter.append(",category name;");
		serviceParameter.append(categoryName);
		break;
	  // Forces a refresh and turns compression off for this request.
	  case GET_EMPTY_DATAMODULE:
		setItemName(is.readString());
		setCategoryName(is.readString());
		forceRefresh = true;
		doCompress = false;
		serviceParameter.append("item name;");
		serviceParameter.append(itemName);
		serviceParameter.append(",category name;");
		serviceParameter.append(categoryName);
		break;
      }
    }
    catch(java.io.IOException  ioe)
    {
      (  cat).error("Error occured during reading Message via network", ioe);
      // Rethrown after logging so the caller sees the original network failure.
      throw ioe;
    }
  }

  /**
   * Called after a bind to store the result in the cache. With caching off, a fetch mode 16 file
   * module is closed and cleaned up, any other module marks the response as not cached, and the
   * method returns. Otherwise the temporary file is recorded, and a header (1 for cached type 32
   * else 3, fetch mode, file name) plus the module's cached data is serialized into dmContent
   * before it is registered in the cache. Any failure becomes a bind exception.
   */
  private void cacheModule(IDataModule aDataModule) throws OZBindException {
  	aDataModule.CleanUpHiddenSet();
	try {
		if( false == useCache ) {
			if( getFetchMode() == 16 &&
				aDataModule instanceof IFileDataModule ) {
				((IFileDataModule)aDataModule).Close();
				((IFileDataModule)aDataModule).CleanUp();
			}
			else {
				responseModule.SetInvalidCaching(true);
			}
			return;
		}
	}
	catch(Exception e) { (  cat).error("error: ", e); }

	registerCacheFile(aDataModule);
	// With caching off, this line is reached only when the cleanup above threw and its exception
	// was logged.
	if( false == useCache ) {
		return;
	}
	try {
	  ByteArrayOutputStream bos 		  = new ByteArrayOutputStream();
      OZDataOutputStream bo   = new OZDataOutputStream(bos);

      if(getCachedDMType() == 32) {
        bo.writeInt(1);
      }
      else {
        bo.writeInt(3);
      }

      bo.writeInt(getFetchMode());

      // Cached type 32 stores no file name; other types store the whole file for mode 17 and the
      // RT file otherwise, matching what registerCacheFile records.
      if(getCachedDMType() == 32) {
        bo.writeUTF2("");
      }
      else {
        // For cached types other than 32, the module is cast to IFileDataModule without a check.
        IFileDataModule file = (IFileDataModule)aDataModule;

        if(17 == getFetchMode()) {
          bo.writeUTF2(file.GetFileName());
        }
        else {
          bo.writeUTF2(file.GetRTFileName());
        }
      }

      aDataModule.WriteCachedData(bo, getFetchMode());
      bo.flush();

      dmContent = bos.toByteArray();

      registerResponseToCacheAndSend();
	}
	catch(Exception ioe) { throw ExceptionFactory.createBindException(ioe.getMessage()); }
  }

  /**
   * Copies environment, compression, module type and fetch mode onto responseModule and clears its
   * module, so a new response never carries the previous request's module.
   */
  private void prepareResponse()
  {
    translateEnv(responseModule.getEnvironment());
    responseModule.setCompressed(getCompress());
    responseModule.setDmType(getDmType());
    responseModule.setFetchMode(getFetchMode());
    responseModule.setDataModule(null);
  }

  /**
   * fetch data of DataModule
   *
   * @param       aDataModule       data module to take data
   *
   * @exception   oz.dm.OZBindException
   */
  private void fetchAndSend(OZDataModule aDataModule, OZDataOutputStream oos) throws OZBindException, OZRepositoryException
  {
    // Set before binding, so fetchMessage's error handlers treat any failure from here on as
    // arising during sending.
    dataSent    = true;
    IDataModule aDM       = null;

    aDataModule.SetMaxRows(maxRows);
	DBConnectionManager connManager = null;
	// A bare standalone server uses the pool directly; otherwise a StoredPoolManager wraps it so
	// the finally block can release every connection this bind took.
	if(OZServer.isBareStandAlone) {
	  connManager = PoolManager.getInstance(null, null);
	} else {
	  connManager = new StoredPoolManager(PoolManager.getInstance(null, null));
	}

    try {
      aDM = aDataModule.getBCDataModule(connManager, getParameters(null), getInvalidDataSetList());

	  // The bound module is given a fixed address name before FillUp loads its data.
	  aDM.GetAddress().SetAddress("OZBINDEDDATAMODULE", Address.DEFAULT_VERSION,
		    "", 0);

	  // Loads all rows into the module; nothing is written to the client here, since fetchMessage
	  // later writes responseModule.
	  aDM.FillUp();
	  (  cat).info("Making DataModule is successfully completed: [" + getItemName() + "]");

  	  responseModule.setDmType(getDmType());
	  responseModule.setFetchMode(getFetchMode());
	  responseModule.setDataModule(aDM);

	  dbSessionIDs = aDM.getDBSessionIDList();
	  // Caching runs only after the module is attached to responseModule and its session IDs are
	  // captured.
	  cacheModule(aDM);
    } finally {
		if(null != connManager && false == OZServer.isBareStandAlone) {
			((StoredPoolManager)connManager).releaseAll();
		}
	}
  }

  /**
   * fetch data of DataModule
   *
   * @param       aDataModule       data module to take data
   *
   * @exception   oz.dm.OZBindException
   */
  private void streamModule(OZDataModule aDataModule, OZDataOutputStream outStream)
    throws OZBindException, OZRepositoryException
  {
    dataSent    = true;

	// The common header must reach the client before any row data is streamed after it.
	try { responseModule.WriteDMCommon(outStream); }
	catch (IOException e) {
		(  cat).error("Exception occured during fetching", e);
		throw ExceptionFactory.createBindException(10101014,null, e.getMessage());
	}

	// The flush size comes from the module; 0 means the configured default, and anything below 256
	// is raised to 256, so 100 becomes 256 while 1000 stays 1000.
	int nFlushSize = aDataModule.getConcurrentFetchSize();

	if(nFlushSize==0) {
		nFlushSize = DataBindInfoManager.getFetchSize();
	} else if(nFlushSize<256) {
		nFlushSize = 256;
	}
	(  cat).debug("CONCURRENT_FETCH_SIZE :"+nFlushSize);
	OZDataOutputStream outputStream = null;

    // Rows are buffered up to the flush size, compressed in blocks when requested; if the
    // compressed stream cannot be created, outputStream stays null.
    if(getCompress() == true) {
      try {
        outputStream = new OZDataOutputStream(new BlockOutputStream(outStream, nFlushSize));
      } catch(IOException ex) {
        (  cat).error("can not create ZIP Stream", ex);
      }
    } else {
	  outputStream = new OZDataOutputStream(new WriteBufferStream(outStream, nFlushSize));
    }

	aDataModule.SetMaxRows(maxRows);
	try
    {
      // With caching off, the module is told not to keep its RT copy.
      if(	false == 	useCache	)
      {
		 aDataModule.SetRTNotCaching(true);	
      } 
    }
    catch(Exception e) { (  cat).error("error: ", e); } 

	DBConnectionManager connManager = null;
	if(OZServer.isBareStandAlone) {
	  connManager = PoolManager.getInstance(null, null);
	} else {
	  connManager = new StoredPoolManager(PoolManager.getInstance(null, null));
	}

	try {
      // This bind writes rows to outputStream while they are fetched, so the client receives data
      // before the call returns.
      IDataModule aDM  = aDataModule.getBCDataModule(connManager, getParameters(null), getInvalidDataSetList(), outputStream);

      try {
        dbSessionIDs = aDM.getDBSessionIDList();
        // Flushing pushes out whatever the buffer still holds after the last row.
        outputStream.flush();
      } catch (IOException e) {
		(  cat).error("Exception occured during fetching", e);
		throw ExceptionFactory.createBindException(10101002,null, e.getMessage());
      }

      try {
	  	// The module is closed before cacheModule serializes it.
	  	aDM.Close();
      } catch (IOException e) {
      	(  cat).error("Exception occured during fetching", e);
		throw ExceptionFactory.createBindException(e.getMessage());
      }

	  (  cat).info("Making DataModule is successfully completed [" + getItemName() + "]");

	  cacheModule(aDM);
	} finally {
		if(null != connManager && false == OZServer.isBareStandAlone) {
			((StoredPoolManager)connManager).releaseAll();
		}
	}
  }


  /**
   * fetch data of DataModule
   *
   * @param       aDataModule       data module to take data
   *
   * @exception   oz.dm.OZBindException
   */
  private void fetchDataSetAndSend(OZDataModule aDataModule, OZDataOutputStream oos, Parameter[] params)
    throws OZBindException, OZRepositoryException
  {
    // Same flow as fetchAndSend, but binds only the named dataset, using its number, the master
    // parameter lists and the given parameters.
    dataSent    = true;
    IDataModule aDM       = null;

    aDataModule.SetMaxRows(maxRows);
	DBConnectionManager connManager = null;
	if(OZServer.isBareStandAlone) {
	  connManager = PoolManager.getInstance(null, null);
	} else {
	  connManager = new StoredPoolManager(PoolManager.getInstance(null, null));
	}
    try {
      aDM = aDataModule.getBCDataModule(connManager, getDataSetName(), getDataSetNo(),
                                        getMasterParamList(), params);

	  aDM.GetAddress().SetAddress("OZBINDEDDATAMODULE", Address.DEFAULT_VERSION,
		    "", 0);
	  aDM.FillUp();
	  (  cat).info("Making DataModule is successfully completed: [" + getDataSetName() + "]");

	  responseModule.setDmType(getDmType());
	  responseModule.setFetchMode(getFetchMode());
	  responseModule.setDataModule(aDM);

	  dbSessionIDs = aDM.getDBSessionIDList();
      cacheModule(aDM);
    } finally {
		if(null != connManager && false == OZServer.isBareStandAlone) {
			((StoredPoolManager)connManager).releaseAll();
		}
	}
  }

  /**
   * fetch data of DataModule
   *
   * @param       aDataModule       data module to take data
   *
   * @exception   oz.dm.OZBindException
   */
  private void streamDataSet(OZDataModule aDataModule, OZDataOutputStream outStream, Parameter[] params)
    throws OZBindException, OZRepositoryException
  {
    // Same flow as streamModule, restricted to one named dataset.
    dataSent    = true;

	try { responseModule.WriteDMCommon(outStream); }
	catch (IOException e) {
		(  cat).error("Exception occured during fetching", e);
		throw ExceptionFactory.createBindException(10101014,null, e.getMessage());
	}

	// The flush size is read from the named dataset rather than the whole module, with the same 0
	// and 256 rules.
	int nFlushSize = aDataModule.getDataSet(getDataSetName()).getConcurrentFetchSize();

	if(nFlushSize==0) {
		nFlushSize = DataBindInfoManager.getFetchSize();
	} else if(nFlushSize<256) {
		nFlushSize = 256;
	}
	(  cat).debug("CONCURRENT_FETCH_SIZE :"+nFlushSize);
	OZDataOutputStream outputStream = null;
    if(getCompress() == true) {
      try {
        outputStream = new OZDataOutputStream(new BlockOutputStream(outStream, nFlushSize));
      } catch(IOException ex) {
        (  cat).error("can not create ZIP Stream", ex);
      }
    } else {
	  outputStream = new OZDataOutputStream(new WriteBufferStream(outStream, nFlushSize));
    }

	aDataModule.SetMaxRows(maxRows);
	try
    {
      if(	false == 	useCache	)
      {
		 aDataModule.SetRTNotCaching(true);	
      } 
    }
    catch(Exception e) { (  cat).error("error: ", e); } 

	DBConnectionManager connManager = null;
	if(OZServer.isBareStandAlone) {
	  connManager = PoolManager.getInstance(null, null);
	} else {
	  connManager = new StoredPoolManager(PoolManager.getInstance(null, null));
	}

	try {
      IDataModule aDM  = aDataModule.getBCDataModule(connManager, getDataSetName(), getDataSetNo(),
                                      getMasterParamList(), params, outputStream);

	  try {
		dbSessionIDs = aDM.getDBSessionIDList();
		outputStream.flush();
	  } catch (IOException e) {
    	(  cat).error("Exception occured during fetching", e);
      	throw ExceptionFactory.createBindException(10101002,null, e.getMessage());
	  }

	  // Unlike streamModule, a close failure here is only logged and the bind is still cached.
	  try { aDM.Close(); }
	  catch (IOException e) { (  cat).error("Exception occured during fetching", e);}

	  (  cat).info("Making DataModule is successfully completed: [" + getDataSetName() + "]");

	  cacheModule(aDM);
	} finally {
		if(null != connManager && false == OZServer.isBareStandAlone) {
			((StoredPoolManager)connManager).releaseAll();
		}
	}
  }

  /**
   * Deletes the file previously recorded for cacheKey, then records the new module's file: the RT
   * file for fetch mode 16, the main file otherwise. For mode 16 the main file is then cleaned up
   * by name, and failures there are ignored. Non-file modules record nothing.
   */
  private synchronized void registerCacheFile(IDataModule dm)
  {
	deleteCachedFile(cacheKey);
    if(dm instanceof IFileDataModule)
    {
      String temp = (getFetchMode() == 16 ?
                    ((IFileDataModule)dm).GetRTFileName():
                    ((IFileDataModule)dm).GetFileName());

      fileNameCache.put(cacheKey, temp);

      if(getFetchMode() == 16)
      {
        try { ((IFileDataModule)dm).CleanUp(
		((IFileDataModule)dm).GetFileName()); }
        catch(Exception e) { }
      }
    }
  }

  /**
   * Does nothing for cached type 32 or when no path is recorded for the key. A failed delete is
   * only logged, and the map entry is left in place.
   */
  private synchronized void deleteCachedFile(String cacheKey)
  {
    try
    {
      if(getCachedDMType() == 32) {
        return;
      }
      String path = (String)fileNameCache.get(cacheKey);

      if(path == null) { return; }

      File f = new File(path);

		if(f.exists())
		{
			if(!f.delete())
			{
				(  cat).debug("[warn]: Fail to delete " + path);
			}
			else
			{
				(  cat).debug(path + " is deleted");
	    	}
		}
    }
    catch(Exception e) { e.printStackTrace(System.out); }
  }

  /**
   * Computes the key and checks it with hasValidCacheKey. A result of -1 turns caching off; 0
   * marks the key as binding (state 0). For any other result, a forced refresh also marks it 0,
   * while a normal request polls with Sleeper until the state reads 1 or -1 if another request
   * holds state 0. The returned key lets fetchMessage clear the marker in its finally block.
   */
  private String acquireCacheKey() throws OZCPException {
  	cacheKey = getCacheKey();
	int lookupResult = hasValidCacheKey(cacheKey);
	if( lookupResult == -1 ) {
	  useCache = false;
	}
	else {
	  if(lookupResult == 0) {      
		( cat).debug("cache key:[" + cacheKey + "]");
		insertCacheBindingState(cacheKey, 0);
	  }
	  else {
		( cat).debug("cache key:[" + cacheKey + "]");
	    if(forceRefresh) {
		  insertCacheBindingState(cacheKey, 0);
		}
		else {
		  // wait until the binding in progress for this key has finished
		  if(getCacheBindingState(cacheKey) == 0)
		  {
		    Sleeper sleeper = new Sleeper();
            while(true) {
			  int nCacheBindState = getCacheBindingState(cacheKey);
              if(nCacheBindState == 1 || nCacheBindState == -1) {
				break;
			  }

			  sleeper.Sleep();
		    }
		  }
		}
      }
    }
    return cacheKey;
  }
  
  /**
   * Used when data has already been streamed in fetch mode 16, so an error can no longer be thrown
   * as a normal reply. It writes an error record into the stream: a byte 26, an int 10001, the
   * exception message class name, then code and message. The stream is then closed, and write
   * failures are only logged.
   */
  private void writeException(OZCPException ozcpe, OZDataOutputStream outStream) {
    OZDataOutputStream os = outStream;
	if(true == getCompress() == true) {
	  try {
		  os = new OZDataOutputStream(new BlockOutputStream(outStream));
	  } catch(IOException e) {
		( cat).error("can not create ZIP Stream");
	  }
	}

	try {
	  os.writeByte(26);
	  os.writeInt(10001);
	  os.writeUTF2("oz.framework.cp.message.OZCPExceptionMessage");

	  OZCPExceptionMessage exp = new OZCPExceptionMessage(ozcpe.getErrorCode(), ozcpe.getMessage());

	  int exceptCode = exp.getCode();
	  String exceptMsg = exp.getMessage();
	  os.writeInt(exceptCode);
	  os.writeUTF2(exceptMsg);
	  os.flush();
	}
	catch (Exception e1) {
	  (  cat).error("Exception Occured in Message Fetching[3]");
	}
	try { os.close(); } catch (IOException e1) {
	  (  cat).error("Exception Occured in Message Fetching[3]");
	}  
  }

  /**
   * Canonicalizes both paths, resolving ".." and links, then walks up the parents of path; true
   * only if one equals the base. With base /data/sdm, /data/sdm/a/b gives true, and /data/sdm/../x
   * becomes /data/x and gives false. A null base is treated as "/".
   */
  private static boolean isWithinFolder(String basePath, String path) throws IOException {
	File base = new File((basePath == null ? "" : basePath) + "/").getCanonicalFile();
	for(File f = new File(path).getCanonicalFile(); f != null; f = f.getParentFile()) {
	  if(f.equals(base)) {
		return true;
	  }
	}
	return false;
  }

  /**
   * Skips the file header of the given type and returns the stream positioned after it; any
   * failure becomes an OZCPException naming the type.
   */
  private InputStream fetchFileHeader(InputStream is, String fileType) throws OZCPException {

	try {

		return (new OZCommonFileHeader(fileType)).FetchHeader(is);

	} catch (Exception e) {
		throw new OZCPException("Error occured during file header fatching " + fileType + " :: " + e.getMessage());
	}

  }
  /**
   * Answers the request read earlier. Caching is set up first, the session state is updated, then
   * the request type is dispatched. Bind branches hold the key's semaphore while they look up the
   * cache and bind; streamed fetches return as soon as data is sent. Other paths end by writing
   * responseModule. Errors become OZCPExceptions: they are thrown, or written into the stream when
   * data was already streamed in mode 16. The binding marker and item stream are always released.
   */
  @Override
  public void fetchMessage(OZDataOutputStream outStream, HttpServlet servlet, HttpServletRequest request) throws OZCPException {
    responseModule.setServiceType(getServiceType()); //for the webservice
	InputStream ozitemStream = null;
	String cacheKey = null;
	try {
      ( cat).debug("Reading Message is successfully completed");
      // Per-request state is reset because these instance fields would otherwise carry over from
      // an earlier call.
      outputStream 	= outStream; 
	  dataSent = false;
	  useCache = true;

      ( cat).info("fetch DataModule start: [" + getItemName() + ", " + getDataSetName() + "]");

	  // May block until another request binding the same key finishes.
	  cacheKey = acquireCacheKey();

    OZRepositoryAdapterManager adapterManager = OZRepositoryAdapterFactory.getInstance();
    adapterManager.getOZRepository().updateSesssionState(sID, 2);
	  
	  prepareResponse();
	  OZSemaphore semaphore = null;
	  if(true == useCache)
	  {
		// The semaphore is obtained by cache key, so only requests sharing a key contend for it.
		semaphore = OZSemaphore.getInstance(cacheKey);
	  }
	  responseModule.setType(getType());

      switch(getType())
      {
      case 380:
        (  cat).debug(getTaskID() + "Function Type [ GET_DATAMODULE ]");

		// With both license flags any viewer is allowed. Otherwise, viewer bits 0x10 or 0x100000
		// need the application flag, bits 0x1 or 0x10000 need the report flag, and any other
		// viewer needs at least one flag.
		if(ResourceManager.m_isAPPLICATION && ResourceManager.m_isREPORT) {
		  // both licenses: every viewer type is allowed
		} else {
			int viewerType = this.env.getViewerType();
			if( (viewerType & 0x10) == 0x10 ||
				(viewerType & 0x100000) == 0x100000) {
				if(!ResourceManager.m_isAPPLICATION) {
					throw new OZCPException(13001004, "Not allowed license type");
				}
			} else if( (viewerType & 0x1) == 0x1 ||
				(viewerType & 0x10000) == 0x10000) {
				if(!ResourceManager.m_isREPORT) {
					throw new OZCPException(13001004, "Not allowed license type");
				}
			} else if(!ResourceManager.m_isREPORT && !ResourceManager.m_isAPPLICATION) {
				throw new OZCPException(13001004, "Not allowed license type");
			}
		}
		  // The HTTP request is handed to the response only when the ozds.enable servlet parameter
		  // is non-empty.
		  if( ( request != null &&
		      !StringUtil2.isNullOrEmpty( OZServlet.getServletParameter(request, "ozds.enable") )
		      ) ) 
		  {
			responseModule.setHttpRequest(request);
		  }
	    //for ScheduledDataModule
		ScheduledDataManager sdm = ScheduledDataManager.getInstance();
		boolean useScheduledData = sdm.isUseScheduledData();
		boolean snapshotHit = false;
		// A scheduled snapshot is tried only for fetch mode 17.
		if( useScheduledData && fetchMode == 17) {
		  snapshotHit = trySDMResponse(getCategoryName(), getItemName(), getParameters(null));
		}

        if( useScheduledData && snapshotHit ) {
          ( cat).debug("Success to try ScheduledDateModule response");
        }
        else {
		  if(true == useCache) {
		    (  cat).debug("Waiting to lock semaphore");
		    // The lock is held across the cache lookup and the bind, so a second request for the
		    // key waits and can then hit the stored result.
		    semaphore.lock();
		    (  cat).debug("Locked semaphore");
		  }
		  OZDataModule module = null;
		  boolean sendFromCache = false;
		  try {
		      if(true == useCache) {
		        cacheResult = CacheManager.getInstance().lookup(this);
		      }
    		      // Cached data is used only when caching is on, no refresh is forced and the
    		      // lookup hit; otherwise the item is bound fresh.
    		      if(false != useCache && false == forceRefresh && false != cacheResult.isHit()) {
    		          sendFromCache = true;
    		      }
                  else {
    		        if(forceRefresh)
    		        {
    		          ( cat).debug("Client wants fresh data module");
    		        }

    		        if(null != cacheResult)
    		        {
    		          if(false == cacheResult.isHit())
    		          {
    		            ( cat).debug("Cached data module is invalid or absent");
    		          }
    		        }


    				closeDataModule();

    				DataModuleLoader dmLoader = DataModuleLoaderFactory.getLoader(sID);
    	      		// The client's cached timestamp goes to the repository with the item path.
    	      		ozitemStream = adapterManager.getItem(sID, getCategoryName()+"/"+getItemName(), cacheTimestamp, this.env.getViewerType());
    	      		module = dmLoader.getDataModule(ozitemStream, false);

					if(request != null) {
					  module.setUseSession(true);
					  module.setSession( request.getSession(false));
					}
					if(module instanceof OZDataModuleImpl)
					{
					  ( (OZDataModuleImpl)module).setProcessorID(env.getProcessorID());
					}

    				module.setClientIP(getClientIP());
    				module.setUserID(getEnvironment().getUser());
    				module.setFetchType(getFetchMode());
    				module.setFetchUnit(getType());
    				module.setServerDMType(getCachedDMType());
    				module.setClientDMType(getDmType());
    				module.setCompress(getCompress());
    				module.setUseCache(useCache);

    				module.setServiceType(getServiceType()); //for the Webservice

    				module.setCacheType(getCachedDMType());
    				( (OZDataModuleImpl)module).http_servlet = servlet;
    				( (OZDataModuleImpl)module).http_request = request;

    				
    				module.setODIFilename( PathNormalizer.normalize( getCategoryName() +"/"+getItemName() ));
    				
					// Mode 17 binds fully and falls through to responseModule.write below. Other
					// modes stream the data and return at once, skipping that write.
					if(fetchMode == 17) {
				      fetchAndSend(module, outStream);
					} else {
					  streamModule(module, outStream); //dataModule 으로 데이터를 읽어와서 client 에 날려 주는 부분.
	  				  setServiceOK();
	  				  // the data was already streamed to the client
	  				  return;
					}
              }
          }
          finally {
			// Unlock happens even when the bind throws, so waiting requests are not left blocked.
			if(true == useCache) {
			  semaphore.unlock();
			  ( cat).debug("Unlocked semaphore");
			}
			setDBConns(module);
		  }
		  // Cached data is sent after the semaphore is released.
		  if(sendFromCache) {
		    sendCachedData(cacheResult.getData());
		    ( cat).debug("Success to try cached response");
		  }
		}
		// Fetch mode 16 reaches here only after the cached data was streamed, so nothing more is
		// written.
		if(getFetchMode() == 16) {
		  setServiceOK();
		  return;
		}
        break;
      // The relative path category/item is resolved under the SDM base; paths that leave the base
      // folder or do not exist are rejected with 15001004 before the snapshot is read.
      case GET_USDM:
        (  cat).debug("Function Type [ GET_USDM ]");

		if(ScheduledDataManager.getInstance().isUseScheduledData()) {
		  String sdmFilePath = getCategoryName()+"/"+getItemName();
		  String sdmBasePath = ScheduledDataManager.getInstance().getSdmPath();
		  String absPath = PathNormalizer.normalize(sdmBasePath + "/" + sdmFilePath);

		  if(false == isWithinFolder(sdmBasePath, absPath) || false == (new File(absPath)).exists()) {
			String msg = "SDM File not exist ::'" + sdmFilePath + "'";
			throw new ScheduledDataException(15001004, msg);
		  }

		  trySDMResponse(sdmFilePath);
		}
		else {
		  throw new ScheduledDataException(15001003,"can't be supported because of the property of the srmngr.properties");
		}		
        break;
      case 383:
        (  cat).debug("Function Type [ GET_APPLICATION_DM ]");

	  	// Application requests need the application license regardless of viewer type.
	  	if(false == ResourceManager.m_isAPPLICATION) {
		  throw new OZCPException(13001004, "Not allowed license type");
		}

        if(true == useCache) {
		  (  cat).debug("Waiting to lock semaphore");
		  semaphore.lock();
		  (  cat).debug("Locked semaphore");
		}

		OZDataModule module = null;
		boolean sendFromCache = false;
		try {
		    if(true == useCache) {
		      cacheResult = CacheManager.getInstance().lookup(this);
		    }
		    if(false != useCache && false == forceRefresh && false != cacheResult.isHit()) {
		      sendFromCache = true;
		    }
            else {
		        if(forceRefresh) {
		          ( cat).debug("Client wants fresh data module");
		        }

		        if(null != cacheResult) {
		          if(false == cacheResult.isHit()) {
		            ( cat).debug("Cached data module is invalid or absent");
		          }
		        }

          		closeDataModule();

			  DataModuleLoader dmLoader = DataModuleLoaderFactory.getLoader(sID);
      		  ozitemStream = adapterManager.getItem(sID, getCategoryName()+"/"+getItemName(), this.env.getViewerType());
      		  module = dmLoader.getDataModule(ozitemStream, false);


			if(request != null) {
			  module.setUseSession(true);
			  module.setSession( request.getSession(false));
			}

          		  module.setClientIP(getClientIP());
          		  module.setUserID(getEnvironment().getUser());
          		  module.setFetchType(getFetchMode());
          		  module.setFetchUnit(getType());
          		  module.setServerDMType(getCachedDMType());
          		  module.setClientDMType(getDmType());
          		  module.setCompress(getCompress());
          		  module.setUseCache(useCache);

          		  module.setServiceType(getServiceType()); //for the Webservice

					module.setCacheType(getCachedDMType());
          		  ((OZDataModuleImpl)module).http_servlet = servlet;
          		  ((OZDataModuleImpl)module).http_request = request;

          		  Parameter[] params = getParameters(null);

          		  
          		  module.setODIFilename( PathNormalizer.normalize( getCategoryName() +"/"+getItemName() ));

				if(fetchMode == 17) {
				  fetchDataSetAndSend(module, outStream, params);  //dataModule 으로 데이터를 읽어와서 client 에 날려 주는 부분.
				} else {
				  streamDataSet(module, outStream, params); //dataModule 으로 데이터를 읽어와서 client 에 날려 주는 부분.
				  setServiceOK();
				  // the data was already streamed to the client
				  return;
				}
      		}
      }
      finally {
	      if(true == useCache) {
	        semaphore.unlock();
	        (  cat).debug("Unlocked semaphore");
	      }
	      setDBConns(module);
      }
      // For fetch mode 16 the cached data was already streamed, so it returns without writing
      // responseModule.
      if(sendFromCache) {
        sendCachedData(cacheResult.getData());
        ( cat).debug("Success to try cached response");
        if(getFetchMode() == 16) {
          setServiceOK();
          return;
        }
      }
      break;
      case GET_USDM2:
		(  cat).debug("Function Type [ GET_USDM ]");
		// Same checks as GET_USDM; the error message reports the absolute path.
		if(ScheduledDataManager.getInstance().isUseScheduledData()) {
			String sdmFilePath = getCategoryName()+"/"+getItemName();
		  String sdmBasePath = ScheduledDataManager.getInstance().getSdmPath();
		  String absPath = PathNormalizer.normalize(sdmBasePath + "/" + sdmFilePath);
		  if(false == isWithinFolder(sdmBasePath, absPath) || false == (new File(absPath)).exists()) {
			String msg = "SDM File not exist ::'" + absPath + "'";
			throw new ScheduledDataException(15001004, msg);
		  }
		  trySDMResponse(sdmFilePath);
		}
		else {
		  throw new ScheduledDataException(15001003,"can't be supported because of the property of the srmngr.properties");
		}
        break;
      case GET_DEFAULT_PARAMETER:
        (  cat).debug("Function Type [ GET_DEFAULT_PARAMETER ]");

        Vector paramList = new Vector();
        UserParameterLoader upl = UserParameterLoaderFactory.getLoader();

		// The category name is resolved from the numeric category ID sent by the client.
		this.setCategoryName(OZCompatiblizer.getCategoryID(this.getCategoryId()));
        // Item type 20001 collects parameters from the OZR header and then from each ODI it
        // references; type 10000 reads one ODI header; any other type returns an empty array.
        if(this.getItemType() == 20001) {
          InputStream bisOZR = fetchFileHeader(adapterManager.getItem(sID, getCategoryName()+"/"+getItemName(), this.env.getViewerType()), "OZR");
          Parameter[] pmt1 =  upl.load(bisOZR);
          for(int i = 0; i < pmt1.length; i++) {
			  paramList.add(pmt1[i]);
		  }

          OdiListLoader odiListLoader = new OdiListLoader(getCategoryName(), getItemName());
          // The item is fetched again because the first stream was consumed by the parameter load.
          InputStream bis = fetchFileHeader(adapterManager.getItem(sID, getCategoryName()+"/"+getItemName(), this.env.getViewerType()), "OZR");
          OdiEntry[] odiEntries = odiListLoader.load(bis).getODIs();

		  for(int k=0; k<odiEntries.length; k++) {
              InputStream bis2 = fetchFileHeader(adapterManager.getItem(sID, odiEntries[k].getCategory()+"/"+odiEntries[k].getODIName(), this.env.getViewerType()), "ODI");
              Parameter[] pmt2 = upl.load(bis2);

			  for(int j=0; j<pmt2.length; j++) {
				   paramList.add(pmt2[j]);
			  }
		  }
        }
        else if(this.getItemType() == 10000) {
          InputStream bis3 = fetchFileHeader(adapterManager.getItem(sID, getCategoryName()+"/"+getItemName(), this.env.getViewerType()), "ODI");
          Parameter[] param = upl.load(bis3);
          for(int i = 0; i < param.length; i++) {
			  paramList.add(param[i]);
		  }
		}
        Parameter[] params = new Parameter[paramList.size()];
        paramList.copyInto(params);

        responseModule.setParameters(params);
        break;
	  case GET_DM_VERSION:

        (  cat).debug("Function Type [ GET_DM_VERSION ]");
        responseModule.setDMVersion(VersionInfo.STREAMING);
	  	break;
	  // Describes datasets without binding data: URL entries are typed FXData, data-service
	  // entries DataService, and any other entry has its ODI loaded so each of its datasets can be
	  // described.
	  case GET_EMPTY_DATAMODULE:
    	OdiEntry[] odiEntry = null;
    	OdiListLoader odiListLoader = new OdiListLoader(getCategoryName(), getItemName());
        InputStream bis = fetchFileHeader(adapterManager.getItem(sID, getCategoryName()+"/"+getItemName(), this.env.getViewerType()), "OZR");
        odiEntry = odiListLoader.loadWithOptions(bis, true, true).getODIs();
                java.util.Vector dsList = new java.util.Vector();

        for(int i = 0; i < odiEntry.length ; i++) {
        	if(odiEntry[i].hasUrl()) { addDataSetInfo(odiEntry[i], dsList, "FXData"); }
        	else if(odiEntry[i].isDataService()) { addDataSetInfo(odiEntry[i], dsList, "DataService"); }
        	else {
        		OZDataModule odi = null;
        		InputStream bis2 = null;
        		try {
        			DataModuleLoader dmLoader = DataModuleLoaderFactory.getLoader(sID);
        			bis2 = adapterManager.getItem(sID, odiEntry[i].getCategory()+"/"+odiEntry[i].getFullPath()+".odi", this.env.getViewerType());
        			odi = dmLoader.getDataModule(bis2, false);
        			addDataSetInfos(odiEntry[i], odi, dsList); 
        		} finally {
        			odi = null;
        			bis2 = null;
        		}
        	}
        	// Each entry is released as soon as it has been described.
        	odiEntry[i] = null;
        }

        OZDataSetInfo[] dsa = new OZDataSetInfo[dsList.size()];
        dsList.copyInto(dsa);
        
        responseModule.setDataInfo(dsa);
        break;
      default:
        throw new OZCPException(10903000, "Requested service is not supported in this version");
      }

      // Non-streamed results are written here in one piece.
      responseModule.write(outStream);
      setServiceOK();

      ( cat).debug("FrameworkRequestDataModule fetching process is completed");
    }
    catch(CacheException e) {
      (  cat).error("Cache related error", e);
      OZCPException ozcpe = new OZCPException(e.getCode(), e.getMessage());
      setServiceFail(e.getCode(), e.getMessage(), StringUtil2.stackTraceToString(e));

      // Once data has been streamed in fetch mode 16 the client is mid-stream, so the error is
      // written into it; otherwise it is thrown for the caller to report.
      if(true == dataSent && 16 == fetchMode) {
        writeException(ozcpe, outStream);
      } else {
        throw ozcpe;
      }  	
    }
    catch(OZBindException e) {
      (  cat).error("Bind Error occured during fetching", e);
      OZCPException ozcpe = ExceptionFactory.createCPException(e.getErrorCode(), e.getMessage(), e);
      setServiceFail(e.getErrorCode(), e.getMessage(), StringUtil2.stackTraceToString(e));

      if(true == dataSent && 16 == fetchMode) {
        writeException(ozcpe, outStream);
      } else {
        throw ozcpe;
      }
    }
    catch(IOException  e) {
      (  cat).error("Exception occured during fetching", e);
      OZCPException ozcpe = ExceptionFactory.createCPException(10901000, e.getMessage(), e);
      setServiceFail(ozcpe.getErrorCode(), e.getMessage(), StringUtil2.stackTraceToString(e));

      if(true == dataSent && 16 == fetchMode) {
        writeException(ozcpe, outStream);
      } else {
    	  throw ozcpe;
      }
    }
    catch(OZRepositoryException  e) {
    	(  cat).error("Exception occured during fetching", e);
      OZCPException ozcpe = new OZCPException(e.getErrorCode(), e.getMessage());
      setServiceFail(e.getErrorCode(), e.getMessage(), StringUtil2.stackTraceToString(e));

      if(true == dataSent && 16 == fetchMode) {
        writeException(ozcpe, outStream);
      } else throw ozcpe;
    }
	catch(ScheduledDataException sdme) {
	  (  cat).error("Exception occured during fetching", sdme);
      OZCPException ozcpe = new OZCPException(sdme.getErrorCode(), sdme.getMessage());
      setServiceFail(sdme.getErrorCode(), sdme.getMessage(), StringUtil2.stackTraceToString(sdme));

      if(true == dataSent && 16 == fetchMode) {
        writeException(ozcpe, outStream);
      } else {
		throw ozcpe;
	  	}
	}
	finally{
	  // Runs whatever the outcome; the local key is null only when acquireCacheKey did not return.
	  if(null != cacheKey) {
		deleteCacheBindingState(cacheKey);
	  }
	  if(null != ozitemStream) {
		try {
			ozitemStream.close();
		}
		catch (Exception e) { 
			 }
	  }
	}
	  }
  
  /**
   * Each form set is an Object[] holding a dataset name and its attribute list. The row limit is
   * the entry property parsed as an int, and a value such as "abc" gives 0. Export is off when the
   * entry attribute equals "false" ignoring case, and the set is hidden when its name appears in
   * getNames. The form set vector is cleared afterwards.
   */
  private void addDataSetInfo(OdiEntry odiEntry, Vector dsList, String type) {
	boolean visible = true;
	boolean export = true;
	int maxRows = 0;
	String datasetName = null;
	Vector formSets = odiEntry.getFormSets();

	for(int i = 0; i<formSets.size(); i++) {
	  visible = true;
	  export = true;
	  maxRows = 0;
	  datasetName = (String)((Object[])formSets.get(i))[0];
	  if(odiEntry.getProperty(datasetName)!=null) {
		try {
		  maxRows = Integer.parseInt(odiEntry.getProperty(datasetName));
		} catch(Exception e) { maxRows = 0; }
	  }
	  if(odiEntry.getAttribute(datasetName)!=null) {
		if(odiEntry.getAttribute(datasetName).equalsIgnoreCase("false")) {
	  	  export = false;
		}
	  }

	  String[] hiddenSets = odiEntry.getNames();
	  
	  for(int h = 0; h < hiddenSets.length; h++) {
		  if(hiddenSets[h].equalsIgnoreCase(datasetName)) {
		      visible = false;
		      break;
	      }
	  }

      dsList.add(new OZDataSetInfo(datasetName,
	                                   type,
									   visible,
									   export,
										(OZAttributeList)((Object[])formSets.get(i))[1],
									   maxRows
									   ));
	}
	formSets.clear(); formSets = null;
  }

  /**
   * Describes each ODI dataset except OZParam. Data and calc field names are recorded with their
   * types, then attributes from any form set with the same name, matched ignoring case, are added
   * after them. Visibility, export and row limit follow the same rules as addDataSetInfo, and each
   * dataset is closed once described.
   */
  private void addDataSetInfos(OdiEntry odiEntry, OZDataModule odi, Vector dsList) {
	  Vector dsNameVector = odi.getDataSets();
	  String[] hiddenSets = odiEntry.getNames();

	  boolean visible = true;
	  boolean export = true;
	  OZDataSet odiDataSet = null;
	  int maxRows = 0;
	  Vector formSets = odiEntry.getFormSets();

      for(int j=0; j<dsNameVector.size(); j++) {
        visible = true;
        export = true;
        maxRows = 0;
        odiDataSet = (OZDataSet)dsNameVector.get(j);

		if(odiDataSet.getName().equalsIgnoreCase("OZParam")) {
		  continue;
	  	}
		
		for( int h = 0; h < hiddenSets.length; h++){
		  if(hiddenSets[h].equalsIgnoreCase(odiDataSet.getName())) {
		    visible = false;
		    break;
	    }
	  }
		if(odiEntry.getAttribute(odiDataSet.getName())!=null) {
		  if(odiEntry.getAttribute(odiDataSet.getName()).equalsIgnoreCase("false")) {
			  export = false;
		  }
		}
		if(odiEntry.getProperty(odiDataSet.getName())!=null) {
		  try {
		    maxRows = Integer.parseInt(odiEntry.getProperty(odiDataSet.getName()));
		  } catch(Exception e) { maxRows = 0; }
		}
		OZAttributeList attrList = new OZAttributeList();
		OZField[] fields = odiDataSet.getDataFields();
		if(null != fields && fields.length > 0) {
		  for(int k=0;k<fields.length; k++) {
		    attrList.put(fields[k].getFieldName(), String.valueOf(fields[k].getFieldType()));
		  }
		}
		fields = odiDataSet.getCalcFields();
		if(null != fields && fields.length > 0) {
		  for(int k=0;k<fields.length; k++) {
			attrList.put(fields[k].getFieldName(), String.valueOf(fields[k].getFieldType()));
		  }
	    }
		fields = null;
		for( int k = 0; k <formSets.size(); k++) {
		  if(((String)((Object[])formSets.get(k))[0]).equalsIgnoreCase(odiDataSet.getName())) {
			OZAttributeList existAL = (OZAttributeList)((Object[])formSets.get(k))[1];
			for(int h = 0; h<existAL.getLength(); h++) {
			  attrList.put(existAL.getKey(h), existAL.getValue(h));
			}
		  }
		}
		dsList.add(new OZDataSetInfo(odiDataSet.getName(),
										  "ODI",
							        	   visible,
										  export,
										  attrList,
										  maxRows));
		odiDataSet.close(); odiDataSet = null;
	  }

	  dsNameVector.clear(); dsNameVector = null;
	}
}
