package dev.melvinor.agent.commons;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.reactivestreams.Publisher;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.http.server.reactive.ServerHttpResponseDecorator;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Response that keeps a copy of the body the handler writes. The client gets the body unchanged.
 */
public class ContentCachingResponseWrapper extends ServerHttpResponseDecorator {

    private final ByteArrayOutputStream cachedBody = new ByteArrayOutputStream();

    public ContentCachingResponseWrapper(ServerHttpResponse delegate) {
        super(delegate);
    }

    @Override
    public Mono<Void> writeWith(Publisher<? extends DataBuffer> body) {
        // Each buffer is copied as the write consumes it. Only bodies written through writeWith
        // reach the cache.
        return super.writeWith(Flux.from(body).doOnNext(dataBuffer -> DataBufferCopier.copy(dataBuffer, cachedBody)));
    }

    /**
     * The part of the body written so far, as UTF-8.
     */
    public String getFullBody() {
        // Can be called before the write completes. It then returns only the bytes written so far.
        return new String(cachedBody.toByteArray(), StandardCharsets.UTF_8);
    }
}
