package oz.framework.repositoryex.adapter.rdb;

import com.ralreto.log4oz.OZLog;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZGroupInfo;

/**
 * Maintains nested-set (lft/rgt) trees stored in repository tables.
 */
public class NestedSetRepository {
	public RdbRepository sqlHelper;
	/**
	 * Static but set by every constructor, so all instances log through the OZLog passed most
	 * recently.
	 */
	private static OZLog log;


	public NestedSetRepository(OZLog log, RdbRepository sqlHelper) 
	{
		NestedSetRepository.log = log;
		this.sqlHelper = sqlHelper;
	}

	protected String makeQueryToGetParentNodesWithSelf(String tableName, Vector idVec, 
		String p2Columns, String p2Tables, String p2Where)
		throws OZRepositoryException
	{
		// P2 is each ancestor of a P1 row, or the row itself. p2Columns and p2Tables are appended
		// as they are, so non-empty values must start with a comma, and p2Where must start with
		// AND. distinct drops ancestors shared by several ids, and ordering by lft puts the root
		// first.
		String query =
			"SELECT distinct P2.* " + p2Columns +
			"  FROM " + tableName + "  P1, " +
			tableName + "  P2 " + p2Tables +
			" WHERE (" + this.sqlHelper.inClause(idVec, "P1.id") +
			") " +
			"   AND P1.lft BETWEEN P2.lft AND P2.rgt " + p2Where +
			" ORDER BY P2.lft, P2.update_time ";

		return query;
	}

	public Vector getAncestorIds(Statement stmt, String tableName, Vector idVec)
		throws OZRepositoryException
	{
		// An empty id list returns without querying, so no IN clause with no ids is built.
		if (idVec.size() == 0) return new Vector();
		String query = makeQueryToGetParentNodesWithSelf(tableName,
			idVec, "", "", "");
		return this.sqlHelper.queryIntColumn(stmt, query);
	}

	public ResultSet selectAncestors(Statement stmt, String tableName, Vector idVec,
		String extraSelectColumn, String extraTableName, String whereClause)
		throws OZRepositoryException
	{
		// EmptyResultSet keeps the caller's next() loop working when no ids are given.
		if (idVec.size() == 0) return new EmptyResultSet(this);
		String query = makeQueryToGetParentNodesWithSelf(tableName, idVec,
			extraSelectColumn, extraTableName, whereClause);
		return this.sqlHelper.executeQuery(stmt, query);
	}

	protected String makeQueryToGetChildNodesWithSelf(String tableName, Vector idVec,
		String p1Columns, String p1Tables, String p1Where)
	{
		// Picks every P1 inside the span of a P2 listed in idVec, which is the listed nodes and
		// all their descendants, in pre-order by lft. p1Where follows the IN clause directly, so
		// it must begin with " AND ".
		String query =
			"SELECT distinct P1.* " + p1Columns +
			"  FROM " + tableName + "  P1, " + tableName + "  P2 " + p1Tables +
			" WHERE P1.lft BETWEEN P2.lft AND P2.rgt "  +
			"   AND  " + this.sqlHelper.inClause(idVec, "P2.id") + p1Where +
			" ORDER BY P1.lft ";

		return query;
	}

	public Vector getSubtreeIds(Statement stmt, String tableName, Vector idVec)
		throws OZRepositoryException
	{
		if (idVec.size() == 0) return new Vector();
		String query = makeQueryToGetChildNodesWithSelf(tableName,
			idVec, "", "", "");
		return this.sqlHelper.queryIntColumn(stmt, query);
	}



