// Stands in for the phone framework's miui.R: the id of the hybrid web view.
package miui;

public final class R {
    public static final class id {
        public static final int hybrid_view = 0x0c0b0001;
    }
}
