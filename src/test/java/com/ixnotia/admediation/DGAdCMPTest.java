/*
 * Runs the consent flows of DGAdMediationManager.initCMP on a launcher activity: the UMP form
 * (openCMP true) for a SIM country that needs consent and one that does not, the limit on showing
 * the form again after a rejection, and the own consent dialog (openCMP false) with its privacy
 * policy link. Each initCMP call drops the manager singleton, sets the SIM country, builds a new
 * activity and idles the looper, much like a fresh start, while shared preferences carry over
 * between calls. Answers are given by clicking dialog buttons, and results are read from Unity's
 * CMP and consent messages and from DGAdUtils.getGDPRConsent, where -1 means no answer and 1 means
 * granted.
 */
package com.ixnotia.admediation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.ixnotia.admediation.base.R;
import com.ixnotia.admediation.common.DGAdConsentDialog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.android.unity.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** Consent as the game asks for it: DGAdMediationManager.initCMP on the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class DGAdCMPTest {
    private UnityPlayerActivity activity;

    @Test
    public void umpAsksAUserWhoNeedsConsentAndUnityHearsTheAnswer() throws Exception {
        // A "de" SIM needs consent. Accepting the form sends onShowCMP(1) and then
        // onCMPLoadResult(1), and stores consent 1.
        initCMP("de", true, 1);
        answerForm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("onShowCMP(1)", "onCMPLoadResult(1)"), consentMessages());
        assertEquals(1, DGAdUtils.getGDPRConsent());
    }

    @Test
    public void umpAsksNothingOfAUserWhoDoesNotNeedConsent() throws Exception {
        // A "us" SIM needs none. No dialog opens, Unity hears nothing, and consent stays at -1.
        initCMP("us", true, 1);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Collections.emptyList(), consentMessages());
        assertEquals(-1, DGAdUtils.getGDPRConsent());
    }

    @Test
    public void aRejectedFormIsShownAgainOnlyUpToTheShowTimes() throws Exception {
        initCMP("de", true, 1);
        answerForm(DialogInterface.BUTTON_NEGATIVE);
        initCMP("de", true, 1);
        answerForm(DialogInterface.BUTTON_NEGATIVE);
        // Each rejection adds to cmp_reject_times in the default shared preferences, which outlive
        // the manager reset.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("cmp_reject_times", 0));
        // With a show limit of 1 after two rejections, the third start is not answered. The four
        // expected messages are everything Unity hears across the three starts.
        initCMP("de", true, 1);
        assertEquals(Arrays.asList("onShowCMP(1)", "onCMPLoadResult(0)", "onShowCMP(0)", "onCMPLoadResult(0)"),
                consentMessages());
    }

    @Test
    public void consentDialogAnswersGrantOrRevokeConsent() throws Exception {
        // With openCMP false, the manager's own DGAdConsentDialog opens. The first clickable span
        // in its text opens a second dialog titled "Privacy Policy".
        initCMP("de", false, 1);
        DGAdConsentDialog dialog = (DGAdConsentDialog) ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(R.id.content_text);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        Dialog policy = ShadowDialog.getLatestDialog();
        assertEquals("Privacy Policy", ((TextView) policy.findViewById(R.id.pp_title_textview)).getText().toString());
        policy.dismiss();

        // Backing out of the dialog leaves consent at -1. showConsent with a null listener opens
        // it again, and its positive button (button1) sets consent to 1.
        dialog.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals(-1, DGAdUtils.getGDPRConsent());
        DGAdMediationManager.showConsent(activity, null);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals(1, DGAdUtils.getGDPRConsent());
        // Only one consent message reaches Unity in this flow, and its result is 0.
        assertEquals(Collections.singletonList("onConsentDismissWithResult(0)"), consentMessages());
    }

    /** A fresh manager on a fresh launcher activity, as after a new start, asked for consent. */
    private void initCMP(String simCountry, boolean openCMP, int cmpShowTimes) throws Exception {
        Field instance = DGAdMediationManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Nulling the singleton makes getInstance build a new manager, as after a restart.
        instance.set(null, null);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso(simCountry);
        // activity is null only on the first call in a test, so messages are cleared once and then
        // pile up across the restarts within that test.
        if (activity == null) {
            UnityPlayer.messages.clear();
        }
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        DGAdMediationManager.getInstance().initCMP(activity, openCMP, cmpShowTimes);
        shadowOf(getMainLooper()).idle();
    }

    private static void answerForm(int button) {
        // The latest alert dialog must be showing. The click is followed by an idle so its result
        // is posted before the next step.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        form.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static List<String> consentMessages() {
        synchronized (UnityPlayer.messages) {
            // Keeps only messages that mention CMP or Consent, in arrival order, with the
            // "UnityMessenger." prefix removed.
            return UnityPlayer.messages.stream()
                    .filter(m -> m.contains("CMP") || m.contains("Consent"))
                    .map(m -> m.substring("UnityMessenger.".length()))
                    .collect(Collectors.toList());
        }
    }
}
