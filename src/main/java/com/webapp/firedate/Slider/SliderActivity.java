/*
 * Shows a swipeable gallery of image URLs received through the launching Intent. onCreate sets up
 * the toolbar so its up arrow closes the screen. It then reads the user id, start position, page
 * count and image list from the extras. Finally it hands the list and count to SliderAdapter and
 * links the dot indicator to the pager.
 */
package com.webapp.firedate.Slider;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;
import com.webapp.R;

import java.util.ArrayList;

public class SliderActivity extends AppCompatActivity {

    SliderAdapter sliderAdapter;
    ViewPager viewPagerSlider;
    WormDotsIndicator viewPagerIndicator;
    Toolbar toolbarSlider;
    int imagePosition;
    int imageSize;

    String profileUser, currentUser;
    private ArrayList<String> imageCovers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slider_activity);

        viewPagerSlider = findViewById(R.id.viewPagerSlider);
        viewPagerIndicator = findViewById(R.id.viewPagerIndicator);

        toolbarSlider = findViewById(R.id.toolbarProfile);
        setSupportActionBar(toolbarSlider);
        // The title is blanked so only the up arrow shows; tapping it finishes this activity and
        // returns to whichever screen launched it.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbarSlider.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imageCovers = new ArrayList<>();


        profileUser = getIntent().getStringExtra("user_uid");
        // Missing extras fall back to page 0 and a count of 1, so a caller that sends only the
        // list gets a single-page slider.
        imagePosition = getIntent().getIntExtra("image_position", 0);
        imageSize = getIntent().getIntExtra("image_size", 1);
        imageCovers = getIntent().getStringArrayListExtra("image_covers");

        // The pager's page count comes from imageSize, not from the list's length, so the
        // image_size extra has to match the size of image_covers.
        sliderAdapter = new SliderAdapter(SliderActivity.this, imageCovers, imageSize);
        viewPagerSlider.setAdapter(sliderAdapter);
        // For example, image_position 2 with image_size 4 opens on the third image.
        viewPagerSlider.setCurrentItem(imagePosition);
        viewPagerIndicator.setViewPager(viewPagerSlider);

        // With one page there is nothing to swipe to, so the dot row is removed from the layout
        // rather than just hidden.
        if (imageSize == 1) {
            viewPagerIndicator.setVisibility(View.GONE);
        }



    }


}
