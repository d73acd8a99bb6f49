/*
 * Shared setup for Robolectric tests of the app. Before each test it starts a BackendStandIn and
 * routes the app's plain HTTP traffic to it through the JVM proxy properties. It also points
 * external storage at /sdcard, and it stops the backend after each test. The static helpers seed
 * the login session and the database, and drive the main looper until a condition holds. They also
 * feed a push message to the messaging service, read QR bitmaps back with ZXing, and catch the
 * next activity started.
 */
package com.ralvator.master.grandhouse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import backend.BackendStandIn;

/** Each test gets a fresh backend stand-in, reached through the JVM's proxy setting, and /sdcard as external storage. */
public abstract class AppHarness {
    protected BackendStandIn backend;

    @Before
    public void startBackend() {
        backend = BackendStandIn.start(0);
        // With http.proxyHost set, requests to the fixed script addresses in the app reach the
        // local backend without any change to the app.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The port is read back from the started backend, so the proxy always targets the port it
        // actually opened.
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        ShadowEnvironment.setExternalStorageDirectory(new File("/sdcard").toPath());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper, 100 ms of app time a turn, until the condition holds (10 s of real time at most). */
    public static boolean waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, while each turn advances 100 ms of looper time. A
        // condition waiting on a 2 s posted delay is therefore met after about 20 turns.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // The short real sleep gives background threads, such as network callbacks, time
                // to finish between turns.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait and reports failure.
                return false;
            }
        }
        return false;
    }

    /** The session that login stores for seed user Arun (9876543210); the caller commits it. */
    public static SharedPreferences.Editor arunSession() {
        // Mode 0 is MODE_PRIVATE. The editor is returned uncommitted so callers can add keys
        // first, as FirmSelectionTest does with cf_position.
        return RuntimeEnvironment.getApplication().getSharedPreferences("ah_firebase", 0).edit()
                .putString("user_id", "AAUSQOMKIGEa").putString("upin_pawd", "1234").putString("p_id", "P2").putString("san", "OK");
    }

    /** MainActivity as Arun opens it after login, with no firm stored. */
    public static ActivityController<MainActivity> main() {
        arunSession().commit();
        // all_firm_table is created empty so MainActivity finds no stored firm. The statement has
        // no IF NOT EXISTS, so a second call in the same test throws.
        RuntimeEnvironment.getApplication().openOrCreateDatabase("ContactSaveDB", 0, null)
                .execSQL("CREATE TABLE all_firm_table(ff_id VARCHAR, ff_name VARCHAR, ff_type VARCHAR, ff_select VARCHAR)");
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Hands a pushed message to the app's messaging service. */
    public static void push(String title, String message) {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("message", message);
        // The service is created through Robolectric so its Context methods work, and then
        // onMessageReceived is called on it directly.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    /** The text of a QR code bitmap, read with ZXing. */
    public static String decodeQr(Bitmap b) throws Exception {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    /** Waits for the next activity that this one starts. */
    public static Intent nextStarted(Activity activity) {
        final Intent[] next = new Intent[1];
        // The lambda stores each polled intent in the array, so the caller gets the first started
        // activity found, or null after the 10 s timeout.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
