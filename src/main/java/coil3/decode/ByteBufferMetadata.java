/*
 * Carries a ByteBuffer as ImageSource metadata; the buffer is stored by reference, so its position
 * and contents stay shared with whoever passed it in.
 */
package coil3.decode;

import java.nio.ByteBuffer;

public final class ByteBufferMetadata extends ImageSource.Metadata {
    public final ByteBuffer byteBuffer;

    public ByteBufferMetadata(ByteBuffer byteBuffer) {
        super();
        this.byteBuffer = byteBuffer;
    }

    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }
}
