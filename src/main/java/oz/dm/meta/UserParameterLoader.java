package oz.dm.meta;

import java.io.InputStream;

import oz.dm.OZBindException;
import oz.dm.Parameter;

/** Reads the parameters that a report or data module definition declares. */
public interface UserParameterLoader {

	/**
	 * One Parameter for each declaration read from is.
	 */
	Parameter[] load(InputStream is) throws OZBindException;
}
