// Stands in for the support library's android.support.v13.app.FragmentCompat (not served by the
// registry): runtime permission requests from a framework Fragment.
package android.support.v13.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public class FragmentCompat {
    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * From API 23 the framework fragment asks the user. Before it, permissions are granted at
     * install, so the held state is reported to the fragment on the main thread.
     */
    public static void requestPermissions(final Fragment fragment, final String[] permissions,
            final int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragment.requestPermissions(permissions, requestCode);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = fragment.getActivity();
                    PackageManager packageManager = activity.getPackageManager();
                    int[] grantResults = new int[permissions.length];
                    for (int i = 0; i < permissions.length; i++) {
                        grantResults[i] = packageManager.checkPermission(permissions[i],
                                activity.getPackageName());
                    }
                    ((OnRequestPermissionsResultCallback) fragment).onRequestPermissionsResult(
                            requestCode, permissions, grantResults);
                }
            });
        }
    }
}
