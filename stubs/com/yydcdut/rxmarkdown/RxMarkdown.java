// Stand-in for the RxMarkdown library (not served): renders markdown text into spans, as an RxJava 1
// Observable that parses when subscribed.
package com.yydcdut.rxmarkdown;

import android.content.Context;
import android.support.annotation.NonNull;

import com.yydcdut.rxmarkdown.factory.AbsGrammarFactory;
import com.yydcdut.rxmarkdown.factory.TextFactory;

import java.util.concurrent.Callable;

import rx.Observable;

public class RxMarkdown {
    private final String mText;
    private final Context mContext;
    private RxMDConfiguration mRxMDConfiguration;
    private AbsGrammarFactory mGrammarFactory;

    private RxMarkdown(String text, Context context) {
        mText = text == null ? "" : text;
        mContext = context;
    }

    public static RxMarkdown with(String text, @NonNull Context context) {
        return new RxMarkdown(text, context);
    }

    public RxMarkdown config(RxMDConfiguration rxMDConfiguration) {
        mRxMDConfiguration = rxMDConfiguration;
        return this;
    }

    public RxMarkdown factory(AbsGrammarFactory grammarFactory) {
        mGrammarFactory = grammarFactory;
        return this;
    }

    /** Emits the rendered text once, then completes; parsing runs on the subscribing thread. */
    public Observable<CharSequence> intoObservable() {
        return Observable.fromCallable(new Callable<CharSequence>() {
            @Override
            public CharSequence call() {
                RxMDConfiguration configuration = mRxMDConfiguration != null
                        ? mRxMDConfiguration : new RxMDConfiguration.Builder(mContext).build();
                AbsGrammarFactory factory = mGrammarFactory != null ? mGrammarFactory : TextFactory.create();
                return factory.parse(mText, configuration);
            }
        });
    }
}
