/*
 * Runs UnityShare's three sharing paths on a Robolectric launcher activity: an image through the
 * system chooser, an image saved to the gallery through MediaStore, and, with SDK_INT forced to
 * 28, a video moved into external storage and registered with the media store and scanner. Each
 * test writes a three-byte file into the cache directory, calls UnityShare and then idles the main
 * looper so the posted work runs. Results are read from the started chooser intent, the content
 * resolver's recorded inserts, the media scanner's saved paths and the messages sent to Unity.
 */
package com.dralerix.melteno.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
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
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UnityShareTest {
    private UnityPlayerActivity activity;

    @Before
    public void start() {
        NativeLib.reset();
        // Unity messages are cleared so that the contains check sees only this test's share
        // result.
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
        // The title and the text are joined with "\n\r" into a single EXTRA_TEXT.
        assertEquals("Solitaire\n\rMy score", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is passed as a content URI under the app's "<package>.provider" authority, not
        // as a raw file path.
        assertEquals(activity.getPackageName() + ".provider", stream.getAuthority());

        // The user picks a target: the system fires the chooser's callback.
        IntentSender picked = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // Firing the chooser's result sender does what the system does when a target is picked.
        // Its callback has to reach Unity as onUnityShareResult(true) once the looper is idled.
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

        // The first insert is the gallery entry. It is named after the file and filed under the
        // DCIM relative path.
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("shot.jpg", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_DCIM, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The test expects the first inserted image row to get id 1. Reading the bytes back
        // through that URI checks that the file content, not just the row, was written.
        Uri saved = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        assertArrayEquals(new byte[]{4, 5, 6}, activity.getContentResolver().openInputStream(saved).readAllBytes());
    }

    @Test
    public void beforeApi29AVideoIsMovedOutAndTheMovedFileIsItsEntryAndIsScanned() throws Exception {
        File video = new File(activity.getCacheDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[]{7, 8, 9});
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Robolectric's media provider is the API 29+ one, which refuses a given _data: leave the insert unanswered.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set through reflection so that UnityShare takes its pre-API 29 branch. The
        // finally block restores it so later tests run at the real level even if the call throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            UnityShare.shareVideoViaAlbum(video.getPath(), "My game");
            ShadowLooper.idleMainLooper();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // The expected destination is the external storage root, then the app label, then the
        // original file name, for example "<root>/<label>/clip.mp4".
        String moved = Environment.getExternalStorageDirectory() + "/" + UnityShare.getAppLable(activity) + "/clip.mp4";
        assertTrue(new File(moved).isFile());
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        // The insert's DATA column holds the moved path, and the scanner was asked to scan exactly
        // that one path.
        assertEquals(moved, values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Collections.singleton(moved), ShadowMediaScannerConnection.getSavedPaths());
    }
}
