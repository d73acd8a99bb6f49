/*
 * Follows pushed messages from MyFirebaseMessagingService into the app's notify_message_table, the
 * system notification, the media files under /sdcard/LiveApp and the Msg tab list, then on to the
 * item viewer and the like buttons. push() and onMessageReceived deliver a title naming the type
 * and a message holding either text or a media URL. The stored m_location is the text itself or,
 * for media, the base name of the downloaded file. Rows are also written straight into the table
 * to show every type without downloads, and the last test drives FcmPhpActivity, which sends a
 * test push through the backend.
 */
package com.ralvator.master.grandhouse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PushedMessagesTest extends AppHarness {
    static final String MEDIA = "http://media.example/media/";

    private static SQLiteDatabase db() {
        // Opens the same database file the app writes its messages to.
        return RuntimeEnvironment.getApplication().openOrCreateDatabase("ContactSaveDB", Context.MODE_PRIVATE, null);
    }

    private static String location(String message) {
        // For a text message the location is the message itself; for media it is the saved file's
        // base name.
        return DatabaseUtils.stringForQuery(db(), "SELECT m_location FROM notify_message_table WHERE m_message=?", new String[]{message});
    }

    private static RecyclerViewAdapter.ViewHolder row(RecyclerView list, int i) {
        // Returns null for a position the list has not laid out yet, which the waits rely on.
        return (RecyclerViewAdapter.ViewHolder) list.findViewHolderForAdapterPosition(i);
    }

    private static int width(ImageView view) {
        // Width of the drawable's bitmap; the tests compare it with 48 to show that the stub image
        // was loaded.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void pushedMessagesAreStoredNotifiedDownloadedAndShowTheMsgTab() {
        ActivityController<MainActivity> controller = main();
        ViewPager pager = controller.get().findViewById(R.id.viewpager);
        assertEquals(0, pager.getCurrentItem());

        push("text", "Hello");
        // A push switches the pager to the Msg tab at index 1.
        assertTrue(waitFor(() -> pager.getCurrentItem() == 1));
        assertEquals("Hello", location("Hello"));
        NotificationManager nm = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TEXT));

        // a second push comes in before the first download ends
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Both pushes are sent back to back, so the second arrives while the first download runs;
        // both rows must still get their locations.
        service.onMessageReceived(new RemoteMessage(Map.of("title", "image", "message", MEDIA + "image.jpg")));
        service.onMessageReceived(new RemoteMessage(Map.of("title", "video", "message", MEDIA + "video.mp4")));
        assertTrue(waitFor(() -> location(MEDIA + "image.jpg") != null && location(MEDIA + "video.mp4") != null));
        // Files are saved as the location plus .jpg or .mp4 in the Images and Videos folders.
        assertTrue(new File("/sdcard/LiveApp/Images/" + location(MEDIA + "image.jpg") + ".jpg").isFile());
        assertTrue(new File("/sdcard/LiveApp/Videos/" + location(MEDIA + "video.mp4") + ".mp4").isFile());

        pager.setCurrentItem(0);
        // An empty new intent leaves the tab alone; only the notification's saved intent opens the
        // Msg tab.
        controller.newIntent(new Intent());
        assertEquals(0, pager.getCurrentItem());
        controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void msgListShowsPushesLikesThemAndOpensTheViewer() {
        MainActivity activity = main().get();
        push("text", "Hello");
        push("image", MEDIA + "image.jpg");
        RecyclerView list = activity.findViewById(R.id.recyclerview1);
        // The image row is ready once its thumbnail is drawn from the downloaded file.
        assertTrue(waitFor(() -> row(list, 1) != null && row(list, 1).img_thumb.getDrawable() != null));
        assertEquals("Hello", row(list, 0).txtname.getText().toString());
        RecyclerViewAdapter.ViewHolder image = row(list, 1);
        assertEquals(48, width(image.img_thumb));

        image.like.performClick();
        assertTrue(waitFor(() -> "LIKED".equals(ShadowToast.getTextOfLatestToast())));
        image.unlike.performClick();
        assertTrue(waitFor(() -> "UNLIKED".equals(ShadowToast.getTextOfLatestToast())));
        // Like and unlike each add a row of user id, 1 or 0, and the message; the unlike does not
        // replace the like.
        assertEquals(Arrays.asList(Arrays.asList("AAUSQOMKIGEa", "1", MEDIA + "image.jpg"), Arrays.asList("AAUSQOMKIGEa", "0", MEDIA + "image.jpg")),
                backend.query("SELECT * FROM message_status"));

        image.itemView.performClick();
        Intent viewer = nextStarted(activity);
        assertEquals(AllItemVirewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("image", viewer.getStringExtra("title"));
        // The viewer gets the type as title and the file's base name, not the URL, as message.
        assertEquals(location(MEDIA + "image.jpg"), viewer.getStringExtra("message"));
    }

    @Test
    public void rowsShowEachTypeDownloadedOrNotAndOnlyMediaRowsOpenTheViewer() {
        MainActivity activity = main().get();
        // Each row gives type, message, a 1 or 0 for whether the file counts as downloaded, and
        // location; the SQL fills the last column with 0.
        Object[][] rows = {{"text", "Hi", 1, "Hi"}, {"image", "i", 0, null}, {"video", "v", 0, null}, {"video", "v1", 1, "v1"},
                {"pdf", "p", 0, null}, {"pdf", "p1", 1, "p1"}, {"zip", "z", 1, "files"}};
        for (Object[] r : rows) {
            db().execSQL("INSERT INTO notify_message_table VALUES(?,?,?,?,0)", r);
        }
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        RecyclerView list = activity.findViewById(R.id.recyclerview1);
        assertTrue(waitFor(() -> list.getAdapter() != null));
        RecyclerViewAdapter adapter = (RecyclerViewAdapter) list.getAdapter();
        String shown = "", again = "";
        for (int i = 0; i < rows.length; i++) {
            RecyclerViewAdapter.ViewHolder h = adapter.createViewHolder(list, 0);
            shown += shown(adapter, h, i);
            // Only the text and zip rows are clicked, and neither may start an activity.
            if (i == 0 || i == 6) {
                h.itemView.performClick();
            }
        }
        assertEquals("Hi;PL;PL;VIL;PL;IL;LReceived the  files  File;", shown);
        // one recycled row shows each type in turn, then the text again, as a new row would
        RecyclerViewAdapter.ViewHolder reused = adapter.createViewHolder(list, 0);
        // One holder is bound to all seven rows and then to row 0 again (i % 7 at i = 7), so each
        // bind must reset whatever the previous type showed.
        for (int i = 0; i <= rows.length; i++) {
            again += shown(adapter, reused, i % rows.length);
        }
        assertEquals(shown + "Hi;", again);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static String shown(RecyclerViewAdapter adapter, RecyclerViewAdapter.ViewHolder h, int i) {
        adapter.bindViewHolder(h, i);
        // Builds that row's letter code after binding.
        return (h.prog_bar.getVisibility() == View.VISIBLE ? "P" : "") + (h.play_but.getVisibility() == View.VISIBLE ? "V" : "")
                + (h.img_thumb.getDrawable() != null ? "I" : "") + (h.likebox.getVisibility() == View.VISIBLE ? "L" : "")
                + (h.txtname.getVisibility() == View.VISIBLE ? h.txtname.getText() : "") + ";";
    }

    private static Activity viewer(String title, String message) {
        return Robolectric.buildActivity(AllItemVirewActivity.class,
                new Intent().putExtra("title", title).putExtra("message", message)).setup().get();
    }

    @Test
    public void viewerShowsTheImagePlaysTheVideoAndHandsThePdfToAViewer() throws Exception {
        Files.createDirectories(Paths.get("/sdcard/LiveApp/Images"));
        Files.copy(Paths.get("stubs/backend/media/image.jpg"), Paths.get("/sdcard/LiveApp/Images/t15.jpg"), StandardCopyOption.REPLACE_EXISTING);
        // The image viewer loads Images/t15.jpg from the base name passed as message.
        assertEquals(48, width(viewer("image", "t15").findViewById(R.id.item_img)));

        VideoView video = viewer("video", "t15").findViewById(R.id.item_video);
        // The video viewer starts playing Videos/t15.mp4 at once.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertTrue(shadowOf(video).getVideoPath().endsWith("/LiveApp/Videos/t15.mp4"));

        // A pdf is not shown in the app but handed on with ACTION_VIEW and the pdf MIME type.
        Intent pdf = shadowOf(viewer("pdf", "t15")).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertEquals("/sdcard/LiveApp/PdfFiles/t15.pdf", pdf.getData().getPath());
    }

    @Test
    public void testPushGoesToTestUserAndItsAnswerOrErrorIsToasted() {
        View send = Robolectric.buildActivity(FcmPhpActivity.class).setup().get().findViewById(R.id.button2);
        // The send button posts a fixed test push, and the backend's answer is toasted.
        send.performClick();
        assertTrue(waitFor(() -> "RESULT :SENT 1".equals(ShadowToast.getTextOfLatestToast())));
        // The outbox records the push's target token, title and message text.
        assertEquals(Arrays.asList("token-testuser", "text", "Hai Da"), Arrays.asList(backend.takeOutbox().get(0)));

        backend.stop();
        send.performClick();
        // With the backend stopped, the error's text, which starts with its class name, is
        // toasted.
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("retrofit.RetrofitError")));
    }
}
