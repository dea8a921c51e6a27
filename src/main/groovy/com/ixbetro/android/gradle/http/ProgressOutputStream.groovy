/*
 * Counts the bytes passed on to the wrapped stream and, after each write, reports how much of the
 * expected total has been sent as a percentage on the Gradle progress logger.
 */
package com.ixbetro.android.gradle.http

import org.gradle.internal.logging.progress.ProgressLogger

class ProgressOutputStream extends FilterOutputStream {

    private final ProgressLogger progressLogger
    private final double totalBytes
    private long transferredBytes

    ProgressOutputStream(OutputStream outputStream, ProgressLogger progressLogger, long totalBytes) {
        super(outputStream)
        this.progressLogger = progressLogger
        this.totalBytes = totalBytes
    }

    @Override
    void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len)
        transferredBytes += len
        progressLogger.progress("${currentProgress}% uploaded")
    }

    @Override
    void write(int b) throws IOException {
        out.write(b)
        transferredBytes++
        progressLogger.progress("${currentProgress}% uploaded")
    }

    private int getCurrentProgress() {
        // The int return type truncates the fraction, so 512 of 2048 bytes reports 25, and 1000 of
        // 3000 reports 33.
        return transferredBytes * 100 / totalBytes
    }
}
