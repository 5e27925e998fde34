/*
 * Saves images and videos from the game into the device's shared media and opens the system share
 * sheet; as a BroadcastReceiver, it also tells the game when the user has picked a share target.
 * The public share methods post their work to PubShareService's game handler and take the current
 * activity from Utils.getActivity() when that work runs. Below API 29, files are first placed in
 * public folders and indexed with MediaScannerConnection; from API 29, their bytes are written
 * into new MediaStore entries. The chooser carries a PendingIntent aimed at this receiver, and
 * onReceive reports the result through the static sUnityShareCallback.
 */
package com.dralerix.melteno.template;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;
import com.tinypiece.android.common.support.FileSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class UnityShare extends BroadcastReceiver {

    /**
     * Read on each broadcast; while it is null the result is dropped. Because it is static, one
     * callback is shared by every share call.
     */
    public static UnityShareCallback sUnityShareCallback;

    /**
     * Uses the label resource when the app has one and the non-localized label otherwise; an empty
     * result falls back to the package name.
     */
    public static String getAppLable(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        String displayName = "";
        if (stringId == 0) {
            displayName = applicationInfo.nonLocalizedLabel.toString();
        } else {
            displayName = context.getString(stringId);
        }

        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }

        return context.getPackageName();
    }

    /**
     * Below API 29, puts the file in a folder named after the app label at the root of external
     * storage, first by renaming it and, if that fails, by copying it. Returns the new path on
     * success and the unchanged path otherwise, so callers can tell whether the file moved by
     * comparing the two. For example, clip.mp4 becomes <external>/<label>/clip.mp4.
     */
    public static String moveOrCopyToExternalStorage(Context context, String filePath) {
        // From API 29 the file stays where it is and callers write it through MediaStore.
        if (Build.VERSION.SDK_INT >= 29) {
            return filePath;
        }

        File srcFile = new File(filePath);
        if (!srcFile.isFile()) {
            return filePath;
        }

        String imageFolder = Environment.getExternalStorageDirectory() + "/" + getAppLable(context);
        File appFolder = new File(imageFolder);
        if (!appFolder.isDirectory()) {
            try {
                // If the folder cannot be created, or creation is refused with a
                // SecurityException, the file is left in place.
                if (!appFolder.mkdirs()) {
                    return filePath;
                }
            } catch (SecurityException e) {
                return filePath;
            }
        }

        String path = imageFolder + "/" + srcFile.getName();
        File saveFilePath = new File(path);
        try {
            // renameTo returns false when source and target are on different filesystems, so the
            // copy below serves as the fallback. After a successful rename the source path no
            // longer exists.
            if (srcFile.renameTo(saveFilePath)) {
                return path;
            }
        } catch (RuntimeException ex) {

        }

        return FileSupport.copyFileTo(filePath, path) ? path : filePath;
    }

    /**
     * Returns false on any exception; both streams are closed either way.
     */
    public static boolean writeFileToUri(ContentResolver resolver, File file, Uri uri) {
        // A null stream from openOutputStream throws on the first write and ends as false. The
        // file is copied in 1024-byte chunks until read returns -1.
        try (FileInputStream inputStream = new FileInputStream(file);
             OutputStream outputStream = resolver.openOutputStream(uri)) {
            byte buffer[] = new byte[1024];
            while (true) {
                int bytesRead = inputStream.read(buffer);
                if (-1 == bytesRead) {
                    break;
                } else {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
            outputStream.flush();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Saves a copy of the image to the gallery. From API 29 this goes through savePhotoAlbum under
     * the file's own name; below that, a timestamped copy is placed in Pictures and then scanned.
     * Any exception is printed and swallowed, so callers receive no result.
     */
    public static void shareViaAlbum(final String imageFilePath) {
        PubShareService.getInstance().getGameHandler().loadHandlerPostMethod(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity activity = Utils.getActivity();

                    File cachedFile = new File(imageFilePath);
                    String displayName = cachedFile.getName();
                    // Inserts the current time in milliseconds before the extension so repeated
                    // saves do not collide: "shot.jpg" becomes "shot_<millis>.jpg". A name whose
                    // only dot is its first character, such as ".jpg", gets the suffix at the end.
                    if (displayName.indexOf(".") > 0) {
                        int pos = displayName.lastIndexOf(".");
                        String fileExt = displayName.substring(pos);
                        displayName = displayName.substring(0, pos) + "_" + System.currentTimeMillis() + fileExt;
                    } else {
                        displayName = displayName + "_" + System.currentTimeMillis();
                    }

                    String dstPath = null;
                    if (Build.VERSION.SDK_INT >= 29) {
                        // dstPath stays null on this branch, so no scan follows; the MediaStore
                        // entry is already indexed.
                        UnityShare.savePhotoAlbum(cachedFile);
                    } else {
                        String picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/";

                        dstPath = picturesDir + displayName;
                        boolean result = FileSupport.copyFileTo(imageFilePath, dstPath);
                        // A failed copy leaves dstPath empty, which skips the scan.
                        dstPath = result ? dstPath : "";
                    }

                    if (!TextUtils.isEmpty(dstPath)) {
                        // The scan makes the copied file visible to gallery apps; its completion
                        // callback does nothing.
                        MediaScannerConnection.scanFile(activity, new String[]{dstPath}, new String[]{"image/jpeg"}, new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {

                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Creates a DCIM image entry in MediaStore named after the file and streams the file into it.
     * The API 29 guard matches RELATIVE_PATH and FileUtils.copy, which both need that level. If
     * copying throws IOException, the partly written entry is deleted.
     */
    private static void savePhotoAlbum(File src) {
        if (Build.VERSION.SDK_INT < 29) {
            return;
        }

        Activity activity = Utils.getActivity();
        if (activity == null) {
            return;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, src.getName());
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);

        ContentResolver resolver = activity.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        if (uri == null) {
            return;
        }

        try (OutputStream outputStream = resolver.openOutputStream(uri)) {
            if (outputStream != null) {
                try (FileInputStream fileInputStream = new FileInputStream(src)) {
                    FileUtils.copy(fileInputStream, outputStream);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            resolver.delete(uri, null, null);
        }
    }

    /**
     * Inserts an image entry with title, description and JPEG type, then writes the source file
     * into it. Returns the Uri only when both the insert and the write succeed, and null
     * otherwise. DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, the units
     * MediaStore uses for those columns.
     */
    public static Uri insertImage(ContentResolver cr, String source, String title, String description) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        if (uri != null) {
            if (writeFileToUri(cr, new File(source), uri)) {
                return uri;
            }
        }
        return null;
    }

    /**
     * Publishes a video as an MP4 MediaStore entry carrying the given title, then scans its path.
     * Failures are printed and swallowed.
     */
    public static void shareVideoViaAlbum(final String videoFilePath, final String title) {
        PubShareService.getInstance().getGameHandler().loadHandlerPostMethod(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity activity = Utils.getActivity();
                    // Below API 29 this may move the video into the app-label folder; from API 29
                    // it returns videoFilePath unchanged.
                    String srcPath = UnityShare.moveOrCopyToExternalStorage(activity, videoFilePath);
                    File src = new File(srcPath);
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.TITLE, title);
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, src.getName());
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                    values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                    values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
                    // The size is read after any move, from the file's current location.
                    values.put(MediaStore.MediaColumns.SIZE, src.length());
                    // Only a moved or copied file gets its absolute path set as DATA, so the entry
                    // points at that file.
                    if (!srcPath.equals(videoFilePath)) {
                        values.put(MediaStore.MediaColumns.DATA, srcPath);
                    }

                    Uri uri = activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    // The video is written into the new MediaStore entry only when
                    // moveOrCopyToExternalStorage returned the original path, that is when nothing
                    // was moved or copied; a moved file is the entry's data, and the scan indexes it.
                    // An entry the video could not be written into is removed.
                    if (uri != null && uri.getPath() != null && !TextUtils.isEmpty(uri.getPath())) {

                        if (srcPath.equals(videoFilePath) && !UnityShare.writeFileToUri(activity.getContentResolver(), src, uri)) {
                            activity.getContentResolver().delete(uri, null, null);
                            return;
                        }

                        MediaScannerConnection.scanFile(activity, new String[]{srcPath}, new String[]{"video/mp4"}, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Converts the image path into a content Uri through the FileProvider authority
     * "<package>.provider" so receiving apps can read it. A null, empty or missing path shares
     * text only.
     */
    public static void shareViaOS(final String title, final String desc, final String imageFilePath) {
        PubShareService.getInstance().getGameHandler().loadHandlerPostMethod(new Runnable() {
            @Override
            public void run() {
                Uri imgUri = null;
                if (imageFilePath != null && !imageFilePath.isEmpty()) {
                    File img = new File(imageFilePath);
                    if (img.exists()) {
                        Activity activity = Utils.getActivity();
                        imgUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", img);
                    }
                }

                UnityShare._shareViaOS(title, desc, imgUri);
            }
        });
    }

    private static void _shareViaOS(final String title, final String desc, Uri imgUri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setAction(Intent.ACTION_SEND);

        if (imgUri == null) {
            intent.setType("text/plain");
        } else if (imgUri.getPath() != null) {
            intent.setType("image/*");
        }

        if (title != null && !title.isEmpty()) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }

        // With both present, the text is "title\n\rdesc", for example "Level 5\n\rNew record";
        // with only a description, the text is just the description.
        if (desc != null && !desc.isEmpty()) {
            if (title != null && !title.isEmpty()) {
                intent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n\r%s", title, desc));
            } else {
                intent.putExtra(Intent.EXTRA_TEXT, desc);
            }
        }

        // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the FileProvider Uri.
        if (imgUri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, imgUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        int flag = 0;
        // From Android 12 (S) a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
        // added there. FLAG_UPDATE_CURRENT updates the one request-code-0 entry in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // The broadcast to this receiver reports that a share target was chosen
        PendingIntent pendingIntent = PendingIntent.getBroadcast(Utils.getActivity(), 0, new Intent(Utils.getActivity(), UnityShare.class), flag);
        Intent chooser = Intent.createChooser(intent, null, pendingIntent.getIntentSender());
        // If the chooser cannot be started, the bare send intent is tried instead; if that fails
        // too, the share is dropped without notice.
        try {
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Utils.getActivity(), chooser);
        } catch (Exception ex) {
            try {
                safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Utils.getActivity(), intent);
            } catch (Exception mex) {

            }
        }
    }

    /**
     * Runs for the chooser broadcast and reports true whatever the intent holds, so it only
     * signals that a target was picked.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (sUnityShareCallback != null) {
            sUnityShareCallback.onUnityShareResult(true);
        }
    }

    /**
     * Logs the call and returns on a null intent. Otherwise it passes the intent to
     * BrandSafetyUtils.detectAdClick with a fixed package name and then starts it from the given
     * activity.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        BrandSafetyUtils.detectAdClick(intent, "com.chukong.cocosplay");
        activity.startActivity(intent);
    }
}
