// Stand-in for Truecaller SDK's TrueButton (com.truecaller.android.sdk, not served): a Button that
// asks its TrueClient for the profile when clicked. isUsable() is false unless the Truecaller app
// (package com.truecaller) is installed.
package com.truecaller.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class TrueButton extends Button {
    private TrueClient trueClient;

    public TrueButton(Context context) {
        super(context);
        init();
    }

    public TrueButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TrueButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Only a plain text label is set, whereas the SDK's button draws Truecaller's own branded
        // look.
        if (getText() == null || getText().length() == 0) {
            setText("Continue with Truecaller");
        }
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = activityOf(getContext());
                if (trueClient != null && activity != null) {
                    trueClient.getTruecallerUserProfile(activity);
                }
            }
        });
    }

    public void setTrueClient(TrueClient trueClient) {
        this.trueClient = trueClient;
    }

    public boolean isUsable() {
        return TrueClient.isTruecallerInstalled(getContext());
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
