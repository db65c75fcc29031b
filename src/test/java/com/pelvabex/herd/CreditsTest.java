/*
 * Checks that the credits screen turns its markdown into styled text with link and bullet spans,
 * and that tapping a link opens its page. The screen-size qualifier fixes the width, so the text
 * layout and the tap coordinates taken from it stay stable. The test waits for the spans to
 * appear, then checks that no raw markdown remains and counts the links and bullets. It then turns
 * a character offset inside "Glide" into view coordinates, dispatches a down and an up there, and
 * reads the VIEW intent that the tap starts.
 */
package com.pelvabex.herd;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.pelvabex.herd.view.activity.CreditsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CreditsTest {

    @Test
    public void creditsShowRenderedMarkdownWithLinksThatOpen() throws Exception {
        CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class).setup().get();
        final TextView text = credits.findViewById(R.id.txtTagline);
        // The spans are filled in after setup, so the test polls until the text is Spanned and
        // holds at least one ClickableSpan.
        assertTrue(AppRun.idleUntil(() -> text.getText() instanceof Spanned
                && ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class).length > 0, 5000));
        Spanned shown = (Spanned) text.getText();
        // Neither the "](" of link syntax nor the "* " bullet markers may survive the rendering.
        assertFalse(shown.toString().contains("]("));
        assertFalse(shown.toString().contains("* "));
        assertTrue(shown.toString().contains("Prettytime - Format time strings"));
        assertEquals(15, shown.getSpans(0, shown.length(), ClickableSpan.class).length);
        assertEquals(15, shown.getSpans(0, shown.length(), BulletSpan.class).length);

        // A tap on the word "Glide" opens its page.
        int offset = shown.toString().indexOf("Glide") + 2;
        Layout layout = text.getLayout();
        int line = layout.getLineForOffset(offset);
        // Layout positions are relative to the text area, so the total padding is added. x is the
        // offset's horizontal position, and y is the middle of its line.
        float x = text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
        float y = text.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long t = SystemClock.uptimeMillis();
        text.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point, 50 ms apart, form a tap on the span.
        text.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent opened = AppRun.nextStarted(credits);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://github.com/bumptech/glide"), opened.getData());
    }
}