	/**
	 * folderIdVec pairs with categoryInfo by index and needs at least categoryInfo.length entries.
	 * Each child item keeps its last path segment under the new folder path: category "/a/b" and
	 * item "/x/doc" give "/a/b/doc".
	 */
	public int updatePaths(Statement stmt, Vector folderIdVec, IOZCategoryInfo[] categoryInfo)
		throws OZRepositoryException, SQLException
	{
		int ret = 0;

		ResultSet rs = null;

		Vector allUpdates = new Vector();

		for (int i = 0; i < categoryInfo.length; i++) 
		{
			int folderId =((Integer)folderIdVec.elementAt(i)).intValue();
			String fullPath = categoryInfo[i].getCategoryID(); 
			if (!fullPath.endsWith("/")) fullPath += "/";        

			String query = "SELECT is_chked_out, full_path, id FROM oz_item WHERE p_id = " + folderId;
			rs = this.sqlHelper.executeQuery(stmt, query);
			while(rs.next()) 
			{
				String srcFullPath = rs.getString(2);
				int checkOutInfo = rs.getInt(1);
				// Any checked-out item aborts the whole call before a single update is run.
				if (0 != checkOutInfo) 
				{
					srcFullPath = "Item must be checked in to move category. " + srcFullPath; 
					throw new OZRepositoryException(srcFullPath);
				}
				// A path without "/" gives slashPos 0, so the whole path becomes the segment.
				int slashPos = srcFullPath.lastIndexOf("/") + 1;
				int id = rs.getInt(3);
				allUpdates.add(new Object[] { new Integer(id), fullPath+srcFullPath.substring(slashPos)});    	
			}
		}

		// Updates run only after all reads, because executing on stmt would close the ResultSet
		// still being read.
		Iterator iter = allUpdates.iterator();
		String now = this.sqlHelper.formatDate(new java.util.Date());
		while(iter.hasNext()) 
		{
			Object[] objs = (Object[])iter.next();

			String update = "UPDATE oz_item SET full_path = '" + 
							this.sqlHelper.escapeQuotes((String) objs[1]) +
							"', update_time = " + now +
							" WHERE id = '" + objs[0] + "'";
			int result = this.sqlHelper.runUpdateChecked(stmt, update);
			ret += result;
		}
		return ret;
	}


	/**
	 * Same two phases as the category variant, for oz_user rows, without a check-out test.
	 */
	public int updatePaths(Statement stmt, Vector groupIdVec, IOZGroupInfo[] groupInfo)
		throws OZRepositoryException, SQLException
	{
		int ret = 0;

		ResultSet rs = null;

		Vector allUpdates = new Vector();

		for (int i = 0; i < groupInfo.length; i++) 
		{
			int groupId =((Integer)groupIdVec.elementAt(i)).intValue();
			String fullPath = groupInfo[i].getGroupID(); 
			if (!fullPath.endsWith("/")) fullPath += "/";        

			String query = "SELECT full_path, id FROM oz_user WHERE p_id = " + groupId;
			rs = this.sqlHelper.executeQuery(stmt, query);
			while(rs.next()) 
			{
				String srcFullPath = rs.getString(1);
				int slashPos = srcFullPath.lastIndexOf("/") + 1;
				int id = rs.getInt(2);
				allUpdates.add(new Object[] { new Integer(id), fullPath+srcFullPath.substring(slashPos)});    	
			}
		}

		Iterator iter = allUpdates.iterator();
		String now = this.sqlHelper.formatDate(new java.util.Date());
		while(iter.hasNext()) 
		{
			Object[] objs = (Object[])iter.next();
			String update = "UPDATE oz_user SET full_path = '" + 
							this.sqlHelper.escapeQuotes((String) objs[1]) +
							"', update_time = " + now +
							" WHERE id = '" + objs[0] + "'";
			
			int result = this.sqlHelper.runUpdateChecked(stmt, update);
			ret += result;
		}
		return ret;
	}




	public ResultSet querySubtree(Statement stmt, 
		String tableName, Vector idVec,
									  String extraSelectColumn, String extraTableName, String whereClause)
									  throws OZRepositoryException
									  {
		if (idVec.size() == 0) return new EmptyResultSet(this);
		String query = makeQueryToGetChildNodesWithSelf(tableName,
			idVec, extraSelectColumn, extraTableName, whereClause);
		return this.sqlHelper.executeQuery(stmt, query);
									  }



