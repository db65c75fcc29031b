/*
 * Shows the app's library credits as Markdown in one text view, rendered with RxMarkdown. onCreate
 * builds the Markdown string and hands it to setupMarkDown, which shows the raw text at once. It
 * then renders the text on a computation thread and swaps in the styled result on the main thread.
 * Links in the rendered text open through an ACTION_VIEW intent.
 */
package com.pelvabex.herd.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.pelvabex.herd.R;
import com.yydcdut.rxmarkdown.RxMDConfiguration;
import com.yydcdut.rxmarkdown.RxMDTextView;
import com.yydcdut.rxmarkdown.RxMarkdown;
import com.yydcdut.rxmarkdown.callback.OnLinkClickCallback;
import com.yydcdut.rxmarkdown.factory.TextFactory;
import com.yydcdut.rxmarkdown.loader.DefaultLoader;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CreditsActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);
        getSupportActionBar().hide();
        // Each "* [name](url) - note" line becomes a bulleted entry with a clickable link once
        // rendered.
        String md = "Flash thanks all the awesome developers who have contributed in the form of open source libraries without which we would not have been able to get here.\n" +
                "* [Prettytime](http://www.ocpsoft.org/prettytime/) - Format time strings \n" +
                "* [LibPhoneNumber](https://github.com/googlei18n/libphonenumber) - Phone number parsing \n" +
                "* [Glide](https://github.com/bumptech/glide) - Image loading and caching \n" +
                "* [Needle](https://github.com/ZsoltSafrany/needle) - Multithreading library\n" +
                "* [TedPermissions](https://github.com/ParkSangGwon/TedPermission) - Simplify marshmallow permissions handling\n" +
                "* [ImagePicker](https://github.com/nguyenhoanglam/ImagePicker) - A gallery/camera image picker\n" +
                "* [ToggleImageButton](https://github.com/csdodd/ToggleImageButton) - A toggle button with two images \n" +
                "* [TastyToast](https://github.com/yadav-rahul/TastyToast) - Add some fun to toasts\n" +
                "* [Compressor](https://github.com/zetbaitsu/Compressor) - An image compression library \n" +
                "* [MaterialSearchView](https://github.com/MiguelCatalan/MaterialSearchView) - A material approach to SearchView \n" +
                "* [RxMarkdown](https://github.com/yydcdut/RxMarkdown) - Add Markdown to TextView & EditText \n" +
                "* [Digits](https://get.digits.com/) - Twitter powered number verification library \n" +
                "* [Crashlytics](https://try.crashlytics.com/) - Crash reporting \n" +
                "* [TrueSDK](https://www.truecaller.com/developer) - Verify user identity\n" +
                "* [Poppins](https://facebook.com/poppinsart) - Onboarding artwork\n";
        setupMarkDown(md);
    }

    /**
     * Any Markdown string can be passed, but the layout must hold an RxMDTextView with id
     * txtTagline.
     */
    public void setupMarkDown(String markDown) {

        //TextView with mark down compatibility
        RxMDTextView rxMDTextView = (RxMDTextView) findViewById(R.id.txtTagline);
        // LinkMovementMethod lets taps on link spans in the text view act as clicks.
        rxMDTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // Raw Markdown is shown first, so text is visible before rendering finishes; because
        // onError below does nothing, this raw text stays if rendering fails.
        rxMDTextView.setText(markDown);
        // Colors come from app resources: links and unordered-list bullets use the accent color,
        // while quotes, rules, code and to-do marks use the dark primary color. Headers 1 to 6
        // scale from 1.6 down to 1.1 times normal size.
        RxMDConfiguration rxMDConfiguration = new RxMDConfiguration.Builder(this)
                .setDefaultImageSize(100, 100)
                .setBlockQuotesColor(getResources().getColor(R.color.colorPrimaryDark))
                .setHeader1RelativeSize(1.6f)
                .setHeader2RelativeSize(1.5f)
                .setHeader3RelativeSize(1.4f)
                .setHeader4RelativeSize(1.3f)
                .setHeader5RelativeSize(1.2f)
                .setHeader6RelativeSize(1.1f)
                .setHorizontalRulesColor(getResources().getColor(R.color.colorPrimaryDark))
                .setInlineCodeBgColor(getResources().getColor(R.color.colorPrimaryDark))
                .setCodeBgColor(getResources().getColor(R.color.colorPrimaryDark))
                .setTodoColor(getResources().getColor(R.color.colorPrimaryDark))
                .setTodoDoneColor(getResources().getColor(R.color.colorPrimaryDark))
                .setUnOrderListColor(getResources().getColor(R.color.colorAccent))
                .setLinkColor(getResources().getColor(R.color.colorAccent))
                .setLinkUnderline(true)
                .setRxMDImageLoader(new DefaultLoader(this))
                .setDebug(true)
                .setOnLinkClickCallback(new OnLinkClickCallback() {
                    @Override
                    public void onLinkClicked(View view, String link) {
                        // Opening a link that no app can handle throws; the exception is only
                        // printed, so the tap then does nothing.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(link));
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .build();
        // Parsing runs on the computation scheduler and delivery on the main thread, since onNext
        // writes to the view.
        RxMarkdown.with(markDown, this)
                .config(rxMDConfiguration)
                .factory(TextFactory.create())
                .intoObservable()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CharSequence>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(CharSequence charSequence) {
                        ((TextView) findViewById(R.id.txtTagline)).setText(charSequence,
                                TextView.BufferType.SPANNABLE);
                    }
                });
    }
}
