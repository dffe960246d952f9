/*
 * Exposes an XML data set (OZXMLSet) to Rhino scripts with the same construct-then-use pattern as
 * the user-defined data-set wrapper: jsConstructor stores the set, and every member reads or
 * writes it directly. Fetch window, visibility, row limit, node names and flush flags pass
 * straight through. URL and HTTP settings go through the set's statement: an HTTP statement
 * carries the URL, encoding, log file, POST and retry settings, while any other statement is
 * treated as a file statement whose file name stands for the URL. Related objects come back as
 * script wrappers built by the data module's script-module Event, and the two IS functions test
 * the store's class.
 */
package oz.script.js.wrapper;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

public class This_XMLDataSet extends ScriptableObject {

    public This_XMLDataSet() {
    }

    /**
     * Wrapped XML set, null until jsConstructor runs.
     */
    private oz.dm.meta.OZXMLSet xmlDataSet = null;

    /**
     * Return the class name.
     */
    public String getClassName() {
        return "This_XMLDataSet";
    }

    /**
     * 生成事件隐身体实例
     */
    public void jsConstructor(Object obj) {
        // The cast throws ClassCastException unless the argument is an OZXMLSet.
        this.xmlDataSet = (oz.dm.meta.OZXMLSet) obj;
    }

    /**
     * @return int
     */
    public int jsGet_ConcurrentFetchSize() {
        return xmlDataSet.getConcurrentFetchSize();
    }

    /**
     * @param concurrentFetchSize int
     */
    public void jsSet_ConcurrentFetchSize(int concurrentFetchSize) {
        xmlDataSet.setConcurrentFetchSize(concurrentFetchSize);
    }

    /**
     * @return int
     */
    public int jsGet_ConcurrentFirstRow() {
        return xmlDataSet.getConcurrentFirstRow();
    }

    /**
     * @param concurrentFirstRow int
     */
    public void jsSet_ConcurrentFirstRow(int concurrentFirstRow) {
        xmlDataSet.setConcurrentFirstRow(concurrentFirstRow);
    }

    /**
     * @return boolean
     */
    public boolean jsGet_Hidden() {
        return xmlDataSet.getHidden();
    }

    /**
     * @param hidden boolean
     */
    public void jsSet_Hidden(boolean hidden) {
        xmlDataSet.setHidden(hidden);
    }

    /**
     * @return int
     */
    public int jsGet_MaxRowCount() {
        // MaxRowCount maps to the set's getMaxRow and setMaxRow.
        return xmlDataSet.getMaxRow();
    }

    /**
     * @param maxRowCount int
     */
    public void jsSet_MaxRowCount(int maxRowCount) {
        xmlDataSet.setMaxRow(maxRowCount);
    }

    /**
     * @return String
     */
    public String jsGet_DataSetNodeName() {
        return xmlDataSet.getDatasetNodeName();
    }

    /**
     * @param dataSetNodeName String
     */
    public void jsSet_DataSetNodeName(String dataSetNodeName) {
        xmlDataSet.setDatasetNodeName(dataSetNodeName);
    }

    /**
     * @return String
     */
    public String jsGet_RecordNodeName() {
        return xmlDataSet.getRecordNodeName();
    }

    /**
     * @param recordNodeName String
     */
    public void jsSet_RecordNodeName(String recordNodeName) {
        xmlDataSet.setRecordNodeName(recordNodeName);
    }

    /**
     * @return String
     */
    public String jsGet_URL() {
        // An HTTP statement reports its URL; every other statement is cast to OZFileStatement and
        // its file name is returned, so the property doubles as a file path for file-based sets.
        oz.dm.meta.OZStatement stmt = xmlDataSet.getStatement();
        if (stmt instanceof oz.dm.meta.OZHTTPStatement) {
            return ((oz.dm.meta.OZHTTPStatement) stmt).getURL();
        } else {
            return ((oz.dm.meta.OZFileStatement) stmt).getFileName();
        }
    }

    /**
     * @param URL String
     */
    public void jsSet_URL(String URL) {
        // Mirrors jsGet_URL: the value becomes the HTTP URL or, for any other statement, the file
        // statement's file name.
        oz.dm.meta.OZStatement stmt = xmlDataSet.getStatement();
        if (stmt instanceof oz.dm.meta.OZHTTPStatement) {
            ((oz.dm.meta.OZHTTPStatement) stmt).setURL(URL);
        } else {
            ((oz.dm.meta.OZFileStatement) stmt).setFileName(URL);
        }
    }