	/**
	 * Updates the full_path column of all nodes that changed because the node id 
	 * with lft and rgt has been moved to a new position. 
	 */
	public int updateFullPathsInRange(Statement stmt, String tableName, 
		int id, int lft, int rgt) 
		throws OZRepositoryException, SQLException
	{
		int updateCount = 0;

		// Correlated subquery: the full_path of the row's own parent, looked up through p_id.
		String parentPath = "(SELECT p.full_path FROM " + tableName + " p " +
			"WHERE p.id = " + tableName + ".p_id " +
			"AND p.org = 1)";    

		String concat1[] = { parentPath, "'/'", "name" };

		String isRootQuery = "SELECT p_id FROM " + tableName + " WHERE id = " + id;
		Vector resultVec = this.sqlHelper.queryIntColumn(stmt, isRootQuery);
		int p_id = ((Integer)resultVec.elementAt(0)).intValue();
		String up;
		// p_id 0 marks a root, which has no parent path, so its path is "/" plus its name.
		if (p_id == 0) 
		{
			String concat1_root[] = { "'/'", tableName + ".name" }; 
			up = "UPDATE " + tableName + "   SET full_path = " + 
					this.sqlHelper.makeConcatStatement(concat1_root) +
					" WHERE " + tableName + ".id = " + id;
		} 
		else 
		{
			up = "UPDATE " + tableName + "   SET full_path = " + 
					this.sqlHelper.makeConcatStatement(concat1) +
					" WHERE " + tableName + ".id = " + id;
		}
		updateCount += this.sqlHelper.runUpdate(stmt, up);

		// Rows are walked in increasing lft, so every parent gets its new full_path before its
		// children read it. Each lft value belongs to at most one row, and values that are only
		// some row's rgt match nothing.
		for (int i = lft+1; i < rgt; i++) {
			up = "UPDATE " + tableName + "   SET full_path = " + 
				this.sqlHelper.makeConcatStatement(concat1) +
				" WHERE lft = " + i + " AND rgt <= " + rgt;
			updateCount += this.sqlHelper.runUpdate(stmt, up);
		}

		return updateCount;
	}

	/**
	 * Fetches the lft and rgt from a row.
	 */
	public int[] fetchLftRgt(Statement stmt, String tableName, String 
		childName, int id) 
		throws OZRepositoryException, SQLException
	{
		// Returns {lft, rgt}. A missing row throws, and childName appears only in the message.
		int result[] = new int[2];
		String query =
			"SELECT lft, rgt FROM " + tableName + " WHERE id = " + id;
    
		ResultSet queryResult = this.sqlHelper.executeQuery(stmt, query);
		if (queryResult.next()) 
		{
			result[0] = queryResult.getInt(1);
			result[1] = queryResult.getInt(2);
		} 
		else 
		{
			throw new OZRepositoryException(
				"fail to update parent " + childName + ": " +
				childName + " has id " + "'" + id + "' not found: ");
		}
		queryResult.close();
		return result;
	}






