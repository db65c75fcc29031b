/*
 * Callbacks PopupActivity drives: it inflates getLayoutResource(), calls initViews then initData,
 * and forwards dismissal.
 */
package com.pelvabex.herd.view.customview.superpopup;

import android.content.Intent;
import android.view.View;

public interface PopupHelper {
    public void initViews(View view);
    public void initData(Intent intent);
    public int getLayoutResource();
    public void onCustomPopupDismiss();
}
