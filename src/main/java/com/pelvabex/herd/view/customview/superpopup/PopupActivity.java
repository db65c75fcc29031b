/*
 * Shows a CustomPopup inside an activity and lets a PopupHelper supply its content. The "popup"
 * intent extra picks the helper. The helper's layout is inflated into the popup, then the helper's
 * initViews and then initData are called. Dismissing the popup calls back into the helper.
 */
package com.pelvabex.herd.view.customview.superpopup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pelvabex.herd.R;
import com.pelvabex.herd.view.activity.popups.PreviewPostPopup;
import com.pelvabex.herd.view.activity.popups.ResponsePopup;

public class PopupActivity extends Activity {
    CustomPopup mPopup;

    public static final int BUTTONS_POPUP = 1;
    public static final int RESPONSE_POPUP = 2;
    PopupHelper mPopupHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup);
        init();
    }

    public void init() {
        mPopup = (CustomPopup) findViewById(R.id.custompopup_base_popup);

        // A missing extra defaults to BUTTONS_POPUP. Any value other than 1 or 2 leaves
        // mPopupHelper null, so the inflate below fails and surfaces as the IllegalStateException.
        int popupType = getIntent().getIntExtra("popup", BUTTONS_POPUP);
        if (popupType == BUTTONS_POPUP) {
            mPopupHelper = new PreviewPostPopup(this);
        } else if (popupType == RESPONSE_POPUP) {
            mPopupHelper = new ResponsePopup(this);
        }

        View view;
        try {
            view = View.inflate(this, mPopupHelper.getLayoutResource(), null);
        } catch (Exception e) {
            throw new IllegalStateException("getLayoutResource() is not implemented or the layout resource does not exist");
        }

        mPopup.setContentView(view);
        mPopup.setEnabled(true);
        mPopup.setOutsideTouchable(true);
        mPopup.setPopupListener(new CustomPopup.PopupListener() {
            @Override
            public void onDismiss() {
                mPopupHelper.onCustomPopupDismiss();

            }
        });



        // initViews gets the inflated view before initData receives the intent, so views exist
        // when data is bound.
        mPopupHelper.initViews(view);

        mPopupHelper.initData(getIntent());
    }

    public CustomPopup getPopup() {
        return mPopup;
    }
}