	/**
	 * Moves a node to a new parent in the table. {@code id} and its 
	 * newParentId must exist.
	 *
	 * @param stmt the statement to use
	 * @param tableName the table to update
	 * @param childName the name of the object that the parent will be
	 *                  updated to
	 * @param id the id of the row to move
	 * @param newParentId the new parent id
	 *
	 * @exception OZRepositoryException if an error occurs
	 */
	public int moveNode(Statement stmt, String tableName, String childName, 
		int id, int newParentId) 
		throws OZRepositoryException, SQLException
	{
		// Worked example: node 4..7, width 4. Parking subtracts 7, giving -3..0, so the subtree is
		// the only set of rows with rgt <= 0; this relies on all stored values being positive. Gap
		// closing shifts later values down by 4. With the new parent's rgt then at 10, the gap
		// opens at 10..13 and the parent ends at 14. Adding 10 + 7 - 4 = 13 returns the node to
		// 10..13.
		int updateCount = 0;

		// move subtree out of the way
    
    
		// fetch the current row
		int lftRgt[] = fetchLftRgt(stmt, tableName, childName, id);
		int lft = lftRgt[0];
		int rgt = lftRgt[1];
    
    
		String up = "UPDATE " + tableName + "   SET rgt = rgt - " + rgt + ", " +
						"       lft = lft - " + rgt +
						" WHERE rgt <= " + rgt + 
						"   AND lft >= " + lft;
		updateCount += this.sqlHelper.runUpdate(stmt, up);

		// close the gap the subtree left behind
		up = "UPDATE " + tableName + "   SET rgt = rgt - " + (rgt - lft + 1) +
						" WHERE rgt > " + rgt;
		updateCount += this.sqlHelper.runUpdate(stmt, up);

		up = "UPDATE " + tableName + "   SET lft = lft - " + (rgt - lft + 1) +
						" WHERE lft > " + rgt;
		updateCount += this.sqlHelper.runUpdate(stmt, up);

		//update position of new parent

		// fetch position of new parent
		String query =
			"SELECT rgt FROM " + tableName + " WHERE id = " + newParentId;
    
		// The parent's rgt is read only after the gap is closed, since closing may have shifted
		// it. newParentId must lie outside the moved subtree, whose rows hold negative values at
		// this point.
		ResultSet queryResult = this.sqlHelper.executeQuery(stmt, query);
		int newRgt;
		if (queryResult.next()) 
		{
			newRgt = queryResult.getInt(1);
		} else {
			throw new OZRepositoryException(
				"fail to update parent " + childName +
				": parent " + childName + " has id " + "'" + newParentId
				+ "' not found: ");
		}
		queryResult.close();



		up = "UPDATE " + tableName + "   SET lft = lft + " + (rgt - lft + 1) +
						" WHERE lft > " + newRgt + 
						"   AND rgt >= " + newRgt;
		updateCount += this.sqlHelper.runUpdate(stmt, up);


		// rgt >= newRgt includes the new parent itself, which widens to take the node as its last
		// child.
		up = "UPDATE " + tableName + "   SET rgt = rgt + " + (rgt - lft + 1) +
						" WHERE rgt >= " + newRgt;
		updateCount += this.sqlHelper.runUpdate(stmt, up);

		// move the node back in place
		up = "UPDATE " + tableName + "   SET rgt = rgt + " + (newRgt + rgt - lft) +
						", " +
						"       lft = lft + " + (newRgt + rgt - lft) +
						" WHERE rgt <= 0";
		updateCount += this.sqlHelper.runUpdate(stmt, up);


		// set new parent for node
		up = "UPDATE " + tableName + "   SET p_id =  " + newParentId + 
			", update_time =  " + this.sqlHelper.formatDate(new Date()) +
			" WHERE id = " + id;
    
		updateCount += this.sqlHelper.runUpdate(stmt, up);

		// now we need to update the full_path column of the moved node
		// and its subtree
		lftRgt = fetchLftRgt(stmt, tableName, childName, id);
		lft = lftRgt[0];
		rgt = lftRgt[1];
		updateCount += updateFullPathsInRange(stmt, tableName, id, lft, rgt);
    
		return updateCount;
	}

