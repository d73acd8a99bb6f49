/*
 * Drives QRCodeScaner under Robolectric in two modes, chosen by the "flag" extra. "phone" pays the
 * friend passed as frd_id, and "scanner" first launches a barcode scan and pays whatever code
 * comes back. Each test opens the screen, types an amount and clicks pay, which opens a PIN
 * dialog; typing the PIN and clicking submit sends the transfer. The tests then check the toast,
 * balance_amou in preferences, the balances in the backend's user table and the pushes in its
 * outbox. Every test starts from a payer balance of 500, written before it runs.
 */
package com.ralvator.master.grandhouse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QRCodeScanerTest extends AppHarness {
    static final String ARUN = "AAUSQOMKIGEa", MEERA = "AANGIKMOQSLa";
    SharedPreferences pref;

    @Before
    public void seedPayer() {
        // The tests read and change balance_amou through this "ah_firebase" file; removing the key
        // here makes a newly opened screen refuse a payment of 1, so the screen takes its balance
        // from this file.
        pref = RuntimeEnvironment.getApplication().getSharedPreferences("ah_firebase", 0);
        // commit() writes synchronously, unlike apply(), so the balance is in place before any
        // screen is opened.
        arunSession().putString("balance_amou", "500").commit();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are filled in and,
     * in scanner mode, the scan has already been started when this returns.
     */
    QRCodeScaner open(String flag) {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), QRCodeScaner.class).putExtra("flag", flag)
                .putExtra("frd_id", MEERA).putExtra("frd_name", "nehmfhra");
        return Robolectric.buildActivity(QRCodeScaner.class, in).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when the click opened no dialog, since Robolectric clears the latest dialog
     * between tests; the checks on refused amounts rely on that.
     */
    static AlertDialog pay(QRCodeScaner a, String amount) {
        ((EditText) a.findViewById(R.id.amount_in)).setText(amount);
        a.findViewById(R.id.pay_but).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The PIN field and submit button belong to the dialog's own view tree, so they are looked up
     * on the dialog, not on the activity.
     */
    static void pin(AlertDialog d, String pin) {
        ((EditText) d.findViewById(R.id.pas_in)).setText(pin);
        d.findViewById(R.id.rlog_subm).performClick();
    }

    /**
     * get(0) throws when no user row has that mobile, so a missing account fails the test instead
     * of yielding null.
     */
    String balance(String id) {
        return backend.query("SELECT u_balance FROM user WHERE u_mobile=?", id).get(0).get(0);
    }

    @Test
    public void rightPinPaysTheFriendAndNotifiesBoth() {
        QRCodeScaner a = open("phone");
        assertEquals(MEERA, text(a, R.id.hello));
        assertEquals("MEERA", text(a, R.id.ff_name));
        assertEquals("500", text(a, R.id.wallet_c_n));

        // Expected figures: the payer goes from 500 to 500 - 120 = 380, and MEERA ends at 220, so
        // MEERA held 100 before receiving 120.
        pin(pay(a, "120"), "1234");

        // The screen finishes only after a successful transfer, so the values below are checked
        // after that point.
        assertTrue(waitFor(a::isFinishing));
        assertEquals("380", ShadowToast.getTextOfLatestToast());
        assertEquals("380", pref.getString("balance_amou", null));
        assertEquals("380", balance(ARUN));
        assertEquals("220", balance(MEERA));
        List<String[]> out = new ArrayList<>();
        // takeOutbox empties the outbox on each call, so pushes are gathered into out across
        // polls; addAll returns false when a poll brings nothing, which skips the size check until
        // new pushes arrive.
        assertTrue(waitFor(() -> out.addAll(backend.takeOutbox()) && out.size() == 2));
        // The friend's credit push is expected first and the payer's transfer push second.
        assertArrayEquals(new String[]{"token-meera", "text", "Rs.120 credit from 9876543210"}, out.get(0));
        assertArrayEquals(new String[]{"token-arun", "text", "Rs.120 transfer to 9123456780"}, out.get(1));
    }

    @Test
    public void amountAndPinAreChecked() {
        QRCodeScaner a = open("phone");
        // A refused input is shown by turning the field's hint red, so the expected colour is read
        // from the app's own resources.
        int red = a.getResources().getColor(R.color.red);
        pay(a, "");
        assertEquals(red, ((EditText) a.findViewById(R.id.amount_in)).getCurrentHintTextColor());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // 501 is one more than the balance of 500, so it is refused before any dialog opens; the
        // next call with exactly 500 does open one, so an amount equal to the balance is allowed.
        pay(a, "501");
        assertEquals("Low Balance", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AlertDialog d = pay(a, "500");
        pin(d, "");
        assertEquals(red, ((EditText) d.findViewById(R.id.pas_in)).getCurrentHintTextColor());
        // A wrong PIN only raises a toast and leaves the dialog open for another try.
        pin(d, "5678");
        assertEquals("WRONG PASSWORD", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());

        // With balance_amou gone, even an amount of 1 counts as too much.
        pref.edit().remove("balance_amou").commit();
        pay(open("phone"), "1");
        assertEquals("Low Balance", ShadowToast.getTextOfLatestToast());
        // the server checks the PIN too: a stored PIN it doesn't know moves nothing
        pref.edit().putString("balance_amou", "500.50").putString("upin_pawd", "9999").commit();
        // 500 is within the stored 500.50 and the PIN matches upin_pawd, so only the server can
        // refuse this payment; one log under the tag "Error" shows that it did, and ARUN keeps
        // 500.
        pin(pay(open("phone"), "500"), "9999");
        assertTrue(waitFor(() -> ShadowLog.getLogsForTag("Error").size() == 1));
        assertEquals("500", balance(ARUN));
    }

    @Test
    public void scannerShowsTheScannedTextAndPaysTheScannedCode() {
        QRCodeScaner a = open("scanner");
        // The scan is started for a result as soon as the screen opens in scanner mode, aimed at
        // the zxing-android-embedded capture screen.
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

        // receiveResult pairs the result with that started intent, so the activity gets the
        // request code it used itself, and the scanned text appears in the hello view.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "hello world"));
        assertEquals("hello world", text(a, R.id.hello));

        // Calling onActivityResult directly with IntentIntegrator.REQUEST_CODE makes TESTUSER the
        // payee without starting another scan.
        a.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "TESTUSER"));
        pin(pay(a, "100"), "1234");
        assertTrue(waitFor(a::isFinishing));
        // TESTUSER ends at 100 after receiving 100, so it held 0 before.
        assertEquals("100", balance("TESTUSER"));
    }

    @Test
    public void cancelledScanGoesBackToMain() {
        QRCodeScaner a = open("scanner");
        // A cancelled scan may carry no data intent, so null is passed.
        a.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }
}
