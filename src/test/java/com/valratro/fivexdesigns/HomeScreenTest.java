/*
 * Launches the app through Jobs.startApp, which returns only once app data is stored, then checks
 * that all seven home-screen buttons show their labels and are visible.
 */
package com.valratro.fivexdesigns;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.fivex.tattoo.banane.wala.apps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void startsFromLauncherAndShowsItsButtons() {
        SplashActivity home = Jobs.startApp();
        // ids and texts are parallel arrays, so the label at index i belongs to the view at index
        // i; both must keep the same order and length.
        int[] ids = {R.id.img_camera, R.id.img_gallery, R.id.img_my_work, R.id.img_rate, R.id.img_share,
                R.id.img_feedback, R.id.img_my_ideas};
        String[] texts = {"Camera", "Gallery", "My Work", "Rate", "Share", "Feedback", "My Ideas"};
        for (int i = 0; i < ids.length; i++) {
            TextView button = home.findViewById(ids[i]);
            assertEquals(texts[i], button.getText().toString());
            // The expected label is also the assertion message, so a failure names the button that
            // is not visible.
            assertEquals(texts[i], View.VISIBLE, button.getVisibility());
        }
    }
}
