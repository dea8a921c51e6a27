/*
 * Wraps an HTTP entity so that writing its body goes through a ProgressOutputStream built from the
 * progress logger and the entity's content length.
 */
package com.ixbetro.android.gradle.http

import org.apache.http.HttpEntity
import org.apache.http.entity.HttpEntityWrapper
import org.gradle.internal.logging.progress.ProgressLogger

class ProgressHttpEntity extends HttpEntityWrapper {

    private final ProgressLogger progressLogger

    ProgressHttpEntity(HttpEntity wrapped, ProgressLogger progressLogger) {
        super(wrapped)
        this.progressLogger = progressLogger
    }

    @Override
    void writeTo(OutputStream out) throws IOException {
        // Reuses a stream that is already a ProgressOutputStream instead of stacking a second one
        // on it.
        if (out instanceof ProgressOutputStream) {
            wrappedEntity.writeTo(out)
        } else {
            wrappedEntity.writeTo(new ProgressOutputStream(out, progressLogger, contentLength))
        }
    }
}
