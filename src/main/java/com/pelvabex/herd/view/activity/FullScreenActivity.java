/*
 * Shows one image full screen. onCreate reads the "url" extra and closes at once without it.
 * Otherwise it builds a single black ImageView as the whole content, tagged for the shared-element
 * transition, and loads the url into it through Utils.lazyLoadImage. A tap ends it through
 * finishAfterTransition.
 */
package com.pelvabex.herd.view.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pelvabex.herd.controller.Utils;

/**
 * Shows the image at extra "url" over the whole screen, on black; a tap closes it. The view is
 * named "shareImage", the shared element the lists open it with.
 */
public class FullScreenActivity extends Activity {

    public static final String EXTRA_URL = "url";

    private ImageView mImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(EXTRA_URL);
        // With no url there is nothing to show, so the activity closes before any window setup is
        // done.
        if (url == null || url.length() == 0) {
            finish();
            return;
        }
        // Window features must be requested before setContentView, or the framework throws, so
        // this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mImage = new ImageView(this);
        mImage.setId(View.generateViewId());
        mImage.setBackgroundColor(Color.BLACK);
        mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ViewCompat.setTransitionName(mImage, "shareImage");
        mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plays the shared-element return transition where the platform supports it and
                // otherwise just finishes.
                ActivityCompat.finishAfterTransition(FullScreenActivity.this);
            }
        });
        setContentView(mImage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The placeholder is black on a black background, so loading and a failed load both look
        // like an empty screen.
        Utils.lazyLoadImage(mImage, android.R.color.black, this, url);
    }
}
