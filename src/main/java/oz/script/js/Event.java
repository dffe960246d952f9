/*
 * Maps numeric codes to three things: JavaScript wrapper objects, readable event names, and a
 * pass/fail verdict on a script's return value. There are two code families. The This_ codes name
 * the kind of object a script runs against, and the EVENT_ codes name the hook being run. They
 * reuse the same numbers, so 2001 is both This_OZDBStore and EVENT_ST_OnInitialize.
 * createWrapperClass reads a This_ code, while getEventDescription and evaluteResult read EVENT_
 * codes. The thousands digit groups codes by kind (1 module, 2 store, 3 data set, 4 field), with
 * transactions at 5000 for This_ and at 6000 and 7000 for EVENT_.
 */
package oz.script.js;

import oz.script.js.wrapper.This_CSVDataSet;
import oz.script.js.wrapper.This_CalculatedField;
import oz.script.js.wrapper.This_CalculatedFieldEx;
import oz.script.js.wrapper.This_DBQuerySet;
import oz.script.js.wrapper.This_DataField;
import oz.script.js.wrapper.This_DataModule;
import oz.script.js.wrapper.This_DynamicDataSet;
import oz.script.js.wrapper.This_OZDBMultiDataSet;
import oz.script.js.wrapper.This_OZDBProcedureDataSet;
import oz.script.js.wrapper.This_OZDBStore;
import oz.script.js.wrapper.This_OZTransaction;
import oz.script.js.wrapper.This_OZTransactionSet;
import oz.script.js.wrapper.This_SAPDataSet;
import oz.script.js.wrapper.This_SAPDataStore;
import oz.script.js.wrapper.This_SOAPStore;
import oz.script.js.wrapper.This_ShadowDataSet;
import oz.script.js.wrapper.This_ShadowDataStore;
import oz.script.js.wrapper.This_UDSet;
import oz.script.js.wrapper.This_UDStore;
import oz.script.js.wrapper.This_XMLDataSet;
import oz.script.js.wrapper.This_XMLExDataField;
import oz.script.js.wrapper.This_XMLExDataSet;
import oz.script.js.wrapper.This_XMLExDataStore;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Event {
	/**
	 * Lists the 23 wrapper classes, one per scripting object kind. The strings passed to newObject
	 * in createWrapperClass match these class names, and Rhino resolves a constructor name only if
	 * that class is already defined in the scope.
	 */
	public Class[] This_Classes = { This_DataModule.class, This_OZDBStore.class, This_UDStore.class,
			This_ShadowDataStore.class, This_XMLExDataStore.class, This_SAPDataStore.class, This_SOAPStore.class,
			This_DBQuerySet.class, This_UDSet.class, This_ShadowDataSet.class, This_XMLExDataSet.class,
			This_SAPDataSet.class, This_OZDBMultiDataSet.class, This_OZDBProcedureDataSet.class, This_XMLDataSet.class,
			This_CSVDataSet.class, This_DynamicDataSet.class, This_CalculatedField.class, This_DataField.class,
			This_XMLExDataField.class, This_CalculatedFieldEx.class, This_OZTransaction.class,
			This_OZTransactionSet.class };

	/**
	 * Object-kind codes read by createWrapperClass; 0 means no kind, has no case there and so ends
	 * in the exception.
	 */
	public static final int This_NOTDEFINE = 0;
	public static final int This_DataModule = 1001;
	public static final int This_OZDBStore = 2001;
	public static final int This_UDStore = 2002;
	/**
	 * Group codes have no wrapper of their own: createWrapperClass builds a ShadowDataStore
	 * wrapper for This_GroupStore and a ShadowDataSet wrapper for This_GroupSet.
	 */
	public static final int This_GroupStore = 2003;
	public static final int This_XMLExStore = 2004;
	public static final int This_SAPStore = 2005;
	public static final int This_SOAPStore = 2006;

	public static final int This_DBQuerySet = 3001;
	public static final int This_UDSet = 3002;
	public static final int This_GroupSet = 3003;
	/**
	 * This_XMLSet is served by the This_XMLDataSet wrapper, which is separate from the XMLEx
	 * family coded 3007.
	 */
	public static final int This_XMLSet = 3004;
	public static final int This_CSVSet = 3005;
	public static final int This_DynamicSet = 3006;
	public static final int This_XMLExSet = 3007;
	public static final int This_SAPSet = 3008;
	// 多表统一更新数据集OZDBMultiDataSet
	public static final int This_OZDBMultiDataSet = 3009;
	// 数据库存储过程数据集
	public static final int This_OZDBProcedureDataSet = 3010;

	/**
	 * These two codes have no case in createWrapperClass, so passing either one ends in
	 * OZJavaScriptException rather than a wrapper.
	 */
	public static final int This_OZDBMultiDataSet_ = 3011;
	public static final int This_OZDBProcedureDataSet_ = 3012;
	public static final int This_CalculatedField = 4001;
	public static final int This_DataField = 4002;
	public static final int This_XMLExDataField = 4003;
	public static final int This_CalculatedFieldEx = 4004;
	public static final int This_OZTransaction = 5001;
	public static final int This_OZTransactionSet = 5002;

	/**
	 * Hook codes read by getEventDescription and evaluteResult; a code's offset from its group's
	 * first code picks its slot in EventDescriptionDefine.
	 */
	public static final int EVENT_NOTDEFINE = 0;
	public static final int EVENT_DM_Functions = 1001;
	public static final int EVENT_DM_OnPreBind = 1002;
	public static final int EVENT_DM_OnPostBind = 1003;
	public static final int EVENT_DM_OnPreDataAction = 1004;
	public static final int EVENT_DM_OnPostDataAction = 1005;
	public static final int EVENT_ST_OnInitialize = 2001;
	public static final int EVENT_ST_OnFinalize = 2002;
	public static final int EVENT_ST_OnTransactionStart = 2003;
	public static final int EVENT_ST_OnTransactionCommit = 2004;
	public static final int EVENT_ST_OnTransactionRollback = 2005;
	/**
	 * OnPostInitialize has no case in getEventDescription, so it is described as "Not defined"; it
	 * also has no case in evaluteResult and yields false.
	 */
	public static final int EVENT_ST_OnPostInitialize = 2006;
	public static final int EVENT_DS_OnInitialize = 3001;
	public static final int EVENT_DS_OnFinalize = 3002;
	public static final int EVENT_DS_OnPreBind = 3003;
	/**
	 * OnPostBind is numbered 3007, after OnDelete, so its description slot 17 comes after the
	 * insert, update and delete names rather than beside OnPreBind.
	 */
	public static final int EVENT_DS_OnPostBind = 3007;
	public static final int EVENT_DS_OnInsert = 3004;
	public static final int EVENT_DS_OnUpdate = 3005;
	public static final int EVENT_DS_OnDelete = 3006;
	public static final int EVENT_DF_GetFieldData = 4001;
	public static final int EVENT_TR_OnInitialize = 6001;
	public static final int EVENT_TR_OnFinalize = 6002;
	public static final int EVENT_TR_OnPreTransaction = 6003;
	public static final int EVENT_TR_OnPostTransaction = 6004;
	public static final int EVENT_TR_OnExecute = 6005;
	public static final int EVENT_TS_OnInitialize = 7001;
	public static final int EVENT_TS_OnFinalize = 7002;
	public static final int EVENT_TS_PreExecuteTransaction = 7003;
	public static final int EVENT_TS_PostExecuteTransaction = 7004;

	/**
	 * Builds the JavaScript object a script sees as its subject: the Java object is the single
	 * constructor argument, and the constructor is looked up by name in thisobject. The event
	 * argument is a This_ code, not an EVENT_ code. Any code without a case, such as
	 * This_NOTDEFINE or 3011, throws OZJavaScriptException with the message "no <code> info.".
	 */
	public Scriptable createWrapperClass(int event, Object object, Context javascriptcontext,
			ScriptableObject thisobject) throws OZJavaScriptException {
		Object args[] = new Object[1];
		args[0] = object;
		switch (event) {
		case This_DataModule: {
			return (javascriptcontext.newObject(thisobject, "This_DataModule", args));
		}
		case This_OZDBStore: {
			return (javascriptcontext.newObject(thisobject, "This_OZDBStore", args));
		}
		case This_UDStore: {
			return (javascriptcontext.newObject(thisobject, "This_UDStore", args));
		}
		case This_GroupStore: {
			return (javascriptcontext.newObject(thisobject, "This_ShadowDataStore", args));
		}
		case This_XMLExStore: {
			return (javascriptcontext.newObject(thisobject, "This_XMLExDataStore", args));
		}
		case This_SAPStore: {
			return (javascriptcontext.newObject(thisobject, "This_SAPDataStore", args));
		}
		case This_SOAPStore: {
			return (javascriptcontext.newObject(thisobject, "This_SOAPStore", args));
		}
		case This_DBQuerySet: {
			return (javascriptcontext.newObject(thisobject, "This_DBQuerySet", args));
		}
		case This_UDSet: {
			return (javascriptcontext.newObject(thisobject, "This_UDSet", args));
		}
		case This_GroupSet: {
			return (javascriptcontext.newObject(thisobject, "This_ShadowDataSet", args));
		}
		case This_XMLSet: {
			return (javascriptcontext.newObject(thisobject, "This_XMLDataSet", args));
		}
		case This_CSVSet: {
			return (javascriptcontext.newObject(thisobject, "This_CSVDataSet", args));
		}
		case This_DynamicSet: {
			return (javascriptcontext.newObject(thisobject, "This_DynamicDataSet", args));
		}
		case This_XMLExSet: {
			return (javascriptcontext.newObject(thisobject, "This_XMLExDataSet", args));
		}
		case This_SAPSet: {
			return (javascriptcontext.newObject(thisobject, "This_SAPDataSet", args));
		}
		case This_OZDBMultiDataSet: {
			return (javascriptcontext.newObject(thisobject, "This_OZDBMultiDataSet", args));
		}
		case This_OZDBProcedureDataSet: {
			return (javascriptcontext.newObject(thisobject, "This_OZDBProcedureDataSet", args));
		}
		case This_CalculatedField: {
			return (javascriptcontext.newObject(thisobject, "This_CalculatedField", args));
		}
		case This_DataField: {
			return (javascriptcontext.newObject(thisobject, "This_DataField", args));
		}
		case This_XMLExDataField: {
			return (javascriptcontext.newObject(thisobject, "This_XMLExDataField", args));
		}
		case This_CalculatedFieldEx: {
			return (javascriptcontext.newObject(thisobject, "This_CalculatedFieldEx", args));
		}
		case This_OZTransaction:
			return (javascriptcontext.newObject(thisobject, "This_OZTransaction", args));
		case This_OZTransactionSet:
			return (javascriptcontext.newObject(thisobject, "This_OZTransactionSet", args));
		}
		throw new OZJavaScriptException("no " + event + " info.");
	}

	/**
	 * Indexed as group start slot plus offset: slots 1 to 5 hold data module names, 6 to 10 store,
	 * 11 to 17 data set, 18 field, 19 to 23 transaction and 24 to 27 transaction set. Slot 0 is
	 * the fallback.
	 */
	private static final String EventDescriptionDefine[] = { "Not defined", "Functions", "OnPreBind", "OnPostBind",
			"OnPreDataAction", "OnPostDataAction", "OnStoreInitialize", "OnStoreFinalize", "OnStoreTransactionStart",
			"OnStoreTransactionCommit", "OnStoreTransactionRollback", "OnDataSetInitialize", "OnDataSetFinalize",
			"OnDataSetPreBind", "OnDataSetInsert", "OnDataSetUpdate", "OnDataSetDelete", "OnDataSetPostBind",
			"GetFieldData", "OnTransationInitialize", "OnTransationFinalize", "OnPreTransaction", "OnPostTransaction",
			"OnExecute", "OnInitialize ", "OnFinalize", "PreExecuteTransaction", "PostExecuteTransaction" };

	/**
	 * Subtracts the first code of the event's group and adds that group's start slot. For example,
	 * EVENT_TR_OnPostTransaction 6004 gives 6004 - 6001 + 19 = 22, "OnPostTransaction". Any code
	 * without a case, negative or unknown, returns slot 0, so the array is never indexed out of
	 * range.
	 */
	public static String getEventDescription(int event) {
		switch (event) {
		case EVENT_NOTDEFINE:
			return EventDescriptionDefine[EVENT_NOTDEFINE];
		case EVENT_DM_Functions:
		case EVENT_DM_OnPreBind:
		case EVENT_DM_OnPostBind:
		case EVENT_DM_OnPreDataAction:
		case EVENT_DM_OnPostDataAction:
			// Example: EVENT_DM_OnPreDataAction 1004 gives 1004 - 1001 + 1 = 4, "OnPreDataAction".
			return EventDescriptionDefine[event - EVENT_DM_Functions + 1];
		case EVENT_ST_OnInitialize:
		case EVENT_ST_OnFinalize:
		case EVENT_ST_OnTransactionStart:
		case EVENT_ST_OnTransactionCommit:
		case EVENT_ST_OnTransactionRollback:
			// EVENT_ST_OnPostInitialize 2006 must stay out of this group, since 2006 - 2001 + 6 =
			// 11 would read a data set name.
			return EventDescriptionDefine[event - EVENT_ST_OnInitialize + 6];
		case EVENT_DS_OnInitialize:
		case EVENT_DS_OnFinalize:
		case EVENT_DS_OnPreBind:
		case EVENT_DS_OnPostBind:
		case EVENT_DS_OnInsert:
		case EVENT_DS_OnUpdate:
		case EVENT_DS_OnDelete:
			// Example: EVENT_DS_OnPostBind 3007 gives 3007 - 3001 + 11 = 17, "OnDataSetPostBind".
			return EventDescriptionDefine[event - EVENT_DS_OnInitialize + 11];
		case EVENT_DF_GetFieldData:
			return EventDescriptionDefine[event - EVENT_DF_GetFieldData + 18];
		case EVENT_TR_OnInitialize:
		case EVENT_TR_OnFinalize:
		case EVENT_TR_OnPreTransaction:
		case EVENT_TR_OnPostTransaction:
		case EVENT_TR_OnExecute:
			return EventDescriptionDefine[event - EVENT_TR_OnInitialize + 19];
		case EVENT_TS_OnInitialize:
		case EVENT_TS_OnFinalize:
		case EVENT_TS_PreExecuteTransaction:
		case EVENT_TS_PostExecuteTransaction:
			// Example: EVENT_TS_PostExecuteTransaction 7004 gives 7004 - 7001 + 24 = 27, the last
			// slot.
			return EventDescriptionDefine[event - EVENT_TS_OnInitialize + 24];
		}
		return EventDescriptionDefine[EVENT_NOTDEFINE];
	}

	/**
	 * Returns true only in these cases: a String from store OnTransactionCommit, OnInsert,
	 * OnUpdate or OnDelete; an OZJSResultSet from data set OnPreBind; or any non-null value from
	 * GetFieldData. For OnTransactionRollback it returns the Boolean itself. Every other event
	 * gives false, whether listed with a bare break or not listed at all, and so does a null
	 * result.
	 */
	public boolean evaluteResult(int event, Object result) {
		switch (event) {
		case EVENT_DM_Functions:
			break;
		case EVENT_DM_OnPreBind:
			break;
		case EVENT_DM_OnPostBind:
			break;
		case EVENT_DM_OnPreDataAction:
			break;
		case EVENT_DM_OnPostDataAction:
			break;
		case EVENT_ST_OnInitialize:
			break;
		case EVENT_ST_OnFinalize:
			break;
		case EVENT_ST_OnTransactionStart:
			break;
		case EVENT_ST_OnTransactionCommit:
			if (result != null && result instanceof String)
				return true;
			break;
		case EVENT_ST_OnTransactionRollback:
			// Only here is the verdict the value itself, so a returned false gives false, and a
			// result that is not a Boolean gives false too.
			if (result != null && result instanceof Boolean)
				return ((Boolean) result).booleanValue();
			break;
		case EVENT_DS_OnInitialize:
			break;
		case EVENT_DS_OnFinalize:
			break;
		case EVENT_TS_PreExecuteTransaction:
			break;
		case EVENT_TS_PostExecuteTransaction:
			break;
		case EVENT_DS_OnPreBind:
			if (result != null && result instanceof OZJSResultSet)
				return true;
			break;
		case EVENT_DS_OnInsert:
			if (result != null && result instanceof String)
				return true;
			break;
		case EVENT_DS_OnUpdate:
			if (result != null && result instanceof String)
				return true;
			break;
		case EVENT_DS_OnDelete:
			if (result != null && result instanceof String)
				return true;
			break;
		case EVENT_DF_GetFieldData:
			// Every non-null reference is an Object, so for GetFieldData this check comes down to
			// result != null.
			if (result != null && result instanceof Object)
				return true;
			break;
		}
		return false;
	}

	/**
	 * Prints one description per line to standard output for the data module, store, data set and
	 * field codes. Transaction, transaction set and EVENT_ST_OnPostInitialize codes are not
	 * printed.
	 */
	private static void printEventDescriptions() {
		System.out.println(getEventDescription(EVENT_NOTDEFINE));
		System.out.println(getEventDescription(EVENT_DM_Functions));
		System.out.println(getEventDescription(EVENT_DM_OnPreBind));
		System.out.println(getEventDescription(EVENT_DM_OnPostBind));
		System.out.println(getEventDescription(EVENT_DM_OnPreDataAction));
		System.out.println(getEventDescription(EVENT_DM_OnPostDataAction));
		System.out.println(getEventDescription(EVENT_ST_OnInitialize));
		System.out.println(getEventDescription(EVENT_ST_OnFinalize));
		System.out.println(getEventDescription(EVENT_ST_OnTransactionStart));
		System.out.println(getEventDescription(EVENT_ST_OnTransactionCommit));
		System.out.println(getEventDescription(EVENT_ST_OnTransactionRollback));
		System.out.println(getEventDescription(EVENT_DS_OnInitialize));
		System.out.println(getEventDescription(EVENT_DS_OnFinalize));
		System.out.println(getEventDescription(EVENT_DS_OnPreBind));
		System.out.println(getEventDescription(EVENT_DS_OnPostBind));
		System.out.println(getEventDescription(EVENT_DS_OnInsert));
		System.out.println(getEventDescription(EVENT_DS_OnUpdate));
		System.out.println(getEventDescription(EVENT_DS_OnDelete));
		System.out.println(getEventDescription(EVENT_DF_GetFieldData));
	}

	/**
	 * Only dumps the description table through printEventDescriptions.
	 */
	public static void main(String[] args) {
		printEventDescriptions();
	}
}
