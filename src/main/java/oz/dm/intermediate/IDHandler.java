package oz.dm.intermediate;

/**
 * Hands out the ids of a data module's set groups. A group id occupies the top byte, so the
 * sets of a group are numbered by adding to it and a set's group is its id & 0xff000000.
 */
public class IDHandler {

	private static final int GROUP_UNIT = 0x01000000;

	/**
	 * Ids are unique only within one handler, which counts up from 0.
	 */
	private int next = 0;

	/** The next group id: 0, 0x01000000, 0x02000000... (the parameter set, first of a module, has 0) */
	public int GetSetGrpID() {
		int id = next;
		// After 256 groups next overflows to 0, so the 257th id repeats the first.
		next += GROUP_UNIT;
		return id;
	}
}
