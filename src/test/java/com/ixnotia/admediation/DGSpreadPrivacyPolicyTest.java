/*
 * Opens the privacy policy and terms dialogs on a launcher activity and checks the latest
 * Robolectric dialog: its title, the URL its WebView loaded, and that its close button hides it.
 * SpreadPrivacyPolicy is checked to show the same privacy dialog. Asking for the terms while the
 * privacy policy is open replaces that dialog.
 */
package com.ixnotia.admediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixnotia.admediation.base.R;
import com.ixnotia.android.SpreadPrivacyPolicy;
import com.ixnotia.android.unity.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DGSpreadPrivacyPolicyTest {
    @Test
    public void privacyPolicyAndTermsOpenOnTheirUrlsAndClose() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        DGSpreadPrivacyPolicy.showPrivacyPolicy(activity);
        closeShowing("Privacy Policy", "https://example.com/privacy_policy.html");
        DGSpreadPrivacyPolicy.showTermsOfService(activity);
        closeShowing("Terms of Service", "https://example.com/terms_of_service.html");
        SpreadPrivacyPolicy.showPrivacyPolicy(activity);
        closeShowing("Privacy Policy", "https://example.com/privacy_policy.html");
    }

    @Test
    public void termsAskedWhileThePrivacyPolicyIsOpenShowTheTerms() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        DGSpreadPrivacyPolicy.showPrivacyPolicy(activity);
        // Kept before the terms are asked for, since closeShowing only sees the latest dialog.
        Dialog privacy = ShadowDialog.getLatestDialog();
        DGSpreadPrivacyPolicy.showTermsOfService(activity);
        assertFalse(privacy.isShowing());
        closeShowing("Terms of Service", "https://example.com/terms_of_service.html");
    }

    /**
     * Asserts on ShadowDialog's latest dialog, so it must run right after the show call it checks;
     * it closes that dialog so each check leaves none showing.
     */
    private static void closeShowing(String title, String url) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.pp_title_textview)).getText().toString());
        assertEquals(url, shadowOf((WebView) dialog.findViewById(R.id.ppWebView)).getLastLoadedUrl());
        dialog.findViewById(R.id.pp_close_button).performClick();
        assertFalse(dialog.isShowing());
    }
}
