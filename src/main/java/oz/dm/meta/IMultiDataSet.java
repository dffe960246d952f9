package oz.dm.meta;

/**
 * A data set that shares one statement with the other sets of its group: the host (index 0)
 * runs it and each set takes the result set of its own index.
 */
public interface IMultiDataSet {

	String getGroupName();

	/**
	 * The group sorts its sets by getIndex when they are added, so the index must be final before
	 * that.
	 */
	void setGroup(OZMultiDataSetGroup group);

	/** Position in the group; 0 is the host. */
	int getIndex();
}
