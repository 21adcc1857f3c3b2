/*
 * Home screen with two buttons: one opens PremiumActivity, the other opens SliderActivity on the
 * image_covers string array. The slider gets all it needs through intent extras: the cover list,
 * its size and a start position of 0, so it opens on the first cover.
 */
package com.webapp.firedate.Main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.webapp.R;
import com.webapp.firedate.Premium.PremiumActivity;
import com.webapp.firedate.Slider.SliderActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Where the splash sends the user: opens the premium screen and the photo slider.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        findViewById(R.id.btnPremium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, PremiumActivity.class));
            }
        });

        findViewById(R.id.btnPhotos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Arrays.asList gives a fixed-size List, not the ArrayList that
                // putStringArrayListExtra takes, so the covers are copied.
                ArrayList<String> imageCovers =
                        new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.image_covers)));
                Intent intent = new Intent(MainActivity.this, SliderActivity.class);
                intent.putStringArrayListExtra("image_covers", imageCovers);
                // The count is sent apart from the list. With three covers it is 3, and a count of
                // 1 makes the slider hide its page dots.
                intent.putExtra("image_size", imageCovers.size());
                intent.putExtra("image_position", 0);
                startActivity(intent);
            }
        });
    }
}
