/*
 * Manages categories and items of a repository kept in relational tables (oz_category, oz_item,
 * their permission and history tables), with item contents stored through the owning adapter's
 * file helper. Public operations resolve a path to a row id with getIdAndParentByPath, require
 * write permission unless getUserIdsByName reports an admin id of 1048576, and change rows with
 * SQL strings built on a pooled connection. On failure they request a rollback, log, and rethrow
 * as OZRepositoryException with an operation-specific code. When storeFiles is on, creates,
 * renames, moves and deletes are repeated on a directory tree under the static dataPath. The batch
 * item-creation and category-deletion methods loop over single-entry methods, and each of those
 * acquires and releases its own connection.
 */
package oz.framework.repositoryex.adapter.rdb;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oz.framework.db.OZConnection;
import oz.framework.errorcode.OZErrorCode;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.CategoryAdapter;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoListImpl;
import oz.framework.repositoryex.adapter.local.FileTreeHelper;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserItem;
import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.util.PathUtils;
import oz.util.StringUtil2;
import oz.util.archive.PathNormalizer;

/**
 * Category-side adapter: category and item paths act as their public IDs, and each call maps them
 * to numeric row ids before touching the tables.
 */
public class RdbCategoryAdapter implements CategoryAdapter
{
    /**
     * Owning repository adapter; supplies the db helper, the permission checker (authImpl), the
     * nested-set tree helper (dbtree), the item file helper (fu) and the path utilities used
     * throughout.
     */
    private OZRDBRepositoryAdapter adapter = null;

    /**
     * Logger for failures in every operation and for the rename trace in renameCategoryDir.
     */
    public OZLog log = null;

    /**
     * Static, so every instance shares it and each new constructor call overwrites the value for
     * all existing instances.
     */
    public static String localRoot = "";

    /**
     * Static chunk size in bytes for the copy loop in storeItemFile; also overwritten by every
     * constructor call.
     */
    public static int bufferSize = 8192;

    /**
     * Static base directory of the mirrored file tree used when storeFiles is true; shared by all
     * instances and changed only through setDataPath.
     */
    public static String dataPath = "";

    /**
     * Database helper copied from adapter.db in the constructor; all SQL execution, id lookup and
     * quoting go through it.
     */
    RdbRepository db = null;

    /**
     * When true, create, rename, move and delete operations also change files and directories
     * under dataPath after the table changes succeed.
     */
    private boolean storeFiles = false;

    /**
     * File tree helper rooted at localRoot; used to empty a category directory before deleting it
     * and by storeItemFile.
     */
    private FileTreeHelper localStore = null;

    /**
     * The adapter must already hold its db helper, because it is read here and kept. The localRoot
     * and bufferSize arguments go into static fields, so they take effect for every instance, not
     * only this one.
     */
    public RdbCategoryAdapter(OZRDBRepositoryAdapter adapter, OZLog log, String localRoot, int bufferSize)
    {
        this.adapter = adapter;
        this.log = log;
        RdbCategoryAdapter.localRoot = localRoot;
        RdbCategoryAdapter.bufferSize = bufferSize;
        // Caches the db reference; later replacement of adapter.db is not seen by this instance.
        this.db = this.adapter.db;
        localStore = new FileTreeHelper(localRoot);
    }

    /**
     * Returns the adapter passed to the constructor, which implements IOZRepository.
     */
    public IOZRepository getOZRepository()
    {
        return adapter;
    }

    /**
     * Writes the shared static field, so it changes the mirror root for every instance at once.
     */
    public void setDataPath(String dataPath)
    {
        RdbCategoryAdapter.dataPath = dataPath;
    }

    /**
     * Per-instance switch; only operations on this instance mirror changes to dataPath.
     */
    public void setStoreFiles(boolean storeFiles)
    {
        this.storeFiles = storeFiles;
    }

    /**
     * Fixed constant reported to callers; nothing else in this class reads it.
     */
    public int getAccessTypeCategory()
    {
        return 127983;
    }

