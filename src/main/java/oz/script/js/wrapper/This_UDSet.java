/*
 * Exposes a user-defined data set (OZUDSet) to Rhino scripts as a host object. jsConstructor
 * stores the wrapped set, and every later accessor and function reads or writes that set directly,
 * so construction with a data set has to come first. Simple properties pass straight through to
 * the set's fetch, visibility, script-flag, command-text and flush settings. Related objects such
 * as the data module, data store, detail sets and fields come back as further script wrappers
 * built by the data module's script-module Event. The source and destination functions turn the
 * set's current data-action item into script arrays or single values through a converter created
 * on first use.
 */
package oz.script.js.wrapper;

import oz.dm.meta.OZScriptModule;
import oz.script.js.OZJSConverter;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

/**
 * Methods prefixed jsGet_, jsSet_ and jsFunction_ follow Rhino's ScriptableObject.defineClass
 * convention, which publishes them as script properties named after the prefix (for example
 * Hidden) and as script functions (for example GetName).
 */
public class This_UDSet extends ScriptableObject {
    /**
     * Default constructor
     */
    public This_UDSet() {
    }

    /**
     * Wrapped data set; it stays null until jsConstructor runs, and every accessor dereferences it
     * without a check.
     */
    private oz.dm.meta.OZUDSet dataSet = null;
    /**
     * Set by convertData on the first value conversion and reused for every later one, so it keeps
     * the context and scope that the data module's script module had at that moment.
     */
    private oz.script.js.OZJSConverter converter;

    /**
     * Return the class name.
     */
    public String getClassName() {
        // Rhino uses this name as the script-side class name of the wrapper.
        return "This_UDSet";
    }

    /**
     * 生成事件隐身体实例
     */
    public void jsConstructor(Object obj) {
        // The cast throws ClassCastException when the constructor argument is not an OZUDSet.
        this.dataSet = (oz.dm.meta.OZUDSet) obj;
    }

    /**
     * @return int
     */
    public int jsGet_ConcurrentFetchSize() {
        return dataSet.getConcurrentFetchSize();
    }

    /**
     * @param concurrentFetchSize int
     */
    public void jsSet_ConcurrentFetchSize(int concurrentFetchSize) {
        dataSet.setConcurrentFetchSize(concurrentFetchSize);
    }

    /**
     * @return int
     */
    public int jsGet_ConcurrentFirstRow() {
        return dataSet.getConcurrentFirstRow();
    }

    /**
     * @param concurrentFirstRow int
     */
    public void jsSet_ConcurrentFirstRow(int concurrentFirstRow) {
        dataSet.setConcurrentFirstRow(concurrentFirstRow);
    }

    /**
     * @return boolean
     */
    public boolean jsGet_Hidden() {
        return dataSet.getHidden();
    }

    /**
     * @param hidden boolean
     */
    public void jsSet_Hidden(boolean hidden) {
        dataSet.setHidden(hidden);
    }

    /**
     * @return boolean
     */
    public boolean jsGet_UseOZScript() {
        return dataSet.useScript();
    }

    /**
     * @param useScript boolean
     */
    public void jsSet_UseOZScript(boolean useScript) {
        dataSet.setUseScript(useScript);
    }

    /**
     * @return boolean
     */
    public boolean jsGet_UseOZScriptOnInsert() {
        // The three per-operation script flags map to differently named members of the set:
        // OnInsert to useIScript/setIScript, OnDelete to useDScript/setDScript and OnUpdate to
        // useUScript/setUScript.
        return dataSet.useIScript();
    }

    /**
     * @param useIScript boolean
     */
    public void jsSet_UseOZScriptOnInsert(boolean useIScript) {
        dataSet.setIScript(useIScript);
    }

    /**
     * @return boolean
     */
    public boolean jsGet_UseOZScriptOnDelete() {
        return dataSet.useDScript();
    }

    /**
     * @param useDScript boolean
     */
    public void jsSet_UseOZScriptOnDelete(boolean useDScript) {
        dataSet.setDScript(useDScript);
    }

    /**
     * @return boolean
     */
    public boolean jsGet_UseOZScriptOnUpdate() {
        return dataSet.useUScript();
    }

    /**
     * @param useUScript boolean
     */
    public void jsSet_UseOZScriptOnUpdate(boolean useUScript) {
        dataSet.setUScript(useUScript);
    }

    /**
     * @return String
     */
    public String jsGet_Command() {
        try {
            // Prefers the set's executable query; if building it throws, the stack trace is
            // printed and the stored query text is returned instead, so scripts still receive a
            // string.
            return dataSet.getExecuteQuery();
        } catch (Exception ex) {
            ex.printStackTrace();
            return dataSet.getQuery();
        }
    }

