package oz.udd;

import java.util.Hashtable;

/** A delegate that is given the data module's parameters. */
public interface IParameterRef {

	void setParameter(Hashtable parameters);
}