    /**
     * @return boolean
     */
    public boolean jsGet_EncodingURL() {
        // For non-HTTP statements the getter returns false and the setter below does nothing.
        oz.dm.meta.OZStatement stmt = xmlDataSet.getStatement();
        if (stmt instanceof oz.dm.meta.OZHTTPStatement) {
            return ((oz.dm.meta.OZHTTPStatement) stmt).getURLEncode();
        } else {
            return false;
        }
    }

    /**
     * @param isEncodingURL boolean
     */
    public void jsSet_EncodingURL(boolean isEncodingURL) {
        oz.dm.meta.OZStatement stmt = xmlDataSet.getStatement();
        if (stmt instanceof oz.dm.meta.OZHTTPStatement) {
            ((oz.dm.meta.OZHTTPStatement) stmt).setURLEncode(isEncodingURL);
        }
    }

    /**
     * @return String
     */
    public String jsGet_HTTPLogFileName() {
        // Non-HTTP statements report null here and ignore writes in the setter.
        oz.dm.meta.OZStatement stmt = xmlDataSet.getStatement();
        if (stmt instanceof oz.dm.meta.OZHTTPStatement) {
            return ((oz.dm.meta.OZHTTPStatement) stmt).getFileNameToLog();
        } else {
            return null;
        }
    }

    /**
     * @param HTTPLogFileName String
     */
    public void jsSet_HTTPLogFileName(String HTTPLogFileName) {
        oz.dm.meta.OZStatement stmt = xmlDataSet.getStatement();
        if (stmt instanceof oz.dm.meta.OZHTTPStatement) {
            ((oz.dm.meta.OZHTTPStatement) stmt).setFileNameToLog(HTTPLogFileName);
        }
    }

    /**
     * @return boolean
     */
    public boolean jsGet_DoPost() {
        // Non-HTTP statements report false, so a file-based set never reads as POST, and writes to
        // them are ignored.
        oz.dm.meta.OZStatement stmt = xmlDataSet.getStatement();
        if (stmt instanceof oz.dm.meta.OZHTTPStatement) {
            return ((oz.dm.meta.OZHTTPStatement) stmt).getDoPost();
        } else {
            return false;
        }
    }

    /**
     * @param doPost boolean
     */
    public void jsSet_DoPost(boolean doPost) {
        oz.dm.meta.OZStatement stmt = xmlDataSet.getStatement();
        if (stmt instanceof oz.dm.meta.OZHTTPStatement) {
            ((oz.dm.meta.OZHTTPStatement) stmt).setDoPost(doPost);
        }
    }

    /**
     * @return int
     */
    public int jsGet_ConnectionRetryCount() {
        // Non-HTTP statements report a fixed 5 rather than a stored count, and the setter ignores
        // writes for them, so a script that sets a count of 2 on a file-based set still reads 5
        // back.
        oz.dm.meta.OZStatement stmt = xmlDataSet.getStatement();
        if (stmt instanceof oz.dm.meta.OZHTTPStatement) {
            return ((oz.dm.meta.OZHTTPStatement) stmt).getErrorRetryCount();
        } else {
            return 5;
        }
    }

    /**
     * @param connectionRetryCount int
     */
    public void jsSet_ConnectionRetryCount(int connectionRetryCount) {
        oz.dm.meta.OZStatement stmt = xmlDataSet.getStatement();
        if (stmt instanceof oz.dm.meta.OZHTTPStatement) {
            ((oz.dm.meta.OZHTTPStatement) stmt).setErrorRetryCount(connectionRetryCount);
        }
    }

    /**
     * @return boolean
     */
    public boolean jsGet_FlushDataBeforeBinding() {
        return xmlDataSet.getFlushOnStart();
    }

    /**
     * @param flushDataBeforeBinding boolean
     */
    public void jsSet_FlushDataBeforeBinding(boolean flushDataBeforeBinding) {
        xmlDataSet.setFlushOnStart(flushDataBeforeBinding);
    }

    /**
     * @return boolean
     */
    public boolean jsGet_FlushDataAfterBinding() {
        return xmlDataSet.getFlushOnEnd();
    }

    /**
     * @param flushDataAfterBinding boolean
     */
    public void jsSet_FlushDataAfterBinding(boolean flushDataAfterBinding) {
        xmlDataSet.setFlushOnEnd(flushDataAfterBinding);
    }

