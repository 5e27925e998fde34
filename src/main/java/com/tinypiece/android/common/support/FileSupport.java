/*
 * Copies one file byte for byte with plain java.io streams. Missing parent folders are created
 * first, and every failure is reported as false instead of thrown.
 */
package com.tinypiece.android.common.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileSupport {
    /** Copies the file at srcPath to dstPath, making the destination's folders; true on success. */
    public static boolean copyFileTo(String srcPath, String dstPath) {
        File src = new File(srcPath);
        File dst = new File(dstPath);
        // A missing path or a directory fails before any folder or file is created.
        if (!src.isFile()) {
            return false;
        }
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        // Opening the output truncates an existing destination, and both streams close on every
        // exit.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
