/*
 * Drives registration, login and the stored session through Robolectric activities against the
 * test backend, checking which screens start, which toasts appear, what lands in shared
 * preferences and what lands in backend rows. The helpers at the bottom build a fresh RegActivity
 * or SplashNewActivity for every attempt, fill its fields and click, so each call is one
 * independent submission. Users are keyed in the backend by the phone encoded through Model with
 * an "AA" prefix, which id() reproduces. The last test follows a messaging token from the service
 * into preferences and then into the next login's request.
 */
package com.ralvator.master.grandhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppHarness {

    @Test
    public void registrationStoresTheEncodedUserAndOpensTheLogin() {
        // An empty name must colour only the name hint red and stop the submission: neither a
        // screen start nor a toast may appear while waiting.
        RegActivity reg = register("", "9000000001", "pw");
        int red = ContextCompat.getColor(reg, R.color.red);
        assertEquals(red, reg.name.getCurrentHintTextColor());
        assertNotEquals(red, reg.phone.getCurrentHintTextColor());
        assertFalse(waitFor(() -> shadowOf(reg).getNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null));

        // Filling the name on the same activity and clicking again shows that a rejected form can
        // be resubmitted without rebuilding it.
        reg.name.setText("Ravi");
        reg.reg_but.performClick();

        assertEquals(SplashNewActivity.class.getName(), started(reg));
        // The backend stores the name encoded and the password as typed, under the encoded phone
        // id.
        assertEquals(List.of(List.of(name("Ravi"), "pw")),
                backend.query("SELECT u_name, u_password FROM user WHERE u_mobile=?", id("9000000001")));
    }

    @Test
    public void aSeedUserLogsInAndTheStoredSessionOpensTheMainScreen() {
        SplashNewActivity login = login("9876543210", "1234");
        assertEquals(AllFirmsNewActivity.class.getName(), started(login));
        SharedPreferences session = login.getSharedPreferences("ah_firebase", 0);
        // p_id arrives only after the login answer, so it is polled; the other keys are read once
        // it is there.
        assertTrue(waitFor(() -> "P2".equals(session.getString("p_id", null))));
        assertEquals("AAUSQOMKIGEa", session.getString("user_id", null));
        assertEquals("1234", session.getString("upin_pawd", null));
        assertEquals("OK", session.getString("san", null));

        // A fresh splash screen that finds the saved session skips the form and goes straight to
        // MainActivity.
        assertEquals(MainActivity.class.getName(), started(Robolectric.buildActivity(SplashNewActivity.class).setup().get()));
    }

    @Test
    public void loginShakesOnEmptyFieldsAndToastsTheServersAnswer() throws Exception {
        // With both fields empty, both inputs shake with the same animation1 object.
        SplashNewActivity login = login("", "");
        assertSame(login.animation1, login.but.getAnimation());
        assertSame(login.animation1, login.but1.getAnimation());
        // Animations are cleared so the next check can tell which input shakes again: with only
        // the phone filled, only the password input gets animation1 and no answer is toasted.
        login.but.clearAnimation();
        login.but1.clearAnimation();
        login.un.setText("9876543210");
        login.but2.performClick();
        assertNotSame(login.animation1, login.but.getAnimation());
        assertSame(login.animation1, login.but1.getAnimation());
        assertFalse(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));

        // Each login() builds a new splash screen, so these toasts come from separate requests: an
        // unknown phone and a wrong password get distinct server answers.
        login("9000000000", "1234");
        toast("USERNAME ERROR");
        login("9876543210", "0000");
        toast("PASSWORD ERROR");
        login.reg.performClick();
        assertEquals(RegActivity.class.getName(), started(login));

        // With the backend down the request fails, and the connection error is toasted.
        backend.stop();
        login("9876543210", "1234");
        toast("Internet Connection failed");

        // A one-element array lets the handler below read a body that the test changes between
        // logins.
        String[] answer = {"2"};
        HttpServer answer2 = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        answer2.createContext("/", e -> {
            // A length of -1 tells HttpServer there is no body, so the empty answer sends headers
            // only.
            e.sendResponseHeaders(200, answer[0].isEmpty() ? -1 : answer[0].length());
            e.getResponseBody().write(answer[0].getBytes());
            e.close();
        });
        answer2.start();
        // Pointing the HTTP proxy port at this server sends the app's requests here instead of to
        // the backend.
        System.setProperty("http.proxyPort", String.valueOf(answer2.getAddress().getPort()));
        login("9876543210", "1234");
        // An unexpected body such as "2" gets the generic error toast, while an empty body instead
        // starts the shake animation again.
        toast("ALL ERROR");
        answer[0] = "";
        SplashNewActivity empty = login("9876543210", "1234");
        assertTrue(waitFor(empty.animation1::hasStarted));
        // Stopped without waiting for open exchanges, so the server does not outlive the test.
        answer2.stop(0);
    }

    @Test
    public void aNewTokenIsStoredAndSentWithTheNextLoginSoTheUserCanBeValidated() throws Exception {
        started(register("Ravi", "9000000002", "pw"));
        // Before any token has been sent for the new user, validation answers "NO TOKEN".
        assertEquals("NO TOKEN", validate(id("9000000002")));
        Set<String> topics = FirebaseMessaging.getInstance().getTopics();
        // The topic set is cleared so the wait below sees only the subscription that the new token
        // triggers.
        topics.clear();
        ActivityController<MainActivity> main = main();
        ((ViewPager) main.get().findViewById(R.id.viewpager)).setCurrentItem(1);
        // A token arriving while the main screen is open subscribes to "global", and a push then
        // lands as one row in the Msg tab list.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-arun");
        assertTrue(waitFor(() -> topics.contains("global")));
        push("text", "Hello");
        RecyclerView list = main.get().findViewById(R.id.recyclerview1);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1));
        main.pause();
        // Cleared again so the second subscription is observed on its own.
        topics.clear();

        Robolectric.buildActivity(SplashNewActivity.class).setup();
        // With only the splash screen up, the new token is saved under regId for the next login to
        // send.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-ravi");
        assertTrue(waitFor(() -> topics.contains("global")));
        assertEquals("token-ravi", RuntimeEnvironment.getApplication().getSharedPreferences("ah_firebase", 0).getString("regId", null));
        started(login("9000000002", "pw"));
        // After that login the backend holds a token for the user, so validation returns the
        // user's encoded name.
        assertEquals(name("Ravi"), validate(id("9000000002")));
    }

    private static RegActivity register(String name, String phone, String pwd) {
        RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
        reg.name.setText(name);
        reg.phone.setText(phone);
        reg.pwd.setText(pwd);
        reg.reg_but.performClick();
        return reg;
    }

    private static SplashNewActivity login(String phone, String pwd) {
        SplashNewActivity login = Robolectric.buildActivity(SplashNewActivity.class).setup().get();
        // Clearing the queue of started activities makes started() report only what this
        // submission opens.
        shadowOf(login).clearNextStartedActivities();
        login.un.setText(phone);
        login.pwd.setText(pwd);
        login.but2.performClick();
        return login;
    }

    private static String started(Activity activity) {
        // Takes the next started intent for the activity and returns its target class name.
        return nextStarted(activity).getComponent().getClassName();
    }

    private static void toast(String text) {
        // The expected text doubles as the failure message, so a timeout names the toast that
        // never appeared.
        assertTrue(text, waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    private static String id(String phone) {
        Model m = new Model();
        m.encoding_phone(phone);
        // The "AA" prefix plus the encoded phone matches the user ids stored in the backend and in
        // the session.
        return "AA" + m.getEncoded_phone_result();
    }

    private static String name(String name) {
        Model m = new Model();
        m.encoding_name(name);
        return m.getEncoded_name_result();
    }

    private static String validate(String phoneCode) throws Exception {
        // Posts phone_code form-encoded to the backend's validation script and returns the raw
        // response body.
        HttpURLConnection c = (HttpURLConnection) new URL("http://www.backend.example/domino_new/php/phone_number_validation.php").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("phone_code=" + URLEncoder.encode(phoneCode, "UTF-8")).getBytes());
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }
}
