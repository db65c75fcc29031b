// Stand-in for Digits' DigitsAuthButton (com.digits.sdk.android, not served): a Button whose click
// asks for an international phone number in a dialog. OK with a number answers
// AuthCallback.success(session, number); OK with an empty (or number-less) entry answers
// AuthCallback.failure. Cancel answers nothing. The dialog's EditText has the id android.R.id.edit.
package com.digits.sdk.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class DigitsAuthButton extends Button implements View.OnClickListener {
    private AuthCallback callback;
    private int authTheme;

    public DigitsAuthButton(Context context) {
        super(context);
        init();
    }

    public DigitsAuthButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DigitsAuthButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        super.setOnClickListener(this);
    }

    /** The theme the phone number dialog is styled with; 0 keeps the button's own. */
    public void setAuthTheme(int themeResId) {
        this.authTheme = themeResId;
    }

    public void setCallback(AuthCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        Context context = authTheme != 0 ? new ContextThemeWrapper(getContext(), authTheme) : getContext();
        final EditText input = new EditText(context);
        input.setId(android.R.id.edit);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setHint("+<country code> <number>");
        input.setSingleLine(true);

        new AlertDialog.Builder(context)
                .setTitle("Your phone number")
                .setMessage("Enter your number in international form, starting with + and the country code.")
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void answer(String entry) {
        if (callback == null) {
            return;
        }
        String number = normalize(entry);
        if (number == null) {
            callback.failure(new DigitsException(entry.trim().isEmpty()
                    ? "No phone number entered" : "Not a phone number: " + entry.trim()));
            return;
        }
        callback.success(new DigitsSession(number), number);
    }

    /**
     * Drops spaces and the separators - . ( ) and keeps a leading +. Null when nothing is left or
     * what is left is not a number of at least 3 digits.
     */
    static String normalize(String entry) {
        String s = entry == null ? "" : entry.trim().replaceAll("[\\s\\-.()]", "");
        if (!s.matches("\\+?[0-9]{3,}")) {
            return null;
        }
        return s;
    }
}
