/*
 * Exposes a user-defined data store (OZUDStore) to Rhino scripts: jsConstructor stores the wrapped
 * store and each later member reads or writes it, with ClassName passing straight through and
 * GetDataModule returning the owning module as a further script wrapper, or null when building it
 * fails.
 */
package oz.script.js.wrapper;

import org.mozilla.javascript.ScriptableObject;

public class This_UDStore extends ScriptableObject {
    /**
     * Default constructor
     */
    public This_UDStore() {
    }

    /**
     * Null until jsConstructor assigns it; no member checks it.
     */
    private oz.dm.meta.OZUDStore dataStore = null;

    /**
     * Return the class name.
     */
    public String getClassName() {
        return "This_UDStore";
    }

    /**
     * 生成事件隐身体实例
     */
    public void jsConstructor(Object obj) {
        this.dataStore = (oz.dm.meta.OZUDStore) obj;
    }

    /**
     * @return String
     */
    public String jsGet_ClassName() {
        return dataStore.getClassName();
    }

    /**
     * @param className String
     */
    public void jsSet_ClassName(String className) {
        dataStore.setClassName(className);
    }

    /**
     * @return OZDataModule
     */
    public Object jsFunction_GetDataModule() {
        try {
            oz.dm.meta.OZDataModule module = dataStore.getDataModule();
            oz.dm.meta.OZScriptModule sm = module.getScriptModule();
            return sm.getEvent().createWrapperClass(module.getJavaScriptEventID(), module, sm.getContext(), sm.getScriptableObject());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return String
     */
    public String jsFunction_GetName() {
        return dataStore.getName();
    }
}