    /**
     * @return OZDataModule
     */
    public Object jsFunction_GetDataModule() {
        try {
            oz.dm.meta.OZDataModule module = xmlDataSet.getDataModule();
            oz.dm.meta.OZScriptModule sm = module.getScriptModule();
            // Null whenever building the module's wrapper throws.
            return sm.getEvent().createWrapperClass(module.getJavaScriptEventID(), module, sm.getContext(), sm.getScriptableObject());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return String
     */
    public String jsFunction_GetName() {
        return xmlDataSet.getName();
    }

    /**
     * @return OZDataStore
     */
    public Object jsFunction_GetDataStore() {
        try {
            oz.dm.meta.OZDataModule module = xmlDataSet.getDataModule();
            oz.dm.meta.OZDataStore store = xmlDataSet.getDataStore();
            oz.dm.meta.OZScriptModule sm = module.getScriptModule();
            // The wrapper is chosen by the store's event ID, with context and scope from the data
            // module's script module.
            return sm.getEvent().createWrapperClass(store.getJavaScriptEventID(), store, sm.getContext(), sm.getScriptableObject());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return String 主数据集名
     */
    public String jsFunction_GetMasterDataSetName() {
        return xmlDataSet.getMasterSetName();
    }

    /**
     * @return boolean
     */
    public boolean jsFunction_IsMasterDataSet() {
        return xmlDataSet.isMaster();
    }

    /**
     * @return OZDataSet[] 明细数据集集合
     */
    public Object[] jsFunction_GetDetailDataSets() {
        Object[] objs;
        try {
            oz.dm.meta.OZDataSet[] sets;
            // Counts detail sets with a nonzero event ID first so the result has no empty slots,
            // then wraps those in order; for IDs 3, 0 and 0 the result has length 1.
            oz.dm.meta.OZScriptModule sm = xmlDataSet.getDataModule().getScriptModule();
            oz.script.js.Event event = sm.getEvent();
            sets = xmlDataSet.getDetailSets();
            int len = sets.length;
            int count = 0;
            for (int i = 0; i < len; i++) { //确定有效的个数
                if (sets[i].getJavaScriptEventID() != 0) {
                    count++;
                }
            }
            objs = new Object[count]; //建立一个有效的数组
            int ii = 0;
            for (int i = 0; i < len; i++) {
                if (sets[i].getJavaScriptEventID() != 0) {
                    objs[ii] = event.createWrapperClass(sets[i].getJavaScriptEventID(), sets[i], sm.getContext(), sm.getScriptableObject());
                    ii++;
                }
            }
            return objs;
        } catch (Exception ex) {
            // Any exception returns null instead of a partial array.
            return null;
        }
    }

    /**
     * 取得数据字段名清单.
     * @return NativeArray
     */
    public NativeArray jsFunction_GetDataFieldNames() {
        // Names in field order; an empty script array when there are no data fields.
        oz.dm.meta.OZField[] fields = xmlDataSet.getDataFields();
        String[] names;
        names = new String[fields.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields[i].getFieldName();
        }
        return new NativeArray(names);
    }

    /**
     * 取得计算字段字段名清单.
     * @return NativeArray
     */
    public NativeArray jsFunction_GetCalculatedFieldNames() {
        oz.dm.meta.OZField[] fields = xmlDataSet.getCalcFields();
        String[] names;
        names = new String[fields.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields[i].getFieldName();
        }
        return new NativeArray(names);
    }

    /**
     * 根据字段名取得一个OZField.
     * @return OZField
     */
    public Object jsFunction_GetField(String fname) {
        try {
            oz.dm.meta.OZField field;

            oz.dm.meta.OZDataModule module = xmlDataSet.getDataModule();
            field = xmlDataSet.getField(fname);

            oz.dm.meta.OZScriptModule sm = module.getScriptModule();
            oz.script.js.Event event = sm.getEvent();

            // 按字段类型选择包装类事件ID
            if (field.getType() == 2) {
                // Type 2 selects wrapper ID 4001 and any other type 4002, the same choice the
                // user-defined set wrapper makes.
                return event.createWrapperClass(4001, field, sm.getContext(), sm.getScriptableObject());
            } else {
                return event.createWrapperClass(4002, field, sm.getContext(), sm.getScriptableObject());

            }
        } catch (Exception ex) {
            // A failed field lookup or wrapper build gives null.
            return null;
        }
    }

    /**
     * @return boolean
     */
    public boolean jsFunction_ISFileStore() {
        // instanceof is false for a null store, so both IS functions return false when the set has
        // no store, and both are also false for a store of any other class.
        return (xmlDataSet.getDataStore() instanceof oz.dm.meta.OZFileStore);
    }

    /**
     * @return boolean
     */
    public boolean jsFunction_ISHTTPStore() {
        return (xmlDataSet.getDataStore() instanceof oz.dm.meta.OZHTTPStore);
    }
}
