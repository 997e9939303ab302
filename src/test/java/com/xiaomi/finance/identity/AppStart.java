/*
 * Launches the app the way a device would and records each screen it reaches. start brings up the
 * stub server and the account, then hands the launch intent to run. run settles the main looper
 * and collects the activities started for a result. It answers permission requests in place and
 * runs an in-app child recursively, passing the child's result back to its parent. show and save
 * print texts and write numbered PNGs. mCount, mToast and mDialog carry across the whole chain, so
 * file numbers keep rising and each toast or dialog is reported once.
 */
package com.xiaomi.finance.identity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.xiaomi.finance.identity.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * Starts the app (not a test; not in the default run):
 *   mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
 *       -Duri='identity://verify?partnerId=P1&isBind=true'
 * It starts the stub server, points the Host setting at it and launches MainActivity with the
 * data URI. It does the device's part only: it grants the permissions the app asks for, holds the
 * signed-in com.xiaomi account and starts each activity the app starts. Each screen is printed
 * with its visible texts and saved as a PNG in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    /**
     * The platform's runtime permission request intent, along with its extras for the permission
     * names and the per-name results.
     */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS =
            "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /**
     * The build.dir property chooses the output root and defaults to "target".
     */
    private final File mScreens = new File(System.getProperty("build.dir", "target"), "screens");
    private int mCount;
    private Toast mToast;
    private Dialog mDialog;

    @Test
    public void start() throws Exception {
        StubServer server = Device.startServer();
        System.out.println("stub server on " + server.baseUrl());
        Device.signIn();
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        String uri = System.getProperty("uri");
        // With no uri property, MainActivity starts from a plain launch intent.
        if (uri != null && !uri.isEmpty()) {
            launch.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
        }
        mScreens.mkdirs();
        run(MainActivity.class, launch);
        server.stop();
    }

    /** Runs an activity until it waits for the user or ends, starting what it starts. */
    private Activity run(Class<? extends Activity> type, Intent intent) throws Exception {
        // setup takes the activity through create, start and resume before the first settle.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Activity activity = controller.get();
        while (true) {
            settle();
            List<Intent> started = new ArrayList<>();
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                started.add(0, next.intent); // the most recent comes first
            }
            Intent child = null;
            // Only one in-app intent is followed; if several appear, the last one in the list
            // wins.
            for (Intent request : started) {
                if (REQUEST_PERMISSIONS.equals(request.getAction())) {
                    grant(activity, request);
                } else if (request.getComponent() != null && request.getComponent()
                        .getPackageName().equals(activity.getPackageName())) {
                    child = request;
                } else {
                    System.out.println("   started outside the app: " + request);
                }
            }
            // Only permission requests or outside starts were handled; their results may make the
            // activity start more activities, so the loop settles again before showing.
            if (child == null && !started.isEmpty()) {
                continue;
            }
            show(activity);
            // Nothing was started, so the activity is waiting for the user or has ended, and the
            // chain stops here.
            if (child == null) {
                return activity;
            }
            // The parent is paused, as the platform would do, while the child runs in front of it.
            controller.pause();
            Activity done = run(Class.forName(child.getComponent().getClassName())
                    .asSubclass(Activity.class), child);
            // A child still open is waiting for the user, so run returns without resuming the
            // parent.
            if (!done.isFinishing()) {
                return activity;
            }
            // Delivers the finished child's code and data to the parent's onActivityResult.
            shadowOf(activity).receiveResult(child, shadowOf(done).getResultCode(),
                    shadowOf(done).getResultIntent());
            // The parent may finish in response to the result; in that case it is not resumed, and
            // the next loop shows it as finished.
            if (!activity.isFinishing()) {
                controller.resume();
            }
        }
    }

    /** The user allows what the app asks for. */
    private static void grant(Activity activity, Intent request) {
        String[] names = request.getStringArrayExtra(PERMISSION_NAMES);
        Device.grant(names);
        System.out.println("   granted " + Arrays.toString(names));
        // A new int array is all zeros, so every requested name is reported as granted.
        Intent answer = new Intent().putExtra(PERMISSION_NAMES, names)
                .putExtra(PERMISSION_RESULTS, new int[names.length]); // 0 = PERMISSION_GRANTED
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
    }

    /** Idles the main looper for two seconds while background work finishes. */
    private static void settle() throws InterruptedException {
        // The sleep between idles lets background threads finish and post their work to the main
        // looper.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name + (activity.isFinishing()
                ? " (finished, result " + shadowOf(activity).getResultCode() + ")" : ""));
        // Toasts are compared by identity, so one that is still the latest is not printed again.
        if (ShadowToast.getLatestToast() != mToast) {
            mToast = ShadowToast.getLatestToast();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        // A finished activity is printed with its result code but not saved as an image.
        if (activity.isFinishing()) {
            return;
        }
        save(name, activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Saves a dialog only when it is new and still showing, using the "-dialog" suffix.
        if (dialog != null && dialog != mDialog && dialog.isShowing()) {
            mDialog = dialog;
            save(name + "-dialog", dialog.getWindow().getDecorView());
        }
    }

    private void save(String name, View view) throws Exception {
        for (String text : Device.texts(view)) {
            System.out.println("   \"" + text + "\"");
        }
        // A view that was never laid out is given the display size. Under w360dp-h640dp-xhdpi, a
        // density of 2 gives 720 by 1280 pixels.
        if (view.getWidth() == 0) {
            DisplayMetrics metrics = view.getResources().getDisplayMetrics();
            view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The counter rises across every save, so the third image of MainActivity would be
        // "03-MainActivity.png".
        File file = new File(mScreens, String.format("%02d-%s.png", ++mCount, name));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }
}
