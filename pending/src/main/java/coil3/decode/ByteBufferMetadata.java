package coil3.decode;

import java.nio.ByteBuffer;

import kotlin.uuid.UuidKt;

/**
 * Metadata for an image source held in a ByteBuffer; the buffer reference is stored, so its
 * position and contents stay shared with the caller.
 */
public final class ByteBufferMetadata extends UuidKt {
    public final ByteBuffer byteBuffer;

    public ByteBufferMetadata(ByteBuffer byteBuffer) {
        super(10);
        this.byteBuffer = byteBuffer;
    }
}