    /**
     * @param command String
     */
    public void jsSet_Command(String command) {
        // Writes the stored query, which is only what jsGet_Command falls back to; the getter's
        // first choice comes from getExecuteQuery.
        dataSet.setQuery(command);
    }

    /**
     * @return String
     */
    public String jsGet_InsertCommand() {
        // The insert, delete and update command texts are plain pass-throughs with no fallback,
        // unlike Command.
        return dataSet.getInsertQuery();
    }

    /**
     * @param insertCommand String
     */
    public void jsSet_InsertCommand(String insertCommand) {
        dataSet.setInsertQuery(insertCommand);
    }

    /**
     * @return String
     */
    public String jsGet_DeleteCommand() {
        return dataSet.getDeleteQuery();
    }

    /**
     * @param deleteCommand String
     */
    public void jsSet_DeleteCommand(String deleteCommand) {
        dataSet.setDeleteQuery(deleteCommand);
    }

    /**
     * @return String
     */
    public String jsGet_UpdateCommand() {
        return dataSet.getUpdateQuery();
    }

    /**
     * @param updateCommand String
     */
    public void jsSet_UpdateCommand(String updateCommand) {
        dataSet.setUpdateQuery(updateCommand);
    }

    /**
     * @return boolean
     */
    public boolean jsGet_FlushDataBeforeBinding() {
        // FlushDataBeforeBinding maps to the set's flush-on-start flag, and FlushDataAfterBinding
        // below maps to its flush-on-end flag.
        return dataSet.getFlushOnStart();
    }

    /**
     * @param flushDataBeforeBinding boolean
     */
    public void jsSet_FlushDataBeforeBinding(boolean flushDataBeforeBinding) {
        dataSet.setFlushOnStart(flushDataBeforeBinding);
    }

    /**
     * @return boolean
     */
    public boolean jsGet_FlushDataAfterBinding() {
        return dataSet.getFlushOnEnd();
    }

    /**
     * @param flushDataAfterBinding boolean
     */
    public void jsSet_FlushDataAfterBinding(boolean flushDataAfterBinding) {
        dataSet.setFlushOnEnd(flushDataAfterBinding);
    }

