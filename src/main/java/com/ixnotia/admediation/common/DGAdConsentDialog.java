/*
 * The SDK's consent prompt, built as a Dialog with the consent text and two tappable links
 * appended as spans. The listener hears each link tap as it happens. Tapping OK reports consent
 * and closes the dialog, and pressing back cancels it and reports a refusal. The mAnswered flag
 * lets the listener hear at most one answer per dialog.
 */
package com.ixnotia.admediation.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.ixnotia.admediation.base.R;

/**
 * The SDK's own consent dialog: a title, the consent text with links to the privacy policy and the
 * terms of service, and an OK button. OK gives consent; going back declines it. The listener hears
 * each link click and, once, the answer.
 */
public class DGAdConsentDialog extends Dialog {
    public enum UrlType {
        Privacy,
        Terms
    }

    public interface Listener {
        void onClickUrl(UrlType url);

        void onDismissWithConsent(boolean consent);
    }

    private final Listener mListener;
    /**
     * Set by the first answer() call, so a later OK or cancel on the same dialog reports nothing
     * more.
     */
    private boolean mAnswered = false;

    public DGAdConsentDialog(Context context, Listener listener) {
        super(context, R.style.consent_dialog);
        mListener = listener;
    }

    public static void showConsent(Context context, Listener listener) {
        new DGAdConsentDialog(context, listener).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.consent);
        // Back cancels the dialog and counts as a refusal; touches outside do nothing, so the user
        // can't skip the prompt by tapping past it.
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        SpannableStringBuilder text = new SpannableStringBuilder(getContext().getString(R.string.consent_text));
        appendLink(text, R.string.consent_pp, UrlType.Privacy);
        appendLink(text, R.string.consent_terms, UrlType.Terms);
        TextView content = findViewById(R.id.content_text);
        content.setText(text);
        // Without LinkMovementMethod the TextView passes no taps to the ClickableSpans, and the
        // links would not respond.
        content.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer goes out before dismiss(), and dismissing doesn't trigger the cancel
                // listener, so OK yields only onDismissWithConsent(true).
                answer(true);
                dismiss();
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Only cancellation (back or cancel()) reaches this, so it stands for a refusal.
                answer(false);
            }
        });
    }

    private void appendLink(SpannableStringBuilder text, int label, final UrlType url) {
        // Each link starts on its own line; the span covers only the label, e.g. text "ABC"
        // becomes "ABC\n" (start 4), and a 7-char label spans 4 to 11.
        text.append("\n");
        int start = text.length();
        text.append(getContext().getString(label));
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // With no listener, link taps are ignored.
                if (mListener != null) {
                    mListener.onClickUrl(url);
                }
            }
        }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void answer(boolean consent) {
        if (mAnswered) {
            return;
        }
        mAnswered = true;
        if (mListener != null) {
            mListener.onDismissWithConsent(consent);
        }
    }
}