	/**
	 * Inserts a new node as the last child of the given parent, using a 
	 * free id derived from the node's full path.
	 *
	 * @param stmt the statement to use
	 * @param tableName the table to update
	 * @param childName the name of the object kind, used in error messages
	 * @param parentId the id of the parent entry
	 * @param name the name of the new node
	 * @param description the description of the new node
	 *
	 * @return the node id of the new row
	 *
	 * @exception OZRepositoryException if an error occurs
	 */
	public int insertNode(Statement stmt, String tableName, 
								String childName, int parentId, String name, String description)
		throws OZRepositoryException, SQLException
	{

		// fetch position and full path of parent
		String query =
			"SELECT distinct lft, rgt, full_path FROM " +  tableName + " WHERE id = " + parentId;

		ResultSet queryResult = this.sqlHelper.executeQuery(stmt, query);
		int rgt;
		String fullPath;
		if (queryResult.next()) 
		{
			queryResult.getInt(1);
			rgt = queryResult.getInt(2);
			fullPath = queryResult.getString(3);
		} 
		else 
		{
			throw new OZRepositoryException("Parent " +
									childName + " id '" + parentId + "' " +
									"is not found. Can not add new " +
									childName + ".");
		}

		// open a gap after parents rgt to add the child node
		String up = "UPDATE " + tableName + "   SET lft = lft + 2 " + 
						" WHERE lft > " + rgt + 
						"   AND rgt >= " + rgt;
		// Example: parent 1..6 becomes 1..8 and the new node takes 6..7 as its last child. The rgt
		// >= condition widens the parent itself.
		this.sqlHelper.runUpdate(stmt, up);

		up = "UPDATE " + tableName + "   SET rgt = rgt + 2 " +
						" WHERE rgt >= " + rgt;
		this.sqlHelper.runUpdate(stmt, up);

		// A root path "/" becomes "", so the child path is "/name" rather than "//name".
		if (fullPath.equals("/")) fullPath = "";
		String actFullPath = 
			this.sqlHelper.escapeQuotes(tableName + fullPath + "/" + name);
		int hash[] = this.sqlHelper.parsePathIds(actFullPath);

		// The id comes from the escaped table name plus path, not from a sequence.
		int actId = this.sqlHelper.findFreeId(stmt, tableName, hash);

		// insert the new node into the opened gap
		up = "INSERT INTO " + tableName +
			" VALUES(" + actId + ", " + parentId + ", " + 
			"'" + this.sqlHelper.escapeQuotes(name) + "', " +
			"'" + this.sqlHelper.escapeQuotes(fullPath + "/" + name) + "'," +
			"'" + this.sqlHelper.escapeQuotes(description) + "', " + 
			this.sqlHelper.formatDate(new Date()) + ", " +
			"1, " +
			"-1, " +
			rgt + "," + 
			(rgt + 1) + 
			")";
		

		this.sqlHelper.runUpdate(stmt, up);

		return actId;
	}

	/**
	 * Deletes a node and its subtree from the table. For id 0 only the 
	 * descendants are deleted and the node itself is kept.
	 *
	 * @param stmt the statement to use
	 * @param tableName the table to update
	 * @param childName the name of the object kind, used in error messages
	 * @param id the id of the row to delete
	 *
	 * @exception OZRepositoryException if an error occurs
	 */
	public int deleteNode(Statement stmt, String tableName, String childName, 
		int id) 
		throws OZRepositoryException, SQLException
	{
		// fetch position of the node
		String query =
			"SELECT distinct lft, rgt, full_path FROM " +  tableName + " WHERE id = " + id;

		ResultSet queryResult = this.sqlHelper.executeQuery(stmt, query);

		int lft, rgt;
		if (queryResult.next()) 
		{
			lft = queryResult.getInt(1);
			rgt = queryResult.getInt(2);
		} else {
			throw new OZRepositoryException(childName + " id '" + id + "' " +
											"is not found. Can not delete " +
											childName + ".");
		}
    
		int updateCount = 0;
		int v;    
		// delete node
		String up;
		if (id == 0) {
			// keep the root node itself, remove only its descendants
			up = 
				"DELETE   FROM " + tableName + " WHERE rgt < " + rgt + 
				"   AND lft > " + lft;
		} else {
			up = 
				"DELETE   FROM " + tableName + " WHERE rgt <= " + rgt + 
				"   AND lft >= " + lft;
		}
		v = this.sqlHelper.runUpdate(stmt, up);
		updateCount += v;

		// close the gap the subtree left behind
		up = "UPDATE " + tableName + "   SET rgt = rgt - " + (rgt - lft + 1) +
						" WHERE rgt > " + rgt;
		// Width of the removed span. For example, node 4..7 removes 4 values and a later rgt of 12
		// becomes 8.
		v = this.sqlHelper.runUpdate(stmt, up);
		updateCount += v;

		up = "UPDATE " + tableName + "   SET lft = lft - " + (rgt - lft + 1) +
						" WHERE lft > " + rgt;
		v = this.sqlHelper.runUpdate(stmt, up);
		updateCount += v;

		return updateCount;
	}

}
