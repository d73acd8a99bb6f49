/*
 * Checks the main screen of a logged-in user: its four tabs and QR code, and the wallet fragment
 * with its balance, firm chooser, refresh, links and share. It also covers the pay-by-number
 * dialogs, the offers and security tabs, the logo download task and the Model codes. Each UI test
 * calls start() first, which saves the session, writes the local firm table and the logo files the
 * screen reads, builds MainActivity and keeps the wallet fragment's view in w. Wallet values come
 * from the test backend, so tests poll for them and change backend rows to watch the screen
 * follow. Dialogs are reached through ShadowDialog, always the most recent one.
 */
package com.ralvator.master.grandhouse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;


import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppHarness {
    /**
     * The QR content expected for the seed user: "ZZ", the user id and a final digit, the value
     * Model.checksum gives for "509876543210" in the last test.
     */
    private static final String QR = "ZZAAUSQOMKIGEa5";
    /**
     * The offers image the app downloads; start() deletes it so that a test can wait for its size
     * to equal the stub file's.
     */
    private static final File OFFERS = new File("/sdcard/LiveApp/BestOffers/grand_house_best_offers.jpeg");
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ctx.getSharedPreferences("ah_firebase", 0);
    private MainActivity a;
    private View w;

    /** Arun logged in, with firms 1 and 3 of the three stored ones selected, as firm selection leaves them. */
    private void start() throws Exception {
        // Committed synchronously so the session is in place before MainActivity is built.
        arunSession().commit();
        SQLiteDatabase db = ctx.openOrCreateDatabase("ContactSaveDB", 0, null);
        // Firm 2 is stored but not selected, so the wallet chooser lists only firms 1 and 3.
        db.execSQL("CREATE TABLE all_firm_table(ff_id VARCHAR, ff_name VARCHAR, ff_type VARCHAR, ff_select VARCHAR)");
        db.execSQL("INSERT INTO all_firm_table VALUES('1','Green Mart','S','true'),('2','City Bakery','M','false'),"
                + "('3','Sun Textiles','L','true')");
        Files.createDirectories(Paths.get("/sdcard/LiveApp/ComoLogos"));
        // Logos are copied only for the selected firms, named by firm id as the wallet and share
        // code read them.
        for (String f : new String[]{"1", "3"}) {
            Files.copy(Paths.get("stubs/backend/media/logos/" + f + ".jpg"), Paths.get("/sdcard/LiveApp/ComoLogos/" + f + ".jpg"),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        OFFERS.delete();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fragment's view exists only once the pager has created it, so it is polled before w
        // is taken.
        assertTrue(waitFor(() -> a.callsFragment.getView() != null));
        w = a.callsFragment.getView();
    }

    private String text(int id) {
        // Reads from w, so start() must have run.
        return ((TextView) w.findViewById(id)).getText().toString();
    }

    private static Bitmap bitmap(View v) {
        // Assumes the ImageView holds a BitmapDrawable, as the QR and logo views do here.
        return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
    }

    private static String decode(View v) throws Exception {
        return decodeQr(bitmap(v));
    }

    /** Pay popup, phone number, the number typed and OK: the number dialog. */
    private Dialog payTo(String number) {
        // The pay button opens a popup whose rlog_cnsl option opens the number dialog, which then
        // becomes the latest dialog.
        w.findViewById(R.id.pay_select).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rlog_cnsl).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.py_numb)).setText(number);
        d.findViewById(R.id.rlog_subm).performClick();
        return d;
    }

    @Test
    public void mainScreenShowsFourTabsAndTheQrCodeAndExitsOnSecondBack() throws Exception {
        start();
        TabLayout tabs = a.findViewById(R.id.tablayout);
        String titles = "";
        // Each title is followed by a space, hence the trailing space after "Security".
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles += ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tv_title)).getText() + " ";
        }
        assertEquals("Wallet Msg Offers Security ", titles);
        // The main QR holds the user id among other text, so only containment is checked.
        assertTrue(decode(a.findViewById(R.id.searchView1)).contains("AAUSQOMKIGEa"));

        // The first back press only warns; the second finishes the activity.
        a.onBackPressed();
        assertEquals("Please click BACK again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void walletTabShowsBalanceFirmAndQrAndItsChooserRefreshAndLinksWork() throws Exception {
        start();
        // Balance and credit load from the backend, so both are polled; firm 1 is shown first,
        // with credit 50.
        assertTrue(waitFor(() -> text(R.id.wallet_c).equals("500") && text(R.id.txt_comp_credit).equals("50")));
        // The balance is also cached in preferences under balance_amou.
        assertEquals("500", prefs.getString("balance_amou", null));
        assertEquals("Free bag", text(R.id.txt_comp_bonus));
        // Firm 1 has a bonus, so the gift box and its text are visible.
        assertEquals(View.VISIBLE, w.findViewById(R.id.gift_box).getVisibility());
        assertNotNull(bitmap(w.findViewById(R.id.img)));

        w.findViewById(R.id.qrcode_select2).performClick();
        // The wallet's QR popup encodes exactly the QR string, whereas the main screen's code only
        // contains the id.
        assertEquals(QR, decode(ShadowDialog.getLatestDialog().findViewById(R.id.qr_img_popup_view)));

        w.findViewById(R.id.card_viewss).performClick();
        HorizontalListView chooser = ShadowDialog.getLatestDialog().findViewById(R.id.slct_comps);
        // There are two entries, one per selected firm; position 1 is firm 3, with credit 10.
        assertEquals(2, chooser.getAdapter().getCount());
        assertEquals("10", ((TextView) chooser.getAdapter().getView(1, null, chooser).findViewById(R.id.txt_comp_credit)).getText());
        // Choosing firm 3 shows its credit, hides the gift box and stores the chosen position in
        // cf_position.
        chooser.performItemClick(null, 1, 1);
        assertEquals("10", text(R.id.txt_comp_credit));
        assertEquals(View.GONE, w.findViewById(R.id.gift_box).getVisibility());
        assertEquals(1, prefs.getInt("cf_position", 0));

        // Changing the backend and then picking the refresh menu item shows that the fragment
        // reloads both values, keeping firm 3 chosen, whose credit comes from fm_bonus.
        backend.query("UPDATE user SET u_balance = 450 WHERE u_mobile = 'AAUSQOMKIGEa'");
        backend.query("UPDATE firm SET fm_bonus = '12' WHERE fm_id = '3'");
        a.callsFragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_log));
        assertTrue(waitFor(() -> text(R.id.wallet_c).equals("450") && text(R.id.txt_comp_credit).equals("12")));
        assertEquals("450", prefs.getString("balance_amou", null));
        assertEquals(View.GONE, w.findViewById(R.id.gift_box).getVisibility());
        w.findViewById(R.id.card_viewss).performClick();
        ((HorizontalListView) ShadowDialog.getLatestDialog().findViewById(R.id.slct_comps)).performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, w.findViewById(R.id.gift_box).getVisibility());
        assertEquals("Free bag", text(R.id.txt_comp_bonus));

        w.findViewById(R.id.master_web).performClick();
        // The site link opens as a plain ACTION_VIEW intent.
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.vendor-site.example", web.getDataString());
        w.findViewById(R.id.all_firms).performClick();
        assertEquals(AllFirmsNewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareSendsTheFirmTextLogoAndQrFileToWhatsapp() throws Exception {
        start();
        long size = new File("stubs/backend/media/offers/grand_house_best_offers.jpeg").length();
        // Sharing needs both the firm data and the fully downloaded offers image, so the test
        // waits until the file reaches the stub's size.
        assertTrue(waitFor(() -> text(R.id.txt_comp_credit).equals("50") && OFFERS.length() == size));
        w.findViewById(R.id.share_firm).performClick();
        // The share intent is wrapped in a chooser, so the real one is read from EXTRA_INTENT.
        Intent send = nextStarted(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The send is aimed at one messaging app by its package.
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("Green Mart, 4 km away: earn 50 bonus points and a free bag.", send.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        // The first stream is firm 1's logo; the second is a file URI whose content is the QR
        // string.
        assertEquals(Uri.fromFile(new File("/sdcard/LiveApp/ComoLogos/1.jpg")), files.get(0));
        assertEquals("file", files.get(1).getScheme());
        assertEquals(QR, new String(Files.readAllBytes(Paths.get(files.get(1).getPath()))));
    }

    @Test
    public void payByNumberMarksShortNumbersRejectsUnknownOnesAndOpensPayForAFriend() throws Exception {
        start();
        // Nine digits is too short: the input turns red and the dialog stays open.
        Dialog d = payTo("912345678");
        assertEquals(ContextCompat.getColor(a, R.color.red), ((EditText) d.findViewById(R.id.py_numb)).getCurrentTextColor());
        assertTrue(d.isShowing());

        // Blanking the friend's name makes the number count as unknown.
        backend.query("UPDATE user SET u_name = '' WHERE u_mobile = 'AANGIKMOQSLa'");
        payTo("9123456780");
        // The blank-name user and a number with no user end in the same toast, checked once after
        // both.
        payTo("9000000000");
        assertTrue(waitFor(() -> "NUMBER NOT VALID".equals(ShadowToast.getTextOfLatestToast())));

        // With the name restored, the same number opens the payment screen for the friend, with
        // flag "phone", the friend id and the stored encoded name.
        backend.query("UPDATE user SET u_name = 'nehmfhra' WHERE u_mobile = 'AANGIKMOQSLa'");
        payTo("9123456780");
        Intent pay = nextStarted(a);
        assertEquals(QRCodeScaner.class.getName(), pay.getComponent().getClassName());
        assertEquals("phone", pay.getStringExtra("flag"));
        assertEquals("AANGIKMOQSLa", pay.getStringExtra("frd_id"));
        assertEquals("nehmfhra", pay.getStringExtra("frd_name"));
    }

    @Test
    public void offersTabShowsTheSavedOffersImageAndSecurityTabOpens() throws Exception {
        start();
        long size = new File("stubs/backend/media/offers/grand_house_best_offers.jpeg").length();
        // The offers tab shows the saved file, so the file must be fully written first.
        assertTrue(waitFor(() -> OFFERS.length() == size));
        TabLayout tabs = a.findViewById(R.id.tablayout);
        tabs.getTabAt(2).select();
        // contactsFragment is the offers tab, at index 2.
        assertNotNull(bitmap(a.contactsFragment.getView().findViewById(R.id.offers_img)));
        tabs.getTabAt(3).select();
        // Selecting index 3 makes the security fragment visible to the user.
        assertTrue(a.securityFragment.getUserVisibleHint());
        assertEquals("Security", ((TextView) a.securityFragment.getView().findViewById(R.id.security_text)).getText());
    }

    @Test
    public void logoTaskSavesTheLogosAndKeepsTheLastFirmAndFileName() throws Exception {
        // The logo folder is emptied so the count below sees only files this task writes.
        File dir = new File("/sdcard/LiveApp/ComoLogos");
        dir.mkdirs();
        for (File f : dir.listFiles()) {
            f.delete();
        }
        DownloadFileFromURLS task = new DownloadFileFromURLS();
        // Each entry pairs a firm id with its logo URL; the bytes saved must match the stub logo
        // files.
        task.execute("{\"data\":[{\"firm\":\"1\",\"logos\":\"http://media.example/logos/1.jpg\"},"
                + "{\"firm\":\"2\",\"logos\":\"http://media.example/logos/2.jpg\"},"
                + "{\"firm\":\"3\",\"logos\":\"http://media.example/logos/3.jpg\"}]}");
        // The logo path is filled once the task has finished, so it serves as the completion
        // signal.
        assertTrue(waitFor(() -> task.getLogo_path() != null && !task.getLogo_path().isEmpty()));
        // Only the last firm id, and below only the last file name, are kept, not all three.
        assertEquals(Arrays.asList("3"), task.getFid());
        String[] names = dir.list();
        // Once sorted, the saved names follow firm order, so index i matches stub logo i+1 and the
        // last name is firm 3's.
        Arrays.sort(names);
        assertEquals(3, names.length);
        assertEquals(Arrays.asList(names[2]), task.getLogo_path());
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/media/logos/" + (i + 1) + ".jpg")),
                    Files.readAllBytes(new File(dir, names[i]).toPath()));
        }
    }

    @Test
    public void modelPhoneAndNameCodesRoundTripAndChecksumIsTheRepeatedDigitSum() {
        Model m = new Model();
        // The phone code is the encoded digits without the "AA" prefix that decoding_phone
        // expects.
        m.encoding_phone("9876543210");
        assertEquals("USQOMKIGEa", m.getEncoded_phone_result());
        assertEquals("9876543210", Model.decoding_phone("AAUSQOMKIGEa"));
        m.encoding_phone("9123456780");
        assertEquals("9123456780", Model.decoding_phone("AA" + m.getEncoded_phone_result()));
        m.encoding_name("Arun");
        // Name decoding returns upper case, so the round trip loses the original case.
        assertEquals("brxasxn", m.getEncoded_name_result());
        m.decode_name_func("brxasxn");
        assertEquals("ARUN", m.getDecode_name());
        m.decode_name_func("nehmfhra");
        assertEquals("MEERA", m.getDecode_name());
        // Digits are summed until one remains: 5+0+9+8+7+6+5+4+3+2+1+0 = 50, then 5+0 = 5; 99999
        // gives 45 and then 9; "0" stays 0.
        assertEquals(5, Model.checksum("509876543210"));
        assertEquals(9, Model.checksum("99999"));
        assertEquals(0, Model.checksum("0"));
    }
}
