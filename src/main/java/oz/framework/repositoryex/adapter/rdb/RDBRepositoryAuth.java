/*
 * Reads and writes permission rows that link executers (users or groups) to categories and items,
 * and builds group, user, item and category lists filtered by those permissions. Every public
 * method takes its own connection from dbHelper, resolves paths or names to numeric ids, and
 * releases the connection in its finally block, rolling back first on any failure. Reads widen the
 * executer to its group and ancestor groups, and the category to its ancestors, according to the
 * adapterManager flags with_G, with_GIPG, with_C and with_CIPC. Writes go through
 * updateObjectAuth, which updates a row and inserts one when none matched, and may then append an
 * oz_user_history row.
 */
package oz.framework.repositoryex.adapter.rdb;

import com.ralreto.log4oz.OZLog;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import oz.framework.db.OZConnection;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoListImpl;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupItem;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserItem;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.framework.repositoryex.info.IOZUserInfoList;

public class RDBRepositoryAuth implements IOZRepositoryAuthGroupCategory,
		IOZRepositoryAuthGroupItem, IOZRepositoryAuthUserCategory,
		IOZRepositoryAuthUserItem {

	/**
	 * Supplies the permission conversions (makePermMask, makePermByte, makePermString), the tree
	 * helper dbtree, base_perm_mask and the builders of item and category info lists; the
	 * constructor reads its db field, so it must not be null.
	 */
	private OZRDBRepositoryAdapter adapter = null;
	/**
	 * Holds the flags that decide whether parent groups, ancestor groups, the category and
	 * ancestor categories join a permission check; stays null if getInstance throws in the
	 * constructor.
	 */
	private OZRepositoryAdapterManager adapterManager = null;
	public OZLog log = null;
	/**
	 * Set once from adapter.db; each method acquires its own OZConnection from it and hands it
	 * back through releaseConnection in finally, so no connection is kept between calls.
	 */
	RdbRepository dbHelper = null;

	public RDBRepositoryAuth(OZRDBRepositoryAdapter adapter, OZLog log) {
		this.adapter = adapter;
		this.log = log;
		this.dbHelper = this.adapter.db;
		try {
			// A failure here is swallowed and leaves adapterManager null; a later method that
			// reads its flags then throws NullPointerException, which the catch blocks turn into
			// an OZRepositoryException.
			adapterManager = OZRepositoryAdapterFactory.getInstance();
		} catch (Exception e) {
		}
	}

	public IOZRepository getOZRepository() throws OZRepositoryException {
		// Returns the adapter itself, so getUserAuthToCategory and getUserAuthToItem reach
		// getRepositoryUser through this call.
		return adapter;
	}

	// node auth to group and category
	public int getAccessTypeAuthGroupCategory() {
		// Fixed value, the same on every call, reported through the group-category auth interface.
		return 65551;
	}

	public boolean modifyCategoryGroupAuth(Object userId, String cid,
			String gid, int perm, String comment) throws OZRepositoryException {

		OZConnection con = null;
		Statement st = null;
		ResultSet rs = null;

		try {
			con = dbHelper.acquireConnection();
			st = con.createStatement();

			// getIdAndParentByPath turns a full path into an int array; only slot 0, the numeric
			// id, is used here and in the other methods of this class.
			int[] cinfo = dbHelper.getIdAndParentByPath(st, cid, "oz_category");
			int cpId = cinfo[0];
			int[] ginfo = dbHelper.getIdAndParentByPath(st, gid, "oz_group");
			int gpId = ginfo[0];

			// permType 1 makes updateObjectAuth write to oz_perm_category and build the masks with
			// the category layout of makePermMask; the group id goes in as the executer.
			updateObjectAuth(st, gpId, cpId, (byte) perm, 1);

			// update user's history table
			if (dbHelper.getUserIdsByName(st, userId.toString())[2] == 1048576) {
				// The history row is written only when the acting user's third id slot equals
				// 1048576, the flag that modifyCategoryUserAuth refuses to change as the admin
				// account; for other callers the permission still changes but nothing is logged.
				String msg = dbHelper.escapeQuotes("Category : " + cid
						+ ", Group : " + gid);

				// Values go in positionally: formatted current time, the action code 23 (the item
				// and user variants use 24, 25 and 26), the escaped message, the comment and the
				// acting user's name; the SQL is built by concatenation, so each text value passes
				// through escapeQuotes.
				String sql = "INSERT INTO oz_user_history VALUES("
						+ dbHelper.formatDate(new Date()) + ",23,'" + msg
						+ "','"
						+ (comment == null ? null : dbHelper.escapeQuotes(comment))
						+ "','" + dbHelper.escapeQuotes(userId.toString())
						+ "')";
				dbHelper.runUpdateChecked(st, sql);
			}
			// Success is reported as true; every failure leaves through the catch block as an
			// exception, so false is never returned.
			return true;
		} catch (Exception e) {
			String errMsg = "fail to update group permission to category: ";
			// The rollback runs before the error is logged and rethrown; the connection itself is
			// still released by the finally block.
			con.rollback();
			log.error(errMsg + e.getMessage(), e);
			// Each method rethrows with its own numeric code and a message prefix, so a caller can
			// tell which operation failed from the exception alone.
			throw new OZRepositoryException(10608004, errMsg + e.getMessage());

		} finally {
			// Close errors are swallowed inside this inner try so that releaseConnection, which
			// sits outside it, runs even when closing a statement throws.
			try {
				if (rs != null)
					rs.close();
				if (st != null)
					st.close();

				rs = null;
				st = null;
			} catch (Exception ignore) {
			}
			dbHelper.releaseConnection(con);

		}
	}

	public int getGroupAuthToCategory(Object userId, String cid, String gid)
			throws OZRepositoryException {

		OZConnection con = null;
		Statement st = null;
		ResultSet rs = null;

		try {
			con = dbHelper.acquireConnection();
			st = con.createStatement();

			// get group Id
			int[] ginfo_n = dbHelper.getIdAndParentByPath(st, gid, "oz_group");
			int thisGid = ginfo_n[0];

			// get category Id
			int[] cinfo_n = dbHelper.getIdAndParentByPath(st, cid,
					"oz_category");
			int thisCid = cinfo_n[0];

			// The executer list starts from this group id and is widened by collectExecuterIds
			// according to with_G and with_GIPG, so a permission granted through an ancestor group
			// also counts.
			Vector gids = collectExecuterIds(st, thisGid,
					adapterManager.with_G, adapterManager.with_GIPG);
			Vector cids = new Vector();
			cids.addElement(new Integer(thisCid));
			// getPermissions combines the masks of every executer in gids over this one category;
			// makePermByte then folds the five mask words into a single permission byte, which is
			// the return value.
			int[] objs = dbHelper.getPermissions(st, "oz_perm_category", gids,
					cids);
			return adapter.makePermByte(objs, 0);
		} catch (Exception e) {
			String errMsg = "fail to get group permission to category: ";
			con.rollback();
			log.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10608008, errMsg + e.getMessage());

		} finally {
			try {
				if (rs != null)
					rs.close();
				if (st != null)
					st.close();

				rs = null;
				st = null;
			} catch (Exception ignore) {
			}
			dbHelper.releaseConnection(con);

		}
	}

	// get group LIST which has the permisson to category.
	public IOZGroupInfoList getGroupListAuthToCategory(Object userId,
			String cid, int perm) throws OZRepositoryException {

		OZConnection con = null;
		Statement st = null;
		ResultSet rs = null;

		try {
			con = dbHelper.acquireConnection();
			st = con.createStatement();

			// get category Id
			int[] cinfo_n = dbHelper.getIdAndParentByPath(st, cid,
					"oz_category");
			int thisCid = cinfo_n[0];

			Vector thisCids = new Vector();
			thisCids.addElement(new Integer(thisCid));

			// The mask comes from the requested perm in the category layout (type 1); the result
			// holds a Vector of executer ids and a Hashtable of mask arrays that getGroupInfoList
			// looks up by the key "executerId-objectId".
			Object[] res = dbHelper.queryPermissionsByObject(st,
					"oz_perm_category", adapter.makePermMask((byte) perm, 1),
					thisCids);
			Vector gids = (Vector) res[0];
			Hashtable pList = (Hashtable) res[1];

			// Passing the category id as additionId makes the lookup key match; for group 12 over
			// category 40 the key is "12-40".
			return getGroupInfoList(gids, "" + thisCid, pList);
		} catch (Exception e) {
			String errMsg = "fail to get group list which has permission over ["
					+ adapter.makePermString(((byte) perm))
					+ "] to category has id '" + cid + "': ";
			con.rollback();
			log.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10604011, errMsg + e.getMessage());

		} finally {
			try {
				if (rs != null)
					rs.close();
				if (st != null)
					st.close();

				rs = null;
				st = null;
			} catch (Exception ignore) {
			}
			dbHelper.releaseConnection(con);

		}
	}

	// build the group info list of the given group ids with their permissions
	protected OZGroupInfoListImpl getGroupInfoList(Vector gids,
			String additionId, Hashtable permList) throws OZRepositoryException {
		// Builds OZGroupInfoImpl entries for the given group ids, reading each group's admin user
		// and parent group, and attaches the mask found in permList for that group and additionId.
		OZConnection con = null;
		Statement st = null;
		Statement st_tmp = null;
		ResultSet rs = null;

		try {
			con = dbHelper.acquireConnection();
			st = con.createStatement();
			// A second statement is needed because getPathAndName runs queries while rs from st is
			// still being read, and running a new query on the same JDBC Statement would close
			// that open ResultSet.
			st_tmp = con.createStatement();

			String SQL_G = "SELECT oz_group.*, oz_user.name FROM oz_group, oz_user ";

			OZGroupInfoListImpl retHolder = new OZGroupInfoListImpl();

			// A null gids means every group; an empty Vector returns an empty list without any
			// query, which also keeps inClause from being given no ids.
			if (gids == null) {
				// get all groups
				SQL_G = SQL_G
						+ " WHERE oz_user.id = oz_group.u_id ORDER BY oz_group.update_time";
			} else {
				if (gids.size() > 0) {
					SQL_G = SQL_G
							+ " WHERE "
							+ dbHelper.inClause(gids, "oz_group.id")
							+ "   AND oz_user.id = oz_group.u_id ORDER BY oz_group.update_time";
				} else
					return retHolder;
			}
			// The join with oz_user drops groups whose u_id has no matching user row, and rows
			// come back ordered by update_time.
			rs = dbHelper.executeQuery(st, SQL_G);

			Hashtable holder = new Hashtable(); // key gid
			OZGroupInfoImpl gInfo = null;
			while (rs.next()) {
				gInfo = (OZGroupInfoImpl) holder.get(rs.getString(4));
				if (gInfo == null) {
					gInfo = new OZGroupInfoImpl();
					gInfo.setGroupID(rs.getString("full_path"));
					gInfo.setGroupName(rs.getString("name"));
					gInfo.setDesc(rs.getString("description"));

					// get user info
					int uid = rs.getInt("u_id");
					// A u_id of -1 skips the admin lookup; otherwise the name at index 1 of
					// getPathAndName is used for both arguments of addGroupAdmin.
					if (uid != -1) {
						String[] uinfo = dbHelper.getPathAndName(st_tmp, uid,
								"oz_user");
						gInfo.addGroupAdmin(uinfo[1], uinfo[1]);
					}

					// get group info
					int gid = rs.getInt("p_id");
					// A p_id of -1 marks a group with no parent, so both parent fields become
					// empty strings instead of triggering a lookup.
					if (gid != -1) {
						String[] ginfo = dbHelper.getPathAndName(st_tmp, gid,
								"oz_group");
						gInfo.setParentGroupID(ginfo[0]);
						gInfo.setParentGroupName(ginfo[1]);
					} else {
						gInfo.setParentGroupID("");
						gInfo.setParentGroupName("");
					}

					// get updatetime
					gInfo.setUpdateTime(rs.getTimestamp("update_time")
							.getTime());

				}

				// get permission
				int[] p = (int[]) permList.get("" + rs.getInt("id") + "-"
						+ additionId);
				if (p != null)
					gInfo.setPerm(adapter.makePermByte(p, 0));

				retHolder.addGroupInfo(gInfo);
			}
			return retHolder;
		} catch (Exception e) {
			String errMsg = "fail to get group info list: ";
			con.rollback();
			log.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10604008, errMsg + e.getMessage());
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (st != null)
					st.close();
				if (st_tmp != null)
					st_tmp.close();

				rs = null;
				st = null;
				st_tmp = null;
			} catch (Exception ignore) {
			}
			dbHelper.releaseConnection(con);

		}
	}

	// get Item list to which group has a authority in the category.
	public IOZItemInfoList getItemListAuthToGroupInCategory(Object userId,
			String gid, String cid, int perm) throws OZRepositoryException {
		OZConnection con = null;
		Statement st = null;
		ResultSet rs = null;

		try {
			con = dbHelper.acquireConnection();
			st = con.createStatement();

			OZItemInfoListImpl retHolder = new OZItemInfoListImpl();
			// Stays empty when the group's category rights already cover the request, so the item
			// query below returns every item of the category.
			String replaceClause = "";
			Vector thisCids = new Vector();
			Vector gExecuterIdV = new Vector();
			Hashtable permListWithItems = new Hashtable(); // key item id

			// get group Id
			int[] ginfo = dbHelper.getIdAndParentByPath(st, gid, "oz_group");
			int thisGid = ginfo[0];

			// get category Id
			int[] cinfo = dbHelper.getIdAndParentByPath(st, cid, "oz_category");
			int thisCid = cinfo[0];

			// Defaults used when thisGid is 0: masks all zero and b equal to 0, with no item-level
			// narrowing, so every item in the category is listed with permission byte 0.
			int[] masks = new int[] { 0, 0, 0, 0, 0 };
			byte b = 0;

			if (thisGid != 0) {
				// get this group masks
				masks = getCategoryPermMasks(st, thisGid,
						adapter.makePermMask((byte) perm, 0), thisCid);
				b = adapter.makePermByte(masks, 0);

				// When b shares no bit with perm the group has none of the requested rights on the
				// category, so the list narrows to items granted one by one; for perm 4 and b 3, 3
				// & 4 is 0 and the item path is taken.
				if ((b & perm) == 0) {
					// no requested permission to this category,
					// then get permission list about its items
					gExecuterIdV = collectExecuterIds(st, thisGid,
							adapterManager.with_G, adapterManager.with_GIPG);

					// The extra join and conditions keep only oz_perm_item rows whose object is an
					// item directly inside this category; pl[0] holds the matching item ids and
					// pl[1] their masks keyed by item id.
					Object[] pl = dbHelper.queryPermissionsWithJoin(st,
							"oz_perm_item",
							adapter.makePermMask((byte) perm, 0),
							gExecuterIdV, ", oz_item",
							" AND oz_item.id = oz_perm_item.object_id ",
							" AND oz_item.p_id = " + thisCid);

					Vector iids = (Vector) pl[0];
					permListWithItems = (Hashtable) pl[1];

					// No item grants means an empty list is returned and the item query below is
					// never run.
					if (iids.size() <= 0) {
						return retHolder;
					}

					replaceClause = " AND ( "
							+ dbHelper.inClause(iids, "oz_item.id") + ")";
				}
			}

			// Inner joins keep only items that have a check-out user row, an owner row and an
			// oz_item_history_ex row with the same id and version; any item missing one of these
			// is left out of the list.
			String sql = "SELECT oz_item.*,        "
					+ "oz_user1.name chkout_user_name,        "
					+ "oz_category.name category_name,        "
					+ "oz_category.full_path category_full_path , chkin_cmt   "
					+ "FROM oz_item, oz_user oz_user1, oz_user oz_user2, oz_category ,oz_item_history_ex  " + "WHERE oz_item.p_id = " + thisCid
					+ "   AND oz_category.id = " + thisCid + replaceClause
					+ "   AND oz_user1.id = oz_item.chkout_uid "
					+ "   AND oz_user2.id = oz_item.u_id"
					+ " AND (oz_item.id=oz_item_history_ex.id AND oz_item.version=oz_item_history_ex.version) ";

			rs = dbHelper.executeQuery(st, sql);

			// makeItemInfoList receives the category-level byte b, the group id as a string, the
			// executer ids and the per-item mask table, so each item can be given its own
			// permission.
			return adapter.makeItemInfoList(retHolder, rs, b, "" + thisGid,
					gExecuterIdV, permListWithItems);
		} catch (Exception e) {
			String errMsg = "fail to get item list which has permission to group: ";
			con.rollback();
			log.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10608010, errMsg + e.getMessage());
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (st != null)
					st.close();

				rs = null;
				st = null;
			} catch (Exception ignore) {
			}
			dbHelper.releaseConnection(con);

		}
	}

	// get category list to which group has a authrity in the category
	public IOZCategoryInfoList getCategoryListAuthToGroupInCategory(
			Object userId, String gid, String cid, int perm)
			throws OZRepositoryException {

		OZConnection con = null;
		Statement st = null;
		ResultSet rs = null;

		try {
			con = dbHelper.acquireConnection();
			st = con.createStatement();

			// get group Id
			int[] ginfo = dbHelper.getIdAndParentByPath(st, gid, "oz_group");
			int thisGid = ginfo[0];

			// get category Id
			int[] cinfo = dbHelper.getIdAndParentByPath(st, cid, "oz_category");
			int thisCid = cinfo[0];

			int b = 0;

			Vector ids = new Vector();
			ids.addElement(new Integer(thisCid));
			// Ids of the category subtree as returned by getSubtreeIds; this Vector is later
			// trimmed by intersectIds, which removes the ids it matches.
			Vector cids1 = adapter.dbtree.getSubtreeIds(st, "oz_category",
					ids);

			// group and its parent groups
			ids.clear();
			ids.addElement(new Integer(thisGid));
			// The group's ancestors from dbtree, so categories granted to a parent group are
			// included too.
			Vector gids = adapter.dbtree.getAncestorIds(st, "oz_group", ids);

			int[] gids1 = new int[1];
			gids1[0] = 0;

			// Empty join and filter strings leave the query unrestricted by object, returning
			// every category any of these groups holds the requested category mask on, along with
			// the per-category masks.
			Object[] res = dbHelper.queryPermissionsWithJoin(st,
					"oz_perm_category", adapter.makePermMask((byte) perm, 1),
					gids, "", "", "");

			Vector thisCids = (Vector) res[0];
			Hashtable perms = (Hashtable) res[1];

			// Keeps only the granted categories that lie inside the requested subtree.
			thisCids = intersectIds(thisCids, cids1);

			// Selects the rows for the kept categories through selectAncestors, adding the owner's
			// name through the oz_user join on P2.u_id.
			rs = adapter.dbtree.selectAncestors(st, "oz_category", thisCids,
					" , oz_user.name ", " , oz_user ",
					" AND P2.u_id = oz_user.id ");

			OZCategoryInfoListImpl categoriesHolder = new OZCategoryInfoListImpl();

			Vector childCids = new Vector();
			// b is still 0 here, so no category-wide byte is passed; the per-category masks travel
			// in perms together with the executer ids in gids.
			return adapter.makeCategoryInfoList(st, categoriesHolder, rs,
					childCids, (byte) b, gids, perms);

		} catch (Exception e) {
			String errMsg = "fail to get child category list of category(cid:"
					+ cid + ") " + "auth to group(gid:" + gid
					+ ") with permission over '"
					+ adapter.makePermString(((byte) perm)) + "'";
			con.rollback();
			log.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10607015, errMsg + e.getMessage());
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (st != null)
					st.close();

				rs = null;
				st = null;
			} catch (Exception ignore) {
			}
			dbHelper.releaseConnection(con);
		}
	}

	// ids of ids1 also found in ids2; matched ids are removed from ids2
	private Vector intersectIds(Vector ids1, Vector ids2) {
		// Scans both Vectors from the end, so the result is in reverse order of ids1; for ids1 [3,
		// 5, 7] and ids2 [5, 7, 9] it returns [7, 5] and leaves ids2 as [9].
		Vector ret = new Vector();
		Object id = null;
		for (int j = ids1.size() - 1; j >= 0; j--) {
			id = ids1.elementAt(j);

			for (int k = ids2.size() - 1; k >= 0; k--) {
				if (((Integer) ids2.elementAt(k)).intValue() == ((Integer) id)
						.intValue()) {
					// Removing the match means each element of ids2 pairs with at most one element
					// of ids1, so an id repeated in ids1 appears in the result only as often as it
					// appears in ids2.
					ids2.remove(k);
					ret.addElement(id);
					break;
				}
			}
		}
		return ret;
	}

	// group Item
	public int getAccessTypeAuthGroupItem() {
		// Fixed value, the same on every call, reported through the group-item auth interface.
		return 240;
	}

	public boolean modifyItemGroupAuth(Object userId, String gid,
			String iid, int perm, String comment) throws OZRepositoryException {

		OZConnection con = null;
		Statement st = null;
		ResultSet rs = null;

		try {
			con = dbHelper.acquireConnection();
			st = con.createStatement();

			// get group Id
			int[] ginfo = dbHelper.getIdAndParentByPath(st, gid, "oz_group");
			int gpId = ginfo[0];

			// get item Id
			int[] iinfo = dbHelper.getIdAndParentByPath(st, iid, "oz_item");
			int ipId = iinfo[0];

			// check manager's permission
			boolean isAdmin = (adapter.getRepositoryUser()).isCheckAdmin(
					userId, userId.toString());
			if (!isAdmin) {
				RDBRepositoryAuth auth = adapter.getAuth();
				if (!auth.checkUserAuthByName(userId.toString(),
						adapter.makePermMask((byte) 4, 0), iid)) {
					throw new OZRepositoryException(10702009, userId
							+ " is not permission by item : " + iid);
				}
			}

			// A perm of 0 deletes the group's row for the item instead of storing all-zero masks,
			// so an unset permission leaves no row behind.
			if (perm == 0)
				dbHelper.runUpdateChecked(st,
						"DELETE FROM oz_perm_item WHERE executer_id = " + gpId
								+ " and object_id = " + ipId);
			else
				updateObjectAuth(st, gpId, ipId, (byte) perm, 0);

			// Unlike the category methods, which test the 1048576 flag, this history entry depends
			// on the isCheckAdmin result; non-admin callers change the permission without a
			// history row.
			if (isAdmin) {
				String msg = dbHelper.escapeQuotes("Item : " + iid
						+ ", Group : " + gid);

				String sql = "INSERT INTO oz_user_history VALUES("
						+ dbHelper.formatDate(new Date()) + ",25,'" + msg
						+ "','"
						+ (comment == null ? null : dbHelper.escapeQuotes(comment))
						+ "','" + dbHelper.escapeQuotes(userId.toString())
						+ "')";
				dbHelper.runUpdateChecked(st, sql);
			}

			return true;
		} catch (Exception e) {
			String errMsg = "fail to update group permission to item: ";
			con.rollback();
			log.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10608002, errMsg + e.getMessage());

		} finally {
			try {
				if (rs != null)
					rs.close();
				if (st != null)
					st.close();

				rs = null;
				st = null;
			} catch (Exception ignore) {
			}
			dbHelper.releaseConnection(con);

		}
	}

	public int getGroupAuthToItem(Object userId, String gid, String iid)
			throws OZRepositoryException {

		OZConnection con = null;
		Statement st = null;
		ResultSet rs = null;

		try {
			con = dbHelper.acquireConnection();
			st = con.createStatement();

			// get group Id
			int[] ginfo_n = dbHelper.getIdAndParentByPath(st, gid, "oz_group");
			int thisGid = ginfo_n[0];

			// get item Id
			int[] iinfo_n = dbHelper.getIdAndParentByPath(st, iid, "oz_item");
			int thisIid = iinfo_n[0];

			// The group itself plus what collectExecuterIds adds, so rights given to ancestor
			// groups are part of the result.
			Vector gids = collectExecuterIds(st, thisGid,
					adapterManager.with_G, adapterManager.with_GIPG);

			Vector iids = new Vector();
			iids.addElement(new Integer(thisIid));
			// Combined item masks of all these executers over this one item, folded into one byte
			// with layout 0.
			int[] objs = dbHelper.getPermissions(st, "oz_perm_item", gids,
					iids);
			return adapter.makePermByte(objs, 0);
		} catch (Exception e) {
			String errMsg = "fail to get group permission to item: ";
			con.rollback();
			log.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10608006, errMsg + e.getMessage());

		} finally {
			try {
				if (rs != null)
					rs.close();
				if (st != null)
					st.close();

				rs = null;
				st = null;
			} catch (Exception ignore) {
			}
			dbHelper.releaseConnection(con);

		}
	}

	// get group LIST which has the permisson to item.
	public IOZGroupInfoList getGroupListAuthToItem(Object userId, String iid,
			int mask) throws OZRepositoryException {

		OZConnection con = null;
		Statement st = null;
		ResultSet rs = null;

		try {
			con = dbHelper.acquireConnection();
			st = con.createStatement();

			// get item Id
			int[] iinfo_n = dbHelper.getIdAndParentByPath(st, iid, "oz_item");
			int thisIid = iinfo_n[0];

			Vector thisIids = new Vector();
			thisIids.addElement(new Integer(thisIid));
			// The requested mask in item layout (type 0); only executers whose oz_perm_item row
			// matches it are returned.
			int[] m = adapter.makePermMask((byte) mask, 0);

			Object[] results = dbHelper.queryPermissionsByObject(st,
					"oz_perm_item", m, thisIids);

			Vector gids = (Vector) results[0];
			Hashtable permList = (Hashtable) results[1];

			thisIids = null;

			// The item id as additionId makes getGroupInfoList's lookup key "groupId-itemId" match
			// the permList entries.
			return getGroupInfoList(gids, "" + thisIid, permList);
		} catch (Exception e) {
			String errMsg = "fail to get group list which has permission over ["
					+ adapter.makePermString(((byte) mask)) + "]"
					+ "to item has id '" + iid + "': ";
			con.rollback();
			log.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10604012, errMsg + e.getMessage());

		} finally {
			try {
				if (rs != null)
					rs.close();
				if (st != null)
					st.close();

				rs = null;
				st = null;
			} catch (Exception ignore) {
			}
			dbHelper.releaseConnection(con);

		}
	}

	// get item list to which group has a authority in the root category
	public IOZItemInfoList getItemListAuthToGroup(Object userId, String gid,
			int perm) throws OZRepositoryException {
		// Same as the category variant called with the root path "/".
		return getItemListAuthToGroupInCategory(userId, gid, "/", perm);
	}

	// node auth to user and category
	public int getAccessTypeAuthUserCategory() {
		// Fixed value, the same on every call, reported through the user-category auth interface.
		return 134912;
	}

	public boolean modifyCategoryUserAuth(Object userId, String uid,
			String cid, int perm, String comment) throws OZRepositoryException {

		OZConnection con = null;
		Statement st = null;
		ResultSet rs = null;

		try {
			con = dbHelper.acquireConnection();
			st = con.createStatement();

			// get user Id
			int[] uinfo;
			// Slot 0 of the result is the numeric user id and slot 2 the flag compared with
			// 1048576 throughout this class.
			uinfo = dbHelper.getUserIdsByName(st, uid);
			int uId = uinfo[0];

			// Accounts with the 1048576 flag cannot have their rights changed, and neither can the
			// guest id below; both checks run before the category path is resolved.
			if (uinfo[2] == 1048576) {
				throw new OZRepositoryException("permission of admin account is not changable");
			}

			if (RdbRepository.isGuestId(uId)) {
				throw new OZRepositoryException("permission of guest account is not changable");
			}

			// get category Id
			int[] iinfo = dbHelper.getIdAndParentByPath(st, cid, "oz_category");
			int cpId = iinfo[0];

			// The user id goes in as the executer of an oz_perm_category row (permType 1).
			updateObjectAuth(st, uId, cpId, (byte) perm, 1);

			// update user's history table
			if (dbHelper.getUserIdsByName(st, userId.toString())[2] == 1048576) {
				String msg = dbHelper.escapeQuotes("Category : " + cid
						+ ", User : " + uid);

				String sql = "INSERT INTO oz_user_history VALUES("
						+ dbHelper.formatDate(new Date()) + ",24,'" + msg
						+ "','"
						+ (comment == null ? null : dbHelper.escapeQuotes(comment))
						+ "','" + dbHelper.escapeQuotes(userId.toString())
						+ "')";
				dbHelper.runUpdateChecked(st, sql);
			}

			return true;
		} catch (Exception e) {
			String errMsg = "fail to update user permission to category: ";
			con.rollback();
			log.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10608003, errMsg + e.getMessage());

		} finally {
			try {
				if (rs != null)
					rs.close();
				if (st != null)
					st.close();

				rs = null;
				st = null;
			} catch (Exception ignore) {
			}
			dbHelper.releaseConnection(con);

		}
	}

	public int getUserAuthToCategory(Object userId, String uid, String cid)
			throws OZRepositoryException {

		OZConnection con = null;
		Statement st = null;
		ResultSet rs = null;

		try {
			con = dbHelper.acquireConnection();
			st = con.createStatement();

			int[] uinfo_n = dbHelper.getUserIdsByName(st, uid);
			int thisUid = uinfo_n[0];

			// Returns 7, bits 1, 2 and 4 set, for a target with the 1048576 flag or one
			// isCheckAdmin accepts, and 3, bits 1 and 2, for the guest id; in both cases the
			// category path is not looked up at all.
			if (uinfo_n[2] == 1048576
					|| getOZRepository().getRepositoryUser().isCheckAdmin(
							userId, uid)) {
				return 7;
			} else if (RdbRepository.isGuestId(thisUid)) {
				return 3;
			}
			// get category Id
			int[] iinfo_n = dbHelper.getIdAndParentByPath(st, cid,
					"oz_category");
			int thisIid = iinfo_n[0];

			// Ordinary users are widened to their group and, with with_GIPG, its ancestor groups,
			// so inherited group rights count.
			Vector uids = collectExecuterIds(st, thisUid,
					adapterManager.with_G, adapterManager.with_GIPG);

			Vector iids = new Vector();
			iids.addElement(new Integer(thisIid));
			int[] objs = dbHelper.getPermissions(st, "oz_perm_category", uids,
					iids);
			return adapter.makePermByte(objs, 0);
		} catch (Exception e) {
			String errMsg = "fail to get user permission to category: ";
			con.rollback();
			log.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10608007, errMsg + e.getMessage());

		} finally {
			try {
				if (rs != null)
					rs.close();
				if (st != null)
					st.close();

				rs = null;
				st = null;
			} catch (Exception ignore) {
			}
			dbHelper.releaseConnection(con);

		}
	}

	// get user LIST which has the permisson to category.
	public IOZUserInfoList getUserListAuthToCategory(Object userId, String cid,
			int perm) throws OZRepositoryException {

		OZConnection con = null;
		Statement st = null;
		ResultSet rs = null;

		try {
			con = dbHelper.acquireConnection();
			st = con.createStatement();

			// check Authority.
			// get user Id
			int[] ref = dbHelper.getUserIdsByName(st, userId.toString());
			int userid = ref[0];
			int logofl = ref[2];

			// get category Id
			int[] iinfo_n = dbHelper.getIdAndParentByPath(st, cid,
					"oz_category");
			int thisCid = iinfo_n[0];

			// The caller needs the 1048576 flag or the mask built from bit 4 in category layout on
			// this category through adapter.authImpl.hasPermission; the empty first branch means
			// the check passed.
			if ((logofl == 1048576)
					|| adapter.authImpl.hasPermission(userid,
							adapter.makePermMask((byte) 4, 1), thisCid)) {
			} else {
				throw new OZRepositoryException(10702006,
						"To delete category in category user must have WRITE permission to category");
			}
			Vector cids = null;
			cids = new Vector();
			cids.addElement(new Integer(thisCid));

			// Executers holding the requested category mask on this one category, plus their masks
			// keyed by "executerId-categoryId".
			Object[] results = dbHelper.queryPermissionsByObject(st,
					"oz_perm_category", adapter.makePermMask((byte) perm, 1),
					cids);

			Vector uids = (Vector) results[0];
			Hashtable permList = (Hashtable) results[1];

			cids = null;

			// makeUserInfoList runs its own query for the user rows, using the category id as the
			// permission key suffix.
			return makeUserInfoList(userId, uids, "" + thisCid, permList);
		} catch (Exception e) {
			String errMsg = "fail to get UserList Auth To Category: ";
			con.rollback();
			log.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10605033, errMsg + e.getMessage());

		} finally {
			try {
				if (rs != null)
					rs.close();
				if (st != null)
					st.close();

				rs = null;
				st = null;
			} catch (Exception ignore) {
			}
			dbHelper.releaseConnection(con);

		}
	}

	// get Item list to which user has a authority in the category.
	public IOZItemInfoList getItemListAuthToUserInCategory(Object userId,
			String uid, String cid, int perm) throws OZRepositoryException {

		OZConnection con = null;
		Statement st = null;
		String sUid = "";
		ResultSet rs = null;
		OZItemInfoListImpl retHolder = new OZItemInfoListImpl();

		try {
			con = dbHelper.acquireConnection();
			st = con.createStatement();
			String replaceClause = "";
			// Defaults: no category-level right and no per-item masks, used until one of the three
			// branches below fills them.
			int[] masks = new int[] { 0, 0, 0, 0, 0 };
			byte b = 0; // no permission
			Vector iids = new Vector();
			Vector uExecuterIdV = new Vector();
			Hashtable permListWithItems = new Hashtable(); // key item id

			// get category Id
			int[] cinfo = dbHelper.getIdAndParentByPath(st, cid, "oz_category");
			int thisCid = cinfo[0];

			// get user info
			int[] uinfo = dbHelper.getUserIdsByName(st, uid);
			int thisUid = uinfo[0];

			// if an admin user
			if (uinfo[2] == 1048576) {

				// all items under this category
				b = (byte) (1 | 2 | 4);
				// Only items whose p_id is this category are taken, not items of subcategories; no
				// items means an empty list straight away.
				iids = dbHelper.queryIntColumn(st,
						"SELECT distinct id FROM oz_item WHERE p_id = "
								+ thisCid);

				if (iids.size() <= 0) {
					return retHolder;
				}
				replaceClause = dbHelper.inClause(iids, "oz_item.id");

				// Each item gets a fresh array holding, word by word, the OR of rows 0, 1 and 2 of
				// base_perm_mask[0]; a new array per item keeps the table entries from sharing one
				// array.
				for (int i = iids.size() - 1; i >= 0; i--) {

					masks = new int[5];

					masks[0] = adapter.base_perm_mask[0][0][0]
							| adapter.base_perm_mask[0][1][0]
							| adapter.base_perm_mask[0][2][0];

					masks[1] = adapter.base_perm_mask[0][0][1]
							| adapter.base_perm_mask[0][1][1]
							| adapter.base_perm_mask[0][2][1];

					masks[2] = adapter.base_perm_mask[0][0][2]
							| adapter.base_perm_mask[0][1][2]
							| adapter.base_perm_mask[0][2][2];

					masks[3] = adapter.base_perm_mask[0][0][3]
							| adapter.base_perm_mask[0][1][3]
							| adapter.base_perm_mask[0][2][3];

					masks[4] = adapter.base_perm_mask[0][0][4]
							| adapter.base_perm_mask[0][1][4]
							| adapter.base_perm_mask[0][2][4];

					// Keys here are the Integer ids from iids, matching the per-item tables that
					// queryPermissionsWithJoin returns in the other branch.
					permListWithItems.put(iids.elementAt(i), masks);

				}

			} else if (RdbRepository.isGuestId(thisUid)) {

				// all items under this category
				b = (byte) (1 | 2);
				// Guest ids see the same item set as the 1048576 flag, but b is 3 and each mask
				// combines only rows 0 and 1 of base_perm_mask[0].
				iids = dbHelper.queryIntColumn(st,
						"SELECT distinct id FROM oz_item WHERE p_id = "
								+ thisCid);
				if (iids.size() <= 0) {
					return retHolder;
				}
				replaceClause = dbHelper.inClause(iids, "oz_item.id");

				for (int i = iids.size() - 1; i >= 0; i--) {

					masks = new int[5];

					masks[0] = adapter.base_perm_mask[0][0][0]
							| adapter.base_perm_mask[0][1][0];

					masks[1] = adapter.base_perm_mask[0][0][1]
							| adapter.base_perm_mask[0][1][1];

					masks[2] = adapter.base_perm_mask[0][0][2]
							| adapter.base_perm_mask[0][1][2];

					masks[3] = adapter.base_perm_mask[0][0][3]
							| adapter.base_perm_mask[0][1][3];

					masks[4] = adapter.base_perm_mask[0][0][4]
							| adapter.base_perm_mask[0][1][4];

					permListWithItems.put(iids.elementAt(i), masks);
				}

			} else {// if normal user

				// first get category auth including parent groups and categories
				masks = getCategoryPermMasks(st, thisUid,
						adapter.makePermMask((byte) perm, 1), thisCid);

				// The user's combined category masks, read with the category layout 1, become b;
				// any positive b means some requested right is held on the whole category.
				b = adapter.makePermByte(masks, 1);

				// With a category-level right every item of the category is listed, but the
				// per-item masks are still fetched so makeItemInfoList can apply item-specific
				// grants.
				if (b >= 1) {
					// use all items of this category
					iids = dbHelper.queryIntColumn(st,
							"SELECT distinct id FROM oz_item WHERE p_id = "
									+ thisCid);
					if (iids.size() <= 0) {
						return retHolder;
					}
					replaceClause = dbHelper.inClause(iids, "oz_item.id");

					// get all group Id and super group Id of the user
					uExecuterIdV = collectExecuterIds(st, thisUid,
							adapterManager.with_G, adapterManager.with_GIPG);

					Object[] pl = dbHelper.queryPermissionsWithJoin(st,
							"oz_perm_item",
							adapter.makePermMask((byte) perm, 0),
							uExecuterIdV, ", oz_item",
							" AND oz_item.id = oz_perm_item.object_id ",
							" AND oz_item.p_id = " + thisCid);

					// Only the mask table is kept from this query; iids stays the full item list
					// read just above.
					permListWithItems = (Hashtable) pl[1];

				} else {

					// get only the items the user has a permission to
					uExecuterIdV = collectExecuterIds(st, thisUid,
							adapterManager.with_G, adapterManager.with_GIPG);

					// Without a category right, the candidate items are those whose own
					// oz_perm_item rows grant the requested mask to the user or one of the user's
					// groups.
					Object[] pl = dbHelper.queryPermissionsWithJoin(st,
							"oz_perm_item",
							adapter.makePermMask((byte) perm, 0),
							uExecuterIdV, ", oz_item",
							" AND oz_item.id = oz_perm_item.object_id ",
							" AND oz_item.p_id = " + thisCid);

					iids = (Vector) pl[0];
					permListWithItems = (Hashtable) pl[1];

					// Either no matching item ids or no masks ends the call with an empty list.
					if ((iids.size() <= 0) || (permListWithItems.size() <= 0)) {
						return retHolder;
					}

					// When bit 1 of b is clear the list keeps only the granted items; otherwise
					// every item id of the category is used again.
					if ((b & 1) == 0) {
						replaceClause = dbHelper.inClause(iids, "oz_item.id");
					} else {
						iids = dbHelper.queryIntColumn(st,
								"SELECT distinct id FROM oz_item WHERE p_id = "
										+ thisCid);

						replaceClause = dbHelper.inClause(iids, "oz_item.id");
					}
				}
			}

			// Final guard for the branch that reloads all item ids, which can come back empty; it
			// also keeps inClause from being given no ids.
			if (iids.size() == 0) {
				return retHolder;
			}

			// Unlike the group variant, the WHERE clause starts with the item id list and the
			// category is joined through oz_item.p_id; the same inner joins drop items without
			// user or matching history rows.
			String sql = "SELECT oz_item.*,        "
					+ "oz_user1.name chkout_user_name,        "
					+ "oz_category.name category_name,        "
					+ "oz_category.full_path category_full_path , chkin_cmt   "
					+ "FROM oz_item, oz_user oz_user1, oz_user oz_user2, oz_category,oz_item_history_ex  " + "WHERE " + replaceClause
					+ "   AND oz_category.id = oz_item.p_id"
					+ "   AND oz_user1.id = oz_item.chkout_uid "
					+ "   AND oz_user2.id = oz_item.u_id "
					+ " AND (oz_item.id=oz_item_history_ex.id AND oz_item.version=oz_item_history_ex.version) ";

			rs = dbHelper.executeQuery(st, sql);

			// The user id, as a string, is passed as the executer key, with the executer ids and
			// per-item masks gathered above.
			return adapter.makeItemInfoList(retHolder, rs, b, "" + thisUid,
					uExecuterIdV, permListWithItems);
		} catch (Exception e) {
			String errMsg = "fail to get item list which has permission to user: ";
			con.rollback();
			log.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10608009, errMsg + e.getMessage());
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (st != null)
					st.close();

				rs = null;
				st = null;
			} catch (Exception ignore) {
			}
			dbHelper.releaseConnection(con);

		}
	}

	// get category list to which user has a authrity in the category
	public IOZCategoryInfoList getCategoryListAuthToUserInCategory(
			Object userId, String uid, String cid, int perm)
			throws OZRepositoryException {

		OZConnection con = null;
		Statement st = null;
		Statement st_tmp = null;

		String sUid = "";
		ResultSet rs = null;

		try {
			con = dbHelper.acquireConnection();
			st = con.createStatement();
			// A second statement is kept for makeCategoryInfoList, since rs from st stays open
			// while the list is built and another query on st would close it.
			st_tmp = con.createStatement();

			// get category Id
			int[] cinfo = dbHelper.getIdAndParentByPath(st, cid, "oz_category");
			int thisCid = cinfo[0];

			// get user info
			int[] uinfo = dbHelper.getUserIdsByName(st, uid);
			int thisUid = uinfo[0];
			int userFlag = uinfo[2];

			int currentCid = 0;

			// first, get this category id and child category ids
			Vector ids = new Vector();
			ids.addElement(new Integer(thisCid));

			// Every id in the subtree of the requested category according to getSubtreeIds; the
			// 1048576 flag, the guest id and any user with a category-level right all get this
			// full set.
			Vector allCids = adapter.dbtree.getSubtreeIds(st,
					"oz_category", ids);

			OZCategoryInfoListImpl categoriesHolder = null;
			Hashtable perms = new Hashtable();
			Vector uids = new Vector();

			Vector cids;
			byte b;

			if (userFlag == 1048576) {
				cids = allCids;
				// Bits 1, 2 and 4 (7) for the 1048576 flag and bits 1 and 2 (3) for the guest id,
				// with no per-category masks.
				b = (byte) (1 | 2 | 4);

			} else if (RdbRepository.isGuestId(thisUid)) {
				cids = allCids;
				b = (byte) (1 | 2);
			} else {
				int[] masks = new int[] { 0, 0, 0, 0, 0 };

				// first get category auth including parent groups and categories
				masks = getCategoryPermMasks(st, thisUid,
						adapter.makePermMask((byte) perm, 1), thisCid);

				// b reflects rights held on this category itself, through groups and ancestor
				// categories as the flags allow, in category layout 1.
				b = adapter.makePermByte(masks, 1);

				uids = collectExecuterIds(st, thisUid,
						adapterManager.with_G, adapterManager.with_GIPG);

				int[] gids1 = new int[1];
				gids1[0] = 0;

				// Every category where any of the user's executers holds the requested mask, with
				// masks keyed for makeCategoryInfoList.
				Object[] res = dbHelper.queryPermissionsWithJoin(st,
						"oz_perm_category",
						adapter.makePermMask((byte) perm, 1), uids, "", "", "");

				cids = (Vector) res[0];
				perms = (Hashtable) res[1];

				// No category-level right on the requested category, so the list is built from
				// explicit grants on subcategories and on items.
				if (b <= 0) {

					int j;
					// If the requested category is itself among the granted ids, the loop breaks
					// with j at or above 0 and the whole subtree is used; otherwise j ends at -1,
					// which the later test relies on.
					for (j = cids.size() - 1; j >= 0; j--) {
						if (((Integer) cids.elementAt(j)).intValue() == thisCid) {
							cids = allCids;
							break;
						}
					}

					// add categories of the items the user has a permission to
					Vector r = dbHelper.getDistinctObjectIds(st,
							"oz_perm_item",
							adapter.makePermMask((byte) perm, 0), uids);

					// The parent categories of items the user may access are appended, so a
					// category appears when one of its items is granted even if the category is
					// not.
					if (r.size() != 0) {
						String sql = "SELECT DISTINCT p_id FROM oz_item WHERE "
								+ dbHelper.inClause(r, "id");
						Vector pids = dbHelper.queryIntColumn(st, sql);
						for (int k = pids.size() - 1; k >= 0; k--) {
							cids.addElement((Integer) pids.elementAt(k));
						}
					}

					// Only when the requested category was not granted directly: the candidates
					// are cut to those inside the subtree, then replaced by the first column of
					// the selectAncestors rows restricted by P2.p_id equal to the requested
					// category.
					if (j < 0) {
						Vector found = intersectIds(allCids, cids);

						if (found.size() > 0) {
							ResultSet rs2 = adapter.dbtree.selectAncestors(st,
									"oz_category", found, "", "",
									" AND P2.p_id = " + thisCid);

							cids.clear();

							while (rs2.next()) {
								cids.addElement(new Integer(rs2.getInt(1)));
							}
							// rs2 is closed here because the finally block closes only rs.
							rs2.close();
						}
					}
				} else {
					// A positive category-level byte gives the user the whole subtree.
					cids = allCids;
				}
			}

			categoriesHolder = new OZCategoryInfoListImpl();

			// An empty id list leaves the holder empty and skips querySubtree, which would
			// otherwise be handed no ids.
			if (cids.size() > 0) {

				rs = adapter.dbtree.querySubtree(st, "oz_category", cids,
						" , oz_user.name ", " , oz_user ",
						" AND P2.u_id = oz_user.id ");

				Vector childCids = new Vector();
				// The list is filled into categoriesHolder, which is returned below; b and perms
				// carry the blanket and per-category rights, and uids the executer ids.
				adapter.makeCategoryInfoList(st_tmp, categoriesHolder, rs,
						childCids, b, uids, perms);
			}

			return categoriesHolder;
		} catch (Exception e) {
			String errMsg = "fail to get child category list of category(cid:"
					+ cid + ") " + "auth to user(uid:" + uid
					+ ") with permission over '"
					+ adapter.makePermString(((byte) perm)) + "'";
			con.rollback();
			log.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10607014, errMsg + e.getMessage());

		} finally {
			try {
				if (rs != null)
					rs.close();
				if (st != null)
					st.close();

				if (st_tmp != null)
					st_tmp.close();

				rs = null;
				st = null;
				st_tmp = null;
			} catch (Exception ignore) {
			}
			dbHelper.releaseConnection(con);

		}
	}

	// item auth
	public int getAccessTypeAuthUserItem() {
		// Fixed value, the same on every call, reported through the user-item auth interface.
		return 61440;
	}

	public boolean modifyItemUserAuth(Object userId, String uid,
			String iid, int perm, String comment) throws OZRepositoryException {

		OZConnection con = null;
		Statement st = null;
		ResultSet rs = null;

		try {
			con = dbHelper.acquireConnection();
			st = con.createStatement();

			// get item Id
			int[] iinfo = dbHelper.getIdAndParentByPath(st, iid, "oz_item");
			int ipId = iinfo[0];

			// get user Id
			int[] ginfo = dbHelper.getUserIdsByName(st, uid);
			int gpId = ginfo[0];

			// The 1048576 flag and the guest id are refused before any caller check; the variable
			// named gpId holds the target user's id here.
			if (ginfo[2] == 1048576) {
				throw new OZRepositoryException("permission of admin account is not changable");
			}

			if (RdbRepository.isGuestId(gpId)) {
				throw new OZRepositoryException("permission of guest account is not changable");
			}
			// check manager's permission
			boolean isAdmin = (adapter.getRepositoryUser()).isCheckAdmin(
					userId, userId.toString());
			// Same gate as modifyItemGroupAuth: isCheckAdmin or the mask built from bit 4 on this
			// item through checkUserAuthByName.
			if (!isAdmin) {
				RDBRepositoryAuth auth = adapter.getAuth();
				if (!auth.checkUserAuthByName(userId.toString(),
						adapter.makePermMask((byte) 4, 0), iid)) {
					throw new OZRepositoryException(10702009, userId
							+ " is not permission by item : " + iid);
				}
			}

			// Zero removes the user's oz_perm_item row; any other value updates or inserts the
			// masks through updateObjectAuth with item layout 0.
			if (perm == 0)
				dbHelper.runUpdateChecked(st,
						"DELETE FROM oz_perm_item WHERE executer_id = " + gpId
								+ " and object_id = " + ipId);
			else
				updateObjectAuth(st, gpId, ipId, (byte) perm, 0);

			// History action code 26, written only for callers isCheckAdmin accepts.
			if (isAdmin) {
				String msg = dbHelper.escapeQuotes("Item : " + iid
						+ ", User : " + uid);

				String sql = "INSERT INTO oz_user_history VALUES("
						+ dbHelper.formatDate(new Date()) + ",26,'" + msg
						+ "','"
						+ (comment == null ? null : dbHelper.escapeQuotes(comment))
						+ "','" + dbHelper.escapeQuotes(userId.toString())
						+ "')";
				dbHelper.runUpdateChecked(st, sql);
			}

			return true;
		} catch (Exception e) {
			String errMsg = "fail to update user permission to item: ";
			con.rollback();
			log.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10608001, errMsg + e.getMessage());

		} finally {
			try {
				if (rs != null)
					rs.close();
				if (st != null)
					st.close();

				rs = null;
				st = null;
			} catch (Exception ignore) {
			}
			dbHelper.releaseConnection(con);

		}
	}

	public int getUserAuthToItem(Object userId, String uid, String iid)
			throws OZRepositoryException {

		OZConnection con = null;
		Statement st = null;
		ResultSet rs = null;

		try {
			con = dbHelper.acquireConnection();
			st = con.createStatement();

			// get item Id
			int[] iinfo_n = dbHelper.getIdAndParentByPath(st, iid, "oz_item");
			int thisIid = iinfo_n[0];

			// get user Id
			int[] ginfo_n = dbHelper.getUserIdsByName(st, uid);
			int thisUid = ginfo_n[0];

			// Unlike getUserAuthToCategory, the item path is resolved before this shortcut, so the
			// 7 and 3 results come after that lookup.
			if (ginfo_n[2] == 1048576
					|| getOZRepository().getRepositoryUser().isCheckAdmin(
							userId, uid)) {
				return 7;
			} else if (RdbRepository.isGuestId(thisUid)) {
				return 3;
			}
			// The user plus its group and, with with_GIPG, ancestor groups; their item masks over
			// this one item are combined and folded into one byte.
			Vector uids = collectExecuterIds(st, thisUid,
					adapterManager.with_G, adapterManager.with_GIPG);

			Vector iids = new Vector();
			iids.addElement(new Integer(thisIid));
			int[] objs = dbHelper.getPermissions(st, "oz_perm_item", uids,
					iids);
			return adapter.makePermByte(objs, 0);
		} catch (Exception e) {
			String errMsg = "fail to get user permission to item: ";
			con.rollback();
			log.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10608005, errMsg + e.getMessage());

		} finally {
			try {
				if (rs != null)
					rs.close();
				if (st != null)
					st.close();

				rs = null;
				st = null;
			} catch (Exception ignore) {
			}
			dbHelper.releaseConnection(con);

		}
	}

	public IOZUserInfoList getUserListAuthToItem(Object userId, String iid,
			int perm) throws OZRepositoryException {
		OZConnection con = null;
		Statement st = null;
		ResultSet rs = null;

		try {
			con = dbHelper.acquireConnection();
			st = con.createStatement();

			// get item Id
			int[] iinfo_n = dbHelper.getIdAndParentByPath(st, iid, "oz_item");
			int thisIid = iinfo_n[0];

			Vector iids = null;
			iids = new Vector();
			iids.addElement(new Integer(thisIid));

			// Users or groups holding the requested item mask on this item; only ids that match an
			// oz_user row appear in the list makeUserInfoList builds.
			Object[] results = dbHelper.queryPermissionsByObject(st,
					"oz_perm_item", adapter.makePermMask((byte) perm, 0), iids);

			Vector uids = (Vector) results[0];
			Hashtable permList = (Hashtable) results[1];

			iids = null;
			return makeUserInfoList(userId, uids, "" + thisIid, permList);
		} catch (Exception e) {
			String errMsg = "fail to rollback item: ";
			con.rollback();
			log.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10605034, errMsg + e.getMessage());

		} finally {
			try {
				if (rs != null)
					rs.close();
				if (st != null)
					st.close();

				rs = null;
				st = null;
			} catch (Exception ignore) {
			}
			dbHelper.releaseConnection(con);

		}
	}

	/**
	 * Builds OZUserInfoImpl entries for the given user ids, each with its group's path and name,
	 * copying the row's fields and attaching the mask found in permList under "userId-additionId".
	 */
	private OZUserInfoListImpl makeUserInfoList(Object userId, Vector uids,
			String additionId, Hashtable permList) throws OZRepositoryException {
		OZConnection con = null;
		Statement st = null;
		ResultSet rs = null;

		try {
			con = dbHelper.acquireConnection();
			st = con.createStatement();

			OZUserInfoListImpl retHolder = new OZUserInfoListImpl();
			String SQL_U = null;

			// A null uids lists every user; an empty Vector returns an empty list without a query.
			if (uids == null) {

				// The join on oz_user.p_id keeps only users whose p_id matches a group row, and
				// DISTINCT collapses duplicate rows.
				SQL_U = "SELECT distinct oz_user.*, oz_group.full_path as gpath, oz_group.name as gname "
						+ " FROM oz_user, oz_group WHERE oz_user.p_id = oz_group.id";
			} else {

				if (uids.size() > 0) {

					SQL_U = "SELECT distinct oz_user.*, oz_group.full_path as gpath, oz_group.name as gname "
							+ "  FROM oz_user, oz_group  WHERE "
							+ dbHelper.inClause(uids, "oz_user.id")
							+ "   AND oz_user.p_id = oz_group.id";
				} else {
					return retHolder;
				}
			}

			rs = dbHelper.executeQuery(st, SQL_U);
			OZUserInfoImpl uInfo = null;

			while (rs.next()) {
				uInfo = new OZUserInfoImpl();

				// The name column fills both the user id and the user name of each entry.
				uInfo.setUserID(rs.getString("name"));
				uInfo.setUserName(rs.getString("name"));
				uInfo.setDesc(rs.getString("description"));
				uInfo.setGroupID(rs.getString("gpath"));
				uInfo.setGroupName(rs.getString("gname"));
				uInfo.setLastLoginTime(rs.getTimestamp("last_login_time")
						.getTime());
				// Only the integer 1 counts as true for is_logged_in and login_enabled; any other
				// value gives false.
				uInfo.setLoggedin((rs.getInt("is_logged_in") == 1) ? true
						: false);
				uInfo.setLoginEnabled(((rs.getInt("login_enabled") == 1) ? true
						: false));
				uInfo.setLoginIP(rs.getString("login_ip"));
				uInfo.setPassword(rs.getString("passwd"));
				uInfo.setSessionID(rs.getString("user_session"));
				uInfo.setUpdateUserTime(rs.getTimestamp("update_time")
						.getTime());
				uInfo.setAllowip(rs.getString("allow_ip"));

				// get permission
				int[] p = (int[]) permList.get("" + rs.getString("id") + "-"
						+ additionId);
				if (p != null)
					uInfo.setPerm(adapter.makePermByte(p, 0));

				retHolder.addUserInfo(uInfo);
			}

			// The test is on the calling user's name: when the caller is a guest user, an entry
			// from createGuestUser is appended after the queried users.
			if (RdbRepository.isGuestUser(userId.toString())) {
				retHolder.addUserInfo(RdbRepository.createGuestUser());
			}

			return retHolder;
		} catch (Exception e) {
			String errMsg = "fail to read user info list: ";
			con.rollback();
			log.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10605029, errMsg + e.getMessage());

		} finally {
			try {
				if (rs != null)
					rs.close();
				if (st != null)
					st.close();

				rs = null;
				st = null;
			} catch (Exception ignore) {
			}
			dbHelper.releaseConnection(con);
		}
	}

	// get Item list to which user has a authority in the root category.
	public IOZItemInfoList getItemListAuthToUser(Object userId, String uid,
			int perm) throws OZRepositoryException {
		return getItemListAuthToUserInCategory(userId, uid, "/", perm);
	}

	/**
	 * get Executers(users,groups) including parent groups and the executer
	 * (user id or group id) itself
	 */
	public Vector collectExecuterIds(Statement st, int gpId, boolean with_G,
			boolean with_GIPG) throws OZRepositoryException {

		// Builds the executer list for an id: with with_G the p_id values of its oz_user row, with
		// with_GIPG those replaced by getAncestorIds over oz_group, then the id itself appended
		// last; for user 7 whose p_id is 3, with_G alone gives [3, 7].
		Vector gExecuterIdV = new Vector();

		if (gpId >= Integer.MIN_VALUE) {

			if (with_G) {
				String SQL = "SELECT p_id FROM oz_user WHERE id = " + gpId;
				gExecuterIdV = dbHelper.queryIntColumn(st, SQL);
			}
		} else {
			gExecuterIdV.addElement(new Integer(gpId));
		}

		// with parent group
		if (with_GIPG) {
			// The Vector is replaced by the result of getAncestorIds, not extended, so what
			// remains depends on that call.
			gExecuterIdV = adapter.dbtree.getAncestorIds(st, "oz_group",
					gExecuterIdV);
		}

		// add itself
		if (gpId >= Integer.MIN_VALUE) {
			gExecuterIdV.addElement(new Integer(gpId));
		}

		return gExecuterIdV;
	}

	// check user permission over an item and its categories
	public boolean checkUserAuthByName(String userId, int[] perm, String path)
			throws OZRepositoryException {

		// Guest names never touch the database: the answer is true exactly when the first mask
		// word is 2 or less, so a guest asking for a larger first word is refused.
		if (RdbRepository.isGuestUser(userId)) {
			if (perm[0] <= 2) {
				return true;
			} else {
				return false;
			}
		} else {
			OZConnection con = null;
			Statement st = null;
			String SQL = "";
			ResultSet rs = null;
			Vector gExecuterIdV = new Vector();
			Vector cExecuterIdV = new Vector();
			try {
				con = dbHelper.acquireConnection();
				st = con.createStatement();
				// Stays Integer.MIN_VALUE when with_G is off or no user has this name; that value
				// is still added as the executer, so only group rows can then match.
				int userId_n = Integer.MIN_VALUE;

				if (adapterManager.with_G) {
					SQL = "SELECT id, p_id FROM oz_user WHERE name = '"
							+ dbHelper.escapeQuotes(userId) + "'";

					rs = dbHelper.executeQuery(st, SQL);
					// When several rows share the name, the last row's id wins while every row's
					// p_id is added as a group.
					while (rs.next()) {
						userId_n = rs.getInt(1);
						gExecuterIdV.add(new Integer(rs.getInt(2)));
					}
					rs.close();
				}

				// with parent group
				if (adapterManager.with_GIPG) {
					gExecuterIdV = adapter.dbtree.getAncestorIds(st,
							"oz_group", gExecuterIdV);
				}

				// add itself
				gExecuterIdV.addElement(new Integer(userId_n));

				// Stays Integer.MIN_VALUE when with_C is off or no item has this full path, so the
				// item check below then uses that value as the object id.
				int itemId = Integer.MIN_VALUE;
				// get item id and its category id
				if (adapterManager.with_C) {
					// Looks up the item by its full path, keeping its id and adding its category,
					// through p_id, as the first object to check.
					SQL = "SELECT id, p_id FROM oz_item WHERE full_path = '"
							+ dbHelper.escapeQuotes(path) + "'";

					rs = dbHelper.executeQuery(st, SQL);
					while (rs.next()) {
						itemId = rs.getInt(1);
						cExecuterIdV.add(new Integer(rs.getInt(2)));
					}
					rs.close();
				}

				// with parent categories
				if (adapterManager.with_CIPC) {
					cExecuterIdV = adapter.dbtree.getAncestorIds(st,
							"oz_category", cExecuterIdV);
				}
				// check permission over category
				int result = dbHelper.countPermission(st, "oz_perm_category",
						perm, cExecuterIdV, gExecuterIdV);

				if (result > 0) {
					return true;
				}

				// Check for permission over item
				cExecuterIdV.clear();

				// The category ids are dropped and replaced by the single item id, so the second
				// count checks oz_perm_item over the same executers.
				cExecuterIdV.addElement(new Integer(itemId));
				result = dbHelper.countPermission(st, "oz_perm_item", perm,
						cExecuterIdV, gExecuterIdV);

				if (result > 0) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				con.rollback();
				log.error(e.getMessage(), e);
				throw new OZRepositoryException(e.getMessage());

			} finally {
				try {
					if (rs != null)
						rs.close();
					if (st != null)
						st.close();

					rs = null;
					st = null;
				} catch (Exception ignore) {
				}
				dbHelper.releaseConnection(con);

			}
		}
	}

	/**
	 * check permission of a user over a category and its parent categories
	 */
	public boolean hasPermission(int id, int[] perm, int cid)
			throws OZRepositoryException {

		// Guest ids follow the same rule as in checkUserAuthByName: true exactly when the first
		// mask word is 2 or less, without any query.
		if (RdbRepository.isGuestId(id)) {
			if (perm[0] <= 2) {
				return true;
			} else {
				return false;
			}
		} else {
			OZConnection con = null;
			Statement st = null;
			String SQL = "";
			ResultSet rs = null;
			Vector gExecuterIdV = new Vector();
			Vector cExecuterIdV = new Vector();
			try {
				con = dbHelper.acquireConnection();
				st = con.createStatement();
				if (adapterManager.with_G) {
					SQL = "SELECT p_id FROM oz_user WHERE id = " + id;
					gExecuterIdV = dbHelper.queryIntColumn(st, SQL);
				}
				// with parent group
				if (adapterManager.with_GIPG) {
					gExecuterIdV = adapter.dbtree.getAncestorIds(st,
							"oz_group", gExecuterIdV);
				}
				// add itself
				gExecuterIdV.addElement(new Integer(id));

				// Check for permission over category
				cExecuterIdV.addElement(new Integer(cid));

				// with parent folders
				if (adapterManager.with_CIPC) {
					cExecuterIdV = adapter.dbtree.getAncestorIds(st,
							"oz_category", cExecuterIdV);
				}
				// check permission over category
				int result = dbHelper.countPermission(st, "oz_perm_category",
						perm, cExecuterIdV, gExecuterIdV);

				if (result > 0) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				con.rollback();
				log.error(e.getMessage(), e);
				throw new OZRepositoryException(e.getMessage());

			} finally {
				try {
					if (rs != null)
						rs.close();
					if (st != null)
						st.close();

					rs = null;
					st = null;
				} catch (Exception ignore) {
				}
				dbHelper.releaseConnection(con);
			}
		}
	}

	/**
	 * get permission masks of an executer over a category
	 */
	public int[] getCategoryPermMasks(Statement st, int gpId, int[] perm,
			int cid) throws OZRepositoryException {

		// Works on the caller's Statement and opens no connection of its own, so the caller keeps
		// ownership of both and closes them.
		ResultSet rs = null;

		Vector uids = new Vector();
		Vector iids = new Vector();

		// first get all group Id and super group Id
		if (adapterManager.with_G) {
			String SQL = "SELECT p_id FROM oz_user WHERE id = " + gpId;
			uids = dbHelper.queryIntColumn(st, SQL);
		}

		// get parent groups
		if (adapterManager.with_GIPG) {
			uids = adapter.dbtree.getAncestorIds(st, "oz_group", uids);
		}

		// add itself
		uids.addElement(new Integer(gpId));

		// with_CIPC takes the category and its ancestors, with_C alone takes only the category,
		// and with neither flag the category list stays empty.
		if (adapterManager.with_CIPC) {
			iids.addElement(new Integer(cid));

			// with parent folders
			iids = adapter.dbtree.getAncestorIds(st, "oz_category", iids);
		} else if (adapterManager.with_C) {
			iids.addElement(new Integer(cid));
		}

		// getMaxPermission combines the masks of the listed executers over the listed categories
		// into the five-word array that callers fold with makePermByte.
		return dbHelper.getMaxPermission(st, "oz_perm_category", perm, iids,
				uids);
	}

	/**
	 * Indexed by the permType argument of updateObjectAuth: 0 gives oz_perm_item and 1 gives
	 * oz_perm_category, the two values this class passes.
	 */
	protected String[] PERM_TABLE_NAME = { "oz_perm_item",
			"oz_perm_category", "oz_perm_user", "oz_perm_group" };

	// first try to update the object's permission for the executer;
	// if no row exists yet, insert it
	protected int updateObjectAuth(Statement st, int executerId, int objectId,
			byte perm, int permType) throws OZRepositoryException {
		int ret = 0;
		// makePermMask turns the permission byte into five mask words in the layout chosen by
		// permType; they fill mask1 to mask5 in order.
		int[] mask = this.adapter.makePermMask(perm, permType);

		String sql = "UPDATE " + PERM_TABLE_NAME[permType] + "   SET mask1 = "
				+ mask[0] + ", " + "       mask2 = " + mask[1] + ", "
				+ "       mask3 = " + mask[2] + ", " + "       mask4 = "
				+ mask[3] + ", " + "       mask5 = " + mask[4]
				+ " WHERE object_id = " + objectId + "   AND executer_id = "
				+ executerId;
		// The returned count is the number of rows the UPDATE matched; 0 means no row exists yet
		// for this executer and object.
		ret = dbHelper.runUpdateChecked(st, sql);

		// no result of update then insert
		if (ret == 0) {
			// The INSERT relies on the table's column order being executer id, object id, then
			// mask1 to mask5; the method returns the row count of whichever statement ran last.
			sql = "INSERT INTO " + PERM_TABLE_NAME[permType] + " VALUES("
					+ executerId + ", " + objectId + ", " + mask[0] + ", "
					+ mask[1] + ", " + mask[2] + ", " + mask[3] + ", "
					+ mask[4] + ")";

			ret = dbHelper.runUpdateChecked(st, sql);
		}
		return ret;
	}
}
