/*
 * Drives AllFirmsNewActivity against the test backend. It checks how fetched firms fill the list,
 * the local all_firm_table and the logo folder. It checks how the distance labels and the seek bar
 * select nested classes, how a tap toggles one firm, and how sync and submit behave. A last test
 * makes both sync and submit fail.
 */
package com.ralvator.master.grandhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FirmSelectionTest extends AppHarness {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ctx.getSharedPreferences("ah_firebase", 0);
    private ActivityController<AllFirmsNewActivity> ctl;
    private AllFirmsNewActivity a;
    private ListView list;

    private void start() {
        // cf_position is set to 2 before launch; the first test then expects a successful submit
        // to reset it to 0.
        arunSession().putInt("cf_position", 2).commit();
        a = (ctl = Robolectric.buildActivity(AllFirmsNewActivity.class).setup()).get();
        list = a.findViewById(R.id.firmlist);
    }

    /** Waits, a second of app time a turn, as the list shows (firms + 1) * 2 s after the firms arrive. */
    private boolean listedAfter(int firms) {
        return waitFor(() -> {
            // Each turn advances one second here plus 100 ms inside waitFor. Seven firms appear
            // after (7 + 1) * 2 = 16 s, so about 15 turns are needed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return list.getAdapter() != null && list.getAdapter().getCount() == firms;
        });
    }

    /** The listed firm ids, each followed by + when checked and - when not. */
    private String listed() {
        ListAdapter ad = list.getAdapter();
        String s = "";
        for (int i = 0; ad != null && i < ad.getCount(); i++) {
            // getView builds a fresh row on every call, so each check box reflects the current
            // selection. Six firms, all selected, read as 1+2+3+4+5+6+.
            s += ad.getItem(i) + (((CheckBox) ad.getView(i, null, list).findViewById(R.id.firm_check)).isChecked() ? "+" : "-");
        }
        return s;
    }

    private String table() {
        Cursor c = ctx.openOrCreateDatabase("ContactSaveDB", 0, null)
                .rawQuery("SELECT ff_id, ff_type, ff_select FROM all_firm_table ORDER BY ff_id", null);
        String s = "";
        while (c.moveToNext()) {
            // Each row reads as id, type, a space, then the flag, so firm 2 of class M when
            // unselected gives 2M false.
            s += c.getString(0) + c.getString(1) + " " + c.getString(2) + ",";
        }
        return s;
    }

    private void snap(int progress) {
        SeekBar bar = a.findViewById(R.id.seekBar1);
        bar.setProgress(progress);
        // setProgress alone never calls the stop-tracking callback, so it is called by hand to
        // apply the snap and the filter.
        a.onStopTrackingTouch(bar);
    }

    private static boolean progressShown() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameFile(String a, String b) {
        try {
            // Any read failure, such as a logo not yet written, counts as a mismatch, so waitFor
            // keeps polling.
            return java.util.Arrays.equals(Files.readAllBytes(new File(a).toPath()), Files.readAllBytes(new File(b).toPath()));
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void firstVisitListsTheFirmsThenRangesToggleSyncAndSubmit() {
        for (int i = 1; i <= 6; i++) {
            // Old logos are deleted first so that the comparison below proves this run downloaded
            // them.
            new File("/sdcard/LiveApp/ComoLogos/" + i + ".jpg").delete();
        }
        start();
        assertTrue(listedAfter(6));
        assertEquals("1+2+3+4+5+6+", listed());
        // The seeded firms land one per class from S to XXXL, and all start selected, both in the
        // list and in the table.
        assertEquals("1S true,2M true,3L true,4XL true,5XXL true,6XXXL true,", table());
        assertTrue(waitFor(() -> {
            for (int i = 1; i <= 6; i++) {
                if (!sameFile("stubs/backend/media/logos/" + i + ".jpg", "/sdcard/LiveApp/ComoLogos/" + i + ".jpg")) {
                    return false;
                }
            }
            return true;
        }));

        // km1 keeps only class S, so one firm shows; km3 keeps S through L, so three show.
        a.findViewById(R.id.km1).performClick();
        assertEquals("1+", listed());
        a.findViewById(R.id.km3).performClick();
        assertEquals("1+2+3+", listed());
        // A release at 70 lands on 80, the stop that keeps the first two classes, so firms 1 and 2
        // remain.
        snap(70);
        assertEquals(80, ((SeekBar) a.findViewById(R.id.seekBar1)).getProgress());
        assertEquals("1+2+", listed());
        // Tapping position 1 unselects firm 2, both in the list and in the table.
        list.performItemClick(null, 1, 1);
        assertEquals("1+2-", listed());
        assertTrue(table().contains("2M false"));

        // A seventh firm added on the backend must appear after sync, and appear checked. Firm 2
        // keeps its unselected state through the sync.
        backend.query("INSERT INTO firm VALUES('7', 'Park Cafe', 5, 'http://media.example/logos/1.jpg', '1', NULL, 'x')");
        a.findViewById(R.id.fsync).performClick();
        assertTrue(listedAfter(7));
        assertEquals("1+2-3+4+5+6+7+", listed());

        // Submit must store one firm_selection row per selected firm, with p_id P2 from the
        // session and firm 2 skipped. It must also open MainActivity and reset cf_position.
        a.findViewById(R.id.fsubmit).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertEquals("[[1P2], [3P2], [4P2], [5P2], [6P2], [7P2]]", backend.query(
                "SELECT fs_firm || fs_p_id FROM firm_selection WHERE fs_user=? ORDER BY fs_firm", "AAUSQOMKIGEa").toString());
        assertEquals(0, prefs.getInt("cf_position", -1));
        // Once paused, the activity must start nothing more, so no delayed task may open a second
        // screen.
        ctl.pause();
        assertFalse(waitFor(() -> shadowOf(a).getNextStartedActivity() != null));
    }

    @Test
    public void rangeClassesNestTheSeekBarSnapsAndTapsToggle() {
        // Distances sit on the class borders: 9 gives S and 10 gives M, so each border value
        // starts the next class, and each firm still gets its own class.
        backend.query("UPDATE firm SET fm_km = CASE fm_id WHEN '1' THEN 9 WHEN '2' THEN 10 WHEN '3' THEN 20"
                + " WHEN '4' THEN 50 WHEN '5' THEN 100 ELSE 200 END");
        start();
        assertTrue(listedAfter(6));
        assertEquals("1S true,2M true,3L true,4XL true,5XXL true,6XXXL true,", table());

        String all = "1+2+3+4+5+6+";
        int[] labels = {R.id.km1, R.id.km2, R.id.km3, R.id.km4, R.id.km5, R.id.km6};
        // Each release lands on a multiple of 40, for example 10 on 40 and 235 on 240. The n-th
        // stop shows n classes.
        int[] released = {10, 60, 100, 150, 200, 235};
        for (int i = 0; i < 6; i++) {
            a.findViewById(labels[i]).performClick();
            assertEquals(all.substring(0, 2 * i + 2), listed());
        }
        for (int i = 0; i < 6; i++) {
            snap(released[i]);
            assertEquals(40 * (i + 1), ((SeekBar) a.findViewById(R.id.seekBar1)).getProgress());
            assertEquals(all.substring(0, 2 * i + 2), listed());
        }

        // The first tap unselects firm 1. Tapping all six then flips each one, which leaves only
        // firm 1 selected.
        list.performItemClick(null, 0, 0);
        assertTrue(table().startsWith("1S false"));
        for (int i = 0; i < 6; i++) {
            list.performItemClick(null, i, i);
        }
        assertEquals("1+2-3-4-5-6-", listed());
        assertEquals("1S true,2M false,3L false,4XL false,5XXL false,6XXXL false,", table());
        // This last tap unselects firm 1 as well. Submit then finds nothing selected and must show
        // the alert without a progress dialog or a new activity.
        list.performItemClick(null, 0, 0);
        a.findViewById(R.id.fsubmit).performClick();
        assertEquals("Please Select Shops", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(progressShown());
    }

    @Test
    public void failedSyncAndSubmitCloseTheirProgressDialogs() {
        // One selected firm is stored locally before launch. The backend tables are dropped so
        // that both the start-up fetch and the submit fail on the server.
        ctx.openOrCreateDatabase("ContactSaveDB", 0, null)
                .execSQL("CREATE TABLE all_firm_table AS SELECT '1' ff_id, 'Green Mart' ff_name, 'S' ff_type, 'true' ff_select");
        backend.query("DROP TABLE firm, firm_selection");
        start();
        // The progress dialog of the failing start-up fetch must still close.
        assertTrue(waitFor(() -> !progressShown()));
        a.findViewById(R.id.fsubmit).performClick();
        assertTrue(progressShown());
        // Submit finds the stored selected firm and shows progress, and that dialog must close
        // once the post fails.
        assertTrue(waitFor(() -> !progressShown()));
    }
}
