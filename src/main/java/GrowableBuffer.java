import java.io.ByteArrayOutputStream;

/**
 * In-memory sink whose bytes are read back without a copy.
 */
public final class GrowableBuffer extends ByteArrayOutputStream {

    // Holds the bytes in its first size() places.
    public byte[] buffer() {
        // The array is not copied. A later write can grow it into a new array, so fetch it again
        // after writing.
        return buf;
    }
}
