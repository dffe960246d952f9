/*
 * Client for a repository server's items, categories, users, groups, permissions, history and
 * archives, exchanging typed request and response messages over the channel inherited from
 * OZAPIChannel. Most public methods first ask checkCpVersion whether the logged-in server takes
 * the extended messages; if so they send one extended request, otherwise they delegate to a lazily
 * built OZFrameworkRepositoryAPI and use this class's lookup helpers to turn path strings into
 * numeric ids and back. Each channel request runs connect, setUserInMessage, setType and field
 * setters, sendMessage, receiveMessage, then release. Batch methods take parallel arrays indexed
 * alike and report per-entry failures in caller-allocated errCodes and errMsgs arrays.
 */
package oz.framework.cp.client;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.io.InputStream;

import oz.framework.cp.OZCPException;
import oz.framework.cp.message.FrameworkRequestRepositoryCM;
import oz.framework.cp.message.FrameworkResponseRepository;
import oz.framework.cp.message.OZFrameworkConst;
import oz.framework.cp.message.repository.OZRepositoryConst;
import oz.framework.cp.message.repository.OZRepositoryRequestCategoryCM;
import oz.framework.cp.message.repository.OZRepositoryRequestCategoryListCM;
import oz.framework.cp.message.repository.OZRepositoryRequestDistributionCM;
import oz.framework.cp.message.repository.OZRepositoryRequestGroupCM;
import oz.framework.cp.message.repository.OZRepositoryRequestGroupListCM;
import oz.framework.cp.message.repository.OZRepositoryRequestItemCM;
import oz.framework.cp.message.repository.OZRepositoryRequestItemListCM;
import oz.framework.cp.message.repository.OZRepositoryRequestUserCM;
import oz.framework.cp.message.repository.OZRepositoryRequestUserIDCM;
import oz.framework.cp.message.repository.OZRepositoryResponseCategoryList;
import oz.framework.cp.message.repository.OZRepositoryResponseDistribution;
import oz.framework.cp.message.repository.OZRepositoryResponseGroupList;
import oz.framework.cp.message.repository.OZRepositoryResponseItemList;
import oz.framework.cp.message.repository.OZRepositoryResponseUserID;
import oz.framework.cp.message.repositoryex.OZRepositoryRequestArchive;
import oz.framework.cp.message.repositoryex.OZRepositoryRequestAuth;
import oz.framework.cp.message.repositoryex.OZRepositoryRequestCategory;
import oz.framework.cp.message.repositoryex.OZRepositoryRequestGroup;
import oz.framework.cp.message.repositoryex.OZRepositoryRequestItem;
import oz.framework.cp.message.repositoryex.OZRepositoryRequestItemHistory;
import oz.framework.cp.message.repositoryex.OZRepositoryRequestMultiLoginUser;
import oz.framework.cp.message.repositoryex.OZRepositoryRequestUser;
import oz.framework.cp.message.repositoryex.OZRepositoryResponseArchive;
import oz.framework.cp.message.repositoryex.OZRepositoryResponseAuth;
import oz.framework.cp.message.repositoryex.OZRepositoryResponseCategory;
import oz.framework.cp.message.repositoryex.OZRepositoryResponseGroup;
import oz.framework.cp.message.repositoryex.OZRepositoryResponseItem;
import oz.framework.cp.message.repositoryex.OZRepositoryResponseItemHistory;
import oz.framework.cp.message.repositoryex.OZRepositoryResponseMultiLoginUser;
import oz.framework.cp.message.repositoryex.OZRepositoryResponseUser;
import oz.framework.log.OZLogManager;
import oz.framework.repository.ItemCategoryEntry;
import oz.framework.repository.RepositoryItemImpl;
import oz.framework.repositoryex.IOZRepositoryArchive;
import oz.framework.repositoryex.IOZRepositoryGroup;
import oz.framework.repositoryex.IOZRepositoryItem;
import oz.framework.repositoryex.IOZRepositoryItemHistory;
import oz.framework.repositoryex.IOZRepositoryMultiLoginUser;
import oz.framework.repositoryex.IOZRepositoryUser;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZHistoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoListImpl;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupItem;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserItem;
import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZHistoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.framework.repositoryex.info.IOZUserInfo;
import oz.framework.repositoryex.info.IOZUserInfoList;
import oz.framework.repositoryex.info.ISearchResult;
import oz.util.PathUtils;
import oz.util.SortProperties;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Implements OZFrameworkConst and OZRepositoryConst so their request type constants, such as
 * SET_REPOSITORY_CONFIG and ENCRYPT_FIlE_ITEM, can be used unqualified. Beyond the inherited
 * channel, the only instance state is repositoryApi and connectMode, and both are read and written
 * by checkCpVersion.
 */
public class OZFrameworkRepositoryExAPI extends OZAPIChannel implements OZFrameworkConst, OZRepositoryConst{

	/**
	 * One logger shared by all instances. Each catch block that rethrows logs the caught exception
	 * here first. The rethrown OZCPException carries only the message text, so the stack trace
	 * survives only in this log.
	 */
	private static final OZLog logger7 = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Repository-API");

	/**
	 * Legacy fallback. It stays null until checkCpVersion finds cached login info for a server
	 * older than the threshold. It is then built once from this instance's connection settings and
	 * reused by every later legacy branch on this instance.
	 */
	OZFrameworkRepositoryAPI repositoryApi = null;

	/**
	 * Records which constructor ran, with a value from 1 to 4, so that checkCpVersion can build
	 * repositoryApi through the matching OZFrameworkRepositoryAPI constructor. Each constructor
	 * overwrites the initial value.
	 */
	int connectMode=1;

	/**
	 * connectMode 1 connects by exchanger address and port through the five-argument superclass
	 * constructor. The legacy fallback for this mode is later built from serverAddress,
	 * serverPort, user_name, passwd and the inherited bAutoLogin.
	 */
	public OZFrameworkRepositoryExAPI(String exchangerAddress, int exchangerPort, String userName, String password) throws OZCPException{
		super(exchangerAddress, exchangerPort, userName, password, true);
		connectMode=1;
	}

	/**
	 * connectMode 2 is the address-and-port form that forwards bAutoLogin to the superclass. Its
	 * legacy fallback also passes the inherited isUSL field.
	 */
	public OZFrameworkRepositoryExAPI(String exchangerAddress, int exchangerPort, String userName, String password, boolean bAutoLogin) throws OZCPException{
		super(exchangerAddress, exchangerPort, userName, password, true, bAutoLogin);
		connectMode=2;
	}


	/**
	 * connectMode 3 connects through a server URL instead of an address and port. Its legacy
	 * fallback is built from serverURL, the credentials and bAutoLogin.
	 */
	public OZFrameworkRepositoryExAPI(String serverURL, String userName, String password) throws OZCPException{
		super(serverURL, userName, password, true);
		connectMode=3;
	}


	/**
	 * connectMode 4 is the URL form with an explicit bAutoLogin. Its legacy fallback passes isUSL
	 * in addition to the mode 3 arguments.
	 */
	public OZFrameworkRepositoryExAPI(String serverURL, String userName, String password, boolean bAutoLogin) throws OZCPException{
		super(serverURL, userName, password, true, bAutoLogin);
		connectMode=4;
	}

	/*For the system*/

	public void setRepositoryConfig(SortProperties props) throws OZCPException {

		// Pushes the whole SortProperties set to the server under SET_REPOSITORY_CONFIG, without a
		// version check, so the same request goes to old and new servers. The reply is received
		// and cast, which throws ClassCastException if the server answers with another message
		// type, but none of its contents are used.
		FrameworkRequestRepositoryCM fCM = new FrameworkRequestRepositoryCM();
		Object retData;

		try {
			// Every request method in this class follows this order. connect opens the channel,
			// the user is stamped on the message, the type and payload are set, the message is
			// sent, the reply is read, and release is called only after the reply is in hand.
			connect();

			// set user
			setUserInMessage(fCM);

			fCM.setType(SET_REPOSITORY_CONFIG);
			fCM.setProperty(props);
			sendMessage(fCM);

			FrameworkResponseRepository fCE = (FrameworkResponseRepository)receiveMessage();

			release();

		} catch (IOException ioe) {
			logger7.error("Error occured during repository config setting", ioe);
			throw new OZCPException(ioe.getMessage());
		}
	}

	/**
	 * Fetches the server's repository configuration with GET_REPOSITORY_CONFIG and returns the
	 * SortProperties carried in the reply. Like setRepositoryConfig, it skips checkCpVersion, so
	 * it never touches repositoryApi.
	 */
	public SortProperties getRepositoryConfig() throws OZCPException {

		FrameworkRequestRepositoryCM fCM = new FrameworkRequestRepositoryCM();
		Object retData;

		int itemID = 0;

		try {
			connect();

			// set user
			setUserInMessage(fCM);

			fCM.setType(GET_REPOSITORY_CONFIG);
			sendMessage(fCM);

			FrameworkResponseRepository fCE = (FrameworkResponseRepository)receiveMessage();

			release();

			// The reply object has already been decoded by receiveMessage, so reading its property
			// set after release uses only that local object.
			return fCE.getProperty();
		} catch (IOException ioe) {
			logger7.error("Error occured during creat user", ioe);
			throw new OZCPException(ioe.getMessage());
		}
	}


	/**
	 * Asks the server to reload its repository with RELOAD_REPOSITORY. The reply is received and
	 * cast but not inspected, so a normal return means only that a reply of the expected type
	 * arrived.
	 */
	public void repositoryReload() throws OZCPException {

		FrameworkRequestRepositoryCM fCM = new FrameworkRequestRepositoryCM();
		Object retData;

		int itemID = 0;

		try {
			connect();

			// set user
			setUserInMessage(fCM);

			fCM.setType(RELOAD_REPOSITORY);
			sendMessage(fCM);

			FrameworkResponseRepository fCE = (FrameworkResponseRepository)receiveMessage();

			release();

		} catch (IOException ioe) {
			logger7.error("Error occured during creat user", ioe);
			throw new OZCPException(ioe.getMessage());
		}
	}


	/*For the item*/

