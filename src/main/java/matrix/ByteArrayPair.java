/*
 * Immutable holder that pairs two byte arrays, exposed as public final fields.
 */
package matrix;

public final class ByteArrayPair {
    public final byte[] first;
    public final byte[] second;
    public ByteArrayPair(byte[] first, byte[] second) {
        this.first = first;
        this.second = second;
    }
}
