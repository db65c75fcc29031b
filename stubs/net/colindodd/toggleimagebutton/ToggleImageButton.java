// Stand-in for the ToggleImageButton library (not served): an ImageButton that is checkable
// (a click toggles it), shows android:state_checked in its drawable state (so a selector
// drawable changes its look), and reports each change to a CompoundButton.OnCheckedChangeListener.
// That listener takes a CompoundButton, which this view is not, so it is handed a small
// CompoundButton that stands for this button: its id, isChecked, setChecked and toggle are this
// button's.
package net.colindodd.toggleimagebutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageButton;

public class ToggleImageButton extends ImageButton implements Checkable {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};

    private boolean checked;
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    private CompoundButton listenerView;

    public ToggleImageButton(Context context) {
        this(context, null);
    }

    public ToggleImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public ToggleImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            checked = attrs.getAttributeBooleanValue(ANDROID_NS, "checked", false);
            refreshDrawableState();
        }
    }

    /** A click toggles; click listeners then run, as with a CompoundButton. */
    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    /** Every change is reported to the listener, also one made from inside the listener. */
    @Override
    public void setChecked(boolean checked) {
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        refreshDrawableState();
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(listenerView(), checked);
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE);
        }
        return state;
    }

    private CompoundButton listenerView() {
        if (listenerView == null) {
            listenerView = new Proxy(getContext());
        }
        listenerView.setId(getId());
        listenerView.setTag(getTag());
        return listenerView;
    }

    /** The CompoundButton the listener is handed: it reads and changes the ToggleImageButton. */
    private class Proxy extends CompoundButton {
        private final boolean ready;

        Proxy(Context context) {
            super(context);
            ready = true;
        }

        @Override
        public boolean isChecked() {
            return ready ? ToggleImageButton.this.isChecked() : super.isChecked();
        }

        @Override
        public void setChecked(boolean checked) {
            if (ready) {
                ToggleImageButton.this.setChecked(checked);
            } else {
                super.setChecked(checked);
            }
        }

        @Override
        public void toggle() {
            ToggleImageButton.this.toggle();
        }
    }
}
