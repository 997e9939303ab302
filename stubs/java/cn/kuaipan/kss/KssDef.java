// Stands in for the KSS transfer SDK's KssDef: the network classes and the result of a transfer.
package cn.kuaipan.kss;

public class KssDef {
    public enum NetState {
        MN2G, MN3G, MN4G, UNKNOWN
    }

    public enum KssAPIResult {
        OK, Error
    }

    /** Told how many bytes of a transfer are done. */
    public interface OnUpDownload {
        void onProgress(long current, long total);
    }
}
