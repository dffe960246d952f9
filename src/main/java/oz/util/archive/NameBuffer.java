/*
 * Holds a name in a fixed 260-char array, with its length, start and flags.
 */
package oz.util.archive;

class NameBuffer
{
	int start;
	char[] name = new char[260];
	int nameLength;
	int flags;

	public NameBuffer()
	{
	}
}