	public String[] createItem(String[] iNames, String[] iDescs, String[] cIDs, boolean[] compress, InputStream[] itemStreams, String iComment, int[] errCodes, String[] errMsgs) throws OZCPException {
		// Creates several items in one call. iNames, iDescs, cIDs, compress and itemStreams are
		// parallel arrays with one index per new item. The extended path returns the server's item
		// ids. The legacy path calls repositoryApi.createItem once per entry, derives the item
		// type from the name's extension, and turns each new numeric id back into a path with
		// getItemName, which costs one extra round trip per entry.
		Object retData = null;

		// Chooses the path for this call. On an older server checkCpVersion also creates
		// repositoryApi on first use, so every legacy else branch below relies on this call having
		// run first.
		if (checkCpVersion()) {
			OZRepositoryRequestItem localHistoryMsg = new OZRepositoryRequestItem();
			OZRepositoryResponseItem localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(IOZRepositoryItem.ACCESS_CREATE_ITEM);

				localHistoryMsg.setiNames(iNames);
				localHistoryMsg.setiDescs(iDescs);
				localHistoryMsg.setcIDs(cIDs);
				localHistoryMsg.setCompress(compress);
				localHistoryMsg.setiComment(iComment);

				localHistoryMsg.setItemStreams(itemStreams);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseItem) receiveMessage();
				String[] itemIDs = localHistoryResponseItem.getItemIDs();
				// Copies per-entry error codes and messages from the reply. The loop bound is
				// errCodes.length, so errMsgs and both reply arrays must have at least that many
				// elements. An ArrayIndexOutOfBoundsException raised here is not caught by the
				// IOException handler.
				for (int i=0; i<errCodes.length; i++) {

					errCodes[i] = localHistoryResponseItem.getErrorCode()[i];
					errMsgs[i] = localHistoryResponseItem.getErrorMsg()[i];

				}
				release();

				return itemIDs;

			} catch (IOException ioe) {
				logger7.error("Error occured during create item", ioe);
				throw new OZCPException(ioe.getMessage());
			}
		} else {
			try {
				// Results are sized by iNames, so iDescs, cIDs, itemStreams, errCodes and errMsgs
				// must each be at least that long.
				String[] itemIDs = new String[iNames.length];
				for (int i=0; i<iNames.length; i++) {
					// Each entry has its own try. A failure leaves itemIDs[i] null, sets
					// errCodes[i] to the fixed value -1905 and errMsgs[i] to the exception's
					// message, and the loop continues. Example: three names where only the second
					// fails give {path0, null, path2} and errCodes[1] == -1905.
					try {
						int itemID = repositoryApi.createItem(iNames[i], RepositoryItemImpl.getItemTypeByExtension(iNames[i]), iDescs[i], cIDs[i], itemStreams[i]);
						itemIDs[i] = getItemName(itemID);
					} catch (Exception e) {
						logger7.error(e.getMessage(), e);
						errCodes[i] = -1905;
						errMsgs[i] = e.getMessage();
					}
				}
				return itemIDs;
			} catch (Exception e) {
				logger7.error("Error occured during create item", e);
				throw new OZCPException(e.getMessage());
			}
		}
	}

	/**
	 * Renames one item and returns its identifier as known after the rename. The legacy path
	 * resolves the path to a numeric id with getItemID, renames through
	 * repositoryApi.updateItemName, and then rebuilds the path with getItemName. The returned
	 * string therefore reflects the new name, at the cost of two channel lookups around the API
	 * call.
	 */
	public String modifyItemName(String iID, String newName, String iComment) throws OZCPException {

		if (checkCpVersion()) {
			OZRepositoryRequestItem localHistoryMsg = new OZRepositoryRequestItem();
			OZRepositoryResponseItem localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(IOZRepositoryItem.ACCESS_MODIFY_ITEM_NAME);

				localHistoryMsg.setiID(iID);
				localHistoryMsg.setiName(newName);
				localHistoryMsg.setiComment(iComment);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseItem) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during modifyItemName ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			// Outside the try, the response is never null here, because any IOException has
			// already been turned into a thrown OZCPException.
			return localHistoryResponseItem.getItemID();
		} else {
			try {
				int itemID = getItemID(iID);
				repositoryApi.updateItemName(itemID, newName);
				return getItemName(itemID);
			} catch (Exception e) {
				logger7.error("Error occured during modifyItemName ", e);
				throw new OZCPException(e.getMessage());
			}
		}
	}

	/**
	 * Deletes items in a batch. On the extended path destroys[i] travels with iIDs[i], and the
	 * reply's per-entry success flags are returned. The legacy path does not use destroys or
	 * iComment. It resolves each path, calls repositoryApi.deleteItem, and sets result[i] to true
	 * on a normal return or to false with code -1905 on failure.
	 */
	public boolean[] deleteItem(String[] iIDs, boolean[] destroys, String iComment, int[] errCodes, String[] errMsgs) throws OZCPException{

		if (checkCpVersion()) {
			OZRepositoryRequestItem localHistoryMsg = new OZRepositoryRequestItem();
			OZRepositoryResponseItem localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(IOZRepositoryItem.ACCESS_DELETE_ITEM);

				localHistoryMsg.setiIDs(iIDs);
				localHistoryMsg.setDestorys(destroys);
				localHistoryMsg.setiComment(iComment);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseItem) receiveMessage();
				// The loop is bounded by errCodes.length rather than iIDs.length, so callers size
				// errCodes and errMsgs to the batch.
				for (int i=0; i<errCodes.length; i++) {
					errCodes[i] = localHistoryResponseItem.getErrorCode()[i];
					errMsgs[i] = localHistoryResponseItem.getErrorMsg()[i];
				}
				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during delete item ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.isSuccessables();
		} else {
			try {
				// result defaults to false for every entry and is set to true only after
				// deleteItem returns normally.
				boolean[] result = new boolean[iIDs.length];
				for (int i=0; i<iIDs.length; i++) {
					try {
						int itemID = getItemID(iIDs[i]);
						repositoryApi.deleteItem(itemID);
						result[i] = true;
					} catch (Exception e) {
						logger7.error(e.getMessage(), e);
						result[i] = false;
						errCodes[i] = -1905;
						errMsgs[i] = e.getMessage();
					}
				}
				return result;
			} catch (Exception e) {
				logger7.error("Error occured during delete item ", e);
				throw new OZCPException(e.getMessage());
			}
		}
	}

	/**
	 * Restores deleted items. It works only on the extended path. Against an older server it
	 * throws OZCPException with the message "Not supported." and sends no undelete request.
	 */
	public boolean[] unDeleteItem(String[] iIDs, String iComment, int[] errCodes, String[] errMsgs) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestItem localHistoryMsg = new OZRepositoryRequestItem();
			OZRepositoryResponseItem localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(IOZRepositoryItem.ACCESS_UNDELETE_ITEM);

				localHistoryMsg.setiIDs(iIDs);
				localHistoryMsg.setiComment(iComment);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseItem) receiveMessage();

				for (int i=0; i<errCodes.length; i++) {
					errCodes[i] = localHistoryResponseItem.getErrorCode()[i];
					errMsgs[i] = localHistoryResponseItem.getErrorMsg()[i];
				}

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during un unDeleteItem ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.isSuccessables();
		} else {
			throw new OZCPException("Not supported.");
		}
	}

	/**
	 * Sets one item's description. The extended path returns the server's success flag. The legacy
	 * path returns true whenever updateItemDescription returns normally, and any exception,
	 * including a failed getItemID lookup, becomes an OZCPException.
	 */
	public boolean modifyItemDesc(String iID, String iDesc) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestItem localHistoryMsg = new OZRepositoryRequestItem();
			OZRepositoryResponseItem localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(IOZRepositoryItem.ACCESS_MODIFY_ITEM_DESC);

				localHistoryMsg.setiID(iID);
				localHistoryMsg.setiDesc(iDesc);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseItem) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during modifyItemDesc ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.isSuccessable();
		} else {
			try {
				int itemID = getItemID(iID);
				repositoryApi.updateItemDescription(itemID, iDesc);
				return true;
			} catch (Exception e) {
				logger7.error("Error occured during modifyItemDesc ", e);
				throw new OZCPException(e.getMessage());
			}
		}
	}

	/**
	 * Returns metadata for one item. The extended reply already carries an info object. The legacy
	 * path wraps repositoryApi's item info in OZItemInfoImpl, so callers see the same IOZItemInfo
	 * interface on both paths.
	 */
	public IOZItemInfo getItemInfo(String iID) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestItem localHistoryMsg = new OZRepositoryRequestItem();
			OZRepositoryResponseItem localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(IOZRepositoryItem.ACCESS_GET_ITEMINFO);

				localHistoryMsg.setiID(iID);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseItem) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getItemInfo ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.getItemInfoImpl();
		} else {
			try {
				int itemID = getItemID(iID);
				return new OZItemInfoImpl(repositoryApi.getItemInfo(itemID));
			} catch (Exception e) {
				logger7.error("Error occured during getItemInfo ", e);
				throw new OZCPException(e.getMessage());
			}

        }

	}

	/**
	 * Checks whether an item exists at a path. The legacy path does not call getItemID. It splits
	 * the path itself, using index 1 as the item name and index 0 as its category path as
	 * getItemID does, derives the item type with RepositoryItemImpl.getItemTypeByExtension, and
	 * asks hasItemInRepository.
	 */
	public boolean hasTheItem(String iID) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestItem localHistoryMsg = new OZRepositoryRequestItem();
			OZRepositoryResponseItem localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(IOZRepositoryItem.ACCESS_HAS_THE_ITEM);

				localHistoryMsg.setiID(iID);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseItem) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during hasTheItem ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.isExists();
		} else {
			try {
				String[] pathSplit = PathUtils.splitPath(iID);
				int itemType = RepositoryItemImpl.getItemTypeByExtension(iID);
				return repositoryApi.hasItemInRepository(pathSplit[1], itemType, pathSplit[0]);
			} catch (Exception e) {
				logger7.error("Error occured during hasTheItem ", e);
				throw new OZCPException(e.getMessage());
			}
		}
	}

	/**
	 * Downloads the current content of several items regardless of modification time. compress[i]
	 * applies per entry, and objStreams is sent only on the extended path. On the legacy path each
	 * stream is fetched by name, type and category path without a numeric id lookup. A failed
	 * entry leaves its stream null and records -1905.
	 */
	public InputStream[] getItemsUnCondition(String[] iIDs, boolean[] compress, boolean[] objStreams, int[] errCodes, String[] errMsgs) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestItem localHistoryMsg = new OZRepositoryRequestItem();
			OZRepositoryResponseItem localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(IOZRepositoryItem.ACCESS_GET_ITEMS);

				localHistoryMsg.setiIDs(iIDs);
				localHistoryMsg.setCompress(compress);
				localHistoryMsg.setObjStreams(objStreams);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseItem) receiveMessage();
				for (int i=0; i<errCodes.length; i++) {
					errCodes[i] = localHistoryResponseItem.getErrorCode()[i];
					errMsgs[i] = localHistoryResponseItem.getErrorMsg()[i];
				}
				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getItemsUnCondition ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.getItemStreams();
		} else {
			try {
				// Legacy results are indexed like iIDs, so compress, errCodes and errMsgs must be
				// at least iIDs.length long.
				InputStream[] itemStreams = new InputStream[iIDs.length];
				for (int i=0; i<iIDs.length; i++) {
					try {
						String[] pathSplit = PathUtils.splitPath(iIDs[i]);
						int itemType = RepositoryItemImpl.getItemTypeByExtension(iIDs[i]);
						itemStreams[i] = repositoryApi.getDirectItem(pathSplit[1], itemType, pathSplit[0], compress[i]);
					} catch (Exception e) {
						logger7.error(e.getMessage(), e);
						errCodes[i] = -1905;
						errMsgs[i] = e.getMessage();
					}
				}
				return itemStreams;
			} catch (Exception e) {
				logger7.error("Error occured during getItemsUnCondition ", e);
				throw new OZCPException(e.getMessage());
			}
		}
	}

	/**
	 * Like getItemsUnCondition, but modifiedTimes changes role between paths. The extended path
	 * sends it to the server as input. The legacy path overwrites modifiedTimes[i] with each
	 * item's update time in milliseconds, so there the array is an output and every stream is
	 * fetched whether or not the item changed.
	 */
	public InputStream[] getItems(String[] iIDs, long[] modifiedTimes, boolean[] compress, boolean[] objStreams, int[] errCodes, String[] errMsgs) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestItem localHistoryMsg = new OZRepositoryRequestItem();
			OZRepositoryResponseItem localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(IOZRepositoryItem.ACCESS_GET_ITEMS_AT);

				localHistoryMsg.setiIDs(iIDs);
				localHistoryMsg.setModifiedTimes(modifiedTimes);
				localHistoryMsg.setCompress(compress);
				localHistoryMsg.setObjStreams(objStreams);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseItem) receiveMessage();
				for (int i=0; i<errCodes.length; i++) {
					errCodes[i] = localHistoryResponseItem.getErrorCode()[i];
					errMsgs[i] = localHistoryResponseItem.getErrorMsg()[i];
				}
				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during get Items ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.getItemStreams();
		} else {
			try {
				InputStream[] itemStreams = new InputStream[iIDs.length];
				for (int i=0; i<iIDs.length; i++) {
					try {
						String[] pathSplit = PathUtils.splitPath(iIDs[i]);
						int itemType = RepositoryItemImpl.getItemTypeByExtension(iIDs[i]);
						// The numeric id is looked up only to read the update time. The stream
						// itself is fetched by name, type and category path, as in
						// getItemsUnCondition.
						int itemID = getItemID(iIDs[i]);
						itemStreams[i] = repositoryApi.getDirectItem(pathSplit[1], itemType, pathSplit[0], compress[i]);
						// Written after the stream fetch. If getItemInfo then fails,
						// itemStreams[i] already holds a stream, yet errCodes[i] is still set to
						// -1905, so callers should check the error code rather than only testing
						// for null.
						modifiedTimes[i] = repositoryApi.getItemInfo(itemID).getUpdateTime().getTime();
					} catch (Exception e) {
						logger7.error(e.getMessage(), e);
						errCodes[i] = -1905;
						errMsgs[i] = e.getMessage();
					}
				}
				return itemStreams;
			} catch (Exception e) {
				logger7.error("Error occured during get Items ", e);
				throw new OZCPException(e.getMessage());
			}
		}
	}

	/**
	 * Checks items out to the logged-in user and returns content only where the caller's copy is
	 * stale. localChekcOutFolders and localFileTimes describe the caller's copies and are
	 * index-aligned with iIDs. The legacy path resolves the current user's numeric id once from
	 * user_name before the loop, so a failure there aborts the whole batch through the outer
	 * catch.
	 */
	public InputStream[] checkOutItem(String[] iIDs, String[] localChekcOutFolders, long[] localFileTimes, boolean[] compress, String[] checkOutCmts, int[] errCodes, String[] errMsgs) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestItem localHistoryMsg = new OZRepositoryRequestItem();
			OZRepositoryResponseItem localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(IOZRepositoryItem.ACCESS_CHECKOUT_ITEM);

				localHistoryMsg.setiIDs(iIDs);
				localHistoryMsg.setLocalChekcOutFolders(localChekcOutFolders);
				localHistoryMsg.setLocalFiletimes(localFileTimes);
				localHistoryMsg.setCompress(compress);
				localHistoryMsg.setCheckOutCmts(checkOutCmts);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseItem) receiveMessage();
				for (int i=0; i<errCodes.length; i++) {
					errCodes[i] = localHistoryResponseItem.getErrorCode()[i];
					errMsgs[i] = localHistoryResponseItem.getErrorMsg()[i];
				}
				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during checkOutItem ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.getItemStreams();
		} else {
			try {
				InputStream[] itemStreams = new InputStream[iIDs.length];
				int userID = getUserID(user_name);
				for (int i=0; i<iIDs.length; i++) {
					try {
						String[] pathSplit = PathUtils.splitPath(iIDs[i]);
						int itemType = RepositoryItemImpl.getItemTypeByExtension(iIDs[i]);
						int itemID = getItemID(iIDs[i]);
						repositoryApi.checkOutItem(itemID, userID, localChekcOutFolders[i]);
						// Content is fetched only when the server's update time is strictly newer
						// than the caller's file time. Example: server time 2000 and local time
						// 1500 return a stream, while a local time of 2000 or later yields null. A
						// null entry therefore means the local copy is current, not that the
						// checkout failed.
						if(repositoryApi.getItemInfo(itemID).getUpdateTime().getTime()>localFileTimes[i]) {
							itemStreams[i] = repositoryApi.getDirectItem(pathSplit[1], itemType, pathSplit[0], compress[i]);
						} else {
							itemStreams[i] = null;
						}
					} catch (Exception e) {
						logger7.error(e.getMessage(), e);
						errCodes[i] = -1905;
						errMsgs[i] = e.getMessage();
					}
				}
				return itemStreams;
			} catch (Exception e) {
				logger7.error("Error occured during checkOutItem ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Uploads new content for items. The extended path sends compress, iComment and keepCheckOut
	 * with the streams. The legacy path passes only each stream to repositoryApi.updateItem, so
	 * those other arguments have no effect there, and result[i] is true exactly when that call
	 * returned normally.
	 */
	public boolean[] checkInItem(String[] iIDs, boolean[] compress, InputStream[] itemStreams, String iComment, boolean[] keepCheckOut, int[] errCodes, String[] errMsgs) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestItem localHistoryMsg = new OZRepositoryRequestItem();
			OZRepositoryResponseItem localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(IOZRepositoryItem.ACCESS_CHECKIN_ITEM);

				localHistoryMsg.setiIDs(iIDs);
				localHistoryMsg.setCompress(compress);
				localHistoryMsg.setItemStreams(itemStreams);
				localHistoryMsg.setiComment(iComment);
				localHistoryMsg.setKeepCheckOut(keepCheckOut);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseItem) receiveMessage();
				for (int i=0; i<errCodes.length; i++) {
					errCodes[i] = localHistoryResponseItem.getErrorCode()[i];
					errMsgs[i] = localHistoryResponseItem.getErrorMsg()[i];
				}
				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during checkInItem ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.isSuccessables();
		} else {
			try {
				boolean[] result = new boolean[iIDs.length];
				for (int i=0; i<iIDs.length; i++) {
					try {
						int itemID = getItemID(iIDs[i]);
						repositoryApi.updateItem(itemID, itemStreams[i]);
						result[i] = true;
					} catch (Exception e) {
						logger7.error(e.getMessage(), e);
						result[i] = false;
						errCodes[i] = -1905;
						errMsgs[i] = e.getMessage();
					}
				}
				return result;
			} catch (Exception e) {
				logger7.error("Error occured during checkInItem ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Cancels checkouts and optionally returns the server copy so the caller can overwrite local
	 * edits. As in checkOutItem, the legacy path looks up the user's numeric id once before the
	 * loop, so a lookup failure aborts the batch.
	 */
	public InputStream[] undoCheckOutItem(String[] iIDs, boolean[] replaces, boolean[] compress, int[] errCodes, String[] errMsgs) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestItem localHistoryMsg = new OZRepositoryRequestItem();
			OZRepositoryResponseItem localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(IOZRepositoryItem.ACCESS_UNDO_CHECKOUT_ITEM);

				localHistoryMsg.setiIDs(iIDs);
				localHistoryMsg.setReplaces(replaces);
				localHistoryMsg.setCompress(compress);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseItem) receiveMessage();
				for (int i=0; i<errCodes.length; i++) {
					errCodes[i] = localHistoryResponseItem.getErrorCode()[i];
					errMsgs[i] = localHistoryResponseItem.getErrorMsg()[i];
				}
				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during undoCheckOutItem ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.getItemStreams();
		} else {
			try {
				InputStream[] itemStreams = new InputStream[iIDs.length];
				int userID = getUserID(user_name);
				for (int i=0; i<iIDs.length; i++) {
					try {
						String[] pathSplit = PathUtils.splitPath(iIDs[i]);
						int itemType = RepositoryItemImpl.getItemTypeByExtension(iIDs[i]);
						int itemID = getItemID(iIDs[i]);
						boolean result = repositoryApi.undoCheckOutItem(itemID, userID);

						// A stream is fetched only when the undo succeeded and the caller asked to
						// replace the local copy. Example: a true result with replaces[i] false
						// gives null. A false result also gives null, but without setting
						// errCodes[i], because no exception occurred.
						if(result && replaces[i]) {
							itemStreams[i] = repositoryApi.getDirectItem(pathSplit[1], itemType, pathSplit[0], compress[i]);
						} else {
							itemStreams[i] = null;
						}
					} catch (Exception e) {
						logger7.error(e.getMessage(), e);
						errCodes[i] = -1905;
						errMsgs[i] = e.getMessage();
					}
				}
				return itemStreams;
			} catch (Exception e) {
				logger7.error("Error occured during undoCheckOutItem ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Reports, per item, whether the logged-in user holds the checkout. On the legacy path a
	 * lookup or query failure for an entry yields false without logging or filling any error
	 * output. A false value can therefore mean either that the item is not checked out by this
	 * user or that the state could not be determined.
	 */
	public boolean[] isCheckOutUser(String[] iIDs) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestItem localHistoryMsg = new OZRepositoryRequestItem();
			OZRepositoryResponseItem localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(IOZRepositoryItem.ACCESS_IS_CHECKOUT_USER);

				localHistoryMsg.setiIDs(iIDs);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseItem) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during isCheckOutUser ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.isSuccessables();
		} else {
			try {
				boolean[] results = new boolean[iIDs.length];

				int userID = getUserID(user_name);
				for (int i=0; i<iIDs.length; i++) {
					try {
						int itemID = getItemID(iIDs[i]);
						results[i] = repositoryApi.isCheckOutUser(itemID, userID);
					} catch (Exception e) {
						results[i] = false;
					}
				}
				return results;
			} catch (Exception e) {
				logger7.error("Error occured during isCheckOutUser ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Rolls one item back to history version iVersion. The legacy path does not use iComment and
	 * returns true once repositoryApi.rollBackItem returns normally.
	 */
	public boolean rollBackItem(String iID, int iVersion, String iComment) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestItemHistory localHistoryMsg = new OZRepositoryRequestItemHistory();
			OZRepositoryResponseItemHistory localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(IOZRepositoryItemHistory.ACCESS_ROLLBACK_ITEM);

				localHistoryMsg.setiID(iID);
				localHistoryMsg.setItemVersion(iVersion);
				localHistoryMsg.setiComment(iComment);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseItemHistory) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during rollBackItem ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.isSuccessable();
		} else {
			try {
				int itemID = getItemID(iID);
				repositoryApi.rollBackItem(itemID, iVersion);
				return true;
			} catch (Exception e) {
				logger7.error("Error occured during rollBackItem ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Returns the content of one history version. The legacy path does not use the compress flag
	 * and returns the stream from getSpecifiedVersionItem as given.
	 */
	public InputStream getItemByVersion(String iID, int iVersion, boolean compress) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestItemHistory localHistoryMsg = new OZRepositoryRequestItemHistory();
			OZRepositoryResponseItemHistory localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(IOZRepositoryItemHistory.ACCESS_GET_ITEM_BY_VERSION);

				localHistoryMsg.setiID(iID);
				localHistoryMsg.setItemVersion(iVersion);
				localHistoryMsg.setCompress(compress);
				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseItemHistory) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getItemByVersion ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.getItemStream();
		} else {
			try {
				int itemID = getItemID(iID);
				return repositoryApi.getSpecifiedVersionItem(itemID, iVersion);
			} catch (Exception e) {
				logger7.error("Error occured during getItemByVersion ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Lists an item's history entries. The legacy result is wrapped in OZHistoryInfoListImpl so
	 * both paths return the same IOZHistoryInfoList interface.
	 */
	public IOZHistoryInfoList getHistoryItemList(String iID) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestItemHistory localHistoryMsg = new OZRepositoryRequestItemHistory();
			OZRepositoryResponseItemHistory localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(IOZRepositoryItemHistory.ACCESS_GET_HISTORY_ITEM_LIST);

				localHistoryMsg.setiID(iID);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseItemHistory) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getHistoryItemList ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.getHistoryInfoList();
		} else {
			try {
				int itemID = getItemID(iID);
				return new OZHistoryInfoListImpl(repositoryApi.getHistoryItemList(itemID));
			} catch (Exception e) {
				logger7.error("Error occured during getHistoryItemList ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Lists history kept for a deleted item. It works only on the extended path, and older servers
	 * get OZCPException with the message "Not supported.".
	 */
	public IOZHistoryInfoList getDeleteHistoryItemInfo(String iID) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestItemHistory localHistoryMsg = new OZRepositoryRequestItemHistory();
			OZRepositoryResponseItemHistory localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(IOZRepositoryItemHistory.ACCESS_GET_DELETE_HISTORY_ITEMINFO);

				localHistoryMsg.setiID(iID);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseItemHistory) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getDeleteHistoryItemInfo ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.getHistoryInfoList();
		} else {
			throw new OZCPException("Not supported.");
		}
	}

	/**
	 * Removes one history version. The legacy path resolves the item id, calls clearHistoryItem,
	 * and reports true on a normal return.
	 */
	public boolean removeHistoryItem(String iID, int iVersion) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestItemHistory localHistoryMsg = new OZRepositoryRequestItemHistory();
			OZRepositoryResponseItemHistory localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(IOZRepositoryItemHistory.ACCESS_REMOVE_HISTORY_ITEM);

				localHistoryMsg.setiID(iID);
				localHistoryMsg.setItemVersion(iVersion);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseItemHistory) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during removeHistoryItem ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.isSuccessable();
		} else {
			try {
				int itemID = getItemID(iID);
				repositoryApi.clearHistoryItem(itemID, iVersion);
				return true;
			} catch (Exception e) {
				logger7.error("Error occured during removeHistoryItem ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Creates categories in a batch, with cNames[i] under parent path pcIDs[i]. Unlike the item
	 * methods, the category requests are typed with bare numeric codes. Each category method below
	 * uses its own distinct code, so changing one code changes which server operation runs.
	 */
	public String[] createCategory(String[] cNames, String[] pcIDs, String cComment, int[] errCodes, String[] errMsgs) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestCategory localHistoryMsg = new OZRepositoryRequestCategory();
			OZRepositoryResponseCategory localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(2);

				localHistoryMsg.setcNames(cNames);
				localHistoryMsg.setpcIDs(pcIDs);
				localHistoryMsg.setcComment(cComment);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseCategory) receiveMessage();

				// error code
				for (int i=0; i<errCodes.length; i++) {
					// Filled for errCodes.length entries, so errMsgs and the reply's arrays must
					// be at least that long.
					errCodes[i] = localHistoryResponseItem.getErrorCode()[i];
					errMsgs[i] = localHistoryResponseItem.getErrorMsg()[i];
				}
				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during createCategory ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.getcIDs();
		} else {
			Object retData = null;
			try {
				String[] createdIds = new String[cNames.length];
				for (int i=0; i<cNames.length; i++) {
					try {
						// The legacy path joins parent and name with a slash, for example
						// "/reports" and "monthly" give "/reports/monthly". It then converts the
						// returned numeric id back to a path with getCategoryName. A failed entry
						// leaves createdIds[i] null and records -1905.
						int categoryID = repositoryApi.createCategory(pcIDs[i]+"/"+cNames[i]);
						createdIds[i] = getCategoryName(categoryID);
					} catch (Exception e) {
						logger7.error(e.getMessage(), e);
						errCodes[i] = -1905;
						errMsgs[i] = e.getMessage();
					}
				}
				return createdIds;
			} catch (Exception e) {
				logger7.error("Error occured during createCategory", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Renames a category and returns its resulting identifier. Like modifyItemName, the legacy
	 * path resolves the id with getCategoryID, renames through updateCategoryName, and rereads the
	 * full path with getCategoryName, so the result reflects the new name.
	 */
	public String modifyCategoryName(String cID, String newName, String cComment) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestCategory localHistoryMsg = new OZRepositoryRequestCategory();
			OZRepositoryResponseCategory localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(4);

				localHistoryMsg.setcID(cID);
				localHistoryMsg.setNewCName(newName);
				localHistoryMsg.setcComment(cComment);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseCategory) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during modifyCategoryName ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.getcID();
		} else {
			try {
				int categoryID = getCategoryID(cID);
				repositoryApi.updateCategoryName(categoryID, newName);
				return getCategoryName(categoryID);
			} catch (Exception e) {
				logger7.error("Error occured during modifyCategoryName ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Deletes categories in a batch. destorys and cComment reach only the extended request. The
	 * legacy path resolves each path with getCategoryID, calls deleteCategory, and records false
	 * with -1905 for any entry that throws.
	 */
	public boolean[] deleteCategory(String[] cIDs, boolean[] destorys, String cComment, int[] errCodes, String[] errMsgs) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestCategory localHistoryMsg = new OZRepositoryRequestCategory();
			OZRepositoryResponseCategory localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(8);

				localHistoryMsg.setcIDs(cIDs);
				localHistoryMsg.setDestroys(destorys);
				localHistoryMsg.setcComment(cComment);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseCategory) receiveMessage();

				for (int i=0; i<errCodes.length; i++) {
					errCodes[i] = localHistoryResponseItem.getErrorCode()[i];
					errMsgs[i] = localHistoryResponseItem.getErrorMsg()[i];
				}
				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during deleteCategory ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.getSuccessables();
		} else {
			try {
				boolean[] result = new boolean[cIDs.length];
				for (int i=0; i<cIDs.length; i++) {
					try {
						// Holds the numeric category id returned by getCategoryID, not an item id.
						int itemID = getCategoryID(cIDs[i]);
						repositoryApi.deleteCategory(itemID);
						result[i] = true;
					} catch (Exception e) {
						logger7.error(e.getMessage(), e);
						result[i] = false;
						errCodes[i] = -1905;
						errMsgs[i] = e.getMessage();
					}
				}
				return result;
			} catch (Exception e) {
				logger7.error("Error occured during deleteCategory ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Restores deleted categories. It works only on the extended path, and older servers get
	 * OZCPException with the message "Not supported.".
	 */
	public boolean[] unDeleteCategory(String[] cIDs, String cComment, int[] errCodes, String[] errMsgs) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestCategory localHistoryMsg = new OZRepositoryRequestCategory();
			OZRepositoryResponseCategory localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(16);

				localHistoryMsg.setcIDs(cIDs);
				localHistoryMsg.setcComment(cComment);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseCategory) receiveMessage();

				for (int i=0; i<errCodes.length; i++) {
					errCodes[i] = localHistoryResponseItem.getErrorCode()[i];
					errMsgs[i] = localHistoryResponseItem.getErrorMsg()[i];
				}
				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during unDeleteCategory ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.getSuccessables();
		} else {
			throw new OZCPException("Not supported.");
		}
	}

	/**
	 * Returns the number of items in a category. The legacy path first resolves the category path
	 * with getCategoryID and then asks repositoryApi for the count.
	 */
	public int getItemCountInCategory(String cID) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestCategory localHistoryMsg = new OZRepositoryRequestCategory();
			OZRepositoryResponseCategory localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(64);

				localHistoryMsg.setcID(cID);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseCategory) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getItemCountInCategory ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.getItemCount();
		} else {
			try {
				int categoryID = getCategoryID(cID);
				return repositoryApi.getItemCountInCategory(categoryID);
			} catch (Exception e) {
				logger7.error("Error occured during getItemCountInCategory ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Lists items directly in a category. The legacy list is wrapped in OZItemInfoListImpl so both
	 * paths return IOZItemInfoList.
	 */
	public IOZItemInfoList getItemListInCategory(String cID) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestCategory localHistoryMsg = new OZRepositoryRequestCategory();
			OZRepositoryResponseCategory localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(128);

				localHistoryMsg.setcID(cID);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseCategory) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getItemListInCategory ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.getItemInfoList();
		} else {
			try {
				int categoryID = getCategoryID(cID);
				return new OZItemInfoListImpl(repositoryApi.getItemListInCategory(categoryID));
			} catch (Exception e) {
				logger7.error("Error occured during getItemListInCategory ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Lists subcategories of a category. recursive is sent only on the extended path. The legacy
	 * call takes just the numeric category id, so its depth is whatever
	 * repositoryApi.getCategoryListInCategory returns.
	 */
	public IOZCategoryInfoList getCategoryListInCategory(String cID, boolean recursive) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestCategory localHistoryMsg = new OZRepositoryRequestCategory();
			OZRepositoryResponseCategory localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(4096);

				localHistoryMsg.setcID(cID);
				localHistoryMsg.setRecursive(recursive);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseCategory) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getCategoryListInCategory ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.getCategoryInfoList();
		} else {
			try {
				int categoryID = getCategoryID(cID);
				return new OZCategoryInfoListImpl(repositoryApi.getCategoryListInCategory(categoryID));
			} catch (Exception e) {
				logger7.error("Error occured during getCategoryListInCategory ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Returns the category of an item as a string. On the legacy path the numeric category id from
	 * repositoryApi is converted to its full path with getCategoryName, which costs a second
	 * channel lookup after getItemID.
	 */
	public String getCategoryIdOfItem(String iID) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestCategory localHistoryMsg = new OZRepositoryRequestCategory();
			OZRepositoryResponseCategory localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(256);

				localHistoryMsg.setiID(iID);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseCategory) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getCategoryIdOfItem ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.getcID();
		} else {
			try {
				int itemID = getItemID(iID);
				return getCategoryName(repositoryApi.getCategoryIdOfItem(itemID));
			} catch (Exception e) {
				logger7.error("Error occured during getCategoryIdOfItem ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Returns one category's metadata. The legacy info is wrapped in OZCategoryInfoImpl to match
	 * the extended return type.
	 */
	public IOZCategoryInfo getCategoryInfo(String cID) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestCategory localHistoryMsg = new OZRepositoryRequestCategory();
			OZRepositoryResponseCategory localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(512);

				localHistoryMsg.setcID(cID);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseCategory) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getCategoryInfo ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.getCategoryInfo();
		} else {
			try {
				int categoryID = getCategoryID(cID);
				return new OZCategoryInfoImpl(repositoryApi.getCategoryInfo(categoryID));
			} catch (Exception e) {
				logger7.error("Error occured during getCategoryInfo ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Lists deleted items in a category. It works only on the extended path, and older servers get
	 * OZCPException with the message "Not supported.".
	 */
	public IOZItemInfoList getDeletedItemListInCategory(String cID) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestCategory localHistoryMsg = new OZRepositoryRequestCategory();
			OZRepositoryResponseCategory localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(1024);

				localHistoryMsg.setcID(cID);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseCategory) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getDeletedItemListInCategory ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.getItemInfoList();
		} else {
			throw new OZCPException("Not supported.");
		}
	}

	/**
	 * Searches a category using filters for checkout user, date range, option flags, file filter
	 * and free text. Each value is passed to the server unchanged, including the dates as strings.
	 * It works only on the extended path.
	 */
	public ISearchResult[] getSearchItemListInCategory(String cID, String checkOutUser, String startDate, String endDate, int options, String fileFilter, String searchText) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestCategory localHistoryMsg = new OZRepositoryRequestCategory();
			OZRepositoryResponseCategory localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(2048);

				localHistoryMsg.setcID(cID);
				localHistoryMsg.setCheckOutUser(checkOutUser);
				localHistoryMsg.setStartDate(startDate);
				localHistoryMsg.setEndDate(endDate);
				localHistoryMsg.setOptions(options);
				localHistoryMsg.setSearchText(searchText);
				localHistoryMsg.setFileFilter(fileFilter);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseCategory) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getSearchItemListInCategory ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.getSearchResults();
		} else {
			throw new OZCPException("Not supported.");
		}
	}

	/**
	 * Moves items into target_cID. The legacy path resolves the target once. For each item it
	 * takes the parent of the item's path as the source category and passes source, target and
	 * item ids to updateCategoryIdOfItem. The whole loop sits in one try, so a failure on one item
	 * skips the rest, while items before it have already been passed to the API. The extended path
	 * returns one success flag for the batch.
	 */
	public boolean transferItem(String[] iIDs, String target_cID) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestCategory localHistoryMsg = new OZRepositoryRequestCategory();
			OZRepositoryResponseCategory localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(8192);

				localHistoryMsg.setiIDs(iIDs);
				localHistoryMsg.setTarget_cID(target_cID);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseCategory) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during transferItem ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.isSuccessable();
		} else {
			try {
				int categoryID = getCategoryID(target_cID);

				for (int i=0; i<iIDs.length; i++) {
					// The source category comes from the item's own path string, not from a server
					// query, so the path must name the item's current category.
					int src_categoryID = getCategoryID(PathUtils.getParentPath(iIDs[i]));
					int itemID = getItemID(iIDs[i]);

					repositoryApi.updateCategoryIdOfItem(src_categoryID, categoryID, itemID);
				}
				return true;
			} catch (Exception e) {
				logger7.error("Error occured during transferItem ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Moves category cID under target_cID. The legacy path resolves both paths to numeric ids and
	 * calls updateUpperCategoryId.
	 */
	public boolean transferCategory(String cID, String target_cID) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestCategory localHistoryMsg = new OZRepositoryRequestCategory();
			OZRepositoryResponseCategory localHistoryResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localHistoryMsg);

				localHistoryMsg.setType(16384);

				localHistoryMsg.setcID(cID);
				localHistoryMsg.setTarget_cID(target_cID);

				sendMessage(localHistoryMsg);

				localHistoryResponseItem = (OZRepositoryResponseCategory) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during transferCategory ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.isSuccessable();
		} else {
			try {
				int categoryID = getCategoryID(cID);
				int target_categoryID = getCategoryID(target_cID);

				repositoryApi.updateUpperCategoryId(categoryID, target_categoryID);
				return true;
			} catch (Exception e) {
				logger7.error("Error occured during transferCategory ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/*For the user*/

	public String createUser(String uName, String pwd, String desc) throws OZCPException {
		// Delegates with "/" as the group, so the version check and both paths are handled by
		// createUserInGroup.
		return createUserInGroup(uName, pwd, "/", desc);
	}

	/**
	 * Renames a user. The legacy path resolves uID with getUserID, renames through updateUserName,
	 * and rereads the name with getUserName, so it returns the name as stored afterwards rather
	 * than the argument.
	 */
	public String modifyUserName(String uID, String newUserName) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestUser localUserMsg = new OZRepositoryRequestUser();
			OZRepositoryResponseUser localUserResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localUserMsg);

				localUserMsg.setType(IOZRepositoryUser.ACCESS_MODIFY_USER_NAME);

				localUserMsg.setuID(uID);
				localUserMsg.setuName(newUserName);

				sendMessage(localUserMsg);

				localUserResponseItem = (OZRepositoryResponseUser) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during modifyUserName ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localUserResponseItem.getUserID();
		} else {
			try {
				int userID = getUserID(uID);
				repositoryApi.updateUserName(userID, newUserName);
				return getUserName(userID);
			} catch (Exception e) {
				logger7.error("Error occured during modifyUserName ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Changes a user's password. The extended path returns the server's verdict. The legacy path
	 * resolves the user id, sets newPwd through updateUserPwd, and returns true on a normal
	 * return.
	 */
	public boolean modifyUserPwd(String uID, String oldPwd, String newPwd) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestUser localUserMsg = new OZRepositoryRequestUser();
			OZRepositoryResponseUser localUserResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localUserMsg);

				localUserMsg.setType(IOZRepositoryUser.ACCESS_MODIFY_USER_PWD);

				localUserMsg.setuID(uID);
				localUserMsg.setOldPwd(oldPwd);
				localUserMsg.setNewPwd(newPwd);

				sendMessage(localUserMsg);

				localUserResponseItem = (OZRepositoryResponseUser) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during modifyUserPwd ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localUserResponseItem.isSuccessable();
		} else {
			try {
				int userID = getUserID(uID);
				repositoryApi.updateUserPwd(userID, newPwd);
				return true;
			} catch (Exception e) {
				logger7.error("Error occured during modifyUserName ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Updates a user's description. It works only on the extended path, and older servers get
	 * OZCPException with the message "Not supported.".
	 */
	public boolean modifyUserDesc(String uID, String desc) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestUser localUserMsg = new OZRepositoryRequestUser();
			OZRepositoryResponseUser localUserResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localUserMsg);

				localUserMsg.setType(IOZRepositoryUser.ACCESS_MODIFY_USER_DESC);

				localUserMsg.setuID(uID);
				localUserMsg.setDesc(desc);

				sendMessage(localUserMsg);

				localUserResponseItem = (OZRepositoryResponseUser) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during modifyUserDesc ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localUserResponseItem.isSuccessable();
		} else {
			throw new OZCPException("Not supported.");
		}
	}

	/**
	 * Deletes one user. The legacy path resolves the id first and returns true once deleteUser
	 * returns normally.
	 */
	public boolean deleteUser(String uID) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestUser localUserMsg = new OZRepositoryRequestUser();
			OZRepositoryResponseUser localUserResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localUserMsg);

				localUserMsg.setType(IOZRepositoryUser.ACCESS_DELETE_USER);

				localUserMsg.setuID(uID);

				sendMessage(localUserMsg);

				localUserResponseItem = (OZRepositoryResponseUser) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during deleteUser ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localUserResponseItem.isSuccessable();
		} else {
			try {
				int userID = getUserID(uID);
				repositoryApi.deleteUser(userID);
				return true;
			} catch (Exception e) {
				logger7.error("Error occured during deleteUser ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Returns one user's info. The legacy wrapper OZUserInfoImpl is constructed with this API
	 * instance as well as the raw info.
	 */
	public IOZUserInfo getUserInfo(String uID) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestUser localUserMsg = new OZRepositoryRequestUser();
			OZRepositoryResponseUser localUserResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localUserMsg);

				localUserMsg.setType(IOZRepositoryUser.ACCESS_GET_USERINFO);

				localUserMsg.setuID(uID);

				sendMessage(localUserMsg);

				localUserResponseItem = (OZRepositoryResponseUser) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getUserInfo ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localUserResponseItem.getUserInfo();
		} else {
			try {
				int userID = getUserID(uID);
				return new OZUserInfoImpl(repositoryApi.getUserInfo(userID), this);
			} catch (Exception e) {
				logger7.error("Error occured during getUserInfo ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Verifies a password for uID and returns the verdict of the server or of repositoryApi. A
	 * failed user lookup throws OZCPException rather than returning false.
	 */
	public boolean checkUserPwd(String uID, String pwd) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestUser localUserMsg = new OZRepositoryRequestUser();
			OZRepositoryResponseUser localUserResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localUserMsg);

				localUserMsg.setType(IOZRepositoryUser.ACCESS_CHECK_USER_PWD);

				localUserMsg.setuID(uID);
				localUserMsg.setPwd(pwd);

				sendMessage(localUserMsg);

				localUserResponseItem = (OZRepositoryResponseUser) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during checkUserPwd ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localUserResponseItem.isSuccessable();
		} else {
			try {
				int userID = getUserID(uID);
				return repositoryApi.checkUserPwd(userID, pwd);
			} catch (Exception e) {
				logger7.error("Error occured during checkUserPwd ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	public IOZUserInfoList getUserInfoList() throws OZCPException{
		// Lists users starting from the group "/" through getUserInfoListInGroup, which performs
		// the version check.
		return getUserInfoListInGroup("/");
	}

	/**
	 * Blocks logins for a user. The extended reply is read, but nothing is returned from it. The
	 * legacy path passes uID straight to repositoryApi without resolving it to a numeric id.
	 */
	public void disableUserLogin(String uID) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestMultiLoginUser localUserMsg = new OZRepositoryRequestMultiLoginUser();
			OZRepositoryResponseMultiLoginUser localUserResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localUserMsg);

				localUserMsg.setType(IOZRepositoryMultiLoginUser.ACCESS_DISABLE_USER_LOGIN);

				localUserMsg.setuID(uID);

				sendMessage(localUserMsg);

				localUserResponseItem = (OZRepositoryResponseMultiLoginUser) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during disableUserLogin ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

		} else {
			try {
				repositoryApi.disableUserLogin(uID);
			} catch (Exception e) {
				logger7.error("Error occured during disableUserLogin ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Re-enables logins for a user. Like disableUserLogin, it returns nothing from the reply and
	 * passes uID unresolved on the legacy path.
	 */
	public void enableUserLogin(String uID) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestMultiLoginUser localUserMsg = new OZRepositoryRequestMultiLoginUser();
			OZRepositoryResponseMultiLoginUser localUserResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localUserMsg);

				localUserMsg.setType(IOZRepositoryMultiLoginUser.ACCESS_ENABLE_USER_LOGIN);

				localUserMsg.setuID(uID);

				sendMessage(localUserMsg);

				localUserResponseItem = (OZRepositoryResponseMultiLoginUser) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during enableUserLogin ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

		} else {
			try {
				repositoryApi.enableUserLogin(uID);
			} catch (Exception e) {
				logger7.error("Error occured during enableUserLogin ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Reports whether a user may log in, using the reply's isLoginable flag. It works only on the
	 * extended path.
	 */
	public boolean isLoginEnabled(String uID) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestMultiLoginUser localUserMsg = new OZRepositoryRequestMultiLoginUser();
			OZRepositoryResponseMultiLoginUser localUserResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localUserMsg);

				localUserMsg.setType(IOZRepositoryMultiLoginUser.ACCESS_IS_LOGIN_ENABLED);

				localUserMsg.setuID(uID);

				sendMessage(localUserMsg);

				localUserResponseItem = (OZRepositoryResponseMultiLoginUser) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during isLoginEnabled ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localUserResponseItem.isLoginable();
		} else {
			throw new OZCPException("Not supported.");
		}
	}

	/*For the group*/

	public String createGroup(String gName, String pgID, String desc) throws OZCPException {
		// Creates group gName under parent pgID and returns the new group's identifier. The legacy
		// path resolves the parent to an id, creates the group, and converts the new numeric id to
		// its full path with getGroupName.
		if (checkCpVersion()) {
			OZRepositoryRequestGroup localgroupMsg = new OZRepositoryRequestGroup();
			OZRepositoryResponseGroup localgroupResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localgroupMsg);

				localgroupMsg.setType(IOZRepositoryGroup.ACCESS_CREATE_GROUP);

				localgroupMsg.setgName(gName);
				localgroupMsg.setpgID(pgID);
				localgroupMsg.setDesc(desc);

				sendMessage(localgroupMsg);

				localgroupResponseItem = (OZRepositoryResponseGroup) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during createGroup ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localgroupResponseItem.getGroupID();
		} else {
			try {
				int groupID = getGroupID(pgID);
				int newgroupID = repositoryApi.createGroup(gName, groupID, desc);
				return getGroupName(newgroupID);
			} catch (Exception e) {
				logger7.error("Error occured during createGroup ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Renames a group. The legacy path rereads the full path with getGroupName after
	 * updateGroupName, so the returned string reflects the new name.
	 */
	public String modifyGroupName(String gID, String newName) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestGroup localgroupMsg = new OZRepositoryRequestGroup();
			OZRepositoryResponseGroup localgroupResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localgroupMsg);

				localgroupMsg.setType(IOZRepositoryGroup.ACCESS_MODIFY_GROUP_NAME);

				localgroupMsg.setgID(gID);
				localgroupMsg.setgName(newName);

				sendMessage(localgroupMsg);

				localgroupResponseItem = (OZRepositoryResponseGroup) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during modifyGroupName ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localgroupResponseItem.getGroupID();
		} else {
			try {
				int groupID = getGroupID(gID);
				repositoryApi.updateGroupName(groupID, newName);
				return getGroupName(groupID);
			} catch (Exception e) {
				logger7.error("Error occured during modifyGroupName ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Updates a group's description. It works only on the extended path.
	 */
	public boolean modifyGroupDesc(String gID, String desc) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestGroup localgroupMsg = new OZRepositoryRequestGroup();
			OZRepositoryResponseGroup localgroupResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localgroupMsg);

				localgroupMsg.setType(IOZRepositoryGroup.ACCESS_MODIFY_GROUP_DESC);

				localgroupMsg.setgID(gID);
				localgroupMsg.setDesc(desc);

				sendMessage(localgroupMsg);

				localgroupResponseItem = (OZRepositoryResponseGroup) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during modifyGroupDesc ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localgroupResponseItem.isSuccessable();
		} else {
			throw new OZCPException("Not supported.");
		}
	}

	/**
	 * Deletes one group. The legacy path resolves the group path with getGroupID and returns true
	 * on a normal return.
	 */
	public boolean deleteGroup(String gID) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestGroup localgroupMsg = new OZRepositoryRequestGroup();
			OZRepositoryResponseGroup localgroupResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localgroupMsg);

				localgroupMsg.setType(IOZRepositoryGroup.ACCESS_DELETE_GROUP);

				localgroupMsg.setgID(gID);

				sendMessage(localgroupMsg);

				localgroupResponseItem = (OZRepositoryResponseGroup) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during deleteGroup ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localgroupResponseItem.isSuccessable();
		} else {
			try {
				int groupID = getGroupID(gID);
				repositoryApi.deleteGroup(groupID);
				return true;
			} catch (Exception e) {
				logger7.error("Error occured during deleteGroup ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Creates a user inside group gID. The extended path returns the id the server reports. The
	 * legacy path returns uName unchanged once createUser returns normally, without looking the
	 * new user up.
	 */
	public String createUserInGroup(String uName, String pwd, String gID, String desc) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestGroup localgroupMsg = new OZRepositoryRequestGroup();
			OZRepositoryResponseGroup localgroupResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localgroupMsg);

				localgroupMsg.setType(IOZRepositoryGroup.ACCESS_CREATE_USER_IN_GROUP);

				localgroupMsg.setuName(uName);
				localgroupMsg.setPwd(pwd);
				localgroupMsg.setgID(gID);
				localgroupMsg.setDesc(desc);

				sendMessage(localgroupMsg);

				localgroupResponseItem = (OZRepositoryResponseGroup) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during createUserInGroup ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localgroupResponseItem.getUserID();
		} else {
			try {
				int groupID = getGroupID(gID);
				repositoryApi.createUser(uName, pwd, groupID, desc);
				return uName;
			} catch (Exception e) {
				logger7.error("Error occured during createUserInGroup ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Moves group gID under newgID. The legacy path resolves both paths and calls
	 * updateUpperGroupId.
	 */
	public boolean transferGroup(String gID, String newgID) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestGroup localgroupMsg = new OZRepositoryRequestGroup();
			OZRepositoryResponseGroup localgroupResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localgroupMsg);

				localgroupMsg.setType(IOZRepositoryGroup.ACCESS_TRANSFER_GROUP);

				localgroupMsg.setgID(gID);
				localgroupMsg.setNewgID(newgID);

				sendMessage(localgroupMsg);

				localgroupResponseItem = (OZRepositoryResponseGroup) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during transferGroup ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localgroupResponseItem.isSuccessable();
		} else {
			try {
				int groupID = getGroupID(gID);
				int newgrouID = getGroupID(newgID);
				repositoryApi.updateUpperGroupId(groupID, newgrouID);
				return true;
			} catch (Exception e) {
				logger7.error("Error occured during transferGroup ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Moves a user into group newgID. The legacy path passes the group id first and the user id
	 * second to updateGroupIdOfUser, which is the reverse of this method's parameter order.
	 */
	public boolean transferUser(String uID, String newgID) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestGroup localgroupMsg = new OZRepositoryRequestGroup();
			OZRepositoryResponseGroup localgroupResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localgroupMsg);

				localgroupMsg.setType(IOZRepositoryGroup.ACCESS_TRANSFER_USER);

				localgroupMsg.setuID(uID);
				localgroupMsg.setNewgID(newgID);

				sendMessage(localgroupMsg);

				localgroupResponseItem = (OZRepositoryResponseGroup) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during modifyGroupIDofUser ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localgroupResponseItem.isSuccessable();
		} else {
			try {
				int userID = getUserID(uID);
				int groupID = getGroupID(newgID);
				repositoryApi.updateGroupIdOfUser(groupID, userID);
				return true;
			} catch (Exception e) {
				logger7.error("Error occured during modifyGroupIDofUser ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Lists users in one group. The two-argument overload further down adds includingChild and
	 * always sends the extended user message.
	 */
	public IOZUserInfoList getUserInfoListInGroup(String groupID) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestGroup localgroupMsg = new OZRepositoryRequestGroup();
			OZRepositoryResponseGroup localgroupResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localgroupMsg);

				localgroupMsg.setType(IOZRepositoryGroup.ACCESS_GET_USERINFO_LIST_IN_GROUP);

				localgroupMsg.setgID(groupID);

				sendMessage(localgroupMsg);

				localgroupResponseItem = (OZRepositoryResponseGroup) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getUserInfoListInGroup ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localgroupResponseItem.getUserInfoList();
		} else {
			try {
				int numericGroupID = getGroupID(groupID);
				return new OZUserInfoListImpl(repositoryApi.getUserListInGroup(numericGroupID), this);
			} catch (Exception e) {
				logger7.error("Error occured during getUserInfoListInGroup ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Returns one group's info. The legacy info is wrapped in OZGroupInfoImpl.
	 */
	public IOZGroupInfo getGroupInfo(String groupID) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestGroup localgroupMsg = new OZRepositoryRequestGroup();
			OZRepositoryResponseGroup localgroupResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localgroupMsg);

				localgroupMsg.setType(IOZRepositoryGroup.ACCESS_GET_GROUPINFO);

				localgroupMsg.setgID(groupID);

				sendMessage(localgroupMsg);

				localgroupResponseItem = (OZRepositoryResponseGroup) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getGroupInfo ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localgroupResponseItem.getGroupInfo();
		} else {
			try {
				int numericGroupID = getGroupID(groupID);
				return new OZGroupInfoImpl(repositoryApi.getGroupInfo(numericGroupID));
			} catch (Exception e) {
				logger7.error("Error occured during getGroupInfo ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Lists the direct subgroups returned for groupID. The legacy list comes from getSubGroupList
	 * and is wrapped in OZGroupInfoListImpl.
	 */
	public IOZGroupInfoList getSubGroupInfoList(String groupID) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestGroup localgroupMsg = new OZRepositoryRequestGroup();
			OZRepositoryResponseGroup localgroupResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localgroupMsg);

				localgroupMsg.setType(IOZRepositoryGroup.ACCESS_GET_SUBGROUPINFO_LIST);

				localgroupMsg.setgID(groupID);

				sendMessage(localgroupMsg);

				localgroupResponseItem = (OZRepositoryResponseGroup) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getSubGroupInfoList ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localgroupResponseItem.getGroupInfoList();
		} else {
			try {
				int numericGroupID = getGroupID(groupID);
				return new OZGroupInfoListImpl(repositoryApi.getSubGroupList(numericGroupID));
			} catch (Exception e) {
				logger7.error("Error occured during getSubGroupInfoList ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Returns the parent group's info. The legacy path derives the parent locally from the path
	 * string with PathUtils.getParentPath and looks that group up, so it depends on groupID being
	 * a full path.
	 */
	public IOZGroupInfo getParentGroupInfo(String groupID) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestGroup localgroupMsg = new OZRepositoryRequestGroup();
			OZRepositoryResponseGroup localgroupResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localgroupMsg);

				localgroupMsg.setType(IOZRepositoryGroup.ACCESS_GET_PARENT_GROUPINFO);

				localgroupMsg.setgID(groupID);

				sendMessage(localgroupMsg);

				localgroupResponseItem = (OZRepositoryResponseGroup) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getParentGroupInfo ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localgroupResponseItem.getGroupInfo();
		} else {
			try {
				int parentGroupID = getGroupID(PathUtils.getParentPath(groupID));
				return new OZGroupInfoImpl(repositoryApi.getGroupInfo(parentGroupID));
			} catch (Exception e) {
				logger7.error("Error occured during getGroupInfo ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Returns the group a user belongs to. The legacy path chains three steps in one expression:
	 * getUserID, then repositoryApi.getGroupIdOfUser, then getGroupName to produce a full path.
	 */
	public String getGroupIdOfUser(String uID) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestGroup localgroupMsg = new OZRepositoryRequestGroup();
			OZRepositoryResponseGroup localgroupResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localgroupMsg);

				localgroupMsg.setType(IOZRepositoryGroup.ACCESS_GET_GROUPID_OF_USER);

				localgroupMsg.setuID(uID);

				sendMessage(localgroupMsg);

				localgroupResponseItem = (OZRepositoryResponseGroup) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getGroupIdOfUser ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localgroupResponseItem.getGroupID();
		} else {
			try {
				return getGroupName(repositoryApi.getGroupIdOfUser(getUserID(uID)));
			} catch (Exception e) {
				logger7.error("Error occured during getGroupIdOfUser ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Grants a user administrator rights over a group. The legacy path resolves both ids first and
	 * returns true on a normal return.
	 */
	public boolean addGroupAdmin(String uID, String groupID) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestGroup localgroupMsg = new OZRepositoryRequestGroup();
			OZRepositoryResponseGroup localgroupResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localgroupMsg);

				localgroupMsg.setType(IOZRepositoryGroup.ACCESS_ADD_GROUP_ADMIN);

				localgroupMsg.setuID(uID);
				localgroupMsg.setgID(groupID);

				sendMessage(localgroupMsg);

				localgroupResponseItem = (OZRepositoryResponseGroup) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during addGroupAdmin ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localgroupResponseItem.isSuccessable();
		} else {
			try {
				int userID = getUserID(uID);
				int numericGroupID = getGroupID(groupID);
				repositoryApi.addGroupAdmin(userID, numericGroupID);
				return true;
			} catch (Exception e) {
				logger7.error("Error occured during addGroupAdmin ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Revokes a user's administrator rights over a group. It mirrors addGroupAdmin, including the
	 * id resolution on the legacy path.
	 */
	public boolean removeGroupAdmin(String uID, String groupID) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestGroup localgroupMsg = new OZRepositoryRequestGroup();
			OZRepositoryResponseGroup localgroupResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localgroupMsg);

				localgroupMsg.setType(IOZRepositoryGroup.ACCESS_REMOVE_GROUP_ADMIN);

				localgroupMsg.setuID(uID);
				localgroupMsg.setgID(groupID);

				sendMessage(localgroupMsg);

				localgroupResponseItem = (OZRepositoryResponseGroup) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during removeGroupAdmin ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localgroupResponseItem.isSuccessable();
		} else {
			try {
				int userID = getUserID(uID);
				int numericGroupID = getGroupID(groupID);
				repositoryApi.removeGroupAdmin(userID, numericGroupID);
				return true;
			} catch (Exception e) {
				logger7.error("Error occured during removeGroupAdmin ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * The extended path returns the server's answer. On the legacy path the result is the answer
	 * of the legacy API.
	 */
	public boolean isUserGroupAdmin(String uID, String groupID) throws OZCPException{
		// The extended answer comes from the reply's getGroupable flag. On the legacy path both
		// ids are resolved to numbers before the query, and a failed lookup throws rather than
		// returning false.
		if (checkCpVersion()) {
			OZRepositoryRequestGroup localgroupMsg = new OZRepositoryRequestGroup();
			OZRepositoryResponseGroup localgroupResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localgroupMsg);

				localgroupMsg.setType(IOZRepositoryGroup.ACCESS_IS_USER_GROUP_ADMIN);

				localgroupMsg.setuID(uID);
				localgroupMsg.setgID(groupID);

				sendMessage(localgroupMsg);

				localgroupResponseItem = (OZRepositoryResponseGroup) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during isUserGroupAdmin ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localgroupResponseItem.getGroupable();
		} else {
			try {
				int userID = getUserID(uID);
				int numericGroupID = getGroupID(groupID);
				return repositoryApi.isUserGroupAdmin(userID, numericGroupID);
			} catch (Exception e) {
				logger7.error("Error occured during isUserGroupAdmin ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Lists a group's administrators. It works only on the extended path.
	 */
	public IOZUserInfoList getUserAdminListInGroup(String groupID) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestGroup localgroupMsg = new OZRepositoryRequestGroup();
			OZRepositoryResponseGroup localgroupResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localgroupMsg);

				localgroupMsg.setType(IOZRepositoryGroup.ACCESS_GET_USER_ADMIN_LIST_IN_GROUP);

				localgroupMsg.setgID(groupID);

				sendMessage(localgroupMsg);

				localgroupResponseItem = (OZRepositoryResponseGroup) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getUserAdminListInGroup ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localgroupResponseItem.getUserInfoList();
		} else {
			throw new OZCPException("Not supported.");
		}
	}

	/**
	 * Builds a distribution archive for a category subtree and returns it as one stream. The
	 * legacy branch does not use repositoryApi. It sends an old-style distribution message with
	 * its own numeric type over this same channel, and isIncludeSub is not part of that message.
	 */
	public InputStream distributeRepository(String distributingRoot, boolean isIncludeSub) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestArchive localChannelMsg = new OZRepositoryRequestArchive();
			OZRepositoryResponseArchive localChannelResponse = null;
			try {
				connect();

				// set user
				setUserInMessage(localChannelMsg);

				localChannelMsg.setType(IOZRepositoryArchive.ACCESS_DISTRIBUTE_CATEGORY);

				localChannelMsg.setcID(distributingRoot);
				localChannelMsg.setRecursive(isIncludeSub);

				sendMessage(localChannelMsg);

				localChannelResponse = (OZRepositoryResponseArchive) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during distributeRepository ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localChannelResponse.getItemStream();
		} else {
			OZRepositoryRequestDistributionCM distributionEntry = new OZRepositoryRequestDistributionCM();
			Object retData = null;
			try {
				connect();
				setUserInMessage(distributionEntry);
				distributionEntry.setType(407);
				distributionEntry.setDistributionRoot(distributingRoot);
				sendMessage(distributionEntry);

				OZRepositoryResponseDistribution distributionRetMsg = (OZRepositoryResponseDistribution)receiveMessage();
				release();
				return distributionRetMsg.getInputStream();
			} catch (IOException ioe) {
				logger7.error("Error occured during get User id by name", ioe);
				throw new OZCPException(ioe.getMessage());
			}
		}
	}

	/**
	 * Uploads a zip archive into category cID. The legacy branch sends an old-style item message
	 * with its own numeric type over this channel. It returns true as soon as a reply of that type
	 * arrives, without inspecting the reply's content.
	 */
	public boolean uploadZipItem(String cID, InputStream zipStream) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestArchive localChannelMsg = new OZRepositoryRequestArchive();
			OZRepositoryResponseArchive localChannelResponse = null;
			try {
				connect();

				// set user
				setUserInMessage(localChannelMsg);

				localChannelMsg.setType(IOZRepositoryArchive.ACCESS_UPLOAD_ZIP_ITEM);

				localChannelMsg.setcID(cID);
				localChannelMsg.setItemStream(zipStream);

				sendMessage(localChannelMsg);

				localChannelResponse = (OZRepositoryResponseArchive) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during uploadZipItem ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localChannelResponse.isSuccessable();
		} else {
			OZRepositoryRequestItemCM item = new OZRepositoryRequestItemCM();
			Object retData = null;
			try {
				connect();
				setUserInMessage(item);

				item.setType(19061906);
				item.setCategoryName(cID);
				item.setInputStream(zipStream);

				sendMessage(item);

				// Fully qualified because the extended OZRepositoryResponseItem, which has the
				// same simple name, is the imported one.
				oz.framework.cp.message.repository.OZRepositoryResponseItem itemRet = (oz.framework.cp.message.repository.OZRepositoryResponseItem)receiveMessage();
				release();
				return true;
			} catch (IOException ioe) {
				logger7.error("Error occured during get User id by name", ioe);
				throw new OZCPException(ioe.getMessage());
			}
        }
	}

	/**
	 * Sets a group's permission value on a category. The legacy path narrows perm to a byte, which
	 * keeps only its low eight bits: 5 stays 5, but 300 becomes 44. Every legacy permission setter
	 * and filter below narrows perm the same way.
	 */
	public boolean modifyCategoryGroupAuth(String cID, String gID, int perm) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestAuth localAuthMsg = new OZRepositoryRequestAuth();
			OZRepositoryResponseAuth localAuthResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localAuthMsg);

				localAuthMsg.setType(IOZRepositoryAuthGroupCategory.ACCESS_TYPE_MODIFY_CATEGORY_GROUPAUTH);

				localAuthMsg.setcID(cID);
				localAuthMsg.setgID(gID);
				localAuthMsg.setPerm(perm);

				sendMessage(localAuthMsg);

				localAuthResponseItem = (OZRepositoryResponseAuth) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during modifyCategoryGroupAuth ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localAuthResponseItem.isSuccessable();
		} else {
			try {
				int categoryID = getCategoryID(cID);
				int groupID = getGroupID(gID);
				repositoryApi.updateCategoryGroupAuth(groupID, categoryID, (byte) perm);
				return true;
			} catch (Exception e) {
				logger7.error("Error occured during modifyCategoryGroupAuth ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Reads a group's permission on a category. The legacy query takes the category id first and
	 * the group id second, while modifyCategoryGroupAuth's legacy call takes the group first.
	 */
	public int getGroupAuthToCategory(String cID, String gID) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestAuth localAuthMsg = new OZRepositoryRequestAuth();
			OZRepositoryResponseAuth localAuthResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localAuthMsg);

				localAuthMsg.setType(IOZRepositoryAuthGroupCategory.ACCESS_TYPE_GET_GROUPAUTH_TO_CATEGORY);

				localAuthMsg.setcID(cID);
				localAuthMsg.setgID(gID);

				sendMessage(localAuthMsg);

				localAuthResponseItem = (OZRepositoryResponseAuth) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getGroupAuthToCategory ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localAuthResponseItem.getPerm();
		} else {
			try {
				int categoryID = getCategoryID(cID);
				int groupID = getGroupID(gID);
				return repositoryApi.getGroupAuthToCategory(categoryID, groupID);
			} catch (Exception e) {
				logger7.error("Error occured during getGroupAuthToCategory ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Lists groups holding permission perm on a category. Only the category is resolved on the
	 * legacy path, and perm is narrowed to a byte.
	 */
	public IOZGroupInfoList getGroupListAuthToCategory(String cID, int perm) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestAuth localAuthMsg = new OZRepositoryRequestAuth();
			OZRepositoryResponseAuth localAuthResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localAuthMsg);

				localAuthMsg.setType(IOZRepositoryAuthGroupCategory.ACCESS_TYPE_GET_GROUPLIST_AUTH_TO_CATEGORY);

				localAuthMsg.setcID(cID);
				localAuthMsg.setPerm(perm);

				sendMessage(localAuthMsg);

				localAuthResponseItem = (OZRepositoryResponseAuth) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getGroupListAuthToCategory ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localAuthResponseItem.getGroupInfoList();
		} else {
			try {
				int categoryID = getCategoryID(cID);
				return new OZGroupInfoListImpl(repositoryApi.getGroupListAuthToCategory(categoryID, (byte)perm));
			} catch (Exception e) {
				logger7.error("Error occured during getGroupListAuthToCategory ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Lists items in a category on which a group holds perm. Both paths send the group, the
	 * category and the permission, and the legacy result is wrapped in OZItemInfoListImpl.
	 */
	public IOZItemInfoList getItemListAuthToGroupInCategory(String gID, String categoryID, int perm) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestAuth localAuthMsg = new OZRepositoryRequestAuth();
			OZRepositoryResponseAuth localAuthResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localAuthMsg);

				localAuthMsg.setType(IOZRepositoryAuthGroupCategory.ACCESS_TYPE_GET_ITEMLIST_AUTH_TO_GROUP_IN_CATEGORY);

				localAuthMsg.setgID(gID);
				localAuthMsg.setcID(categoryID);
				localAuthMsg.setPerm(perm);

				sendMessage(localAuthMsg);

				localAuthResponseItem = (OZRepositoryResponseAuth) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getItemListAuthToGroupInCategory ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localAuthResponseItem.getItemInfoList();
		} else {
			try {
				int groupID = getGroupID(gID);
				return new OZItemInfoListImpl(repositoryApi.getItemListInCategoryAuthGroup(categoryID, groupID, (byte)perm));
			} catch (Exception e) {
				logger7.error("Error occured during getItemListAuthToGroupInCategory ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Lists subcategories on which a group holds perm. The legacy path resolves the category and
	 * the group to numeric ids, in that order, before the query.
	 */
	public IOZCategoryInfoList getCategoryListAuthToGroupInCategory(String gID, String categoryID, int perm) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestAuth localAuthMsg = new OZRepositoryRequestAuth();
			OZRepositoryResponseAuth localAuthResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localAuthMsg);

				localAuthMsg.setType(IOZRepositoryAuthGroupCategory.ACCESS_TYPE_GET_CATEGORYLIST_AUTH_TO_GROUP_IN_CATEGORY);

				localAuthMsg.setgID(gID);
				localAuthMsg.setcID(categoryID);
				localAuthMsg.setPerm(perm);

				sendMessage(localAuthMsg);

				localAuthResponseItem = (OZRepositoryResponseAuth) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getItemListAuthToGroupInCategory ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localAuthResponseItem.getCategoryInfoList();
		} else {
			try {

				int numericCategoryID = getCategoryID(categoryID);
				int numericGroupID = getGroupID(gID);
				return new OZCategoryInfoListImpl(repositoryApi.getCategoryListInCategoryAuthGroup(numericCategoryID,numericGroupID, (byte)perm));
			} catch (Exception e) {
				logger7.error("Error occured during getItemListAuthToGroupInCategory ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Sets a group's permission on one item. The legacy call takes the group id, then the item id,
	 * then the narrowed perm.
	 */
	public boolean modifyItemGroupAuth(String gID, String iID, int perm) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestAuth localAuthMsg = new OZRepositoryRequestAuth();
			OZRepositoryResponseAuth localAuthResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localAuthMsg);

				localAuthMsg.setType(IOZRepositoryAuthGroupItem.ACCESS_TYPE_MODIFY_ITEM_GROUPAUTH);

				localAuthMsg.setgID(gID);
				localAuthMsg.setiID(iID);
				localAuthMsg.setPerm(perm);

				sendMessage(localAuthMsg);

				localAuthResponseItem = (OZRepositoryResponseAuth) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during modifyItemGroupAuth ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localAuthResponseItem.isSuccessable();
		} else {
			try {
				int groupID = getGroupID(gID);
				int itemID = getItemID(iID);
				repositoryApi.updateItemGroupAuth(groupID,itemID, (byte)perm);
				return true;
			} catch (Exception e) {
				logger7.error("Error occured during modifyItemGroupAuth ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Reads a group's permission on one item. The legacy query takes the item id first and the
	 * group id second, the reverse of this method's parameters.
	 */
	public int getGroupAuthToItem(String gID, String iID) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestAuth localAuthMsg = new OZRepositoryRequestAuth();
			OZRepositoryResponseAuth localAuthResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localAuthMsg);

				localAuthMsg.setType(IOZRepositoryAuthGroupItem.ACCESS_TYPE_GET_GROUPAUTH_TO_ITEM);

				localAuthMsg.setgID(gID);
				localAuthMsg.setiID(iID);

				sendMessage(localAuthMsg);

				localAuthResponseItem = (OZRepositoryResponseAuth) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getGroupAuthToItem ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localAuthResponseItem.getPerm();
		} else {
			try {
				int itemID = getItemID(iID);
				int groupID = getGroupID(gID);
				return repositoryApi.getGroupAuthToItem(itemID, groupID);
			} catch (Exception e) {
				logger7.error("Error occured during getGroupAuthToItem ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Lists groups holding permission perm on one item. The legacy path resolves the item and
	 * narrows perm to a byte.
	 */
	public IOZGroupInfoList getGroupListAuthToItem(String iID, int perm) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestAuth localAuthMsg = new OZRepositoryRequestAuth();
			OZRepositoryResponseAuth localAuthResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localAuthMsg);

				localAuthMsg.setType(IOZRepositoryAuthGroupItem.ACCESS_TYPE_GET_GROUPLIST_AUTH_TO_ITEM);

				localAuthMsg.setiID(iID);
				localAuthMsg.setPerm(perm);

				sendMessage(localAuthMsg);

				localAuthResponseItem = (OZRepositoryResponseAuth) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getGroupListAuthToItem ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localAuthResponseItem.getGroupInfoList();
		} else {
			try {
				int itemID = getItemID(iID);
				return new OZGroupInfoListImpl(repositoryApi.getGroupListAuthToItem(itemID, (byte)perm));
			} catch (Exception e) {
				logger7.error("Error occured during getGroupListAuthToItem ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Lists items on which a group holds perm. The legacy path resolves the group and wraps the
	 * result in OZItemInfoListImpl.
	 */
	public IOZItemInfoList getItemListAuthToGroup(String gID, int perm) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestAuth localAuthMsg = new OZRepositoryRequestAuth();
			OZRepositoryResponseAuth localAuthResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localAuthMsg);

				localAuthMsg.setType(IOZRepositoryAuthGroupItem.ACCESS_TYPE_GET_ITEMLIST_AUTH_TO_GROUP);

				localAuthMsg.setgID(gID);
				localAuthMsg.setPerm(perm);

				sendMessage(localAuthMsg);

				localAuthResponseItem = (OZRepositoryResponseAuth) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getItemListAuthToGroup ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localAuthResponseItem.getItemInfoList();
		} else {
			try {
				int groupID = getGroupID(gID);
				return new OZItemInfoListImpl(repositoryApi.getItemListAuthToGroup(groupID, (byte)perm));
			} catch (Exception e) {
				logger7.error("Error occured during getItemListAuthToGroup ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Sets a user's permission on a category. The parameter order here is user then category,
	 * while modifyCategoryGroupAuth takes category then group. The legacy call receives the user
	 * id, the category id and the narrowed perm.
	 */
	public boolean modifyCategoryUserAuth(String uID, String cID, int perm) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestAuth localAuthMsg = new OZRepositoryRequestAuth();
			OZRepositoryResponseAuth localAuthResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localAuthMsg);

				localAuthMsg.setType(IOZRepositoryAuthUserCategory.ACCESS_TYPE_MODIFY_CATEGORY_USERAUTH);

				localAuthMsg.setuID(uID);
				localAuthMsg.setcID(cID);
				localAuthMsg.setPerm(perm);

				sendMessage(localAuthMsg);

				localAuthResponseItem = (OZRepositoryResponseAuth) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during modifyCategoryUserAuth ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localAuthResponseItem.isSuccessable();
		} else {
			try {
				int categoryID = getCategoryID(cID);
				int userID = getUserID(uID);
				repositoryApi.updateCategoryUserAuth(userID, categoryID, (byte) perm);
				return true;
			} catch (Exception e) {
				logger7.error("Error occured during modifyCategoryUserAuth ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Reads a user's permission on a category. The legacy query takes the category id first and
	 * the user id second.
	 */
	public int getUserAuthToCategory(String uID, String cID) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestAuth localAuthMsg = new OZRepositoryRequestAuth();
			OZRepositoryResponseAuth localAuthResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localAuthMsg);

				localAuthMsg.setType(IOZRepositoryAuthUserCategory.ACCESS_TYPE_GET_USERAUTH_TO_CATEGORY);

				localAuthMsg.setuID(uID);
				localAuthMsg.setcID(cID);

				sendMessage(localAuthMsg);

				localAuthResponseItem = (OZRepositoryResponseAuth) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getUserAuthToCategory ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localAuthResponseItem.getPerm();
		} else {
			try {
				int categoryID = getCategoryID(cID);
				int userID = getUserID(uID);
				return repositoryApi.getUserAuthToCategory(categoryID, userID);
			} catch (Exception e) {
				logger7.error("Error occured during getUserAuthToCategory ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Lists users holding permission perm on a category. The legacy list is wrapped in
	 * OZUserInfoListImpl together with this API instance.
	 */
	public IOZUserInfoList getUserListAuthToCategory(String cID, int perm) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestAuth localAuthMsg = new OZRepositoryRequestAuth();
			OZRepositoryResponseAuth localAuthResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localAuthMsg);

				localAuthMsg.setType(IOZRepositoryAuthUserCategory.ACCESS_TYPE_GET_USERLIST_AUTH_TO_CATEGORY);

				localAuthMsg.setcID(cID);
				localAuthMsg.setPerm(perm);

				sendMessage(localAuthMsg);

				localAuthResponseItem = (OZRepositoryResponseAuth) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getUserListAuthToCategory ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localAuthResponseItem.getUserInfoList();
		} else {
			try {
				int categoryID = getCategoryID(cID);
				return new OZUserInfoListImpl(repositoryApi.getUserListAuthToCategory(categoryID, (byte)perm), this);
			} catch (Exception e) {
				logger7.error("Error occured during getUserListAuthToCategory ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Lists items in a category on which a user holds perm. Both paths send the user, the category
	 * and the permission, and the legacy result is wrapped in OZItemInfoListImpl.
	 */
	public IOZItemInfoList getItemListAuthToUserInCategory(String uID, String categoryID, int perm) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestAuth localAuthMsg = new OZRepositoryRequestAuth();
			OZRepositoryResponseAuth localAuthResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localAuthMsg);

				localAuthMsg.setType(IOZRepositoryAuthUserCategory.ACCESS_TYPE_GET_ITEMLIST_AUTH_TO_USER_IN_CATEGORY);

				localAuthMsg.setuID(uID);
				localAuthMsg.setcID(categoryID);
				localAuthMsg.setPerm(perm);

				sendMessage(localAuthMsg);

				localAuthResponseItem = (OZRepositoryResponseAuth) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getItemListAuthToUserInCategory ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localAuthResponseItem.getItemInfoList();
		} else {
			try {
				int userID = getUserID(uID);
				return new OZItemInfoListImpl(repositoryApi.getItemListInCategory(categoryID, userID,(byte)perm));
			} catch (Exception e) {
				logger7.error("Error occured during getItemListAuthToUserInCategory ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Lists subcategories on which a user holds perm. The legacy path resolves the category and
	 * the user and passes the user id first to getCategoryListAuthToUser.
	 */
	public IOZCategoryInfoList getCategoryListAuthToUserInCategory(String uID, String categoryID, int perm) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestAuth localAuthMsg = new OZRepositoryRequestAuth();
			OZRepositoryResponseAuth localAuthResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localAuthMsg);

				localAuthMsg.setType(IOZRepositoryAuthUserCategory.ACCESS_TYPE_GET_CATEGORYLIST_AUTH_TO_USER_IN_CATEGORY);

				localAuthMsg.setuID(uID);
				localAuthMsg.setcID(categoryID);
				localAuthMsg.setPerm(perm);

				sendMessage(localAuthMsg);

				localAuthResponseItem = (OZRepositoryResponseAuth) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getCategoryListAuthToUserInCategory ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localAuthResponseItem.getCategoryInfoList();
		} else {
			try {
				int categoryID2 = getCategoryID(categoryID);
				int userID = getUserID(uID);
				return new OZCategoryInfoListImpl(repositoryApi.getCategoryListAuthToUser(userID, categoryID2,(byte)perm));
			} catch (Exception e) {
				logger7.error("Error occured during getCategoryListAuthToUserInCategory ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Sets a user's permission on one item. The legacy call takes the user id, the item id and the
	 * narrowed perm.
	 */
	public boolean modifyItemUserAuth(String uID, String iID, int perm) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestAuth localAuthMsg = new OZRepositoryRequestAuth();
			OZRepositoryResponseAuth localAuthResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localAuthMsg);

				localAuthMsg.setType(IOZRepositoryAuthUserItem.ACCESS_TYPE_MODIFY_ITEM_USERAUTH);

				localAuthMsg.setuID(uID);
				localAuthMsg.setiID(iID);
				localAuthMsg.setPerm(perm);

				sendMessage(localAuthMsg);

				localAuthResponseItem = (OZRepositoryResponseAuth) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during modifyItemUserAuth ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localAuthResponseItem.isSuccessable();
		} else {
			try {
				int userID = getUserID(uID);
				int itemID = getItemID(iID);
				repositoryApi.updateItemUserAuth(userID, itemID, (byte) perm);
				return true;
			} catch (Exception e) {
				logger7.error("Error occured during modifyItemUserAuth ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Reads a user's permission on one item. The legacy query takes the item id first and the user
	 * id second.
	 */
	public int getUserAuthToItem(String uID, String iID) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestAuth localAuthMsg = new OZRepositoryRequestAuth();
			OZRepositoryResponseAuth localAuthResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localAuthMsg);

				localAuthMsg.setType(IOZRepositoryAuthUserItem.ACCESS_TYPE_GET_USERAUTH_TO_ITEM);

				localAuthMsg.setuID(uID);
				localAuthMsg.setiID(iID);

				sendMessage(localAuthMsg);

				localAuthResponseItem = (OZRepositoryResponseAuth) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getUserAuthToItem ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localAuthResponseItem.getPerm();
		} else {
			try {
				int itemID = getItemID(iID);
				int userID = getUserID(uID);
				return repositoryApi.getUserAuthToItem(itemID, userID);
			} catch (Exception e) {
				logger7.error("Error occured during getUserAuthToItem ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Lists users holding permission perm on one item. The legacy list is wrapped in
	 * OZUserInfoListImpl with this API instance.
	 */
	public IOZUserInfoList getUserListAuthToItem(String iID, int perm) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestAuth localAuthMsg = new OZRepositoryRequestAuth();
			OZRepositoryResponseAuth localAuthResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localAuthMsg);

				localAuthMsg.setType(IOZRepositoryAuthUserItem.ACCESS_TYPE_GET_USERLIST_AUTH_TO_ITEM);

				localAuthMsg.setiID(iID);
				localAuthMsg.setPerm(perm);

				sendMessage(localAuthMsg);

				localAuthResponseItem = (OZRepositoryResponseAuth) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getUserListAuthToItem ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localAuthResponseItem.getUserInfoList();
		} else {
			try {
				int itemID = getItemID(iID);
				return new OZUserInfoListImpl(repositoryApi.getUserListAuthToItem(itemID, (byte)perm), this);
			} catch (Exception e) {
				logger7.error("Error occured during getUserListAuthToItem ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Lists items on which a user holds perm. The legacy path resolves the user and narrows perm
	 * to a byte.
	 */
	public IOZItemInfoList getItemListAuthToUser(String uID, int perm) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestAuth localAuthMsg = new OZRepositoryRequestAuth();
			OZRepositoryResponseAuth localAuthResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localAuthMsg);

				localAuthMsg.setType(IOZRepositoryAuthUserItem.ACCESS_TYPE_GET_ITEMLIST_AUTH_TO_USER);

				localAuthMsg.setuID(uID);
				localAuthMsg.setPerm(perm);

				sendMessage(localAuthMsg);

				localAuthResponseItem = (OZRepositoryResponseAuth) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during getItemListAuthToUser ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localAuthResponseItem.getItemInfoList();
		} else {
			try {
				int userID = getUserID(uID);
				return new OZItemInfoListImpl(repositoryApi.getItemListAuthToUser(userID, (byte)perm));
			} catch (Exception e) {
				logger7.error("Error occured during getItemListAuthToUser ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * The extended path returns the server's flag. The legacy path decides locally: it returns
	 * true only when the looked-up numeric user id equals the constant 1048576, and false for any
	 * other id.
	 */
	public boolean isCheckAdmin(String uID) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestUser localUserMsg = new OZRepositoryRequestUser();
			OZRepositoryResponseUser localUserResponseItem = null;
			try {
				connect();

				// set user
				setUserInMessage(localUserMsg);

				localUserMsg.setType(IOZRepositoryUser.ACCESS_GET_IS_CHECK_ADMIN);

				localUserMsg.setuID(uID);

				sendMessage(localUserMsg);

				localUserResponseItem = (OZRepositoryResponseUser) receiveMessage();

				release();

			} catch (IOException ioe) {
				logger7.error("Error occured during isCheckOutUser ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localUserResponseItem.isSuccessable();
		} else {
			try {
				int userID = getUserID(uID);
				if(userID==1048576)

					return true;
    			return false;
			} catch (Exception e) {
				logger7.error("Error occured during getItemListAuthToUser ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Resolves a user name to its numeric id with an old-style request over this channel, without
	 * a version check. The legacy branches above depend on it. The returned value is whatever id
	 * the reply carries, and the initial 0 is overwritten whenever a reply arrives.
	 */
	public int getUserID(String userName) throws OZCPException {

		OZRepositoryRequestUserIDCM localUserMsg = new OZRepositoryRequestUserIDCM();
		OZRepositoryResponseUserID localUserResponseItem = null;

		int userID = 0;

		try {
			connect();

			// set user
			setUserInMessage(localUserMsg);

			localUserMsg.setType(110);
			localUserMsg.setUserName(userName);

			sendMessage(localUserMsg);

			localUserResponseItem = (OZRepositoryResponseUserID) receiveMessage();
			userID = localUserResponseItem.getUserId();

			release();

		} catch (IOException ioe) {
			logger7.error("Error occured during get User id by name", ioe);
			throw new OZCPException(ioe.getMessage());
		}

		return userID;

	}

	/**
	 * Reverse of getUserID: sends a numeric user id in an old-style request and returns the user
	 * name from the reply.
	 */
	public String getUserName(int userID) throws OZCPException {

		OZRepositoryRequestUserCM localUserMsg = new OZRepositoryRequestUserCM();
		oz.framework.cp.message.repository.OZRepositoryResponseUser localUserResponseItem = null;

		String userName = "";

		try {
			connect();

			// set user
			setUserInMessage(localUserMsg);

			localUserMsg.setType(173);
			localUserMsg.setUserId(userID);

			sendMessage(localUserMsg);

			localUserResponseItem = (oz.framework.cp.message.repository.OZRepositoryResponseUser) receiveMessage();
			userName = localUserResponseItem.getUserName();

			release();

		} catch (IOException ioe) {
			logger7.error("Error occured during find user name", ioe);
			throw new OZCPException(ioe.getMessage());
		}

		return userName;

	}

	/**
	 * Resolves a group path to its numeric id with an old-style request. The path is sent as the
	 * group name field, so callers pass the full path string they use elsewhere.
	 */
	public int getGroupID(String groupPath) throws OZCPException {

		OZRepositoryRequestGroupCM localGroupMsg = new OZRepositoryRequestGroupCM();
		oz.framework.cp.message.repository.OZRepositoryResponseGroup localGroupResponseItem = null;

		int groupID = 0;

		try {
			connect();

			// set user
			setUserInMessage(localGroupMsg);

			localGroupMsg.setType(406);
			localGroupMsg.setGroupName(groupPath);

			sendMessage(localGroupMsg);

			localGroupResponseItem = (oz.framework.cp.message.repository.OZRepositoryResponseGroup) receiveMessage();
			groupID = localGroupResponseItem.getGroupId();

			release();

		} catch (IOException ioe) {
			logger7.error("Error occured during get User id by name", ioe);
			throw new OZCPException(ioe.getMessage());
		}

		return groupID;

	}

	/**
	 * Returns the full path of a group from the reply's group info. The legacy branches use it to
	 * turn ids returned by repositoryApi back into path strings.
	 */
	public String getGroupName(int groupID) throws OZCPException {

		OZRepositoryRequestGroupListCM localGroupMsg = new OZRepositoryRequestGroupListCM();
		OZRepositoryResponseGroupList localGroupResponseItem = null;

		try {
			connect();

			// set user
			setUserInMessage(localGroupMsg);

			localGroupMsg.setType(184);
			localGroupMsg.setGroupId(groupID);

			sendMessage(localGroupMsg);

			localGroupResponseItem = (OZRepositoryResponseGroupList) receiveMessage();

			release();

		} catch (IOException ioe) {
			logger7.error("Error occured during get group info ", ioe);
			throw new OZCPException(ioe.getMessage());
		}

		return localGroupResponseItem.getGroupInfo().getFullPath();
	}

	/**
	 * Resolves an item path to its numeric id. The path is split into its category path at index 0
	 * and item name at index 1, and the type is derived from the name's extension. Both steps run
	 * before connect, so they never reach the server.
	 */
	public int getItemID(String itemPath) throws OZCPException {

		OZRepositoryRequestItemCM localItemMsg = new OZRepositoryRequestItemCM();
		oz.framework.cp.message.repository.OZRepositoryResponseItem localItemResponseItem = null;

		int itemID = 0;

		try {
			String[] pathSplit = PathUtils.splitPath(itemPath);
			int itemType = RepositoryItemImpl.getItemTypeByExtension(itemPath);

			connect();

			// set user
			setUserInMessage(localItemMsg);

			localItemMsg.setType(180);
			localItemMsg.setItemName(pathSplit[1]);
			localItemMsg.setItemType(itemType);
			localItemMsg.setCategoryName(pathSplit[0]);

			sendMessage(localItemMsg);

			localItemResponseItem = (oz.framework.cp.message.repository.OZRepositoryResponseItem) receiveMessage();
			itemID = localItemResponseItem.getItemId();

			release();

		} catch (IOException ioe) {
			logger7.error("Error occured during  item id", ioe);
			throw new OZCPException(ioe.getMessage());
		}

		return itemID;
	}

	/**
	 * Rebuilds an item path from a numeric id. The result is the name of the first category in the
	 * item's category list, a slash, and then the item name.
	 */
	public String getItemName(int itemID) throws OZCPException {

		OZRepositoryRequestItemListCM localItemMsg = new OZRepositoryRequestItemListCM();
		OZRepositoryResponseItemList localItemResponseItem = null;

		try {

			connect();

			// set user
			setUserInMessage(localItemMsg);

			localItemMsg.setType(172);
			localItemMsg.setItemId(itemID);

			sendMessage(localItemMsg);

			localItemResponseItem = (OZRepositoryResponseItemList) receiveMessage();

			release();

		} catch (IOException ioe) {
			logger7.error("Error occured during  item info", ioe);
			throw new OZCPException(ioe.getMessage());
		}
		// Only element 0 of the category list is used, so for an item listed under several
		// categories the path is built from the first one. Example: category "/reports" and item
		// "sales.ozr" give "/reports/sales.ozr".
		String categoryPath = ((ItemCategoryEntry)localItemResponseItem.getItemInfo().getCategoryList().elementAt(0)).categoryName;

		return categoryPath+"/"+localItemResponseItem.getItemInfo().getItemName();
	}

	/**
	 * Resolves a category path to its numeric id with an old-style request.
	 */
	public int getCategoryID(String categoryPath) throws OZCPException {

		OZRepositoryRequestCategoryCM localCategoryMsg = new OZRepositoryRequestCategoryCM();
		oz.framework.cp.message.repository.OZRepositoryResponseCategory localCategoryResponseItem = null;

		try {
			connect();

			// set user
			setUserInMessage(localCategoryMsg);

			localCategoryMsg.setType(179);
			localCategoryMsg.setCategoryPath(categoryPath);

			sendMessage(localCategoryMsg);

			localCategoryResponseItem = (oz.framework.cp.message.repository.OZRepositoryResponseCategory) receiveMessage();

			release();

		} catch (IOException ioe) {
			logger7.error("Error occured during  GET_CATEGORYID", ioe);
			throw new OZCPException(ioe.getMessage());
		}

		return localCategoryResponseItem.getCategoryId();

	}

	/**
	 * Returns a category's full path for a numeric id. The legacy branches use it to convert ids
	 * from repositoryApi back into paths.
	 */
	public String getCategoryName(int categoryID) throws OZCPException {

		OZRepositoryRequestCategoryListCM localCategoryMsg = new OZRepositoryRequestCategoryListCM();
		OZRepositoryResponseCategoryList localCategoryResponseItem = null;

		String categoryName = "";

		try {
			connect();

			// set user
			setUserInMessage(localCategoryMsg);

			localCategoryMsg.setType(171);
			localCategoryMsg.setCategoryId(categoryID);

			sendMessage(localCategoryMsg);

			localCategoryResponseItem = (OZRepositoryResponseCategoryList) receiveMessage();

			release();

		} catch (IOException ioe) {
			logger7.error("Error occured during  categor info ", ioe);
			throw new OZCPException(ioe.getMessage());
		}

		return localCategoryResponseItem.getCategoryInfo().getFullPath();
	}

	// Servers from CP version 20070901 on handle the extended messages; for older ones the legacy repository API is created and used instead.
	private boolean checkCpVersion() throws OZCPException {

		// The cache key combines user, address, port and URL, so each distinct login target has
		// its own entry in the shared global_OZCPCache. This method only reads that entry and
		// never writes it.
		String hashID = "LOGIN: " + user_name + ":" + serverAddress + ":"
				+ serverPort+":"+serverURL;

		LoginInfo logininfo = (LoginInfo) OZFrameworkRepositoryExAPI.global_OZCPCache.get(hashID);

		// With no cached login info the method returns false without creating repositoryApi, so
		// the caller takes its legacy branch with repositoryApi as it currently stands.
		if (logininfo != null) {
			if (logininfo.m_cpVersion >= 20070901) {
				return true;
			} else {
				// Built only once per instance. Later calls against the same older server reuse
				// the existing object.
				if(repositoryApi==null) {
					// Each case mirrors the constructor recorded in connectMode. Modes 2 and 4
					// also pass isUSL.
					switch(connectMode){
					case 1: repositoryApi = new OZFrameworkRepositoryAPI(serverAddress, serverPort, user_name, passwd, bAutoLogin);
							break;
					case 2: repositoryApi = new OZFrameworkRepositoryAPI(serverAddress, serverPort, user_name, passwd, bAutoLogin, isUSL);
							break;
					case 3: repositoryApi = new OZFrameworkRepositoryAPI(serverURL, user_name, passwd, bAutoLogin);
							break;
					case 4: repositoryApi = new OZFrameworkRepositoryAPI(serverURL, user_name, passwd, bAutoLogin, isUSL);
							break;
					default:break;
					}
				}
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Returns an archive stream of a group's users, optionally including subgroups. It makes no
	 * version check and has no legacy fallback.
	 */
	public InputStream distributeGroupUser(String groupID, boolean isIncludeSub)throws OZCPException {
		OZRepositoryRequestArchive localChannelMsg = new OZRepositoryRequestArchive();
		OZRepositoryResponseArchive localChannelResponse = null;
		try {
			connect();

			// set user
			setUserInMessage(localChannelMsg);

			localChannelMsg.setType(IOZRepositoryArchive.ACCESS_DISTRIBUTE_GROUP_USER);

			localChannelMsg.setgID(groupID);
			localChannelMsg.setRecursive(isIncludeSub);

			sendMessage(localChannelMsg);

			localChannelResponse = (OZRepositoryResponseArchive) receiveMessage();

			release();

                } catch (IOException ioe) {
                        logger7.error("Error occured during distributeGroupUser ", ioe);
                        throw new OZCPException(ioe.getMessage());
                }

		return localChannelResponse.getItemStream();
	}

	/**
	 * Asks the server to sync the given item ids under the alias mBeanName and returns the reply's
	 * response code. errorMsgs is filled for errorMsgs.length entries, so the reply must carry at
	 * least that many messages.
	 */
	public int setUserDefinedResourceSync(String mBeanName, String[] itemIDs, String comment, String[] errorMsgs)throws OZCPException{
		FrameworkRequestRepositoryCM fCM = new FrameworkRequestRepositoryCM();
		Object retData;

		try {
			connect();

			// set user
			setUserInMessage(fCM);

			fCM.setType(SET_RESOURCES_SYNC);
			fCM.setResourcesSyncAlias(mBeanName);
			fCM.setResourcesSyncItemIDs(itemIDs);
			fCM.setResourcesSyncComments(comment);
			sendMessage(fCM);

			FrameworkResponseRepository fCE = (FrameworkResponseRepository)receiveMessage();
			for (int i=0; i<errorMsgs.length; i++) {
				errorMsgs[i] = fCE.getResourcesSyncErrorMsg()[i];
			}
			release();

			return fCE.getResourcesSyncResponseCode();
		} catch (IOException ioe) {
			logger7.error("Error occured during setUserDefinedResourceSync", ioe);
			throw new OZCPException(ioe.getMessage());
		}
	}

	/**
	 * Variant of createItem that also sends createdTimes per entry under a separate request type.
	 * It makes no version check and has no legacy fallback. errCodes and errMsgs are filled from
	 * the reply as in the first overload.
	 */
	public String[] createItem(String[] iNames, String[] iDescs,String[] cIDs, boolean[] compress,
			InputStream[] itemStreams, String iComment, long[] createdTimes, int[] errCodes, String[] errMsgs)
			throws OZCPException {
		Object retData = null;
		OZRepositoryRequestItem localHistoryMsg = new OZRepositoryRequestItem();
		OZRepositoryResponseItem localHistoryResponseItem = null;
		try {
			connect();
			// set user
			setUserInMessage(localHistoryMsg);
			localHistoryMsg.setType(IOZRepositoryItem.ACCESS_ADD_ITEM_DATA);
			localHistoryMsg.setiNames(iNames);
			localHistoryMsg.setiDescs(iDescs);
			localHistoryMsg.setcIDs(cIDs);
			localHistoryMsg.setCompress(compress);
			localHistoryMsg.setiComment(iComment);
			localHistoryMsg.setCreatedTimes(createdTimes);
			localHistoryMsg.setItemStreams(itemStreams);
			sendMessage(localHistoryMsg);
			localHistoryResponseItem = (OZRepositoryResponseItem) receiveMessage();
			String[] itemIDs = localHistoryResponseItem.getItemIDs();
			for (int i=0; i<errCodes.length; i++) {
				errCodes[i] = localHistoryResponseItem.getErrorCode()[i];
				errMsgs[i] = localHistoryResponseItem.getErrorMsg()[i];
			}
			release();
			return itemIDs;
		} catch (IOException ioe) {
			logger7.error("Error occured during create item", ioe);
			throw new OZCPException(ioe.getMessage());
		}
	}

	/**
	 * Sets one item's date-time to datetime on the server and returns the reply's success flag. It
	 * makes no version check.
	 */
	public boolean modifyItemDatetime(String iID, long datetime) throws OZCPException {
		OZRepositoryRequestItem localHistoryMsg = new OZRepositoryRequestItem();
		OZRepositoryResponseItem localHistoryResponseItem = null;
		try {
			connect();

			// set user
			setUserInMessage(localHistoryMsg);

			localHistoryMsg.setType(IOZRepositoryItem.ACCESS_SET_ITEM_SIZE);

			localHistoryMsg.setiID(iID);

			localHistoryMsg.setDateTime(datetime);


			sendMessage(localHistoryMsg);

			localHistoryResponseItem = (OZRepositoryResponseItem) receiveMessage();

			release();

		} catch (IOException ioe) {
			logger7.error("Error occured during modifyItem time ", ioe);
			throw new OZCPException(ioe.getMessage());
		}

		return localHistoryResponseItem.isSuccessable();
	}

	/**
	 * Variant of checkInItem that also sends createdTimes per entry under a separate request type.
	 * It has no legacy fallback, and per-entry errors are copied for errCodes.length entries.
	 */
	public boolean[] checkInItem(String[] iIDs, boolean[] compress, InputStream[] itemStreams, String iComment, boolean[] keepCheckOut, long[] createdTimes, int[] errCodes, String[] errMsgs) throws OZCPException {
		OZRepositoryRequestItem localHistoryMsg = new OZRepositoryRequestItem();
		OZRepositoryResponseItem localHistoryResponseItem = null;
		try {
			connect();

			// set user
			setUserInMessage(localHistoryMsg);

			localHistoryMsg.setType(IOZRepositoryItem.ACCESS_WRITE_ITEM_CONTENTS);

			localHistoryMsg.setiIDs(iIDs);
			localHistoryMsg.setCompress(compress);
			localHistoryMsg.setItemStreams(itemStreams);
			localHistoryMsg.setiComment(iComment);
			localHistoryMsg.setCreatedTimes(createdTimes);
			localHistoryMsg.setKeepCheckOut(keepCheckOut);

			sendMessage(localHistoryMsg);

			localHistoryResponseItem = (OZRepositoryResponseItem) receiveMessage();
			for (int i=0; i<errCodes.length; i++) {
				errCodes[i] = localHistoryResponseItem.getErrorCode()[i];
				errMsgs[i] = localHistoryResponseItem.getErrorMsg()[i];
			}
			release();

		} catch (IOException ioe) {
			logger7.error("Error occured during checkInItem ", ioe);
			throw new OZCPException(ioe.getMessage());
		}

		return localHistoryResponseItem.isSuccessables();

	}

	/**
	 * Opens a stream of an item's historical content selected by datetime rather than by version
	 * number. compress and objStream are passed through to the server.
	 */
	public InputStream getHistoryItemByDatetime(String iID, long datetime, boolean compress, boolean objStream) throws OZCPException{
		OZRepositoryRequestItemHistory localHistoryMsg = new OZRepositoryRequestItemHistory();
		OZRepositoryResponseItemHistory localHistoryResponseItem = null;
		try {
			connect();

			// set user
			setUserInMessage(localHistoryMsg);

			localHistoryMsg.setType(IOZRepositoryItemHistory.ACCESS_OPEN_ITEM_HISTORY_STREAM);

			localHistoryMsg.setiID(iID);

			localHistoryMsg.setDateTime(datetime);

			localHistoryMsg.setCompress(compress);

			localHistoryMsg.setObjStream(objStream);

			sendMessage(localHistoryMsg);

			localHistoryResponseItem = (OZRepositoryResponseItemHistory) receiveMessage();

			release();

		} catch (IOException ioe) {
			logger7.error("Error occured during getHistoryItemByDatetime ", ioe);
			throw new OZCPException(ioe.getMessage());
		}

		return localHistoryResponseItem.getItemStream();
	}

	/**
	 * Sends an item id, a history version and a datetime under the history-restore request type
	 * and returns the server's success flag.
	 */
	public boolean modifyHistoryItemDatetime(String iID, int iVersion, long datetime) throws OZCPException{
		OZRepositoryRequestItemHistory localHistoryMsg = new OZRepositoryRequestItemHistory();
		OZRepositoryResponseItemHistory localHistoryResponseItem = null;
		try {
			connect();

			// set user
			setUserInMessage(localHistoryMsg);

			localHistoryMsg.setType(IOZRepositoryItemHistory.ACCESS_RESTORE_ITEM_HISTORY);

			localHistoryMsg.setiID(iID);
			localHistoryMsg.setItemVersion(iVersion);

			localHistoryMsg.setDateTime(datetime);

			sendMessage(localHistoryMsg);

			localHistoryResponseItem = (OZRepositoryResponseItemHistory) receiveMessage();

			release();

		} catch (IOException ioe) {
			logger7.error("Error occured during modifyHistoryItemDatetime ", ioe);
			throw new OZCPException(ioe.getMessage());
		}

		return localHistoryResponseItem.isSuccessable();
	}


    /**
     * Asks the server to encrypt the listed items and returns the log Vector carried in the reply.
     */
    public java.util.Vector encryptFile
    (
            String[] itemIds) throws oz.framework.cp.OZCPException
    {
        FrameworkRequestRepositoryCM fCM = new FrameworkRequestRepositoryCM();
        Object retData;

        try
        {
            connect();

            // set user
            setUserInMessage(fCM);
            fCM.setType(ENCRYPT_FIlE_ITEM);

            fCM.setItemIDs(itemIds);

            sendMessage(fCM);

            FrameworkResponseRepository fCE = (FrameworkResponseRepository)receiveMessage();

            release();

            return fCE.getCryptLog();

        }catch(java.io.IOException ioe)
        {
            logger7.error("Error occured during encryptFile", ioe);
            throw new oz.framework.cp.OZCPException(ioe.getMessage());
        }
    }

    /**
     * Category form of encryptFile. It sends the category id and whether subcategories are
     * included, and returns the reply's log Vector.
     */
    public java.util.Vector encryptFile
    (
            String categoryId,
            boolean isIncludeSubCategory) throws oz.framework.cp.OZCPException
    {
        FrameworkRequestRepositoryCM fCM = new FrameworkRequestRepositoryCM();
        Object retData;

        try
        {
            connect();

            // set user
            setUserInMessage(fCM);
            fCM.setType(ENCRYPT_FIlE_CATEGORY);

            fCM.setCID(categoryId);
            fCM.setIsRecursive(isIncludeSubCategory);

            sendMessage(fCM);

            FrameworkResponseRepository fCE = (FrameworkResponseRepository)receiveMessage();

            release();

            return fCE.getCryptLog();

        }catch(java.io.IOException ioe)
        {
            logger7.error("Error occured during encryptFile", ioe);
            throw new oz.framework.cp.OZCPException(ioe.getMessage());
        }
    }

    /**
     * Asks the server to decrypt the listed items and returns the reply's log Vector, mirroring
     * encryptFile.
     */
    public java.util.Vector decryptFile
    (
            String[] itemIds
            ) throws oz.framework.cp.OZCPException
    {
        FrameworkRequestRepositoryCM fCM = new FrameworkRequestRepositoryCM();
        Object retData;

        try
        {
            connect();

            // set user
            setUserInMessage(fCM);
            fCM.setType(DECRYPT_FILE_ITEM);

            fCM.setItemIDs(itemIds);

            sendMessage(fCM);

            FrameworkResponseRepository fCE = (FrameworkResponseRepository)receiveMessage();

            release();

            return fCE.getCryptLog();

        }catch(java.io.IOException ioe)
        {
            logger7.error("Error occured during encryptFile", ioe);
            throw new oz.framework.cp.OZCPException(ioe.getMessage());
        }
    }

    /**
     * Category form of decryptFile, recursive when isIncludeSubCategory is true.
     */
    public java.util.Vector decryptFile
    (
            String categoryId,
            boolean isIncludeSubCategory) throws oz.framework.cp.OZCPException
    {
        FrameworkRequestRepositoryCM fCM = new FrameworkRequestRepositoryCM();
        Object retData;

        try
        {
            connect();

            // set user
            setUserInMessage(fCM);
            fCM.setType(DECRYPT_FILE_CATEGORY);

            fCM.setCID(categoryId);
            fCM.setIsRecursive(isIncludeSubCategory);

            sendMessage(fCM);

            FrameworkResponseRepository fCE = (FrameworkResponseRepository)receiveMessage();

            release();

            return fCE.getCryptLog();

        }catch(java.io.IOException ioe)
        {
            logger7.error("Error occured during encryptFile", ioe);
            throw new oz.framework.cp.OZCPException(ioe.getMessage());
        }
    }


	/**
	 * Builds a distribution archive from an explicit list of item ids instead of a category
	 * subtree. It makes no version check and has no legacy fallback.
	 */
	public InputStream distributeRepository(String[] itemIDs) throws OZCPException {
		OZRepositoryRequestArchive localChannelMsg = new OZRepositoryRequestArchive();
		OZRepositoryResponseArchive localChannelResponse = null;
		try {
			connect();

			// set user
			setUserInMessage(localChannelMsg);

			localChannelMsg.setType(IOZRepositoryArchive.ACCESS_DISTRIBUTE_ITEMS);

			localChannelMsg.setItemIDs(itemIDs);
			sendMessage(localChannelMsg);

			localChannelResponse = (OZRepositoryResponseArchive) receiveMessage();

			release();

		} catch (IOException ioe) {
			logger7.error("Error occured during distributeRepository ", ioe);
			throw new OZCPException(ioe.getMessage());
		}

		return localChannelResponse.getItemStream();
	}

	/**
	 * Replaces the comment stored for one history version of an item and returns the server's
	 * success flag.
	 */
	public boolean modifyHistoryItemComment(String iID, int iVersion, String iComment) throws OZCPException{
		OZRepositoryRequestItemHistory localHistoryMsg = new OZRepositoryRequestItemHistory();
		OZRepositoryResponseItemHistory localHistoryResponseItem = null;
		try {
			connect();

			// set user
			setUserInMessage(localHistoryMsg);

			localHistoryMsg.setType(IOZRepositoryItemHistory.ACCESS_UPDATE_ITEM_HISTORY_COMMENT);

			localHistoryMsg.setiID(iID);
			localHistoryMsg.setItemVersion(iVersion);

			localHistoryMsg.setiComment(iComment);

			sendMessage(localHistoryMsg);

			localHistoryResponseItem = (OZRepositoryResponseItemHistory) receiveMessage();

			release();

		} catch (IOException ioe) {
			logger7.error("Error occured during modifyHistoryItemDatetime ", ioe);
			throw new OZCPException(ioe.getMessage());
		}

		return localHistoryResponseItem.isSuccessable();
	}

	/**
	 * Lists users in a group, including descendant groups when includingChild is true. It always
	 * sends the extended user message, unlike the one-argument overload.
	 */
	public IOZUserInfoList getUserInfoListInGroup(String groupID, boolean includingChild) throws OZCPException {
		OZRepositoryRequestUser localUserMsg = new OZRepositoryRequestUser();
		OZRepositoryResponseUser localUserResponseItem = null;
		try {
			connect();

			// set user
			setUserInMessage(localUserMsg);

			localUserMsg.setType(IOZRepositoryUser.ACCESS_GET_USERINFO_LIST_IN_GROUP);

			localUserMsg.setgID(groupID);
			localUserMsg.setRecursive(includingChild);

			sendMessage(localUserMsg);

			localUserResponseItem = (OZRepositoryResponseUser) receiveMessage();

			release();

		} catch (IOException ioe) {
			logger7.error("Error occured during getCategoryListInCategory ", ioe);
			throw new OZCPException(ioe.getMessage());
		}

		return localUserResponseItem.getUserInfoList();
	}

	/**
	 * Lists groups under a group, recursing when includingChild is true. It always sends the
	 * extended message.
	 */
	public IOZGroupInfoList getGroupInfoListInGroup(String groupID, boolean includingChild) throws OZCPException {
		OZRepositoryRequestGroup localGroupMsg = new OZRepositoryRequestGroup();
		OZRepositoryResponseGroup localGroupResponseItem = null;
		try {
			connect();

			// set user
			setUserInMessage(localGroupMsg);

			localGroupMsg.setType(IOZRepositoryGroup.ACCESS_GET_GROUPINFO_LIST);

			localGroupMsg.setgID(groupID);
			localGroupMsg.setRecursive(includingChild);

			sendMessage(localGroupMsg);

			localGroupResponseItem = (OZRepositoryResponseGroup) receiveMessage();

			release();

		} catch (IOException ioe) {
			logger7.error("Error occured during getCategoryListInCategory ", ioe);
			throw new OZCPException(ioe.getMessage());
		}

		return localGroupResponseItem.getGroupInfoList();
	}

	/**
	 * Lists item info in a category, recursing when includingChild is true. It always sends the
	 * extended message.
	 */
	public IOZItemInfoList getItemInfoListInCategory(String categoryID, boolean includingChild) throws OZCPException {
		OZRepositoryRequestItem localItemMsg = new OZRepositoryRequestItem();
		OZRepositoryResponseItem localItemResponseItem = null;
		try {
			connect();
			// set user
			setUserInMessage(localItemMsg);
			localItemMsg.setType(IOZRepositoryItem.ACCESS_GET_ITEMINFO_LIST);
			localItemMsg.setcID(categoryID);
			localItemMsg.setRecursive(includingChild);
			sendMessage(localItemMsg);
			localItemResponseItem = (OZRepositoryResponseItem) receiveMessage();
			release();
		} catch (IOException ioe) {
			logger7.error("Error occured during getCategoryListInCategory ", ioe);
			throw new OZCPException(ioe.getMessage());
		}
		return localItemResponseItem.getItemInfoList();
	}

	/**
	 * Updates a category's description with its own numeric request code. It works only on the
	 * extended path, and older servers get OZCPException with the message "Not supported.".
	 */
	public boolean modifyCategoryDesc(String cID, String desc) throws OZCPException{
		if (checkCpVersion()) {
			OZRepositoryRequestCategory localGroupMsg = new OZRepositoryRequestCategory();
			OZRepositoryResponseCategory localGroupResponseItem = null;
			try {
				connect();
				// set user
				setUserInMessage(localGroupMsg);
				localGroupMsg.setType(65536);
				localGroupMsg.setcID(cID);
				localGroupMsg.setDesc(desc);
				sendMessage(localGroupMsg);
				localGroupResponseItem = (OZRepositoryResponseCategory) receiveMessage();
				release();
			} catch (IOException ioe) {
				logger7.error("Error occured during modifyGroupDesc ", ioe);
				throw new OZCPException(ioe.getMessage());
			}
			return localGroupResponseItem.isSuccessable();
		} else {
			throw new OZCPException("Not supported.");
		}
	}

	/**
	 * The extended path requests the history list under ACCESS_GET_ITEM_HISTORY_LIST. On older
	 * servers it returns the same legacy result as getHistoryItemList.
	 */
	public IOZHistoryInfoList getHistoryItemListByDatetime(String iID) throws OZCPException {
		if (checkCpVersion()) {
			OZRepositoryRequestItemHistory localHistoryMsg = new OZRepositoryRequestItemHistory();
			OZRepositoryResponseItemHistory localHistoryResponseItem = null;
			try {
				connect();
				// set user
				setUserInMessage(localHistoryMsg);
				localHistoryMsg.setType(IOZRepositoryItemHistory.ACCESS_GET_ITEM_HISTORY_LIST);
				localHistoryMsg.setiID(iID);
				sendMessage(localHistoryMsg);
				localHistoryResponseItem = (OZRepositoryResponseItemHistory) receiveMessage();
				release();
			} catch (IOException ioe) {
				logger7.error("Error occured during getHistoryItemList ", ioe);
				throw new OZCPException(ioe.getMessage());
			}

			return localHistoryResponseItem.getHistoryInfoList();
		} else {
			try {
				int itemID = getItemID(iID);
				return new OZHistoryInfoListImpl(repositoryApi.getHistoryItemList(itemID));
			} catch (Exception e) {
				logger7.error("Error occured during getHistoryItemList ", e);
				throw new OZCPException(e.getMessage());
			}
        }
	}

	/**
	 * Like distributeRepository for an item id list, but under the by-datetime distribution type.
	 * It makes no version check.
	 */
	public InputStream distributeRepositoryByDatetime(String[] itemIDs) throws OZCPException {
		OZRepositoryRequestArchive localChannelMsg = new OZRepositoryRequestArchive();
		OZRepositoryResponseArchive localChannelResponse = null;
		try {
			connect();
			// set user
			setUserInMessage(localChannelMsg);
			localChannelMsg.setType(IOZRepositoryArchive.ACCESS_DISTRIBUTE_ITEMS_BY_DATETIME);
			localChannelMsg.setItemIDs(itemIDs);
			sendMessage(localChannelMsg);
			localChannelResponse = (OZRepositoryResponseArchive) receiveMessage();
			release();
		} catch (IOException ioe) {
			logger7.error("Error occured during distributeRepository ", ioe);
			throw new OZCPException(ioe.getMessage());
		}

		return localChannelResponse.getItemStream();
	}

	/**
	 * Constructs one instance against a local address using the auto-login constructor and prints
	 * any failure's stack trace. It sends no request beyond what construction does.
	 */
	public static void main(String[] args) {
		try {
			new OZFrameworkRepositoryExAPI("127.0.0.1", 8003, "admin", "admin", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
