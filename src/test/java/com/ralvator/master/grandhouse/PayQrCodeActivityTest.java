package com.ralvator.master.grandhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

@RunWith(RobolectricTestRunner.class)
public class PayQrCodeActivityTest extends AppHarness {
    static final String MEERA = "AANGIKMOQSLa";

    static String friendCode() throws Exception {
        Model m = new Model();
        m.qrcode_gen(MEERA);
        return decodeQr(m.getQrcode_bit());
    }

    static PayQrCodeActivity scan(String code) {
        PayQrCodeActivity a = Robolectric.buildActivity(PayQrCodeActivity.class).setup().get();
        a.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        return a;
    }

    static String dialogText() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void friendsQrCodeOpensThePaymentWithTheFriend() throws Exception {
        PayQrCodeActivity a = Robolectric.buildActivity(PayQrCodeActivity.class).setup().get();
        ViewGroup scanner = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(scanner instanceof ZXingScannerView);
        assertTrue(waitFor(() -> scanner.getChildCount() == 2 && scanner.getChildAt(1) instanceof ViewFinderView));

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
        PayQrCodeActivity a = scan(code.substring(0, code.length() - 1) + (code.charAt(code.length() - 1) - '0' + 1) % 10);
        assertEquals("User doesnt exist", ShadowToast.getTextOfLatestToast());
        assertEquals("Invalid QR Code", dialogText());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        ShadowAlertDialog.reset();
        scan("XY" + MEERA);
        assertEquals("Invalid QR Code", dialogText());
    }

    @Test
    public void zzzCodesAreCheckedWithTheirPrehead() {
        String right = "ZZZ12" + MEERA + Model.checksum("12" + Model.decoding_phone(MEERA));
        scan(right);
        scan("ZZZ345678" + Model.checksum("345678"));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        scan(right.replace("ZZZ12", "ZZZ13"));
        assertEquals("User doesnt exist", ShadowToast.getTextOfLatestToast());
    }
}
