package com.xiaomi.micloudsdk.micloudrichmedia;

/**
 * A request about one upload entity, posted.
 */
abstract class UploadRequest extends Request {
    protected final UploadEntity mFile;

    UploadRequest(UploadEntity file) {
        mFile = file;
    }

    @Override
    protected String getHttpMethod() {
        return "POST";
    }
}
