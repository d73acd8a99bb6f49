package com.ralvator.master.grandhouse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SigninActivityTest {

    @Test
    public void firstRunShowsTheStartCardWhichOpensRegistration() {
        SigninActivity activity = Robolectric.buildActivity(SigninActivity.class).setup().get();
        View card = activity.findViewById(R.id.card_view);
        assertEquals(View.VISIBLE, card.getVisibility());

        card.performClick();

        assertEquals("Elena", activity.getSharedPreferences("gh_pref", 0).getString("show_button", null));
        assertEquals(RegActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
