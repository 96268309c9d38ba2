/*
 * ByteArrayOutputStream that hands out its backing array without copying.
 */
import java.io.ByteArrayOutputStream;

final class ByteSink extends ByteArrayOutputStream {

    public ByteSink(int size) {
        super(size);
    }

    /**
     * Bytes past size() are unused capacity.
     */
    public final byte[] buffer() {
        return buf;
    }
}
