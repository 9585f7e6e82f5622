package dev.melvinor.agent.commons;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpRequestDecorator;

import reactor.core.publisher.Flux;

/**
 * Request that keeps a copy of its body as the handler reads it. The handler gets the body
 * unchanged.
 */
public class ContentCachingRequestWrapper extends ServerHttpRequestDecorator {

    private final ByteArrayOutputStream cachedBody = new ByteArrayOutputStream();

    public ContentCachingRequestWrapper(ServerHttpRequest delegate) {
        super(delegate);
    }

    @Override
    public Flux<DataBuffer> getBody() {
        // Bytes are copied only as the handler reads them. A handler that never reads the body
        // leaves the cache empty.
        return super.getBody().doOnNext(dataBuffer -> DataBufferCopier.copy(dataBuffer, cachedBody));
    }

    /**
     * The part of the body read so far, as UTF-8.
     */
    public String getFullBody() {
        // Decoding once over all bytes keeps a multi-byte character whole even when two buffers
        // split it.
        return new String(cachedBody.toByteArray(), StandardCharsets.UTF_8);
    }
}
