/*
 * Package-private holder with one public, mutable byte array field, null until assigned.
 */
package oz.client.bytes;

class ByteData {

	public byte[] bytes;

}
