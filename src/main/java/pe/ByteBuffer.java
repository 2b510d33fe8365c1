/*
 * Collects bytes one at a time in an array that doubles when full, and getByteArray hands back a
 * copy holding only the added bytes.
 */
package pe;

/**
 * A byte array that grows as bytes are added.
 */
public class ByteBuffer {
	private byte[] bytes = new byte[1024];
	private int length = 0;

	public void addByte(byte b) {
		if (length == bytes.length) {
			// Capacity grows 1024, 2048, 4096, so appends stay cheap.
			byte[] larger = new byte[bytes.length * 2];
			System.arraycopy(bytes, 0, larger, 0, length);
			bytes = larger;
		}
		bytes[length++] = b;
	}

	public byte[] getByteArray() {
		byte[] result = new byte[length];
		System.arraycopy(bytes, 0, result, 0, length);
		return result;
	}
}
