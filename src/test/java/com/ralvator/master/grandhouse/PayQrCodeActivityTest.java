/*
 * Feeds scanned codes into PayQrCodeActivity and checks its three outcomes. A valid friend code
 * opens QRCodeScaner for that friend, a malformed code shows an "Invalid QR Code" dialog leading
 * back to MainActivity, and a well-formed code for nobody toasts and re-arms the scanner. Codes
 * take either the "ZZ" form that Model.qrcode_gen draws or a "ZZZ" form with a prehead whose
 * digits enter the checksum. scan() mimics the scanner by dropping its handler before handing the
 * result over, so scansAgain() is true only when the activity registers itself again.
 */
package com.ralvator.master.grandhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

@RunWith(RobolectricTestRunner.class)
public class PayQrCodeActivityTest extends AppHarness {
    /**
     * The friend's user id, the same encoded phone the main screen tests pay to.
     */
    static final String MEERA = "AANGIKMOQSLa";

    static String friendCode() throws Exception {
        Model m = new Model();
        m.qrcode_gen(MEERA);
        // Decoding the generated bitmap yields the same string that the friend's screen shows.
        return decodeQr(m.getQrcode_bit());
    }

    static ZXingScannerView scanner(PayQrCodeActivity a) {
        // The scanner view is the first child of the activity's content view.
        return (ZXingScannerView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Hands a scanned code over as the scanner view does: it drops its result handler first. */
    static PayQrCodeActivity scan(String code) {
        PayQrCodeActivity a = Robolectric.buildActivity(PayQrCodeActivity.class).setup().get();
        scanner(a).setResultHandler(null);
        a.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        return a;
    }

    /** Whether the scanner hands its next code to the activity again. */
    static boolean scansAgain(PayQrCodeActivity a) {
        try {
            // The handler field is private in the scanner library, so it is read by reflection.
            Field handler = ZXingScannerView.class.getDeclaredField("mResultHandler");
            handler.setAccessible(true);
            return handler.get(scanner(a)) == a;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String dialogText() {
        // String.valueOf turns a missing message into "null" instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void friendsQrCodeOpensThePaymentWithTheFriend() throws Exception {
        ActivityController<PayQrCodeActivity> c = Robolectric.buildActivity(PayQrCodeActivity.class).setup();
        PayQrCodeActivity a = c.get();
        ViewGroup scanner = scanner(a);
        // The scanner adds its preview and, after it, the view finder once the camera is set up.
        assertTrue(waitFor(() -> scanner.getChildCount() == 2 && scanner.getChildAt(1) instanceof ViewFinderView));
        View preview = scanner.getChildAt(0);
        c.pause().resume();
        // Pausing and resuming must replace the preview, which shows the camera is restarted.
        assertTrue(waitFor(() -> scanner.getChildAt(0) != preview));

        a.handleResult(new Result(friendCode(), null, null, BarcodeFormat.QR_CODE));

        Intent in = nextStarted(a);
        assertEquals(QRCodeScaner.class.getName(), in.getComponent().getClassName());
        assertEquals("phone", in.getStringExtra("flag"));
        assertEquals(MEERA, in.getStringExtra("frd_id"));
        assertEquals("nehmfhra", in.getStringExtra("frd_name"));
    }

    @Test
    public void wrongChecksumOrNoZzIsAnInvalidCode() throws Exception {
        String code = friendCode();
        // The last character is the checksum digit; it is bumped by one mod 10, for example 5 to 6
        // or 9 to 0, so the code never matches.
        PayQrCodeActivity a = scan(code.substring(0, code.length() - 1) + (code.charAt(code.length() - 1) - '0' + 1) % 10);
        assertEquals("User doesnt exist", ShadowToast.getTextOfLatestToast());
        assertEquals("Invalid QR Code", dialogText());
        // Confirming the dialog returns to MainActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        // Reset so that the next check reads the new dialog, not the one above.
        ShadowAlertDialog.reset();
        scan("XY" + MEERA);
        assertEquals("Invalid QR Code", dialogText());
    }

    @Test
    public void zzzCodesAreCheckedWithTheirPreheadAndAScanThatStaysScansAgain() {
        // ZZZ, the prehead 12, the friend id, then the checksum over the prehead followed by the
        // decoded phone.
        String right = "ZZZ12" + MEERA + Model.checksum("12" + Model.decoding_phone(MEERA));
        assertEquals(MEERA, nextStarted(scan(right)).getStringExtra("frd_id"));
        // Six digits with a correct checksum but no such user: only a toast appears, the scanner
        // is re-armed and no dialog is shown.
        PayQrCodeActivity unknown = scan("ZZZ345678" + Model.checksum("345678"));
        assertTrue(waitFor(() -> "NUMBER NOT VALID".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(scansAgain(unknown));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Changing the prehead to 13 breaks the checksum, which in the ZZZ form toasts and re-arms
        // instead of showing a dialog.
        assertTrue(scansAgain(scan(right.replace("ZZZ12", "ZZZ13"))));
        assertEquals("User doesnt exist", ShadowToast.getTextOfLatestToast());

        backend.query("UPDATE user SET u_name='' WHERE u_mobile=?", MEERA);
        PayQrCodeActivity noName = scan(right);
        // A user with a blank name is turned away only once the backend answers, so the re-arming
        // is polled.
        assertTrue(waitFor(() -> scansAgain(noName)));
    }
}
