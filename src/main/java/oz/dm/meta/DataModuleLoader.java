package oz.dm.meta;

import java.io.InputStream;

import com.ralreto.file.OZInvalidPasswordException;

import oz.dm.OZBindException;
import oz.util.OZAttributeList;

/** Reads a data module definition (.odi) into its components. */
public interface DataModuleLoader {

	/**
	 * Fails with OZBindException or OZInvalidPasswordException, and then returns no module.
	 */
	OZDataModule getDataModule(InputStream is, boolean createObjStream)
			throws OZBindException, OZInvalidPasswordException;

	void setQDAttributeList(OZAttributeList list);
}
