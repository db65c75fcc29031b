/*
 * Holds the views of one invite row: an image, a text and accept and reject buttons.
 */
package com.pelvabex.herd.view.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvabex.herd.R;

/**
 * Callers fill the row through setText, getImageObject and setAcceptListener.
 */
public class InviteViewholder extends RecyclerView.ViewHolder {

    public ImageView postImage;
    public View mParent;
    public TextView mText;
    public Button mAccept, mReject ;

    public InviteViewholder(View itemView) {
        super(itemView);
        postImage = (ImageView)itemView.findViewById(R.id.imgIconHolder);
        mAccept = (Button) itemView.findViewById(R.id.btnAcceptHolder);
        mReject = (Button) itemView.findViewById(R.id.btnRejectHolder);

        mParent = itemView;
        mText = (TextView)mParent.findViewById(R.id.txtHolder);
        // Reject only hides this row view. No listener or adapter is notified.
        mReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mParent.setVisibility(View.GONE);
            }
        });
    }
    public void setText(String text) {
        mText.setText(text);
    }

    /**
     * The caller supplies both the label and the action, so the accept button's behaviour depends
     * entirely on the adapter.
     */
    public void setAcceptListener(String text, View.OnClickListener listener){
        mAccept.setOnClickListener(listener);
        mAccept.setText(text);

    }

    public ImageView getImageObject() {
        return postImage;
    }
    public View getView() {
        return mParent;
    }
}
