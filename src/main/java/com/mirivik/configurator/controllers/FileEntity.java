/*
 * An HTTP entity that streams a file in 4 KiB chunks and counts the bytes written, so another
 * thread can poll getProgress while the upload runs.
 */
package com.mirivik.configurator.controllers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * Sends a file as the body of a request and tells how much of it has been written.
 */
public class FileEntity extends AbstractHttpEntity {
    private final File file;
    /**
     * Volatile because writeTo updates it on the sending thread while getProgress reads it from
     * another.
     */
    private volatile long written = 0;

    public FileEntity(File file, String contentType) {
        this.file = file;
        setContentType(contentType);
    }

    public double getProgress() {
        long length = file.length();
        // An empty file reports 0 instead of dividing by zero; 8192 of 16384 bytes gives 0.5.
        return length == 0 ? 0 : (double) written / length;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public long getContentLength() {
        return file.length();
    }

    @Override
    public InputStream getContent() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public void writeTo(OutputStream outStream) throws IOException {
        // Reset so that a repeated send, which isRepeatable allows, counts from the start again.
        written = 0;
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                outStream.write(buffer, 0, n);
                written += n;
            }
            outStream.flush();
        }
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