    /**
     * @return OZDataModule
     */
    public Object jsFunction_GetDataModule() {
        try {
            oz.dm.meta.OZDataModule module = dataSet.getDataModule();
            oz.dm.meta.OZScriptModule sm = module.getScriptModule();
            // The wrapper is built by the script module's Event from the module's own event ID,
            // with the module's context and scope; any exception along the chain, including one
            // from a null module, makes the script see null.
            return sm.getEvent().createWrapperClass(module.getJavaScriptEventID(), module, sm.getContext(), sm.getScriptableObject());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return String
     */
    public String jsFunction_GetName() {
        return dataSet.getName();
    }

    /**
     * @return OZDataStore
     */
    public Object jsFunction_GetDataStore() {
        try {
            oz.dm.meta.OZDataModule module = dataSet.getDataModule();
            // Unlike GetDataModule, the wrapper is chosen by the store's event ID, while context
            // and scope still come from the data module's script module.
            oz.dm.meta.OZDataStore store = dataSet.getDataStore();
            oz.dm.meta.OZScriptModule sm = module.getScriptModule();
            return sm.getEvent().createWrapperClass(store.getJavaScriptEventID(), store, sm.getContext(), sm.getScriptableObject());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return String 主数据集名
     */
    public String jsFunction_GetMasterDataSetName() {
        return dataSet.getMasterSetName();
    }

    /**
     * @return boolean
     */
    public boolean jsFunction_IsMasterDataSet() {
        return dataSet.isMaster();
    }

    /**
     * @return OZDataSet[] 明细数据集集合
     */
    public Object[] jsFunction_GetDetailDataSets() {
        Object[] objs;
        try {
            oz.dm.meta.OZDataSet[] sets;
            // Two passes keep the result exactly sized: the first counts detail sets whose event
            // ID is nonzero, the second wraps only those in their original order. For IDs 12, 0
            // and 7 the count is 2 and the array holds wrappers for the first and third sets; sets
            // with ID 0 are left out rather than kept as null slots.
            oz.dm.meta.OZScriptModule sm = dataSet.getDataModule().getScriptModule();
            oz.script.js.Event event = sm.getEvent();
            sets = dataSet.getDetailSets();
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
            // A plain Java Object[] is returned here, not a NativeArray as the field-name
            // functions return.
            return objs;
        } catch (Exception ex) {
            // Any exception discards the partly filled array and returns null instead of an empty
            // one.
            return null;
        }
    }

    /**
     * 取得数据字段名清单.
     * @return NativeArray
     */
    public NativeArray jsFunction_GetDataFieldNames() {
        // Names are copied in field order; a set with no data fields yields an empty script array.
        oz.dm.meta.OZField[] fields = dataSet.getDataFields();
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
        // Same copy as GetDataFieldNames, over the calculated fields.
        oz.dm.meta.OZField[] fields = dataSet.getCalcFields();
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

            oz.dm.meta.OZDataModule module = dataSet.getDataModule();
            field = dataSet.getField(fname);

            oz.dm.meta.OZScriptModule sm = module.getScriptModule();
            oz.script.js.Event event = sm.getEvent();

            // 按字段类型选择包装类事件ID
            if (field.getType() == 2) {
                // Field type 2 selects wrapper ID 4001 and every other type 4002;
                // This_XMLExDataField.IsCalculatedField tests the same type value.
                return event.createWrapperClass(4001, field, sm.getContext(), sm.getScriptableObject());
            } else {
                return event.createWrapperClass(4002, field, sm.getContext(), sm.getScriptableObject());

            }
        } catch (Exception ex) {
            // Any exception, including a failed field lookup, returns null to the script.
            return null;
        }
    }

    /**
     * Builds a script array of the entries' field names in entry order, matching index for index
     * the array toValues builds from the same entries.
     */
    private NativeArray toFieldNames(oz.framework.dac.OZDACData[] datas) {
        int len = datas.length;
        String[] fnames = new String[len];
        for (int i = 0; i < len; i++) {
            fnames[i] = datas[i].getFieldName();
        }
        return new NativeArray(fnames);
    }

    /**
     * Converts each entry's raw data by its field type through convertData, so index i here is the
     * value for the name at index i from toFieldNames.
     */
    private NativeArray toValues(oz.framework.dac.OZDACData[] datas) {
        int len = datas.length;
        Object[] vals = new Object[len];
        for (int i = 0; i < len; i++) {
            vals[i] = convertData(datas[i]);
        }
        return new NativeArray(vals);
    }

    /**
     * Linear search with case-sensitive equals; with duplicate names the first entry wins, and an
     * unknown name returns null.
     */
    private Object getValueByField(oz.framework.dac.OZDACData[] datas, String field) {
        int len = datas.length;
        for (int i = 0; i < len; i++) {
            if (datas[i].getFieldName().equals(field)) {
                return convertData(datas[i]);
            }
        }
        return null;
    }

    /**
     * Creates the converter on the first call from the data module's script-module context and
     * scope, then converts the entry's data according to its field type; every source and
     * destination value passes through here.
     */
    private Object convertData(oz.framework.dac.OZDACData data) {
        if (null == converter) {
            OZScriptModule sm = dataSet.getDataModule().getScriptModule();
            converter = new OZJSConverter(sm.getContext(), sm.getScriptableObject());
        }
        return converter.convertToJavascriptValue(data.getFieldType(), data.getFieldData());
    }

    /**
    * 取得查询用源数据字段名清单.
    * @return NativeArray
    */
    public NativeArray jsFunction_GetSourceFields() {
        // No current data-action item gives the script null rather than an empty array; the same
        // guard opens each of the six source and destination functions.
        oz.framework.dac.OZDACItem item = dataSet.getCurrentDataActionElement();
        if (null == item) {
            return null;
        }
        // m_source holds the item's source entries; the destination functions read m_destination
        // instead.
        return toFieldNames(item.m_source);
    }

    /**
    * 取得查询用源数据值清单.
    * @return NativeArray
    */
    public NativeArray jsFunction_GetSourceValues() {
        oz.framework.dac.OZDACItem item = dataSet.getCurrentDataActionElement();
        if (null == item) {
            return null;
        }
        return toValues(item.m_source);
    }

    /**
    * 取得查询用目标数据字段名清单.
    * @return NativeArray
    */
    public NativeArray jsFunction_GetDestinationFields() {
        oz.framework.dac.OZDACItem item = dataSet.getCurrentDataActionElement();
        if (null == item) {
            return null;
        }
        return toFieldNames(item.m_destination);
    }

    /**
    * 取得查询用目标数据值清单.
    * @return NativeArray
    */
    public NativeArray jsFunction_GetDestinationValues() {
        oz.framework.dac.OZDACItem item = dataSet.getCurrentDataActionElement();
        if (null == item) {
            return null;
        }
        return toValues(item.m_destination);
    }

    /**
    * 取得源查询字段的值.
    * @param name String
    * @return Object
    */
    public Object jsFunction_GetSourceValue(String name) {
        oz.framework.dac.OZDACItem item = dataSet.getCurrentDataActionElement();
        if (null == item) {
            return null;
        }
        // Returns the converted value of the first source entry whose name equals name.
        return getValueByField(item.m_source, name);
    }

    /**
    * 取得目标查询字段的值.
    * @param name String
    * @return Object
    */
    public Object jsFunction_GetDestinationValue(String name) {
        oz.framework.dac.OZDACItem item = dataSet.getCurrentDataActionElement();
        if (null == item) {
            return null;
        }
        return getValueByField(item.m_destination, name);
    }
}
