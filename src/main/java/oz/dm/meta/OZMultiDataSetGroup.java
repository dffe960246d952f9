package oz.dm.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * The data sets of a data module that read the result sets of one statement, kept in the order
 * of their index; the first is the host that runs the statement.
 */
public class OZMultiDataSetGroup {

	private final String name;

	private final List dataSets = new ArrayList();

	private boolean activated = false;

	public OZMultiDataSetGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Adds a set at the place of its index. */
	public void add(IMultiDataSet set) {
		int pos = dataSets.size();
		// Walks back past sets with a larger index, so equal indexes keep their adding order: with
		// 0 and 2 present, adding 1 gives 0, 1, 2.
		while (pos > 0 && ((IMultiDataSet) dataSets.get(pos - 1)).getIndex() > set.getIndex())
			pos--;
		dataSets.add(pos, set);
	}

	public List getDataSets() {
		// The live list, not a copy; adding through it skips the ordering that add keeps.
		return dataSets;
	}

	/** The set that runs the statement, or null when the group has none yet. */
	public OZDataSet getHostDataSet() {
		// The host is whatever sorts first, which is index 0 or the lowest index present.
		return dataSets.isEmpty() ? null : (OZDataSet) dataSets.get(0);
	}

	public boolean isLastDataSet(int index) {
		// False for an empty group.
		return !dataSets.isEmpty()
				&& ((IMultiDataSet) dataSets.get(dataSets.size() - 1)).getIndex() == index;
	}

	/** Whether the host's statement is open. */
	public boolean IsActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}
}
