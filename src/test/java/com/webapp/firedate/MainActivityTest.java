/*
 * Checks MainActivity's two buttons and the screens they open. Each test sets up the device with
 * Launcher.host, then builds MainActivity directly, without the splash. A click leaves the started
 * intent in the activity's shadow. The test checks that intent's extras, then builds its target
 * with Launcher.start to inspect the views.
 */
package com.webapp.firedate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.webapp.Launcher;
import com.webapp.R;
import com.webapp.firedate.Main.MainActivity;
import com.webapp.firedate.Slider.SliderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Activity main;

    @Before
    public void openMain() throws Exception {
        Launcher.host();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void premiumControlOpensPremiumScreen() throws Exception {
        main.findViewById(R.id.btnPremium).performClick();
        ViewGroup content = Launcher.start(shadowOf(main).getNextStartedActivity()).findViewById(android.R.id.content);
        // The premium screen's first content child must be a TextView showing the premium string.
        // Any other view fails the cast.
        assertEquals(main.getString(R.string.premium), ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void photosControlOpensSliderOnCoversWithDots() throws Exception {
        main.findViewById(R.id.btnPhotos).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        String[] covers = main.getResources().getStringArray(R.array.image_covers);
        // An ArrayList equals the Arrays.asList view when their elements match in order.
        assertEquals(Arrays.asList(covers), intent.getStringArrayListExtra("image_covers"));
        assertEquals(covers.length, intent.getIntExtra("image_size", 0));
        // The default of -1 tells a missing position apart from the expected 0.
        assertEquals(0, intent.getIntExtra("image_position", -1));

        Activity slider = Launcher.start(intent);
        ViewPager pager = slider.findViewById(R.id.viewPagerSlider);
        assertEquals(covers.length, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, slider.findViewById(R.id.viewPagerIndicator).getVisibility());
        ImageView page = pager.getChildAt(0).findViewById(R.id.imageViewSlider);
        // The first page's drawable may be set later, so the looper runs for up to five seconds
        // until it appears.
        Launcher.runMainLooper(5_000, () -> page.getDrawable() != null);
        assertNotNull(page.getDrawable());
    }

    @Test
    public void singleImageHidesDotsAndUpCloses() throws Exception {
        Intent intent = new Intent(main, SliderActivity.class)
                .putStringArrayListExtra("image_covers", new ArrayList<>(Arrays.asList(main.getResources().getStringArray(R.array.image_covers))))
                .putExtra("image_size", 1);
        Activity slider = Launcher.start(intent);
        assertEquals(View.GONE, slider.findViewById(R.id.viewPagerIndicator).getVisibility());

        Toolbar toolbar = slider.findViewById(R.id.toolbarProfile);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The toolbar's navigation button is one of its ImageButton children. Every such child
            // is clicked, and the slider must then be finishing.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(slider.isFinishing());
    }
}
