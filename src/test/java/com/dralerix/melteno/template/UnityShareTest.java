package com.dralerix.melteno.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.ixnotia.android.unity.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import nativelib.NativeLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UnityShareTest {
    private UnityPlayerActivity activity;

    @Before
    public void start() {
        NativeLib.reset();
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @Test
    public void sharesThroughTheChooserAndTellsUnityTheResult() throws Exception {
        File image = new File(activity.getCacheDir(), "shot.png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});

        UnityShare.shareViaOS("Solitaire", "My score", image.getPath());
        ShadowLooper.idleMainLooper();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertEquals("Solitaire\n\rMy score", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.getPackageName() + ".provider", stream.getAuthority());

        // The user picks a target: the system fires the chooser's callback.
        IntentSender picked = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        picked.sendIntent(activity, 0, new Intent(), null, null);
        ShadowLooper.idleMainLooper();
        assertTrue(UnityPlayer.messages.contains("UnityMessenger.onUnityShareResult(true)"));
    }

    @Test
    public void savesAnImageToTheGallery() throws Exception {
        File image = new File(activity.getCacheDir(), "shot.jpg");
        Files.write(image.toPath(), new byte[]{4, 5, 6});
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());

        UnityShare.shareViaAlbum(image.getPath());
        ShadowLooper.idleMainLooper();

        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("shot.jpg", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_DCIM, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        Uri saved = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        assertArrayEquals(new byte[]{4, 5, 6}, activity.getContentResolver().openInputStream(saved).readAllBytes());
    }
}
