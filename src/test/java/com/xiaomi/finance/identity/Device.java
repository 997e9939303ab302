package com.xiaomi.finance.identity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.finance.common.net.Host;
import com.xiaomi.finance.common.util.ImageUtils;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The device's part for the screen tests and AppStart: the stub server the Host setting points
 * at, the signed-in account, the camera app, and waiting for the app's background work.
 */
public final class Device {
    public static final String USER = "10001";
    public static final String NAME = "Zhang San";

    private Device() {
    }

    /** Starts the stub server on a free port and points the app's Host setting at it. */
    public static StubServer startServer() throws IOException {
        StubServer server = new StubServer(0, NAME);
        System.setProperty(Host.PROPERTY_HOST, server.baseUrl());
        return server;
    }

    /** Holds the signed-in com.xiaomi account with a token of the form serviceToken,security. */
    public static void signIn() {
        Account account = new Account(USER, "com.xiaomi");
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(am).addAccount(account);
        am.setAuthToken(account, "identity-api", "serviceToken,security");
    }

    public static void grant(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
    }

    /** Idles the main looper until the condition holds, giving background requests time. */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits for the next activity the app starts for a result. */
    public static Intent nextStarted(Activity activity) {
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    public static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(160, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return ImageUtils.bmpToByteArray(bitmap, 90);
    }

    /** Plays the camera app: writes the photo to the EXTRA_OUTPUT Uri and returns RESULT_OK. */
    public static void takePhoto(Activity activity, Intent capture, byte[] photo) throws IOException {
        assertTrue(MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.getAction()));
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(photo);
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** The texts of the shown text views and buttons, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
