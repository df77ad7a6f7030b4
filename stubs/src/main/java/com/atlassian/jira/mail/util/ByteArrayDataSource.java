// Stand-in for Jira's ByteArrayDataSource (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.mail.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/** The content of a stream read into memory, for a mail body part. */
public class ByteArrayDataSource implements DataSource {
    private final byte[] data;
    private final String type;

    public ByteArrayDataSource(InputStream is, String type) throws IOException {
        this.data = is.readAllBytes();
        this.type = type;
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(data);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        throw new IOException("A ByteArrayDataSource is read-only");
    }

    @Override
    public String getContentType() {
        return type;
    }

    @Override
    public String getName() {
        return "ByteArrayDataSource";
    }
}
