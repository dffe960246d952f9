/*
 * Stand-in for the ClearQuest client library (com.rational.clearquest.cqjni), which no registry
 * serves: only the members the project calls. It queries a small store of its own: a directory
 * (system property cqjni.store, default ./cqstore) with one folder per schema and database, and in
 * it one CSV file per record type (Entity.csv: a header "name:TYPE,..." with TYPE CHAR,
 * LONGVARCHAR, INT or DATE, then the records), users.properties (user=password) and stored
 * queries and charts (workspace/NAME.query: entity=, fields=a,b, sort=a:asc).
 */
package com.rational.clearquest.cqjni;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The stored queries and charts of a database. */
public class CQWorkSpaceMgr {

    private final File dir;

    CQWorkSpaceMgr(File dir) {
        this.dir = dir;
    }

    public CQQueryDef GetQueryDef(String name) throws CQException {
        return load(name);
    }

    public CQQueryDef GetChartDef(String name) throws CQException {
        return load(name);
    }

    private CQQueryDef load(String name) throws CQException {
        File f = new File(dir, name.replace('\\', '/') + ".query");
        if (!f.isFile())
            throw new CQException("No query or chart '" + name + "' in " + dir);
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IOException e) {
            throw new CQException("Can't read " + f + ": " + e.getMessage());
        }
        String entity = p.getProperty("entity");
        if (entity == null)
            throw new CQException(f + " names no entity");
        CQQueryDef def = new CQQueryDef(entity.trim());
        String fields = p.getProperty("fields", "");
        for (String field : fields.split(",")) {
            if (field.trim().length() > 0)
                def.BuildQueryFieldDef(field.trim()).SetIsShown(true);
        }
        String sort = p.getProperty("sort", "");
        int order = 0;
        for (String s : sort.split(",")) {
            if (s.trim().length() == 0)
                continue;
            String[] ft = s.trim().split(":");
            CQQueryFieldDef fd = def.GetQueryFieldDefs().ItemByName(ft[0]);
            if (fd == null)
                fd = def.BuildQueryFieldDef(ft[0]);
            fd.SetSortOrder(order++);
            fd.SetSortType(ft.length > 1 && ft[1].equalsIgnoreCase("desc") ? CQQueryFieldDef.SORT_DESC : CQQueryFieldDef.SORT_ASC);
        }
        return def;
    }
}
