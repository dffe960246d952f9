/*
 * Runs the server side of a category request: fetchMessage dispatches on the type code read by the
 * parent class, calls the repository adapter, and writes an OZRepositoryResponseCategory carrying
 * the same type plus any new category ID or item count. Integer category IDs from the wire are
 * turned into repository path IDs through OZCompatiblizer, and IDs created or renamed here are
 * registered back with it. The move type copies a whole subtree, gathered by collectCategoryTree
 * and rebuilt through ensureCategoryPath, before deleting the old items and categories. Adapter
 * failures are rethrown as OZCPException.
 */
package oz.framework.cp.message.repository;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.server.ServerException;
import oz.util.PathUtils;
import oz.util.StringUtil2;

public class OZRepositoryRequestCategory extends OZRepositoryRequestCategoryCM {

	@Override
	public void fetchMessage(OZDataOutputStream out, HttpServlet callingServlet,
			HttpServletRequest request) throws OZCPException {

		try {
			cat.debug("Reading Message is successfully completed");
			OZRepositoryResponseCategory res = new OZRepositoryResponseCategory();
			cat.debug("Function Type ["
					+ OZRepositoryRequestUser
							.getRepositoryTypeName(getType()) + "]");

			OZRepositoryAdapterManager adapterManager = OZRepositoryAdapterFactory
					.getInstance();
			res.setType(getType());
			// set Un-common evn class
			translateEnv(res.getEnvironment());
			// Out-parameters filled by the adapter when a call fails, one slot per entry passed;
			// read only after a null, empty or false result.
			int[] errCode = new int[1];
			String[] errMessage = new String[1];
			String[] categoryIDArr;
			String newCategoryID;
			boolean successFlg;
			String oldCategoryID;
			// A type code with no case here falls through to writing a response that carries only
			// the type and environment.
			switch (getType()) {
			case 128: // 作成
				// The parent is looked up from upperCategoryId, so the new category is created
				// under it, and whatever registerCategoryID returns for the new ID is sent back as
				// the category ID.
				String categoryIDRet = adapterManager.getOZRepositoryCategory()
						.createCategory(
								sID,
								new String[] { getCategoryName() },
								new String[] { OZCompatiblizer
										.getCategoryID(getUpperCategoryId()) },
								"", errCode, errMessage)[0];
				if (StringUtil2.isNullOrEmpty(categoryIDRet)) {
					// エラー
					throw new OZRepositoryException(errCode[0], errMessage[0]);
				}
				res.setCategoryId(OZCompatiblizer
						.registerCategoryID(categoryIDRet));
				break;
			case 129: // 削除
				// Slot 0 of the returned flags reports the single deletion; false means it failed.
				successFlg = adapterManager.getOZRepositoryCategory()
						.deleteCategory(
								sID,
								new String[] { OZCompatiblizer
										.getCategoryID(getCategoryId()) },
								new boolean[] { true }, "", errCode, errMessage)[0];
				if (!successFlg) {
					// エラー
					throw new OZRepositoryException(errCode[0], errMessage[0]);
				}
				break;
			case 130: // 移動(移動先のカテゴリが存在しなければ作成)
				// Moving is done as copy then delete: the subtree rooted at the old ID is
				// recreated under the category named by upperCategoryId, its items are created
				// again from their read-in data, and the old items and categories are removed only
				// after every copy has succeeded.
				oldCategoryID = OZCompatiblizer
						.getCategoryID(getCategoryId());
				// Stripping the parent's length keeps the moved category's own name in each
				// suffix: if the parent is "/a", then "/a/b".substring(2) is "/b" and
				// "/a/b/c".substring(2) is "/b/c".
				String rootOldCategoryID = PathUtils.getParentPath(oldCategoryID);
				newCategoryID = OZCompatiblizer
						.getCategoryID(upperCategoryId);
				// コピー
				HashMap categoryMap = new HashMap(); // カテゴリID Vs CategoryInfo
				ArrayList itemArr2 = new ArrayList();
				ArrayList streamArr2 = new ArrayList();
				IOZCategoryInfo key = adapterManager.getOZRepositoryCategory()
						.getCategoryInfo(sID, oldCategoryID);
				// The root is put in the map before the walk, so collectCategoryTree never adds or
				// walks it a second time.
				categoryMap.put(oldCategoryID, key);
				collectCategoryTree(adapterManager, sID, oldCategoryID,
						categoryMap, itemArr2, streamArr2);
				categoryIDArr = new String[categoryMap.size()];
				// Keys are visited in sorted order, so each parent path comes before its
				// subcategories and every category is created only once. categoryIDArr is filled
				// from the end, so subcategories are deleted before their parents.
				Iterator iterator = new TreeSet(categoryMap.keySet()).iterator();
				int i = 0;
				String working;
				while (iterator.hasNext()) {
					key = (IOZCategoryInfo) categoryMap.get((String) iterator
							.next());
					// With three categories, the first sorted key lands at index 2 and the last at
					// index 0.
					categoryIDArr[categoryIDArr.length - ++i] = key.getCategoryID();
					working = PathUtils.joinPath(newCategoryID, key.getCategoryID().substring(rootOldCategoryID.length()));
					// ensureCategoryPath returns its argument unchanged, so working still holds
					// the joined path that is then registered.
					working = ensureCategoryPath(adapterManager, sID, working);
					OZCompatiblizer.registerCategoryID(working);
				}
				// ItemInfo作成
				String[] itemIDs = new String[itemArr2.size()];
				String[] itemNames = new String[itemArr2.size()];
				String[] itemCategoryIDs = new String[itemArr2.size()];
				String[] itemComments = new String[itemArr2.size()];
				IOZItemInfo itemInfo;
				// Streams were appended in the same order as item infos, and the code relies on
				// itemIs[i2] holding the data for itemArr2 entry i2.
				InputStream[] itemIs = (InputStream[]) streamArr2
						.toArray(new InputStream[0]);
				for (int i2 = 0; i2 < itemArr2.size(); i2++) {
					itemInfo = (IOZItemInfo) itemArr2.get(i2);
					itemIDs[i2] = itemInfo.getItemID();
					itemNames[i2] = itemInfo.getItemName();
					// The same prefix as the categories' above, so items stay in their category.
					itemCategoryIDs[i2] = PathUtils.joinPath(newCategoryID, itemInfo
							.getCategoryID().substring(
									rootOldCategoryID
											.length()));
					itemComments[i2] = itemInfo.getDesc();
				}

				// The out-parameter arrays are resized to one slot per item, because the adapter
				// reports errors per entry; they are reused for the item deletion below.
				errCode = new int[itemIDs.length];
				errMessage = new String[itemIDs.length];
				String[] newItemIDs = adapterManager
						.getOZRepositoryCategory().createItemInCategory(sID,
								itemNames, itemComments, itemCategoryIDs,
								itemIs, "", errCode, errMessage);
				// The first item that fails to copy aborts the request; items copied before it
				// stay registered and the old tree is left in place.
				for (int i3 = 0; i3 < newItemIDs.length; i3++) {
					if (StringUtil2
							.isNullOrEmpty(newItemIDs[i3])) {
						// エラー
						throw new OZRepositoryException(
								errCode[i3], errMessage[i3]);
					}
					// 新アイテムIDを登録
					OZCompatiblizer.registerItemID(newItemIDs[i3]);
				}

				// ItemDelete

				boolean[] delItemFlg = adapterManager
						.getOZRepositoryItem().deleteItem(sID,
								itemIDs, new boolean[itemIDs.length], "", errCode,
								errMessage);

				// Old items are removed only after all copies exist, and before any old category
				// is deleted.
				for (int i5 = 0; i5 < delItemFlg.length; i5++) {
					if (!delItemFlg[i5]) {
						// エラー
						throw new OZRepositoryException(
								errCode[i5], errMessage[i5]);
					}
				}

				// Categories go last, in the child-first order of categoryIDArr, with every flag
				// false, unlike the single true flag sent for type 129.
				errCode = new int[categoryIDArr.length];
				errMessage = new String[categoryIDArr.length];
				boolean[] delCategoryFlg = adapterManager.getOZRepositoryCategory()
						.deleteCategory(sID, categoryIDArr,
								new boolean[categoryIDArr.length], "",
								errCode, errMessage);

				for (int i6 = 0; i6 < delCategoryFlg.length; i6++) {
					if (!delCategoryFlg[i6]) {
						// エラー
						throw new OZRepositoryException(
								errCode[i6], errMessage[i6]);
					}
				}

				break;
			case 157: // 属性の変更
				oldCategoryID = OZCompatiblizer
						.getCategoryID(getCategoryId());
				// Renaming yields a new path-style ID, so updateCategoryID moves the registration
				// from the old ID to the returned one.
				newCategoryID = adapterManager.getOZRepositoryCategory()
						.modifyCategoryName(sID, oldCategoryID,
								getCategoryName(), "");
				
				OZCompatiblizer.updateCategoryID(oldCategoryID, newCategoryID);
				break;
			case 175:
				res.setItemCountInCategory(adapterManager.getOZRepositoryCategory()
						.getItemCountInCategory(sID,
								OZCompatiblizer.getCategoryID(getCategoryId())));
				break;
			case 179:
				// The given path is registered as it stands, without being looked up or created in
				// the repository.
				String fullCategoryPath = getCategoryPath();
				res.setCategoryId(OZCompatiblizer
						.registerCategoryID(fullCategoryPath));
				break;
			case 185: // 子カテゴリ作成//カテゴリパスより
				// カテゴリパスを生成
				fullCategoryPath = getCategoryPath();
				// Unlike type 179, the path and any missing ancestors are created through
				// ensureCategoryPath before registering.
				res.setCategoryId(OZCompatiblizer.registerCategoryID(ensureCategoryPath(adapterManager, sID, fullCategoryPath)));
				break;
			case 200:
				// カテゴリ名をパスとしてカテゴリを生成
				res.setCategoryId(OZCompatiblizer.registerCategoryID(ensureCategoryPath(adapterManager, sID, getCategoryName())));
				break;
			case 307:
				// 現在は未対応
				throw new OZRepositoryException(10611001, "Not supported.");
			case 308:
				// 現在は未対応
				throw new OZRepositoryException(10611001, "Not supported.");
			}
			res.write(out);
		} catch (OZRepositoryException e) {
			// Repository errors keep their code; I/O failures are reported with 10901000, and a
			// ServerException only with its message.
			cat.error("Exception occured during fetching", e);
			throw new OZCPException(e.getErrorCode(), e.getMessage());
		} catch (ServerException e) {
			cat.error("Exception occured during fetching", e);
			throw new OZCPException(e.getMessage());
		} catch (IOException e) {
			cat.error("Exception occured during fetching", e);
			throw new OZCPException(10901000, e.getMessage());
		}

	}
	
