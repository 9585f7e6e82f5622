package dev.melvinor.agent.commons;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.springframework.core.io.buffer.DataBuffer;

/**
 * Shared by the request and response wrappers.
 */
final class DataBufferCopier {

    private DataBufferCopier() {}

    /**
     * Appends the buffer's readable bytes to the stream without moving the buffer's read position.
     */
    static void copy(DataBuffer dataBuffer, ByteArrayOutputStream stream) {
        ByteBuffer byteBuffer = dataBuffer.asByteBuffer();
        // remaining() counts the readable bytes. A buffer with 5 readable bytes adds exactly 5
        // bytes to the stream.
        byte[] bytes = new byte[byteBuffer.remaining()];
        byteBuffer.get(bytes);
        stream.write(bytes, 0, bytes.length);
    }
}
