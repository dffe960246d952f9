/*
 * Loads a class by name, creates one instance of it and forwards data-change and transaction calls
 * to it through oz.udd.IDelegate. prepareInitialization must run first, since it is the only place
 * the delegate field is set; every other method passes its call straight through. In bare
 * stand-alone mode with a library path, the class is first tried from that path through its own
 * URLClassLoader, and the normal class path is used when that fails.
 */
package oz.dm.meta;

import com.ralreto.log4oz.OZLog;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Dictionary;

import oz.framework.log.OZLogManager;
import oz.server.OZServer;
import oz.server.PathProperties;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * IDelegate 구현 class를 load하여 호출을 위임하는 class
 */
public class OZDelegate {
	/**
	 * Logger name is the version prefix plus ".Delegate"; the same logger is handed to
	 * implementations that accept one.
	 */
	private OZLog	logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".Delegate");
	private String className;
	private String libraryPath;
	private Object implementation;
	private oz.udd.IDelegate delegate;
	
	public Object getImplementation() {
		return implementation;
	}
	
	protected OZDelegate(String className, String libraryPath) {
		this.className = className;
		this.libraryPath = libraryPath;
	}
	
	public void prepareInitialization() throws Exception {
		// The path has its OZHOME placeholder replaced before it becomes a file URL; any failure
		// is only logged, leaving implementation null so the class-path fallback below runs.
		if(OZServer.isBareStandAlone && !StringUtil2.isNullOrEmpty(libraryPath)) {
			try {
				libraryPath = PathProperties.getInstance().replaceOZHOME(libraryPath);
				URLClassLoader classLoader = new URLClassLoader(new URL[] { new File(libraryPath).toURL() });
				implementation = classLoader.loadClass(className).newInstance();
				logger.debug("Success to load design time library");
			} catch (Exception e) {
				logger.error("Error loading design time library. ", e);
			}
		}
		
		if(null == implementation) {
			implementation = Class.forName(className).newInstance();
		}
		
		if(implementation instanceof oz.udd.ILoggerRef) {
			((oz.udd.ILoggerRef)implementation).setLogger(logger);
		}
		// Throws ClassCastException here if the loaded class does not implement IDelegate.
		this.delegate = (oz.udd.IDelegate)implementation;
	}
	
	public void init(String dataStore) throws Exception {
		delegate.init(dataStore);
	}
	
	public void close() {
		delegate.close();
	}
	
	public String insert(oz.framework.dac.OZDACItem model, Dictionary ozParam) throws Exception {
		return delegate.insert(model, ozParam);
	}
	
	public String update(oz.framework.dac.OZDACItem model, Dictionary ozParam) throws Exception {
		return delegate.update(model, ozParam);
	}
	
	public String delete(oz.framework.dac.OZDACItem model, Dictionary ozParam) throws Exception {
		return delegate.delete(model, ozParam);
	}
	
	public String commit() throws Exception {
		return delegate.commit();
	}
	
	public void rollback() throws Exception {
		delegate.rollback();
	}
}
