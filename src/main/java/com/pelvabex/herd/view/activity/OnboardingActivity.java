package com.pelvabex.herd.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelvabex.herd.R;

/**
 * The tutorial: one step at a time, each a title and a text from strings_onboarding.xml. Next
 * moves on; on the last step the button reads "Got it" and closes the tutorial. Opened from the
 * sign-in screen (extra "showTutorial" true) and from the profile; "showTutorial" false closes it
 * at once.
 */
public class OnboardingActivity extends Activity {

    public static final String EXTRA_SHOW_TUTORIAL = "showTutorial";
    private static final String STATE_STEP = "step";

    private String[] mTitles;
    private String[] mTexts;
    private int mStep = 0;
    private TextView mStepView;
    private TextView mTitleView;
    private TextView mTextView;
    private Button mNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getIntent().getBooleanExtra(EXTRA_SHOW_TUTORIAL, true)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_onboarding);
        mTitles = getResources().getStringArray(R.array.onboarding_titles);
        mTexts = getResources().getStringArray(R.array.onboarding_texts);
        mStepView = (TextView) findViewById(R.id.onboarding_step);
        mTitleView = (TextView) findViewById(R.id.onboarding_title);
        mTextView = (TextView) findViewById(R.id.onboarding_text);
        mNext = (Button) findViewById(R.id.onboarding_next);
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });
        if (savedInstanceState != null) {
            mStep = Math.min(savedInstanceState.getInt(STATE_STEP, 0), mTitles.length - 1);
        }
        showStep();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_STEP, mStep);
    }

    private void next() {
        if (mStep >= mTitles.length - 1) {
            finish();
            return;
        }
        mStep++;
        showStep();
    }

    private void showStep() {
        mStepView.setText(getString(R.string.onboarding_step, mStep + 1, mTitles.length));
        mTitleView.setText(mTitles[mStep]);
        mTextView.setText(mStep < mTexts.length ? mTexts[mStep] : "");
        mNext.setText(mStep == mTitles.length - 1 ? R.string.onboarding_done : R.string.onboarding_next);
    }
}