    /**
     * Creates several items, one createItem call per index. A failure of one entry leaves
     * itemIds[i] as "" and writes its code and message into errorIDs[i] and errorStrings[i], so
     * those arrays, itemDescs, categoryIDs and data must be at least itemNames.length long. Only
     * failures outside the loop, such as the user lookup, make the whole call throw.
     */
    public String[] createItemInCategory(Object user, String[] itemNames, String[] itemDescs, String[] categoryIDs,
            InputStream[] data, String comment, int[] errorIDs, String[] errorStrings, String clientInfo)
            throws OZRepositoryException
    {
        if (itemNames == null)
        {
            throw new OZRepositoryException("ERROR : Item Name is null.");
        }

        // Guest users are refused before any connection is taken.
        if (RdbRepository.isGuestUser(user.toString()))
        {
            throw new OZRepositoryException(10606001,
                    "To create Item in category user must have WRITE permission to category.");
        }

        OZConnection conn = null;
        Statement stmt = null;
        String sql = "";
        ResultSet rs = null;

        String userName = user.toString();
        String updateUserName = userName;

        try
        {

            // This connection is used only for the user lookup; each createItem call acquires its
            // own connection.
            conn = db.acquireConnection();
            stmt = conn.createStatement();

            int uid, a_id;

            // getUserIdsByName returns an int array whose element 0 is taken as the user row id
            // and element 2 as the admin id.
            int[] info = db.getUserIdsByName(stmt, userName);
            uid = info[0];
            a_id = info[2];

            boolean isAdmin = false;
            // An admin id of 1048576 makes createItem skip the category permission check and the
            // per-item user auth, and write an oz_user_history row instead.
            if (a_id == 1048576)
            {
                isAdmin = true;
            }

            String[] itemIds = new String[itemNames.length];

            // Entries are independent: an earlier success is not undone when a later entry fails.
            for (int i = 0; i < itemNames.length; i++)
            {
                try
                {
                    itemIds[i] = createItem(user, itemNames[i], itemDescs[i], uid, categoryIDs[i], isAdmin, userName,
                            updateUserName, data[i], comment, clientInfo);
                }
                catch (OZRepositoryException e)
                {
                    // Only OZRepositoryException is captured per entry; createItem wraps every
                    // failure in that type, so one bad entry does not stop the batch.
                    itemIds[i] = "";
                    errorIDs[i] = e.getErrorCode();
                    errorStrings[i] = e.getMessage();
                }
            }

            return itemIds;

        }
        catch (Exception e)
        {
            // Reached for failures outside the per-item loop; the original message is appended and
            // the code is set to 10606001.
            String emsg = "fail to create item: ";
            conn.rollback();

            log.error(emsg + e.getMessage(), e);
            throw new OZRepositoryException(10606001, emsg + e.getMessage());
        }
        finally
        {
            // Close errors are swallowed so that the connection release below is always reached.
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                stmt = null;
                rs = null;
            }
            catch (Exception e)
            {

            }
            // Returns the pooled connection whether the method returned or threw.
            db.releaseConnection(conn);
        }
    }

    /**
     * Creates one item: validates the name, checks write permission on the target category,
     * rejects a duplicate name within it, inserts the item and its version-0 history row, writes
     * the content as version 0 and copies it as the latest file, then grants the creator item
     * rights or logs admin history. The returned full path of the item is its ID.
     */
    public String createItem(Object user, String itemName, String itemDesc, int uid, String categoryPath,
            boolean isAdmin, String userName, String updateUserName, InputStream data, String comment,
            String clientInfo) throws OZRepositoryException
    {

        if (RdbRepository.isGuestUser(user.toString()))
        {
            throw new OZRepositoryException(10606001,
                    "To create Item in category user must have WRITE permission to category.");
        }

        OZConnection conn = null;
        Statement stmt = null;
        String sql = "";
        ResultSet rs = null;

        try
        {

            conn = db.acquireConnection();
            stmt = conn.createStatement();

            // Trims the name and validates it with the adapter's rules; an invalid name throws,
            // and the catch below reports it with code 10606001.
            itemName = adapter.trimAndSanityCheck(itemName, "can't create item", "item");

            // Resolves the category path to its row id; element 0 of the returned array is the id.
            int[] ids = db.getIdAndParentByPath(stmt, categoryPath, "oz_category");
            int cid = ids[0];

            // Non-admins need the permission mask built from (4, 1) on this category; lacking it
            // throws 10702006, which the catch below rewraps as 10606001.
            if (isAdmin == false)
            {
                boolean isAuth = adapter.authImpl.hasPermission(uid, adapter.makePermMask((byte) 4, 1), cid);
                if (isAuth == false)
                {
                    throw new OZRepositoryException(10702006,
                            "To create Item in category user must have WRITE permission to category");
                }
            }

            // Re-reads the category row to get its stored full path; a path that did not resolve
            // to a row ends here with a not-found error.
            sql = "SELECT * FROM oz_category WHERE id = " + cid;
            rs = db.executeQuery(stmt, sql);
            String parentFullPathName = "";

            if (!rs.next())
            {
                throw new OZRepositoryException(OZErrorCode.makeMsgCannotFindAhasB("category", "an id", ""
                        + categoryPath));
            }
            else
            {

                // The fourth column of the oz_category row is used as the parent's full path and
                // joined with the item name by makeFullPath.
                parentFullPathName = adapter.makeFullPath(rs.getString(4), itemName);
            }
            rs.close();

            // Item names are unique per parent category, so an existing row with the same p_id and
            // name rejects the create before any insert.
            sql = "SELECT id FROM oz_item WHERE p_id = " + cid + " AND name = '" + db.escapeQuotes(itemName) + "'";
            Vector v = db.queryIntColumn(stmt, sql);

            if (v.size() > 0)
            {
                throw new OZRepositoryException("item '" + parentFullPathName + "' " + "already exists");
            }
            // Item ids are computed from the escaped full path; findFreeId then picks an unused
            // oz_item id from those path-derived values.
            int catIds[] = db.parsePathIds(db.escapeQuotes(parentFullPathName));

            int iid = db.findFreeId(stmt, "oz_item", catIds);

            int line = 0;

            // Positional insert: the value list must follow oz_item's column order exactly, so
            // adding or reordering a column in the table requires changing this statement and the
            // one in createItemAt.
            sql = "INSERT INTO oz_item VALUES(" + iid + ", " + cid + ", " + "'"
                    + db.escapeQuotes(itemName) + "'," + "'" + db.escapeQuotes(parentFullPathName) + "'," + "'"
                    + db.escapeQuotes(itemDesc) + "'," + db.formatDate(new Date()) + ", " +
                    "1, " + -1 + "," +
                    OZItemInfoImpl.getItemType(itemName) + ", " + "0, " +
                    "'', " +
                    ((long) -1) + ", " + "0,  " +
                    "'' )";

            // runUpdateChecked returns the affected row count, which is accumulated in line.
            line = db.runUpdateChecked(stmt, sql);

            // History row for version 0 with the creating user and comment; unlike createItemAt,
            // the full path here is passed through applyKeyExpressions rather than escapeQuotes.
            sql = "INSERT INTO oz_item_history_ex VALUES(" + iid + ", " + "0, " + "'"
                    + db.escapeQuotes(updateUserName) + "', " + db.formatDate(new Date()) + ", " +
                    "'" + db.applyKeyExpressions(parentFullPathName) + "'," + "'" + db.escapeQuotes(comment) + "',"
                    + "null )";
            line += db.runUpdateChecked(stmt, sql);


            // getItemPaths returns a directory and a file name for an item id and version; version
            // 0 receives the uploaded content, consuming the stream.
            String[] path = this.adapter.fu.getItemPaths(iid, 0);
            this.adapter.fu.writeItem(path[0], path[1], data, path[0] + "/" + path[1]);

            String orgPath = path[0] + "/" + path[1];
            // Version -1 names the latest copy; copyToLatest needs the version-0 file written
            // above to exist first.
            path = this.adapter.fu.getItemPaths(iid, -1);
            this.adapter.fu.copyToLatest(orgPath, path[0] + "/" + path[1]);

            // Non-admin creators receive rights value 7 on the new item through the item auth
            // adapter.
            if (isAdmin == false)
            {
                adapter.getRepositoryAuthUserItem().modifyItemUserAuth(user, userName, parentFullPathName,
                        7, clientInfo);
            }

            // storeItemFile calls reset() on the same stream that writeItem has already consumed,
            // so the caller's stream must support reset for the mirror copy to contain the data;
            // otherwise the IOException is rethrown and the whole create fails.
            if (storeFiles)
            {
                storeItemFile(itemName, categoryPath, data);
            }

            // Admins get no item auth row; instead the creation is recorded in oz_user_history
            // with action code 18, the full path, clientInfo and user name.
            if (isAdmin)
            {
                String object_name = db.escapeQuotes(parentFullPathName);

                sql = "INSERT INTO oz_user_history VALUES(" + db.formatDate(new Date()) + ","
                        + 18 + ",'" + object_name + "','" + db.escapeQuotes(clientInfo) + "','"
                        + db.escapeQuotes(user.toString()) + "')";

                db.runUpdateChecked(stmt, sql);

            }
            return parentFullPathName;

        }
        catch (Exception e)
        {
            // Every failure, including the permission and duplicate checks, surfaces to the caller
            // as 10606001 with the original message appended.
            String emsg = "fail to create item: ";
            conn.rollback();

            log.error(emsg + e.getMessage(), e);
            throw new OZRepositoryException(10606001, emsg + e.getMessage());
        }
        finally
        {
            // Close errors are ignored so the connection release below still runs.
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                stmt = null;
                rs = null;
            }
            catch (Exception e)
            {

            }
            // Released in finally on every path, including after a rollback.
            db.releaseConnection(conn);
        }

    }

    /**
     * Copies the item stream to dataPath/categoryPath/itemName, creating missing directories and
     * overwriting an existing file. Any failure, including a stream that cannot be reset, becomes
     * an OZRepositoryException with code 10606001.
     */
    private void storeItemFile(String itemName, String categoryPath, InputStream data) throws OZRepositoryException
    {
        InputStream istream = null;

        BufferedOutputStream out = null;

        File parent = new File(dataPath, categoryPath);

        File copiedFile = new File(parent, itemName);

        try
        {
            int read;
            byte[] buffer;
            // Rewinds the stream that was already read for the repository copy; InputStream.reset
            // throws an IOException when the stream does not support it.
            data.reset();
            // mkdirs returns false when the directories already exist; that result is not needed
            // because the following open fails if the directory is truly missing.
            parent.mkdirs();

            int CBUF_SIZE = bufferSize;
            // The false flag opens in truncate mode, so re-creating an item replaces its mirrored
            // file instead of appending.
            out = new BufferedOutputStream(new FileOutputStream(copiedFile.getAbsolutePath(), false));
            buffer = new byte[CBUF_SIZE];

            // Copies in bufferSize chunks until read returns -1; a read of 0 bytes only repeats
            // the loop.
            while ((data != null) && (read = data.read(buffer)) >= 0)
            {
                out.write(buffer, 0, read);
            }
            localStore.getRelativeTo(dataPath, copiedFile);

        }
        catch (Exception e)
        {
            throw new OZRepositoryException(10606001, e.getMessage());
        }
        finally
        {
            // close() flushes the buffered tail to disk; an error while closing is ignored, so a
            // failed final flush is not reported.
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                }
            }
        }

    }

    /**
     * Creates categories named categoryNames[i] under categoryPaths[i]. Missing parent categories
     * are created first through createCategoriesOn on the same connection. Unlike the item batch,
     * errorCodes and errorDescs are only passed along to createCategoriesOn; any failure aborts
     * the remaining entries and throws 10607001. The caller's categoryNames array is overwritten
     * in place with the new full paths and also returned.
     */
    public String[] createCategory(Object user, String[] categoryNames, String[] categoryPaths, String comment,
            int[] errorCodes, String[] errorDescs, String clientInfo) throws OZRepositoryException
    {

        if (categoryNames == null)
        {
            throw new OZRepositoryException("ERROR : Category Name is null.");
        }

        if (RdbRepository.isGuestUser(user.toString()))
        {
            throw new OZRepositoryException(10607001,
                    "To create category user must have WRITE permission.");
        }

        OZConnection conn = null;
        Statement stmt = null;
        String sql = "";
        ResultSet rs = null;

        try
        {

            conn = db.acquireConnection();
            stmt = conn.createStatement();

            int[] ids = null;
            int cid;

            int uid, a_id;

            // Message prefix and resource name passed to the sanity check and tree helpers for
            // their error texts.
            String fn = "can't create category";
            String rn = "category";

            // Looked up once for the whole batch; element 0 is the user id and element 2 the admin
            // id.
            int[] infos = db.getUserIdsByName(stmt, user.toString());
            uid = infos[0];
            a_id = infos[2];

            for (int i = 0; i < categoryNames.length; i++)
            {
                // Only one leading slash is removed, so "/x" and "x" name the same new category;
                // "//x" keeps one slash for the sanity check to judge.
                if (categoryNames[i].startsWith("/") == true)
                {
                    categoryNames[i] = categoryNames[i].substring(1);
                }

                categoryNames[i] = adapter.trimAndSanityCheck(categoryNames[i], fn, rn);

                // Resolves the parent category; a path with no row is expected to yield
                // Integer.MIN_VALUE, which is handled below.
                ids = db.getIdAndParentByPath(stmt, categoryPaths[i], "oz_category");
                cid = ids[0];

                // The permission check runs before the missing-parent branch, so for a parent that
                // does not exist it is evaluated against the unresolved id.
                if (a_id != 1048576)
                {
                    boolean isAuth = adapter.authImpl.hasPermission(uid, adapter.makePermMask((byte) 4, 1), cid);
                    if (isAuth == false)
                    {
                        throw new OZRepositoryException(10702006,
                                "To create category in category user must have WRITE permission to category");
                    }
                }

                // Missing parent: the parent path is split into its own parent and last name and
                // created recursively, then resolved again. Example: for categoryPaths[i] "/a/b"
                // with "/a/b" absent, createCategoriesOn creates "b" under "/a" (and "/a" itself
                // first if it is also absent), after which "/a/b" resolves to a real id.
                if (cid == Integer.MIN_VALUE)
                {
                    String parentName = PathUtils.getParentPath(categoryPaths[i]);
                    String categoryName = PathUtils.getFileName(categoryPaths[i]);

                    this.createCategoriesOn(conn, user, new String[] { categoryName }, new String[] { parentName },
                            comment, errorCodes, errorDescs, clientInfo);
                    ids = db.getIdAndParentByPath(stmt, categoryPaths[i], "oz_category");
                    cid = ids[0];
                }

                db.getItemFullPath(stmt, "oz_category", fn, rn, cid, categoryNames[i]);


                // insertNode adds the row into the nested-set tree under cid and returns the new
                // category's id, which replaces the parent id in cid.
                cid = adapter.dbtree.insertNode(stmt, "oz_category", rn, cid, categoryNames[i], "");

                // Element 0 is the stored full path and element 1 the name; the full path becomes
                // the value returned for this entry.
                String[] paths = db.getPathAndName(stmt, cid, "oz_category");

                categoryNames[i] = paths[0];


                String triger = user.toString();
                // Re-reads the user row by name; a user not found here simply gets no category
                // auth.
                sql = "SELECT id, name,admin_id FROM oz_user WHERE name = '" + db.escapeQuotes(triger) + "'";
                rs = db.executeQuery(stmt, sql);
                if (rs.next())
                {
                    int userId = rs.getInt("id");
                    int adminId = rs.getInt("admin_id");
                    String uName = rs.getString("name");
                    // Users whose admin id is not 1048576 and whose row id is not 1048577 receive
                    // rights value 7 on the new category.
                    if (adminId != 1048576 && userId != 1048577)
                    {
                        adapter.getRepositoryAuthUserCategory().modifyCategoryUserAuth(user, uName, categoryNames[i],
                                7, clientInfo);
                    }
                }

                // Mirrors the new category as dataPath/parentPath/name; this runs after the rows
                // are inserted, so a directory failure still aborts the batch through the catch
                // below.
                if (storeFiles)
                {
                    createCategoryDir(paths[1], categoryPaths[i]);
                }

                // Admin creations are recorded in oz_user_history with action code 14 instead of
                // granting category auth.
                if (a_id == 1048576)
                {
                    String object_name = db.escapeQuotes(categoryNames[i]);
                    sql = "INSERT INTO oz_user_history VALUES(" + db.formatDate(new Date())
                            + "," + 14 + ",'" + object_name + "','"
                            + db.escapeQuotes(clientInfo) + "','" + db.escapeQuotes(user.toString()) + "')";
                    db.runUpdateChecked(stmt, sql);
                }
            }

        }
        catch (Exception e)
        {
            // Entries created earlier in this batch are subject to the same rollback request;
            // errorCodes and errorDescs are not filled in this path.
            conn.rollback();

            log.error(e.getMessage(), e);
            throw new OZRepositoryException(10607001, e.getMessage());
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                stmt = null;
                rs = null;
            }
            catch (Exception e)
            {

            }
            db.releaseConnection(conn);
        }
        // Reached only when no exception was thrown; by then every element holds a full path.
        return categoryNames;
    }

    /**
     * Recursive helper for createCategory that works on the caller's connection and never releases
     * it. It has no permission check, no history record and no rollback; failures are wrapped as
     * 10607001 and left for the caller's catch to roll back and log. Each level recurses on the
     * parent of its parent path until an existing ancestor resolves.
     */
    private String[] createCategoriesOn(OZConnection conn, Object user, String[] categoryNames, String[] parentPaths,
            String comment, int[] errorCodes, String[] errorDescs, String clientInfo)
            throws OZRepositoryException
    {

        if (categoryNames == null)
        {
            throw new OZRepositoryException("ERROR : Category Name is null.");
        }

        if (RdbRepository.isGuestUser(user.toString()))
        {
            throw new OZRepositoryException(10607001,
                    "To create category user must have WRITE permission.");
        }

        Statement stmt = null;
        String sql = "";
        ResultSet rs = null;

        try
        {

            // A separate statement on the shared connection, so the caller's open statements and
            // result sets are not disturbed.
            stmt = conn.createStatement();

            int[] ids = null;
            int cid;

            String fn = "can't create category";
            String rn = "category";

            for (int i = 0; i < categoryNames.length; i++)
            {
                if (categoryNames[i].startsWith("/") == true)
                {
                    categoryNames[i] = categoryNames[i].substring(1);
                }

                categoryNames[i] = adapter.trimAndSanityCheck(categoryNames[i], fn, rn);

                ids = db.getIdAndParentByPath(stmt, parentPaths[i], "oz_category");
                cid = ids[0];

                // Recursion point: creates the missing parent from its own parent path and last
                // name, then looks it up again; the recursion stops at the first ancestor that
                // already exists.
                if (cid == Integer.MIN_VALUE)
                {
                    // create the missing parent category first
                    String parentName = PathUtils.getParentPath(parentPaths[i]);
                    String categoryName = PathUtils.getFileName(parentPaths[i]);

                    this.createCategoriesOn(conn, user, new String[] { categoryName }, new String[] { parentName },
                            comment, errorCodes, errorDescs, clientInfo);
                    ids = db.getIdAndParentByPath(stmt, parentPaths[i], "oz_category");
                    cid = ids[0];
                }

                db.getItemFullPath(stmt, "oz_category", fn, rn, cid, categoryNames[i]);


                // Inserts the nested-set node under the resolved parent and switches cid to the
                // new category's id.
                cid = adapter.dbtree.insertNode(stmt, "oz_category", rn, cid, categoryNames[i], "");

                String[] paths = db.getPathAndName(stmt, cid, "oz_category");

                // Overwrites the one-element array the caller built, so the caller can read the
                // created full path from it if it kept a reference.
                categoryNames[i] = paths[0];


                String triger = user.toString();
                sql = "SELECT id, name, admin_id FROM oz_user WHERE name = '" + db.escapeQuotes(triger) + "'";
                rs = db.executeQuery(stmt, sql);
                // Here the directory is created before the user row is examined, the reverse of
                // the order in createCategory.
                if (storeFiles)
                {
                    createCategoryDir(paths[1], parentPaths[i]);
                }

                if (rs.next())
                {

                    int uid = rs.getInt("id");
                    String uName = rs.getString("name");
                    int a_id = rs.getInt("admin_id");
                    // Same rule as in createCategory: rights value 7 unless the admin id is
                    // 1048576 or the user id is 1048577.
                    if (a_id != 1048576 && uid != 1048577)
                    {
                        adapter.getRepositoryAuthUserCategory().modifyCategoryUserAuth(user, uName, categoryNames[i],
                                7, clientInfo);
                    }
                }
            }

        }
        catch (Exception e)
        {
            throw new OZRepositoryException(10607001, e.getMessage());
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                stmt = null;
                rs = null;
            }
            catch (Exception e)
            {

            }
        }
        return categoryNames;
    }

    /**
     * Creates dataPath/categoryPath/categoryName and its missing ancestors. Checking exists()
     * after mkdirs lets an already existing directory pass, because mkdirs returns false in that
     * case; only a directory that is still absent fails, with code 10607001.
     */
    private void createCategoryDir(String categoryName, String categoryPath) throws OZRepositoryException
    {
        File nFile;
        try
        {
            File parentFile = new File(dataPath, categoryPath);
            nFile = new File(parentFile, categoryName);
            nFile.mkdirs();
            if (!nFile.exists())
            {
                throw new OZRepositoryException(10607001, "Failed to create category : "
                        + categoryName);
            }
        }
        catch (Exception e)
        {
            // Also catches the exception thrown just above and rewraps it with the same code and
            // message.
            throw new OZRepositoryException(10607001, e.getMessage());
        }
    }

    /**
     * Renames a category. Because ids are derived from full paths, the renamed category, every
     * descendant category and every item below it get new ids; p_id links, permission rows, item
     * history rows and the stored version files are all moved to the new ids. File moves are
     * recorded so the catch block can move them back before requesting a rollback. Returns the new
     * full path.
     */
    public String modifyCategoryName(Object user, String categoryPath, String newCategoryName, String comment,
            String clientInfo) throws OZRepositoryException
    {

        if (RdbRepository.isGuestUser(user.toString()))
        {
            throw new OZRepositoryException(10607006,
                    "To modify category user must have WRITE permission.");
        }

        OZConnection conn = null;
        Statement stmt = null;
        Statement chstmt = null;
        String sql = "";
        ResultSet rs = null;

        // Both tables are keyed by the original file path of each moved version: the first maps it
        // to its new path, the second to the item type as a string, so the undo loop can call
        // moveItem in reverse.
        Hashtable oldhiddenTable = new Hashtable();
        Hashtable oldhiddenTable2 = new Hashtable();

        try
        {

            conn = db.acquireConnection();
            stmt = conn.createStatement();

            int[] ids = db.getIdAndParentByPath(stmt, categoryPath, "oz_category");
            int cid = ids[0];

            // Id 0 is treated as the root category, which cannot be renamed.
            if (cid == 0)
            {
                throw new OZRepositoryException(10607006,
                        "Illegal operation: Could not change the name of root category.");

            }

            int[] info = db.getUserIdsByName(stmt, user.toString());
            int uid = info[0];
            int a_id = info[2];

            if (a_id != 1048576)
            {
                boolean isAuth = adapter.authImpl.hasPermission(uid, adapter.makePermMask((byte) 4, 1), cid);
                if (isAuth == false)
                {
                    throw new OZRepositoryException(10702006,
                            "To modify category name in category user must have WRITE permission to category");
                }

            }

            // A second statement is needed because the loops below iterate result sets of stmt; in
            // JDBC, executing another statement on the same Statement object closes its current
            // result set.
            chstmt = conn.createStatement();

            if (newCategoryName.startsWith("/") == true)
            {
                newCategoryName = newCategoryName.substring(1);
            }

            // The path-aware sanity check is used here, unlike trimAndSanityCheck in item
            // creation.
            newCategoryName = adapter.trimAndSanityCheckPath(newCategoryName, "can't update category", "category");

            int ccid, pid;
            String cname, fullpath;

            // Loads the current row; pid is needed for the sibling name check and fullpath for
            // building new paths and finding descendants.
            sql = "SELECT id, p_id, name, full_path FROM oz_category WHERE id = " + cid;

            rs = db.executeQuery(stmt, sql);

            if (!rs.next())
            {
                throw new OZRepositoryException(10607006, "category has id '" + cid
                        + "' not found");
            }

            ccid = rs.getInt(1);
            pid = rs.getInt(2);
            cname = rs.getString(3);
            fullpath = rs.getString(4);

            rs.close();

            // Rejects the rename when a sibling under the same parent already has the new name;
            // the match is by exact name string in SQL.
            sql = "SELECT id FROM oz_category WHERE p_id = " + pid + " AND name = '"
                    + db.escapeQuotes(newCategoryName) + "'";

            rs = db.executeQuery(stmt, sql);

            if (rs.next())
            {
                throw new OZRepositoryException(10607006,
                        "category has name '" + newCategoryName + "' " + "already exists under category has id '"
                                + ccid);
            }

            rs.close();

            String f_p_name;
            String f_full_path;

            // Everything before the last slash of the old full path. Example: "/docs/old" gives
            // parentPath "/docs"; a top-level "/old" gives an empty parentPath.
            String parentPath = fullpath.substring(0, fullpath.lastIndexOf("/"));
            // Example: parentPath "/docs" and newCategoryName "new" give f_full_path from
            // makeFullPath("/docs", "new").
            f_full_path = adapter.makeFullPath(parentPath, newCategoryName);

            // ids are derived from the full path, so the renamed category and everything below it get new ids
            int[] catIds = db.parsePathIds(db.escapeQuotes(f_full_path));

            int new_cid = db.findFreeId(stmt, "oz_category", catIds);

            // Changes the row's id, name, full path and update time in one statement, matched by
            // the old id.
            sql = "UPDATE oz_category    SET id          = " + new_cid + ","
                    + "       name        = '" + db.escapeQuotes(newCategoryName) + "'," + "       full_path   = '"
                    + db.escapeQuotes(f_full_path) + "'," + "       update_time =  " + db.formatDate(new Date()) + " "
                    + " WHERE id = " + cid;

            db.runUpdateChecked(stmt, sql);
            // Re-points the direct children, the items and the permission rows of the renamed
            // category to its new id; this must happen before the descendant loop, whose own
            // updates are matched by the old ids read from the query below.
            sql = "UPDATE oz_category    SET p_id          = " + new_cid + " WHERE p_id = " + cid;
            db.runUpdateChecked(stmt, sql);
            sql = "UPDATE oz_item    SET p_id  = " + new_cid + " WHERE p_id  = " + cid;

            db.runUpdateChecked(stmt, sql);
            sql = "UPDATE oz_perm_category    SET object_id  = " + new_cid + " WHERE object_id  = " + cid;
            db.runUpdateChecked(stmt, sql);

            // Finds descendant categories by the old path prefix; their full_path values are not
            // yet rewritten, so the old prefix still matches them. The renamed row itself is
            // excluded by its new id.
            sql = "SELECT id, name, full_path FROM oz_category WHERE full_path like  '" + db.escapeQuotes(fullpath)
                    + "/%'" + " AND id <> " + new_cid;

            rs = db.executeQuery(stmt, sql);

            while (rs.next())
            {
                ccid = rs.getInt(1);
                cname = rs.getString(2);
                // Strips parentPath plus its slash, then the old category name. Example:
                // parentPath "/docs", stored path "/docs/old/sub/x" gives childPath "old/sub/x"
                // and f_p_name "sub/x", which is joined under "/docs/new".
                String childPath = rs.getString(3).substring(parentPath.length() + 1);
                f_p_name = childPath.substring(childPath.indexOf("/") + 1);

                String fullPathName = adapter.makeFullPath(parentPath + "/" + newCategoryName, f_p_name);

                catIds = db.parsePathIds(db.escapeQuotes(fullPathName));

                // New id for the descendant computed from its new full path, through chstmt so rs
                // on stmt stays open.
                int new_ccid = db.findFreeId(chstmt, "oz_category", catIds);

                // Each descendant's id and full path are matched by its old id, and its children's
                // p_id is re-pointed in the next statement; a descendant processed before its
                // parent is later re-pointed when the parent's turn comes.
                sql = "UPDATE oz_category    SET id          = " + new_ccid + "," +
                        "       full_path   = '" + db.escapeQuotes(fullPathName) + "'" + " WHERE id = " + ccid;

                db.runUpdateChecked(chstmt, sql);
                sql = "UPDATE oz_category    SET p_id          = " + new_ccid + " WHERE p_id = " + ccid;
                db.runUpdateChecked(chstmt, sql);
                sql = "UPDATE oz_item    SET p_id  = " + new_ccid + " WHERE p_id  = " + ccid;

                db.runUpdateChecked(chstmt, sql);

                sql = "UPDATE oz_perm_category    SET object_id  = " + new_ccid + " WHERE object_id  = " + ccid;
                db.runUpdateChecked(chstmt, sql);

            }

            // Items in the renamed category and in all its descendants, found by the old path
            // prefix.
            sql = "SELECT id, name, full_path, version, item_type FROM oz_item WHERE full_path like  '"
                    + db.escapeQuotes(fullpath) + "/%'";

            rs = db.executeQuery(stmt, sql);

            while (rs.next())
            {
                int iid = rs.getInt(1);
                String iname = rs.getString(2);
                String f_full_path2 = rs.getString(3);
                int version = rs.getInt(4);
                int type = rs.getInt(5);

                // Same prefix stripping as for categories: for "/docs/old/sub/file" it yields
                // "sub/file", joined under "/docs/new".
                String f_n = f_full_path2.substring(parentPath.length() + 1);
                f_p_name = f_n.substring(f_n.indexOf("/") + 1);

                String fullPathName = adapter.makeFullPath(parentPath + "/" + newCategoryName, f_p_name);

                catIds = db.parsePathIds(db.escapeQuotes(fullPathName));

                // New item id derived from the item's new full path.
                int new_iid = db.findFreeId(chstmt, "oz_item", catIds);

                sql = "UPDATE oz_item    SET id          = " + new_iid + "," +
                        "       full_path   = '" + db.escapeQuotes(fullPathName) + "'" + " WHERE id = " + iid;

                db.runUpdateChecked(chstmt, sql);

                // History rows and item permission rows follow the item to its new id.
                sql = "UPDATE oz_item_history_ex    SET id = " + new_iid + " WHERE id = " + iid;
                db.runUpdateChecked(chstmt, sql);

                sql = "UPDATE oz_perm_item    SET object_id = " + new_iid + " WHERE object_id = " + iid;
                db.runUpdateChecked(chstmt, sql);


                // Moves every stored version file from the old id to the new id, from -1 (the
                // latest copy) up to the current version. Example: version 3 moves five files, for
                // -1, 0, 1, 2 and 3.
                for (int m = -1; m <= version; m++)
                {
                    String[] paths = this.adapter.fu.getItemPaths(iid, m);
                    String org_full_path = paths[0] + "/" + paths[1];

                    paths = this.adapter.fu.getItemPaths(new_iid, m);
                    String new_full_path = paths[0] + "/" + paths[1];
                    this.adapter.fu.moveItem(org_full_path, new_full_path, type);
                    // Recorded only after moveItem returns, so the undo loop never moves back a
                    // file that was not moved.
                    oldhiddenTable.put(org_full_path, new_full_path);
                    oldhiddenTable2.put(org_full_path, type + "");
                }
            }

            // The mirror directory is renamed after all table and file changes; a failure here
            // still triggers the undo and rollback below.
            if (storeFiles)
            {
                renameCategoryDir(categoryPath, newCategoryName);
            }

            // Admin renames are recorded in oz_user_history with action code 16 and a text holding
            // the old path and the new full path.
            if (a_id == 1048576)
            {
                String right = db.escapeQuotes("Before : " + categoryPath + ", After : " + f_full_path);
                sql = "INSERT INTO oz_user_history VALUES(" + db.formatDate(new Date()) + ","
                        + 16 + ",'" + right + "','" + db.escapeQuotes(clientInfo) + "','"
                        + db.escapeQuotes(user.toString()) + "')";
                db.runUpdateChecked(stmt, sql);
            }

            return f_full_path;
        }
        catch (Exception e)
        {

            // move the already moved item files back
            try
            {
                Enumeration e2 = oldhiddenTable.keys();

                while (e2.hasMoreElements())
                {
                    String org_full_path = (String) e2.nextElement();
                    String new_full_path = (String) oldhiddenTable.get(org_full_path);
                    String type = (String) oldhiddenTable2.get(org_full_path);
                    this.adapter.fu.moveItem(new_full_path, org_full_path, Integer.parseInt(type));
                }

            }
            catch (Exception e3)
            {

            }
            // Requested after the files are restored, so tables and files are returned to their
            // prior state together.
            conn.rollback();
            String emsg = "fail to update category name: ";
            log.error(emsg, e);
            throw new OZRepositoryException(10607006, emsg
                    + e.getMessage());
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                if (chstmt != null)
                {
                    chstmt.close();
                }
                stmt = null;
                chstmt = null;
                rs = null;
            }
            catch (Exception e)
            {
            }
            db.releaseConnection(conn);
        }
    }

    /**
     * Renames the mirror directory dataPath/categoryPath to newCategoryName within the same parent
     * directory. It refuses empty arguments, a missing source and an existing target, and reports
     * a false result from File.renameTo, all with code 10607006.
     */
    private void renameCategoryDir(String categoryPath, String newCategoryName) throws OZRepositoryException
    {
        if (categoryPath == null || "".equals(categoryPath))
        {
            throw new OZRepositoryException(10607006,
                    "ERROR : Category ID is null.");
        }
        if (newCategoryName == null || "".equals(newCategoryName))
        {
            throw new OZRepositoryException(10607006,
                    "ERROR : New Category Name is null.");
        }

        File sFile = new File(dataPath, categoryPath);

        if (sFile.exists())
        {
            // Example: categoryPath "/docs/old" and newCategoryName "new" rename dataPath/docs/old
            // to dataPath/docs/new, assuming getParentPath returns "/docs".
            String parentPath = PathUtils.getParentPath(categoryPath);

            File tmp = new File(dataPath, parentPath);
            File tFile = new File(tmp, newCategoryName);

            if (tFile.exists())
            {
                throw new OZRepositoryException(10607006,
                        "ERROR : Target file name is exists.");
            }
            else
            {
                boolean success = sFile.renameTo(tFile);

                if (!success)
                {
                    throw new OZRepositoryException(10607006,
                            "Category change failed. If you are using will not be able to change in another program.");
                }
                log.debug(categoryPath + " rename  " + newCategoryName + "=" + success);
            }
        }
        else
        {
            throw new OZRepositoryException(10607006,
                    "ERROR : Source file name is not exists.");
        }
    }

    /**
     * Deletes each path in categoryIDs through the single-category method; a failing entry yields
     * false and fills errorIDs[i] and errorStrings[i], so both arrays must be at least
     * categoryIDs.length long. Other entries are still processed.
     */
    public boolean[] deleteCategory(Object user, String[] categoryIDs, boolean[] recursive, String comment,
            int[] errorIDs, String[] errorStrings, String clientInfo) throws OZRepositoryException
    {
        if (categoryIDs == null)
        {
            throw new OZRepositoryException("ERROR : Category ID is null.");
        }

        boolean[] returns = new boolean[categoryIDs.length];

        for (int i = 0; i < categoryIDs.length; i++)
        {
            try
            {
                returns[i] = deleteCategory(user, categoryIDs[i], clientInfo);
            }
            catch (OZRepositoryException e)
            {
                returns[i] = false;
                errorIDs[i] = e.getErrorCode();
                errorStrings[i] = e.getMessage();
            }
        }

        return returns;
    }

    /**
     * Empties the mirror directory dataPath/categoryPath through localStore, then deletes the
     * directory itself unless the path is "/", so the mirror root is emptied but kept. Apart from
     * the null check, failures are only logged and never reach the caller.
     */
    private void deleteCategoryDir(String categoryPath) throws OZRepositoryException
    {
        if (categoryPath == null)
        {
            throw new OZRepositoryException(10607002,
                    "ERROR : Category ID is null.");
        }
        Object o = null;
        try
        {
            File target = new File(dataPath, categoryPath);
            localStore.deleteChildren(target);
            if (!StringUtil2.equalsNullSafe("/", categoryPath) && !target.delete())
            {
                String message =
                        "[File : " + target.getPath() + "] Removing file failed.\n"
                                + "check if the file is used by another process";
                // Thrown only to reach the logging catch below.
                throw new IOException(message);
            }
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Deletes one category and its whole subtree: permission rows of every category in it, the
     * nested-set nodes, the items directly in any of those categories and their permission rows.
     * It then optionally removes the mirror directory and logs admin history. It returns true on
     * success; every failure throws 10607002 after a rollback request.
     */
    protected boolean deleteCategory(Object user, String categoryID, String clientInfo) throws OZRepositoryException
    {

        if (RdbRepository.isGuestUser(user.toString()))
        {
            throw new OZRepositoryException(10607002,
                    "To delete category user must have WRITE permission.");
        }

        OZConnection conn = null;
        Statement stmt = null;
        String sql = "";
        ResultSet rs = null;

        try
        {

            conn = db.acquireConnection();
            stmt = conn.createStatement();

            int[] ids = db.getIdAndParentByPath(stmt, categoryID, "oz_category");
            int cid = ids[0];

            int[] info = db.getUserIdsByName(stmt, user.toString());
            int uid = info[0];
            int a_id = info[2];

            // Write permission is checked only on the top category; the subtree below is deleted
            // without separate checks.
            if (a_id != 1048576)
            {
                boolean isAuth = adapter.authImpl.hasPermission(uid, adapter.makePermMask((byte) 4, 1), cid);
                if (isAuth == false)
                {
                    throw new OZRepositoryException(10702006,
                            "To delete category in category user must have WRITE permission to category");
                }

            }


            Vector mark_p_ids = new Vector();

            mark_p_ids.addElement(new Integer(cid));

            // Ids of the category and all its descendants; an empty result means the path did not
            // resolve to an existing category.
            Vector p_ids = adapter.dbtree.getSubtreeIds(stmt, "oz_category", mark_p_ids);

            if (p_ids.size() == 0)
            {
                throw new OZRepositoryException(10607002,
                        OZErrorCode.makeMsgCannotFindAhasB("a category", "an id", "" + categoryID));

            }

            // Nested-set bounds of the category: every node whose lft and rgt lie within them
            // belongs to its subtree.
            sql = "SELECT distinct lft, rgt from oz_category where id = " + cid;

            rs = db.executeQuery(stmt, sql);

            if (!rs.next())
            {
                throw new OZRepositoryException(cid + " is not found. Can't delete Category.");
            }

            int lft = rs.getInt(1);
            int rgt = rs.getInt(2);
            Vector targetIdsList = new Vector();

            // Collects the subtree ids again from the bounds, including the category itself, to
            // delete their permission rows before deleteNode removes the rows.
            sql = "SELECT id from oz_category  where lft >= " + lft + " and rgt <= " + rgt;

            rs = db.executeQuery(stmt, sql);

            if (!rs.next())
            {
                throw new OZRepositoryException("Something is wrong... Can't delete Category.");
            }
            else
            {
                do
                {
                    targetIdsList.add(rs.getString(1));
                }
                while (rs.next());
            }

            int n = 0;
            int tn = 0;
            for (int m = 0; m < targetIdsList.size(); m++)
            {
                sql = "DELETE FROM oz_perm_category  WHERE object_id = " + targetIdsList.get(m);
                tn = db.runUpdateChecked(stmt, sql);
                n += tn;
            }

            // Removes the subtree from oz_category; its returned count is added to n.
            n += adapter.dbtree.deleteNode(stmt, "oz_category", "category", cid);

            int rn;

            // IN clause over the subtree's category ids, reused for the item queries below.
            String mylist2 = db.inClause(p_ids, "p_id");

            Vector mylist = db.queryIntColumn(stmt, "SELECT distinct id FROM oz_item WHERE " + mylist2);

            if (mylist.size() > 0)
            {
                // Deletes the items found above, restricted again to the subtree's categories.
                sql = "DELETE FROM oz_item WHERE " + db.inClause(mylist, "id") + " AND " + mylist2;
                rn = db.runUpdateChecked(stmt, sql);
                n += rn;
            }

            // Removes from the list any id that still exists after the delete, so only item ids
            // actually deleted have their permission rows removed.
            mylist.removeAll(db.queryIntColumn(stmt, "SELECT distinct id FROM oz_item WHERE " + mylist2));

            if (mylist.size() > 0)
            {
                sql = "DELETE FROM oz_perm_item  WHERE " + db.inClause(mylist, "object_id");
                rn = db.runUpdateChecked(stmt, sql);
                n += rn;
            }


            // The mirror directory is removed after the table changes; a failure there is logged
            // by deleteCategoryDir and does not undo the delete.
            if (storeFiles)
            {
                deleteCategoryDir(categoryID);
            }

            // Admin deletes are recorded in oz_user_history with action code 15 and the category
            // path.
            if (a_id == 1048576)
            {
                String object_name = db.escapeQuotes(categoryID);

                sql = "INSERT INTO oz_user_history VALUES(" + db.formatDate(new Date()) + ","
                        + 15 + ",'" + object_name + "','" + db.escapeQuotes(clientInfo) + "','"
                        + db.escapeQuotes(user.toString()) + "')";

                db.runUpdateChecked(stmt, sql);

            }

            return true;

        }
        catch (Exception e)
        {
            String emsg = "fail to delete category: ";
            conn.rollback();

            log.error(emsg + e.getMessage(), e);
            throw new OZRepositoryException(10607002, emsg
                    + e.getMessage());
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                stmt = null;
                rs = null;
            }
            catch (Exception e)
            {

            }
            db.releaseConnection(conn);
        }
    }

    /**
     * Always throws 10611001; categories cannot be restored here.
     */
    public boolean[] unDeleteCategory(Object user, String[] categoryIDs, String comment, int[] errorIDs,
            String[] errorStrings) throws OZRepositoryException
    {

        throw new OZRepositoryException(10611001, "Not supported.");
    }

    /**
     * Reports whether the path resolves to a row in oz_item; the user is not consulted.
     * Integer.MIN_VALUE from the lookup means not found.
     */
    public boolean hasTheItemInCategory(Object user, String itemID) throws OZRepositoryException
    {
        if (itemID == null)
        {
            throw new OZRepositoryException("ERROR : Item ID is null.");
        }

        OZConnection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        try
        {
            conn = db.acquireConnection();
            stmt = conn.createStatement();

            int[] ids = db.getIdAndParentByPath(stmt, itemID, "oz_item");

            if (ids[0] == Integer.MIN_VALUE)
            {
                return false;
            }

            return true;

        }
        catch (Exception e)
        {
            conn.rollback();
            throw new OZRepositoryException(10606005, e.getMessage());
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                stmt = null;
                rs = null;
            }
            catch (Exception e)
            {

            }
            db.releaseConnection(conn);
        }
    }

    /**
     * Counts items whose parent is exactly this category, not its descendants. Returns -1 only
     * when the count query yields no row.
     */
    public int getItemCountInCategory(Object user, String categoryID) throws OZRepositoryException

    {
        if (categoryID == null)
        {
            throw new OZRepositoryException("ERROR : Category ID is null.");
        }

        OZConnection conn = null;
        Statement stmt = null;
        String sql = "";
        ResultSet rs = null;

        try
        {

            conn = db.acquireConnection();
            stmt = conn.createStatement();

            int[] ids = db.getIdAndParentByPath(stmt, categoryID, "oz_category");

            sql = "SELECT count(id) FROM oz_item WHERE p_id = " + ids[0];

            // Executed directly on the statement, not through db.executeQuery like the other
            // queries.
            rs = stmt.executeQuery(sql);

            if (rs.next())
            {
                return rs.getInt(1);
            }
            return -1;

        }
        catch (Exception e)
        {
            conn.rollback();
            throw new OZRepositoryException(10606005, e.getMessage());
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                stmt = null;
                rs = null;
            }
            catch (Exception e)
            {

            }
            db.releaseConnection(conn);
        }
    }

    /**
     * Lists items directly in the category. The first query collects their ids; the second joins
     * each item with its checkout user, owner user, category and the history row of its current
     * version, so an item lacking any of these joined rows is left out. An empty category returns
     * an empty list without the join query.
     */
    public IOZItemInfoList getItemListInCategory(Object user, String categoryID) throws OZRepositoryException
    {
        if (categoryID == null)
        {
            throw new OZRepositoryException("ERROR : Category ID is null.");
        }

        OZConnection conn = null;
        Statement stmt = null;
        String sql = "";
        ResultSet rs = null;

        OZItemInfoListImpl il = new OZItemInfoListImpl();
        try
        {
            conn = db.acquireConnection();
            stmt = conn.createStatement();

            int[] ids = db.getIdAndParentByPath(stmt, categoryID, "oz_category");

            sql = "SELECT distinct id FROM oz_item WHERE p_id = " + ids[0];

            Vector p_ids = db.queryIntColumn(stmt, sql);

            if (p_ids.size() > 0)
            {
                sql = "SELECT oz_item.*,        oz_user1.name chkout_user_name,        oz_category.name category_name,        oz_category.full_path category_full_path , chkin_cmt "
                        + "  FROM oz_item, oz_user oz_user1, oz_user oz_user2, oz_category ,oz_item_history_ex  WHERE "
                        + db.inClause(p_ids, "oz_item.id") + "   AND oz_category.id = oz_item.p_id "
                        + "   AND oz_user1.id = oz_item.chkout_uid "
                        + "   AND oz_user2.id = oz_item.u_id"
                        + " AND (oz_item.id=oz_item_history_ex.id AND oz_item.version=oz_item_history_ex.version) ";

                rs = db.executeQuery(stmt, sql);

                // Converts the joined rows into item infos; the flag 0, empty string, Vector and
                // Hashtable are passed as shown.
                il = adapter.makeItemInfoList(il, rs, (byte) 0, "", new Vector(), new Hashtable());
            }
            return il;

        }
        catch (Exception e)
        {
            String emsg = "fail to get item list in category: ";
            conn.rollback();

            log.error(emsg + e.getMessage(), e);
            throw new OZRepositoryException(10607016, emsg
                    + e.getMessage());
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                stmt = null;
                rs = null;
            }
            catch (Exception e)
            {

            }
            db.releaseConnection(conn);
        }
    }

    /**
     * Returns the full path of the category that holds the item with this exact full path, or null
     * when no such item exists.
     */
    public String getCategoryIdOfItem(Object user, String itemID) throws OZRepositoryException
    {
        if (itemID == null || "".equals(itemID))
        {
            throw new OZRepositoryException("ERROR : Item ID :" + itemID);
        }

        OZConnection conn = null;
        Statement stmt = null;
        String sql = "";
        ResultSet rs = null;

        String cID = null;

        try
        {
            conn = db.acquireConnection();
            stmt = conn.createStatement();

            sql =
                    " select oz_category.full_path from oz_item, oz_category  where oz_item.p_id = oz_category.id "
                            + " and oz_item.full_path = '" + db.escapeQuotes(itemID) + "'";

            rs = stmt.executeQuery(sql);

            if (rs.next())
            {
                cID = rs.getString(1);
            }

            return cID;

        }
        catch (Exception e)
        {
            String emsg = "fail to get category id of item: ";
            conn.rollback();

            log.error(emsg + e.getMessage(), e);
            throw new OZRepositoryException(10607003, emsg
                    + e.getMessage());
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                stmt = null;
                rs = null;
            }
            catch (Exception e)
            {

            }
            db.releaseConnection(conn);
        }
    }

    /**
     * Builds the info of one category: path, name, description, parent path and name, update time
     * and the caller's rights. Admins and root users get 7, guests 3, others the value from the
     * category user-auth adapter. isRootUser acquires a second pooled connection while this one is
     * still held.
     */
    public IOZCategoryInfo getCategoryInfo(Object user, String categoryID) throws OZRepositoryException
    {
        if (categoryID == null || "".equals(categoryID))
        {
            throw new OZRepositoryException("ERROR : Category ID :" + categoryID);
        }

        OZConnection conn = null;
        Statement stmt = null;
        Statement stmt2 = null;
        String sql = "";
        ResultSet rs = null;

        try
        {

            conn = db.acquireConnection();
            stmt = conn.createStatement();
            // stmt2 serves the parent lookup while rs is still open on stmt.
            stmt2 = conn.createStatement();

            int[] ids = db.getIdAndParentByPath(stmt, categoryID, "oz_category");
            int cat_id = ids[0];

            String triger = user.toString();
            int[] info = db.getUserIdsByName(stmt, triger);
            int u_id = info[0];
            int a_id = info[2];

            OZCategoryInfoImpl ci = new OZCategoryInfoImpl();


            sql =
                    "SELECT oz_category.*   FROM oz_category  WHERE oz_category.id = " + cat_id
                            + " ORDER BY oz_category.update_time";

            rs = db.executeQuery(stmt, sql);

            if (!rs.next())
            {
                throw new OZRepositoryException(OZErrorCode.makeMsgCannotFindAhasB("a category", "an id", ""
                        + categoryID));
            }
            else
            {
                ci.setCategoryID(rs.getString("full_path"));
                ci.setCategoryName(rs.getString("name"));
                // Comment and creator fields are always set to empty strings.
                ci.setComment("");
                ci.setCreateUserID("");
                ci.setCreateUserName("");
                ci.setDesc(rs.getString("description"));


                int p_cid = rs.getInt("p_id");
                // A p_id of -1 is treated as having no parent, and the parent fields are set to
                // empty strings.
                if (p_cid != -1)
                {
                    String[] path = db.getPathAndName(stmt2, p_cid, "oz_category");
                    ci.setParentCategoryID(path[0]);
                    ci.setParentCategoryName(path[1]);

                }
                else
                {
                    ci.setParentCategoryID("");
                    ci.setParentCategoryName("");
                }

                // The admin id is checked first; isRootUser is queried only for non-admins.
                if ((a_id == 1048576) || this.isRootUser(u_id))
                {
                    ci.setPerm(7);
                }
                else
                {
                    if (RdbRepository.isGuestUser(user.toString()))
                    {
                        ci.setPerm(3);
                    }
                    else
                    {
                        ci.setPerm(adapter.getRepositoryAuthUserCategory().getUserAuthToCategory(user, triger,
                                categoryID));

                    }

                }

                // Update time in milliseconds since the epoch, from the row's timestamp.
                ci.setUpdateTime(rs.getTimestamp("update_time").getTime());

            }

            return ci;

        }
        catch (Exception e)
        {
            String emsg = "fail to get category info: ";
            conn.rollback();

            log.error(emsg + e.getMessage(), e);
            throw new OZRepositoryException(10607013, emsg
                    + e.getMessage());
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                if (stmt2 != null)
                {
                    stmt2.close();
                }
                stmt = null;
                stmt2 = null;
                rs = null;
            }
            catch (Exception e)
            {

            }
            db.releaseConnection(conn);
        }
    }

    /**
     * Looks up one category by numeric id on its own connection and fills only its full path as
     * the category ID; used by getCategoryInfoList(Vector) for each id.
     */
    private IOZCategoryInfo getCategoryInfoById(int cat_id) throws OZRepositoryException
    {

        OZConnection conn = null;
        Statement stmt = null;
        Statement stmt2 = null;
        String sql = "";
        ResultSet rs = null;

        try
        {

            conn = db.acquireConnection();
            stmt = conn.createStatement();
            stmt2 = conn.createStatement();

            OZCategoryInfoImpl ci = new OZCategoryInfoImpl();


            sql =
                    "SELECT oz_category.*   FROM oz_category  WHERE oz_category.id = " + cat_id
                            + " ORDER BY oz_category.update_time";

            rs = db.executeQuery(stmt, sql);

            if (!rs.next())
            {
                throw new OZRepositoryException(OZErrorCode.makeMsgCannotFindAhasB("a category", "an id", ""
                        + cat_id));
            }
            else
            {
                ci.setCategoryID(rs.getString("full_path"));
            }

            return ci;

        }
        catch (Exception e)
        {
            String emsg = "fail to get category info: ";
            conn.rollback();

            log.error(emsg + e.getMessage(), e);
            throw new OZRepositoryException(10607013, emsg
                    + e.getMessage());
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                if (stmt2 != null)
                {
                    stmt2.close();
                }
                stmt = null;
                stmt2 = null;
                rs = null;
            }
            catch (Exception e)
            {

            }
            db.releaseConnection(conn);
        }
    }

    /**
     * Same lookup as getCategoryInfoById but on the caller's statement, which it neither closes
     * nor rolls back. Running the query closes any result set the caller still had open on that
     * statement.
     */
    private IOZCategoryInfo getCategoryInfoByStatement(Statement stmt, int cat_id) throws OZRepositoryException
    {

        String sql = "";
        ResultSet rs = null;
        try
        {

            OZCategoryInfoImpl ci = new OZCategoryInfoImpl();


            sql =
                    "SELECT oz_category.*   FROM oz_category  WHERE oz_category.id = " + cat_id
                            + " ORDER BY oz_category.update_time";

            rs = db.executeQuery(stmt, sql);

            if (!rs.next())
            {
                throw new OZRepositoryException(OZErrorCode.makeMsgCannotFindAhasB("a category", "an id", ""
                        + cat_id));
            }
            else
            {
                ci.setCategoryID(rs.getString("full_path"));
            }

            return ci;

        }
        catch (Exception e)
        {
            String emsg = "fail to get category info: ";

            log.error(emsg + e.getMessage(), e);
            throw new OZRepositoryException(10607013, emsg
                    + e.getMessage());
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }

                rs = null;
            }
            catch (Exception e)
            {

            }
        }
    }

    /**
     * True when oz_user has a row with this id and p_id 0; uses its own pooled connection.
     */
    public boolean isRootUser(int uid) throws OZRepositoryException
    {
        OZConnection conn = null;
        Statement stmt = null;
        String sql = "";
        ResultSet rs = null;

        try
        {
            conn = db.acquireConnection();
            stmt = conn.createStatement();

            sql = "SELECT p_id FROM oz_user WHERE id = " + uid + " AND p_id = " + 0;

            Vector v = db.queryIntColumn(stmt, sql);

            if (v.size() > 0)
            {
                return true;
            }

            return false;
        }
        catch (Exception e)
        {
            conn.rollback();
            log.error(e.getMessage(), e);
            throw new OZRepositoryException(e.getMessage());
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                stmt = null;
                rs = null;
            }
            catch (Exception e)
            {

            }
            db.releaseConnection(conn);
        }
    }

    /**
     * With isFullInfo, returns the whole subtree below the category from querySubtree, joined with
     * the owner's user name. Otherwise it returns the direct children plus the category itself
     * through getCategoryListWithSelf, which takes a second connection while this one is held.
     */
    public IOZCategoryInfoList getCategoryListInCategory(Object user, String categoryID, boolean isFullInfo)
            throws OZRepositoryException
    {
        if (categoryID == null || "".equals(categoryID))
        {
            throw new OZRepositoryException("ERROR : Category ID :" + categoryID);
        }

        OZConnection conn = null;
        Statement stmt = null;
        Statement stmt2 = null;
        ResultSet rs = null;

        int[] ids;
        int cat_id;

        try
        {

            conn = db.acquireConnection();
            stmt = conn.createStatement();
            stmt2 = conn.createStatement();

            ids = db.getIdAndParentByPath(stmt, categoryID, "oz_category");
            cat_id = ids[0];

            Vector pids = new Vector();
            pids.addElement(new Integer(cat_id));

            if (isFullInfo)
            {
                // The extra column, table and condition are spliced into the subtree query; P1 is
                // the alias querySubtree gives the category rows.
                rs =
                        adapter.dbtree
                                .querySubtree(stmt, "oz_category", pids, ", oz_user.name", ", oz_user",
                                        " AND P1.u_id = oz_user.id ");
                Vector arb = new Vector();
                OZCategoryInfoListImpl il = new OZCategoryInfoListImpl();
                // The list is built before return, so closing rs in finally does not affect it;
                // stmt2 is free for any lookups makeCategoryInfoList needs while rs is open on
                // stmt.
                return adapter.makeCategoryInfoList(stmt2, il, rs, arb, (byte) (1 | 2 | 4), new Vector(),
                        new Hashtable());
            }
            else
            {
                return getCategoryListWithSelf(user, categoryID);
            }
        }
        catch (Exception e)
        {
            String emsg = "fail to get child categories of category has id '" + categoryID + "': ";
            conn.rollback();

            log.error(emsg + e.getMessage(), e);
            throw new OZRepositoryException(10607012,
                    emsg + e.getMessage());
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                if (stmt2 != null)
                {
                    stmt2.close();
                }
                stmt = null;
                stmt2 = null;
                rs = null;
            }
            catch (Exception e)
            {

            }
            db.releaseConnection(conn);
        }
    }

    /**
     * Returns only the immediate children of the category, matched by p_id; transferCategory uses
     * it to detect a name clash in the target.
     */
    protected IOZCategoryInfoList getDirectCategoryListInCategory(Object user, String categoryID)
            throws OZRepositoryException
    {
        if (categoryID == null || "".equals(categoryID))
        {
            throw new OZRepositoryException("ERROR : Category ID :" + categoryID);
        }

        OZConnection conn = null;
        Statement stmt = null;
        Statement stmt2 = null;
        String sql = "";
        ResultSet rs = null;

        int[] ids;
        int cat_id;

        try
        {

            conn = db.acquireConnection();
            stmt = conn.createStatement();
            stmt2 = conn.createStatement();

            ids = db.getIdAndParentByPath(stmt, categoryID, "oz_category");
            cat_id = ids[0];

            sql = "select * from oz_category where p_id = " + cat_id;
            rs = db.executeQuery(stmt, sql);
            OZCategoryInfoListImpl il = new OZCategoryInfoListImpl();
            return adapter.makeCategoryInfoList(stmt2, il, rs, null, (byte) (1 | 2 | 4), new Vector(),
                    new Hashtable());

        }
        catch (Exception e)
        {
            String emsg = "fail to get child categories of category has id '" + categoryID + "': ";
            conn.rollback();

            log.error(emsg + e.getMessage(), e);
            throw new OZRepositoryException(10607012,
                    emsg + e.getMessage());
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                if (stmt2 != null)
                {
                    stmt2.close();
                }
                stmt = null;
                stmt2 = null;
                rs = null;
            }
            catch (Exception e)
            {

            }
            db.releaseConnection(conn);
        }
    }

    /**
     * Returns the immediate children and the category itself in one query, in whatever order the
     * database returns them.
     */
    private IOZCategoryInfoList getCategoryListWithSelf(Object user, String categoryID) throws OZRepositoryException
    {
        if (categoryID == null || "".equals(categoryID))
        {
            throw new OZRepositoryException("ERROR : Category ID :" + categoryID);
        }

        OZConnection conn = null;
        Statement stmt = null;
        Statement stmt2 = null;
        String sql = "";
        ResultSet rs = null;

        int[] ids;
        int cat_id;

        try
        {

            conn = db.acquireConnection();
            stmt = conn.createStatement();
            stmt2 = conn.createStatement();

            ids = db.getIdAndParentByPath(stmt, categoryID, "oz_category");
            cat_id = ids[0];

            sql = "select * from oz_category where p_id = " + cat_id + " or id = " + cat_id;
            rs = db.executeQuery(stmt, sql);
            OZCategoryInfoListImpl il = new OZCategoryInfoListImpl();
            return adapter.makeCategoryInfoList(stmt2, il, rs, null, (byte) (1 | 2 | 4), new Vector(),
                    new Hashtable());

        }
        catch (Exception e)
        {
            String emsg = "fail to get child categories of category has id '" + categoryID + "': ";
            conn.rollback();

            log.error(emsg + e.getMessage(), e);
            throw new OZRepositoryException(10607012,
                    emsg + e.getMessage());
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                if (stmt2 != null)
                {
                    stmt2.close();
                }
                stmt = null;
                stmt2 = null;
                rs = null;
            }
            catch (Exception e)
            {

            }
            db.releaseConnection(conn);
        }
    }

    /**
     * Always throws 10611001.
     */
    public IOZItemInfoList getDeletedItemListInCategory(Object user, String categoryID) throws OZRepositoryException
    {

        throw new OZRepositoryException(10611001, "Not supported.");
    }

    /**
     * Always throws 10611001 regardless of the search arguments.
     */
    public IOZItemInfoList getSearchItemListInCategory(Object user, String categoryID, String fileName,
            long checkinStartTime, long checkinEndTime, int tag, String reg_date_order, String reg_date_target)
            throws OZRepositoryException
    {

        throw new OZRepositoryException(10611001, "Not supported.");
    }

    /**
     * Moves items into the target category by rewriting each item's full_path and p_id, matched by
     * its old full path; item ids are not recomputed here, unlike a category rename. A name
     * already used in the target aborts the whole call, and the updates already run are subject to
     * the rollback request. After the loop the update statements are handed to db.logBatch, and
     * the mirror files are moved when storeFiles is set.
     */
    public boolean transferItem(Object user, String[] itemIDs, String categoryID, String clientInfo)
            throws OZRepositoryException
    {
        if (categoryID == null || "".equals(categoryID))
        {
            throw new OZRepositoryException("ERROR : Target Category ID :" + categoryID);
        }

        if (RdbRepository.isGuestUser(user.toString()))
        {
            throw new OZRepositoryException(10607004,
                    "To transfer item, you must have WRITE permission.");
        }

        OZConnection conn = null;
        Statement stmt = null;
        String sql = "";
        ResultSet rs = null;

        try
        {
            conn = db.acquireConnection();
            stmt = conn.createStatement();

            Vector u = new Vector();

            String triger = user.toString();
            int[] info = db.getUserIdsByName(stmt, triger);

            int a_id = info[2];

            String itemName = "";
            String f_full_path = "";
            // The target is resolved once; all items receive this id as their new p_id.
            int[] ids = db.getIdAndParentByPath(stmt, categoryID, "oz_category");
            int pid = ids[0];

            for (int i = 0; i < itemIDs.length; i++)
            {
                // The new path is the target path plus getFileName of the old path, normalized
                // with PathNormalizer.
                itemName = PathUtils.getFileName(itemIDs[i]);

                f_full_path = PathNormalizer.normalize(categoryID + "/" + itemName);

                // Any existing item at the new full path blocks the move, including the item
                // itself if the source and target categories are the same.
                sql = "select * from oz_item where full_path ='" + db.escapeQuotes(f_full_path) + "'";
                rs = db.executeQuery(stmt, sql);

                if (rs.next())
                {
                    throw new Exception("Same item name exist under the target category :" + f_full_path);
                }

                rs.close();

                sql =
                        "update oz_item set full_path = '" + db.escapeQuotes(f_full_path) + "'," + " p_id = " + pid
                                + ", update_time =  " + db.formatDate(new Date())
                                + " where full_path  = '" + db.escapeQuotes(itemIDs[i]) + "'";

                // Run through executeUpdate directly rather than runUpdateChecked, and its row
                // count is not used.
                stmt.executeUpdate(sql);

                // Collects every executed update for logBatch after the loop; history inserts are
                // not included.
                u.add(sql);

                // Admin moves are recorded in oz_user_history with action code 21 and a text
                // holding the old and new paths.
                if (a_id == 1048576)
                {
                    String right = db.escapeQuotes("Before : " + itemIDs[i] + ", After : " + f_full_path);
                    sql = "INSERT INTO oz_user_history VALUES(" + db.formatDate(new Date())
                            + "," + 21 + ",'" + right + "','" + db.escapeQuotes(clientInfo)
                            + "','" + db.escapeQuotes(user.toString()) + "')";
                    db.runUpdateChecked(stmt, sql);
                }

            }

            db.logBatch(u);

            if (storeFiles)
            {
                moveItemFiles(itemIDs, categoryID);
            }
            return true;
        }
        catch (Exception e)
        {
            String emsg = "fail to transfer item target category(cID:" + categoryID + ") ";
            conn.rollback();

            log.error(emsg + e.getMessage(), e);
            throw new OZRepositoryException(10607004, emsg + e.getMessage());
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                stmt = null;
                rs = null;
            }
            catch (Exception e)
            {

            }
            db.releaseConnection(conn);
        }
    }

    /**
     * Renames each dataPath/itemIDs[i] file into dataPath/query, keeping its name. The index
     * advances only inside the try, so an exception logs and returns false at once, leaving later
     * files unmoved; File.renameTo's own boolean result is not inspected.
     */
    private boolean moveItemFiles(String[] itemIDs, String query) throws OZRepositoryException
    {
        if (itemIDs == null)
        {
            throw new OZRepositoryException("ERROR : Item ID is null.");
        }

        Object o = null;

        int i = 0;
        while (i < itemIDs.length)
        {
            File target = new File(dataPath, itemIDs[i]);
            String name = target.getName();
            try
            {
                File parentFile = new File(dataPath, query);
                File n = new File(parentFile, name);
                target.renameTo(n);
                i++;
            }
            catch (Exception e)
            {
                log.error(e.getMessage(), e);
                return false;
            }
        }

        return true;
    }

    /**
     * Moves a category subtree under another category. The name clash check is case-insensitive
     * against the target's direct children; then the nested-set node is moved and the stored paths
     * of all subtree rows are updated. Category ids are kept, unlike in modifyCategoryName.
     * Mirrors the directory move when storeFiles is set and logs admin history with the new path.
     */
    public boolean transferCategory(Object user, String srcNSID, String targetNSID, String clientInfo)
            throws OZRepositoryException
    {
        if (srcNSID == null || "".equals(srcNSID))
        {
            throw new OZRepositoryException("ERROR : Category ID :" + srcNSID);
        }

        if (RdbRepository.isGuestUser(user.toString()))
        {
            throw new OZRepositoryException(10607004,
                    "To transfer category, you must have WRITE permission.");
        }

        OZConnection conn = null;
        Statement stmt = null;
        Statement stmt2 = null;
        String sql = "";
        ResultSet rs = null;

        try
        {
            conn = db.acquireConnection();
            stmt = conn.createStatement();
            stmt2 = conn.createStatement();

            String triger = user.toString();
            int[] info = db.getUserIdsByName(stmt, triger);
            int a_id = info[2];

            // Runs on its own connection; a target that does not exist fails there and is reported
            // through this method's catch.
            IOZCategoryInfoList check = this.getDirectCategoryListInCategory(user, targetNSID);

            String catname = PathUtils.getFileName(srcNSID);

            for (int i = 0; i < check.getSize(); i++)
            {
                if (catname.equalsIgnoreCase(check.getCategoryInfo(i).getCategoryName()))
                {
                    throw new Exception("Same category name exist under the target category.");
                }
            }

            int[] ids = db.getIdAndParentByPath(stmt, srcNSID, "oz_category");
            int cid = ids[0];
            ids = db.getIdAndParentByPath(stmt, targetNSID, "oz_category");
            int pid = ids[0];


            Vector mark_p_ids = new Vector();

            mark_p_ids.addElement(new Integer(cid));

            // Subtree ids are captured before the move so updatePaths can rewrite every row that
            // moved.
            Vector p_ids = adapter.dbtree.getSubtreeIds(stmt, "oz_category", mark_p_ids);

            int n;

            // Java evaluates the operands left to right, so moveNode runs first and
            // getCategoryInfoList reads the subtree rows through stmt after the move; updatePaths
            // then writes through stmt2.
            n =
                    adapter.dbtree.moveNode(stmt, "oz_category", "category", cid, pid)
                            + adapter.dbtree.updatePaths(stmt2, p_ids, this.getCategoryInfoList(p_ids, stmt));

            if (storeFiles)
            {
                moveCategoryFiles(srcNSID, targetNSID);
            }

            // Admin moves are recorded in oz_user_history with action code 17, reading the new
            // path after the update.
            if (a_id == 1048576)
            {
                String newPath = db.getPathAndName(stmt, cid, "oz_category")[0];
                String right = db.escapeQuotes("Before : " + srcNSID + ", After : " + newPath);
                sql =
                        "INSERT INTO oz_user_history VALUES(" + db.formatDate(new Date()) + ","
                                + 17 + ",'" + right + "','" + db.escapeQuotes(clientInfo)
                                + "','" + db.escapeQuotes(user.toString()) + "')";
                db.runUpdateChecked(stmt, sql);
            }

            return true;
        }
        catch (Exception e)
        {
            String emsg =
                    "fail to update target category(cID:" + targetNSID + ") of given category(cID:" + srcNSID + ")";

            conn.rollback();

            log.error(emsg + e.getMessage(), e);
            throw new OZRepositoryException(10607004, emsg
                    + e.getMessage());
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                if (stmt2 != null)
                {
                    stmt2.close();
                }
                stmt = null;
                stmt2 = null;
                rs = null;
            }
            catch (Exception e)
            {

            }
            db.releaseConnection(conn);
        }
    }

    /**
     * Renames dataPath/categoryID into dataPath/categoryPath with the same last name. Returns true
     * even when File.renameTo reports false; only an exception yields false after logging.
     */
    private boolean moveCategoryFiles(String categoryID, String categoryPath) throws OZRepositoryException
    {
        if (categoryID == null)
        {
            throw new OZRepositoryException("ERROR : category ID is null.");
        }
        File target = new File(dataPath, categoryID);
        String name = target.getName();
        File parentFile = new File(dataPath, categoryPath);
        File n = new File(parentFile, name);

        try
        {
            target.renameTo(n);
            return true;
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Each Vector element must be an Integer; each lookup acquires and releases its own
     * connection, and the array order follows the Vector.
     */
    protected IOZCategoryInfo[] getCategoryInfoList(Vector p_ids) throws OZRepositoryException
    {
        IOZCategoryInfo categoryInfoList[] = new IOZCategoryInfo[p_ids.size()];

        for (int i = 0; i < categoryInfoList.length; i++)
        {
            categoryInfoList[i] = getCategoryInfoById(((Integer) p_ids.elementAt(i)).intValue());
        }

        return categoryInfoList;
    }

    /**
     * Same as the single-argument version, but all lookups share the caller's statement.
     */
    protected IOZCategoryInfo[] getCategoryInfoList(Vector p_ids, Statement stmt) throws OZRepositoryException
    {
        IOZCategoryInfo categoryInfoList[] = new IOZCategoryInfo[p_ids.size()];

        for (int i = 0; i < categoryInfoList.length; i++)
        {
            categoryInfoList[i] = getCategoryInfoByStatement(stmt, ((Integer) p_ids.elementAt(i)).intValue());
        }

        return categoryInfoList;
    }

    /**
     * Batch variant that stamps each item with updateTimes[i] instead of the current time, via
     * createItemAt; updateTimes must be at least itemNames.length long. No clientInfo is taken,
     * and per-entry errors are captured exactly as in the other batch.
     */
    public String[] createItemInCategory(Object user, String[] itemNames, String[] itemDescs, String[] categoryIDs,
            InputStream[] data, String comment, long[] updateTimes, int[] errorIDs, String[] errorStrings)
            throws OZRepositoryException
    {
        if (itemNames == null)
        {
            throw new OZRepositoryException("ERROR : Item Name is null.");
        }

        if (RdbRepository.isGuestUser(user.toString()))
        {
            throw new OZRepositoryException(10606001,
                    "To create Item in category user must have WRITE permission to category.");
        }

        OZConnection conn = null;
        Statement stmt = null;
        String sql = "";
        ResultSet rs = null;

        String userName = user.toString();
        String updateUserName = userName;

        try
        {

            conn = db.acquireConnection();
            stmt = conn.createStatement();

            int uid, a_id;

            int[] info = db.getUserIdsByName(stmt, user.toString());
            uid = info[0];
            a_id = info[2];

            boolean isAdmin = false;
            if (a_id == 1048576)
            {
                isAdmin = true;
            }

            String[] itemIds = new String[itemNames.length];

            for (int i = 0; i < itemNames.length; i++)
            {
                try
                {
                    itemIds[i] = createItemAt(user, itemNames[i], itemDescs[i], uid, categoryIDs[i], isAdmin, userName,
                            updateUserName, data[i], comment, updateTimes[i]);
                }
                catch (OZRepositoryException e)
                {
                    itemIds[i] = "";
                    errorIDs[i] = e.getErrorCode();
                    errorStrings[i] = e.getMessage();
                }
            }

            return itemIds;

        }
        catch (Exception e)
        {
            String emsg = "fail to create item: ";
            conn.rollback();

            log.error(emsg + e.getMessage(), e);
            throw new OZRepositoryException(10606001, emsg + e.getMessage());
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                stmt = null;
                rs = null;
            }
            catch (Exception e)
            {

            }
            db.releaseConnection(conn);
        }
    }

    /**
     * Same steps as createItem, except that the item and history timestamps come from updateTime
     * in milliseconds since the epoch, the history path is only quote-escaped, the user auth gets
     * an empty clientInfo, and no oz_user_history row is written for admins.
     */
    public String createItemAt(Object user, String itemName, String itemDesc, int uid, String categoryPath,
            boolean isAdmin, String userName, String updateUserName, InputStream data, String comment,
            long updateTime) throws OZRepositoryException
    {

        if (RdbRepository.isGuestUser(user.toString()))
        {
            throw new OZRepositoryException(10606001,
                    "To create Item in category user must have WRITE permission to category.");
        }

        OZConnection conn = null;
        Statement stmt = null;
        String sql = "";
        ResultSet rs = null;

        try
        {

            conn = db.acquireConnection();
            stmt = conn.createStatement();

            itemName = adapter.trimAndSanityCheck(itemName, "can't create item", "item");

            int[] ids = db.getIdAndParentByPath(stmt, categoryPath, "oz_category");
            int cid = ids[0];

            if (isAdmin == false)
            {
                boolean isAuth = adapter.authImpl.hasPermission(uid, adapter.makePermMask((byte) 4, 1), cid);
                if (isAuth == false)
                {
                    throw new OZRepositoryException(10702006,
                            "To create Item in category user must have WRITE permission to category");
                }
            }

            sql = "SELECT * FROM oz_category WHERE id = " + cid;
            rs = db.executeQuery(stmt, sql);
            String parentFullPathName = "";

            if (!rs.next())
            {
                throw new OZRepositoryException(OZErrorCode.makeMsgCannotFindAhasB("category", "an id", ""
                        + categoryPath));
            }
            else
            {

                parentFullPathName = adapter.makeFullPath(rs.getString(4), itemName);
            }
            rs.close();

            sql = "SELECT id FROM oz_item WHERE p_id = " + cid + " AND name = '" + db.escapeQuotes(itemName) + "'";
            Vector v = db.queryIntColumn(stmt, sql);

            if (v.size() > 0)
            {
                throw new OZRepositoryException("item '" + parentFullPathName + "' " + "already exists");
            }
            int catIds[] = db.parsePathIds(db.escapeQuotes(parentFullPathName));

            int iid = db.findFreeId(stmt, "oz_item", catIds);

            int line = 0;

            sql = "INSERT INTO oz_item VALUES(" + iid + ", " + cid + ", " + "'"
                    + db.escapeQuotes(itemName) + "'," + "'" + db.escapeQuotes(parentFullPathName) + "'," + "'"
                    + db.escapeQuotes(itemDesc) + "'," + db.formatDate(new Date(updateTime)) + ", " +
                    "1, " + -1 + "," +
                    OZItemInfoImpl.getItemType(itemName) + ", " + "0, " +
                    "'', " +
                    ((long) -1) + ", " + "0,  " +
                    "'' )";

            line = db.runUpdateChecked(stmt, sql);

            sql = "INSERT INTO oz_item_history_ex VALUES(" + iid + ", " + "0, " + "'"
                    + db.escapeQuotes(updateUserName) + "', " + db.formatDate(new Date(updateTime)) + ", " +
                    "'" + db.escapeQuotes(parentFullPathName) + "'," + "'" + db.escapeQuotes(comment) + "'," + "null )";
            line += db.runUpdateChecked(stmt, sql);


            String[] path = this.adapter.fu.getItemPaths(iid, 0);
            this.adapter.fu.writeItem(path[0], path[1], data, path[0] + "/" + path[1]);

            String orgPath = path[0] + "/" + path[1];
            path = this.adapter.fu.getItemPaths(iid, -1);
            this.adapter.fu.copyToLatest(orgPath, path[0] + "/" + path[1]);

            if (isAdmin == false)
            {
                adapter.getRepositoryAuthUserItem().modifyItemUserAuth(user, userName, parentFullPathName,
                        7, "");
            }

            if (storeFiles)
            {
                storeItemFile(itemName, categoryPath, data);
            }

            return parentFullPathName;

        }
        catch (Exception e)
        {
            String emsg = "fail to create item: ";
            conn.rollback();

            log.error(emsg + e.getMessage(), e);
            throw new OZRepositoryException(10606001, emsg + e.getMessage());
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                stmt = null;
                rs = null;
            }
            catch (Exception e)
            {

            }
            db.releaseConnection(conn);
        }
    }

    /**
     * Sets the description and update time of one category after the same guest and
     * write-permission checks as a rename; the id and path are unchanged. Failures throw 10607006
     * after a rollback request.
     */
    public boolean modifyCategoryDesc(Object user, String categoryID, String desc) throws OZRepositoryException
    {

        if (RdbRepository.isGuestUser(user.toString()))
        {
            throw new OZRepositoryException(10607006,
                    "To modify category user must have WRITE permission.");
        }

        OZConnection conn = null;
        Statement stmt = null;
        String sql = "";
        ResultSet rs = null;

        try
        {

            conn = db.acquireConnection();
            stmt = conn.createStatement();

            int[] ids = db.getIdAndParentByPath(stmt, categoryID, "oz_category");
            int cid = ids[0];

            int[] info = db.getUserIdsByName(stmt, user.toString());
            int uid = info[0];
            int a_id = info[2];

            if (a_id != 1048576)
            {
                boolean isAuth = adapter.authImpl.hasPermission(uid, adapter.makePermMask((byte) 4, 1), cid);
                if (isAuth == false)
                {
                    throw new OZRepositoryException(10702006,
                            "To modify category name in category user must have WRITE permission to category");
                }

            }

            sql =
                    "UPDATE oz_category SET        description        = '" + db.escapeQuotes(desc) + "',"
                            + "       update_time =  " + db.formatDate(new Date()) + " " + " WHERE id = " + cid;

            db.runUpdateChecked(stmt, sql);

            return true;

        }
        catch (Exception e)
        {
            conn.rollback();
            String emsg = "fail to update category name: ";
            log.error(emsg, e);
            throw new OZRepositoryException(10607006, emsg
                    + e.getMessage());
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                stmt = null;
                rs = null;
            }
            catch (Exception e)
            {
            }
            db.releaseConnection(conn);
        }
    }

    /**
     * Overload that passes an empty clientInfo.
     */
    public String[] createItemInCategory(Object user, String[] itemNames, String[] itemDescs, String[] categoryIDs,
            InputStream[] data, String comment, int[] errorIDs, String[] errorStrings) throws OZRepositoryException
    {
        return createItemInCategory(user, itemNames, itemDescs, categoryIDs, data, comment, errorIDs, errorStrings, "");
    }

    /**
     * Overload that passes an empty clientInfo to createCategory.
     */
    public String[] createCategory(Object user, String[] categoryNames, String[] categoryPaths, String comment,
            int[] errorCodes, String[] errorDescs) throws OZRepositoryException
    {
        return createCategory(user, categoryNames, categoryPaths, comment, errorCodes, errorDescs, "");
    }

    /**
     * Overload that passes an empty clientInfo to modifyCategoryName.
     */
    public String modifyCategoryName(Object user, String categoryPath, String newCategoryName, String comment)
            throws OZRepositoryException
    {
        return modifyCategoryName(user, categoryPath, newCategoryName, comment, "");

    }

    /**
     * Overload that passes an empty clientInfo to the batch delete.
     */
    public boolean[] deleteCategory(Object user, String[] categoryIDs, boolean[] recursive, String comment,
            int[] errorIDs, String[] errorStrings) throws OZRepositoryException
    {
        return deleteCategory(user, categoryIDs, recursive, comment, errorIDs, errorStrings, "");

    }

    /**
     * Overload that passes an empty clientInfo to transferItem.
     */
    public boolean transferItem(Object user, String[] itemID, String categoryID) throws OZRepositoryException
    {
        return transferItem(user, itemID, categoryID, "");
    }

    /**
     * Overload that passes an empty clientInfo to transferCategory.
     */
    public boolean transferCategory(Object user, String srcNSID, String targetNSID) throws OZRepositoryException
    {
        return transferCategory(user, srcNSID, targetNSID, "");
    }
}
