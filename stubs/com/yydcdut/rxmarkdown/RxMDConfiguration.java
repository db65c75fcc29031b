// Stand-in for the RxMarkdown library (not served): the rendering settings the grammars read.
package com.yydcdut.rxmarkdown;

import android.content.Context;
import android.support.annotation.NonNull;

import com.yydcdut.rxmarkdown.callback.OnLinkClickCallback;
import com.yydcdut.rxmarkdown.loader.RxMDImageLoader;

public class RxMDConfiguration {
    private final Context mContext;
    private final int mDefaultImageWidth;
    private final int mDefaultImageHeight;
    private final int mBlockQuotesColor;
    private final float[] mHeaderRelativeSizes;
    private final int mHorizontalRulesColor;
    private final int mInlineCodeBgColor;
    private final int mCodeBgColor;
    private final int mTodoColor;
    private final int mTodoDoneColor;
    private final int mUnOrderListColor;
    private final int mLinkColor;
    private final boolean mLinkUnderline;
    private final RxMDImageLoader mRxMDImageLoader;
    private final boolean mDebug;
    private final OnLinkClickCallback mOnLinkClickCallback;

    private RxMDConfiguration(Builder builder) {
        mContext = builder.mContext;
        mDefaultImageWidth = builder.mDefaultImageWidth;
        mDefaultImageHeight = builder.mDefaultImageHeight;
        mBlockQuotesColor = builder.mBlockQuotesColor;
        mHeaderRelativeSizes = builder.mHeaderRelativeSizes.clone();
        mHorizontalRulesColor = builder.mHorizontalRulesColor;
        mInlineCodeBgColor = builder.mInlineCodeBgColor;
        mCodeBgColor = builder.mCodeBgColor;
        mTodoColor = builder.mTodoColor;
        mTodoDoneColor = builder.mTodoDoneColor;
        mUnOrderListColor = builder.mUnOrderListColor;
        mLinkColor = builder.mLinkColor;
        mLinkUnderline = builder.mLinkUnderline;
        mRxMDImageLoader = builder.mRxMDImageLoader;
        mDebug = builder.mDebug;
        mOnLinkClickCallback = builder.mOnLinkClickCallback;
    }

    public Context getContext() {
        return mContext;
    }

    public int getDefaultImageWidth() {
        return mDefaultImageWidth;
    }

    public int getDefaultImageHeight() {
        return mDefaultImageHeight;
    }

    public int getBlockQuotesColor() {
        return mBlockQuotesColor;
    }

    /** The relative size of a header of the given level (1 to 6). */
    public float getHeaderRelativeSize(int level) {
        return mHeaderRelativeSizes[Math.max(1, Math.min(6, level)) - 1];
    }

    public int getHorizontalRulesColor() {
        return mHorizontalRulesColor;
    }

    public int getInlineCodeBgColor() {
        return mInlineCodeBgColor;
    }

    public int getCodeBgColor() {
        return mCodeBgColor;
    }

    public int getTodoColor() {
        return mTodoColor;
    }

    public int getTodoDoneColor() {
        return mTodoDoneColor;
    }

    public int getUnOrderListColor() {
        return mUnOrderListColor;
    }

    public int getLinkColor() {
        return mLinkColor;
    }

    public boolean isLinkUnderline() {
        return mLinkUnderline;
    }

    public RxMDImageLoader getRxMDImageLoader() {
        return mRxMDImageLoader;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public OnLinkClickCallback getOnLinkClickCallback() {
        return mOnLinkClickCallback;
    }

    public static class Builder {
        private final Context mContext;
        private int mDefaultImageWidth = 100;
        private int mDefaultImageHeight = 100;
        private int mBlockQuotesColor = 0xffdddddd;
        private final float[] mHeaderRelativeSizes = {1.6f, 1.5f, 1.4f, 1.3f, 1.2f, 1.1f};
        private int mHorizontalRulesColor = 0xffcccccc;
        private int mInlineCodeBgColor = 0xfff0f0f0;
        private int mCodeBgColor = 0xfff0f0f0;
        private int mTodoColor = 0xff999999;
        private int mTodoDoneColor = 0xff999999;
        private int mUnOrderListColor = 0xff000000;
        private int mLinkColor = 0xff4078c0;
        private boolean mLinkUnderline = true;
        private RxMDImageLoader mRxMDImageLoader;
        private boolean mDebug;
        private OnLinkClickCallback mOnLinkClickCallback;

        public Builder(@NonNull Context context) {
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setDefaultImageSize(int width, int height) {
            mDefaultImageWidth = width;
            mDefaultImageHeight = height;
            return this;
        }

        public Builder setBlockQuotesColor(int color) {
            mBlockQuotesColor = color;
            return this;
        }

        public Builder setHeader1RelativeSize(float size) {
            mHeaderRelativeSizes[0] = size;
            return this;
        }

        public Builder setHeader2RelativeSize(float size) {
            mHeaderRelativeSizes[1] = size;
            return this;
        }

        public Builder setHeader3RelativeSize(float size) {
            mHeaderRelativeSizes[2] = size;
            return this;
        }

        public Builder setHeader4RelativeSize(float size) {
            mHeaderRelativeSizes[3] = size;
            return this;
        }

        public Builder setHeader5RelativeSize(float size) {
            mHeaderRelativeSizes[4] = size;
            return this;
        }

        public Builder setHeader6RelativeSize(float size) {
            mHeaderRelativeSizes[5] = size;
            return this;
        }

        public Builder setHorizontalRulesColor(int color) {
            mHorizontalRulesColor = color;
            return this;
        }

        public Builder setInlineCodeBgColor(int color) {
            mInlineCodeBgColor = color;
            return this;
        }

        public Builder setCodeBgColor(int color) {
            mCodeBgColor = color;
            return this;
        }

        public Builder setTodoColor(int color) {
            mTodoColor = color;
            return this;
        }

        public Builder setTodoDoneColor(int color) {
            mTodoDoneColor = color;
            return this;
        }

        public Builder setUnOrderListColor(int color) {
            mUnOrderListColor = color;
            return this;
        }

        public Builder setLinkColor(int color) {
            mLinkColor = color;
            return this;
        }

        public Builder setLinkUnderline(boolean underline) {
            mLinkUnderline = underline;
            return this;
        }

        public Builder setRxMDImageLoader(RxMDImageLoader loader) {
            mRxMDImageLoader = loader;
            return this;
        }

        public Builder setDebug(boolean debug) {
            mDebug = debug;
            return this;
        }

        public Builder setOnLinkClickCallback(OnLinkClickCallback callback) {
            mOnLinkClickCallback = callback;
            return this;
        }

        public RxMDConfiguration build() {
            return new RxMDConfiguration(this);
        }
    }
}
