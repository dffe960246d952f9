package oz.util.archive;

class IntPair
{
	/**
	 * The header of a project archive: its length and its number of entries.
	 */
	int headerLength;
	int entryCount;
}
