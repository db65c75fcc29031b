/*
 * Callback for a click on a row, passing the clicked view and its Friend.
 */
package com.pelvabex.herd.controller;

import android.view.View;

import com.pelvabex.herd.model.Friend;

public interface ItemClickListener {
    void onClick(View view, Friend friend);
}
