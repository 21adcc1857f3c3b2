/*
 * Feeds a ViewPager with one zoomable image page per position, loading each URL through Picasso.
 * instantiateItem adds each page's root View to the container and also returns that View as the
 * page's key. isViewFromObject and destroyItem rely on that key being the View itself.
 */
package com.webapp.firedate.Slider;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.ortiz.touchview.TouchImageView;
import com.squareup.picasso.Picasso;
import com.webapp.R;

import java.util.ArrayList;

public class SliderAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<String> images;
    private LayoutInflater layoutInflater;
    private int imageSize;

    /**
     * imageSize is stored separately from the list and becomes the page count.
     */
    public SliderAdapter(Context context, ArrayList<String> images, int imageSize) {
        this.context = context;
        this.images = images;
        this.imageSize = imageSize;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        // The count is the caller-supplied size rather than images.size(), so positions run from 0
        // to imageSize - 1 and index the list directly.
        return imageSize;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Pages are keyed by their own View, so a key matches only the view it was returned as.
        return view.equals(object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = layoutInflater.inflate(R.layout.slider_item, container, false);

        TouchImageView imageView = view.findViewById(R.id.imageViewSlider);
        // Picasso loads asynchronously, so the page is added and returned before its image
        // appears.
        Picasso.get().load(images.get(position)).into(imageView);


        container.addView(view);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return view;

    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The key is the page View, so it can be cast and detached directly.
        container.removeView((View) object);
    }


    @Nullable
    @Override
    public Parcelable saveState() {
        // Returning null means the adapter adds nothing to the pager's saved instance state.
        return null;
    }

}
