/*
 * Popup content shown inside a PopupActivity that lets the user pick which response buttons a
 * Flash offers. initViews fills a Flash from the "flash" bundle on the activity's intent and
 * checks the four toggles from its buttons bitmask. Each toggle change counts the selection,
 * warning when three are on and undoing a fourth. Preview opens IncomingFlash in demo mode with
 * the current choice. Done dismisses the popup, and the dismiss hook returns the bitmask as
 * "buttons" with RESULT_OK and finishes the activity.
 */
package com.pelvabex.herd.view.activity.popups;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelvabex.herd.R;
import com.pelvabex.herd.model.Flash;
import com.pelvabex.herd.view.activity.IncomingFlash;
import com.pelvabex.herd.view.customview.superpopup.PopupActivity;
import com.pelvabex.herd.view.customview.superpopup.PopupHelper;
import com.sdsmdg.tastytoast.TastyToast;

import net.colindodd.toggleimagebutton.ToggleImageButton;

public class PreviewPostPopup implements PopupHelper, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private final PopupActivity mActivity;

    public PreviewPostPopup(PopupActivity activity) {
        mActivity = activity;
    }

    @Override
    public void initData(Intent intent) {
        mTitleTextView.setText(R.string.response_options);
        mContentTextView.setText(R.string.choice_limit);
    }

    TextView mTitleTextView;
    TextView mContentTextView;
    Button btnDone;
    CharSequence mTitle;
    CharSequence mMessage;
    Button btnPreview;
    ToggleImageButton btnCall,btnMsg, btnLoc, btnCam;

    @Override
    public void initViews(View view) {
        mTitleTextView = (TextView) view.findViewById(R.id.txtPopupTitle);
        mContentTextView = (TextView) view.findViewById(R.id.txtPopupSubtext);
        btnDone = (Button) view.findViewById(R.id.btnFinish);
        btnPreview = (Button) view.findViewById(R.id.btnPreview);

        mTitleTextView.setText(mTitle);
        mContentTextView.setText(mMessage);
        btnCall = (ToggleImageButton) view.findViewById(R.id.btnCall);
        btnMsg = (ToggleImageButton) view.findViewById(R.id.btnMsg);
        btnLoc = (ToggleImageButton) view.findViewById(R.id.btnLoc);
        btnCam = (ToggleImageButton) view.findViewById(R.id.btnCam);
        btnPreview.setOnClickListener(this);
        btnDone.setOnClickListener(this);
        btnCall.setOnCheckedChangeListener(this);
        btnCam.setOnCheckedChangeListener(this);
        btnLoc.setOnCheckedChangeListener(this);
        btnMsg.setOnCheckedChangeListener(this);
        view.findViewById(R.id.btnYes) .setOnClickListener(this);
        view.findViewById(R.id.btnNo) .setOnClickListener(this);

        // The launching intent must carry a "flash" bundle; its buttons value sets the toggles,
        // and flash is kept so that Preview can reuse it.
        Bundle bundle = mActivity.getIntent().getBundleExtra("flash");
        flash.inflateFromBundle(bundle);
        setButtons(flash.buttons);
    }

    Flash flash = new Flash();

    @Override
    public void onCustomPopupDismiss() {
        // The result comes from getButtons, so closing with nothing selected returns 32 rather
        // than 0.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("buttons", getButtons());
        mActivity.setResult(Activity.RESULT_OK, resultIntent);
        mActivity.finish();
    }

    @Override
    public int getLayoutResource() {
        return R.layout.previewpost_popup;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Yes and No are not toggles and are not in the bitmask; tapping either one only shows
            // the yesno_required warning.
            case R.id.btnYes:
            case R.id.btnNo:
                TastyToast.makeText(mActivity, mActivity.getString(R.string.yesno_required), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                break;
            case R.id.btnFinish:
                mActivity.getPopup().dismissPopup();
                break;
            case R.id.btnPreview:
                Intent intent = new Intent(mActivity, IncomingFlash.class);
                // The current toggles are written into flash before it is bundled, so the preview
                // shows the choice that has not been saved yet.
                flash.buttons = getButtons();
                intent.putExtra("flash", flash.toBundle());
                intent.putExtra("demo", true);
                mActivity.startActivity(intent);
                break;

        }
    }

    // Bit flags: 1 message, 2 location, 4 call, 8 camera; 32 when nothing is selected
    public int getButtons() {
        // Message and call checked gives 1 | 4 = 5; all four give 15.
        int res = 0;
        if (btnMsg.isChecked())
            res |= 1;
        if (btnLoc.isChecked())
            res |= 2;
        if (btnCall.isChecked())
            res |= 4;
        if (btnCam.isChecked())
            res |= 8;
        if (res == 0)
            res = 32;
        return res;
    }

    /**
     * Only bits 1, 2, 4 and 8 are read, so 32 (nothing selected) clears every toggle, and 10
     * checks location and camera.
     */
    public void setButtons(int buttons) {
        btnLoc.setChecked((buttons & 2) != 0);
        btnMsg.setChecked((buttons & 1) != 0);
        btnCall.setChecked((buttons & 4) != 0);
        btnCam.setChecked((buttons & 8) != 0);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The count is taken after the change, so it includes the toggle that was just switched.
        int numSelected = 0;

        if (btnCall.isChecked())
            numSelected++;
        if (btnLoc.isChecked())
            numSelected++;
        if (btnMsg.isChecked())
            numSelected++;
        if (btnCam.isChecked())
            numSelected++;
        // Checking a fourth toggle gives a count of 4, so it is unchecked again and at most three
        // stay on. A count of 3 only shows the optimum_options warning.
        if (numSelected > 3 && isChecked) {
            TastyToast.makeText(mActivity, mActivity.getString(R.string.max_options), TastyToast.LENGTH_SHORT, TastyToast.ERROR);
            buttonView.setChecked(false);
        } else if (numSelected > 2) {
            TastyToast.makeText(mActivity, mActivity.getString(R.string.optimum_options), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
        }
        switch (buttonView.getId()) {
            case R.id.btnYesNo:
        }
    }
}
