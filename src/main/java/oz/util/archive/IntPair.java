package oz.util.archive;

class IntPair
{
	/**
	 * Offset and length are kept as a pair.
	 */
	int offset;
	int length;
}