	/**
	 * Creates categoryPath, first creating its parent the same way whenever looking the parent up
	 * throws any exception, so missing ancestors are created top-down as the recursion unwinds.
	 * Only the last path segment is passed as the name, with the parent path as its location.
	 * Throws with the adapter's error when no ID comes back, and otherwise returns categoryPath
	 * unchanged.
	 */
	private String ensureCategoryPath(OZRepositoryAdapterManager adapterManager, Object sessionID, String categoryPath) throws OZRepositoryException {
		String parentPath = PathUtils.getParentPath(categoryPath);
		try {
			adapterManager.getOZRepositoryCategory().getCategoryInfo(sessionID, parentPath);
		} catch (Exception e) {
			// 親カテゴリが無ければ先に生成
			ensureCategoryPath(adapterManager, sessionID, parentPath);
		}
		int[] errCode = new int[1];
		String[] errMessage = new String[1];
		if (StringUtil2.isNullOrEmpty(adapterManager.getOZRepositoryCategory().createCategory(sessionID, new String[] {PathUtils.getFileName(categoryPath)}, new String[] {parentPath}, "", errCode, errMessage)[0])) {
			throw new OZRepositoryException(errCode[0], errMessage[0]);
		}
		return categoryPath;
	}

	/**
	 * Walks the tree below rootCategoryID depth-first, appending each category's item infos to
	 * itemInfoArr and its item data to fileArr in the same order, and putting each subcategory
	 * into categoryInfoMap under its ID. The map doubles as a visited set: an ID already present
	 * is neither added nor walked again. A null stream for any item aborts the walk with that
	 * item's error slot.
	 */
	private void collectCategoryTree(
			OZRepositoryAdapterManager adapterManager, Object sID,
			String rootCategoryID, HashMap categoryInfoMap,
			ArrayList itemInfoArr, ArrayList fileArr) throws OZRepositoryException, IOException {
		IOZItemInfoList iil = adapterManager.getOZRepositoryCategory()
				.getItemListInCategory(sID, rootCategoryID);
		String[] itemIDs = new String[iil.getSize()];
		for(int i=0;i<iil.getSize();i++){
			itemInfoArr.add(iil.getItemInfo(i));
			itemIDs[i] = iil.getItemInfo(i).getItemID();
		}
		int[] errCode=new int[iil.getSize()];
		String[] errMessage=new String[iil.getSize()];
		InputStream[] iss = adapterManager.getOZRepositoryItem().getItems(sID, itemIDs, errCode, errMessage);
		for(int i=0;i<iss.length;i++){
			if(null==iss[i])
				throw new OZRepositoryException(errCode[i],errMessage[i]);
			// in memory, as the protocol's items are: the hybrid adapter reads the data twice
			try (InputStream item = iss[i]) {
				fileArr.add(new ByteArrayInputStream(item.readAllBytes()));
			}
		}
		IOZCategoryInfoList catList = adapterManager.getOZRepositoryCategory()
				.getCategoryListInCategory(sID, rootCategoryID, false);
		for (int i = 0; i < catList.getSize(); i++) {
			IOZCategoryInfo catInfo = catList.getCategoryInfo(i);
			if (categoryInfoMap.get(catInfo.getCategoryID()) == null) { // 未だ登録されていなければ登録
				categoryInfoMap.put(catInfo.getCategoryID(), catList
						.getCategoryInfo(i));
				collectCategoryTree(adapterManager, sID, catList
						.getCategoryInfo(i).getCategoryID(), categoryInfoMap,
						itemInfoArr, fileArr);
			}
		}
	}
}
