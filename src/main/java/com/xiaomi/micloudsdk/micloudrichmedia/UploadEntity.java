package com.xiaomi.micloudsdk.micloudrichmedia;

import java.io.IOException;

/**
 * Something to upload in chunks. mOffset is how far its data has been read and is shared by the
 * chunk requests; the temp id and hosting server tie the chunks of one upload together.
 */
public abstract class UploadEntity {
    private final String mType;
    private final String mExt;
    /** SHA-1 of the whole data in hex, set by the subclass. */
    protected String mHexDigest;
    int mOffset;
    String mTempId;
    String mHostingServer;

    public UploadEntity(String type, String ext) {
        mType = type;
        mExt = ext;
    }

    public String getType() {
        return mType;
    }

    public String getExt() {
        return mExt;
    }

    public String getHexDigest() {
        return mHexDigest;
    }

    public String getTempId() {
        return mTempId;
    }

    public void setTempId(String tempId) {
        mTempId = tempId;
    }

    public String getHostingServer() {
        return mHostingServer;
    }

    public void setHostingServer(String hostingServer) {
        mHostingServer = hostingServer;
    }

    public int getOffset() {
        return mOffset;
    }

    /** Starts the data over, as the server asks when it lost the upload. */
    void resetOffset() {
        mOffset = 0;
    }

    boolean isFirstChunk() {
        return mOffset == 0;
    }

    /** True when a chunk of chunkSize bytes from the offset reaches the end of the data. */
    boolean isLastChunk(int chunkSize) throws IOException {
        return mOffset + chunkSize >= getLength();
    }

    abstract int getLength() throws IOException;

    /** At most length bytes from the offset, which moves past them; null at the end. */
    abstract byte[] getData(int length) throws IOException;

    void open() throws IOException {
    }

    void close() throws IOException {
    }
}
