package com.xiaomi.micloudsdk.micloudrichmedia;

import cn.kuaipan.kss.KssDef;

/**
 * The outcome of a download to a file.
 */
public class MicloudDownload {
    public enum Result {
        OK, Error, Unsupported
    }

    static Result getResult(KssDef.KssAPIResult result) {
        return result == KssDef.KssAPIResult.OK ? Result.OK : Result.Error;
    }
}
