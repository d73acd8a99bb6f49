/*
 * Checks where SigninActivity sends the user. With no "show_button" in gh_pref, it shows the start
 * card, and clicking the card stores that value and opens RegActivity. Once that value and a name
 * are stored, each launch goes to MainActivity. It goes to UpdatesActivity instead when the
 * backend's app_version row no longer matches, and still goes to MainActivity when the backend is
 * down.
 */
package com.ralvator.master.grandhouse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SigninActivityTest extends AppHarness {

    @Test
    public void firstRunShowsTheStartCardWhichOpensRegistration() {
        SigninActivity activity = Robolectric.buildActivity(SigninActivity.class).setup().get();
        View card = activity.findViewById(R.id.card_view);
        assertEquals(View.VISIBLE, card.getVisibility());

        card.performClick();

        assertEquals("Elena", activity.getSharedPreferences("gh_pref", 0).getString("show_button", null));
        assertEquals(RegActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterLaunchesAskForUpdatesAndOpenTheMainScreenOrTheUpdateNotice() {
        RuntimeEnvironment.getApplication().getSharedPreferences("gh_pref", 0).edit()
                .putString("show_button", "Elena").putString("name", "Arun").commit();
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());

        // With av_code changed to 'AB', the version check no longer matches and the launch picks
        // UpdatesActivity.
        backend.query("UPDATE app_version SET av_code='AB'");
        Intent update = launch();
        assertEquals(UpdatesActivity.class.getName(), update.getComponent().getClassName());
        TextView notice = Robolectric.buildActivity(UpdatesActivity.class, update).setup().get().findViewById(R.id.update_text);
        assertEquals("A newer version is available", notice.getText().toString());

        // With the backend stopped, the version request gets no answer, and the launch still opens
        // MainActivity.
        backend.stop();
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    private static Intent launch() {
        SigninActivity activity = Robolectric.buildActivity(SigninActivity.class).setup().get();
        // The first activity the launch starts is taken off Robolectric's queue and dropped; the
        // one checked is what nextStarted returns after it.
        shadowOf(activity).getNextStartedActivity();
        return nextStarted(activity);
    }
}
