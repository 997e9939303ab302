/*
 * UI helpers: one swaps the fragment in the activity's root content container, the other shows a
 * short toast.
 */
package com.xiaomi.finance.identity.util;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.widget.Toast;

public class UiUtils {

    private UiUtils() {
    }

    /**
     * Puts the fragment into the activity's content view in place of what is there.
     */
    public static void replaceFragment(Activity activity, Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, fragment);
        // With the back stack, Back undoes the replace and shows the previous fragment again.
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // commit runs asynchronously and throws IllegalStateException once the activity has saved
        // its state.
        transaction.commit();
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
