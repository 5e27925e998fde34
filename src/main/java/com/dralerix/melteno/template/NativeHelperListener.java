package com.dralerix.melteno.template;

import com.ixnotia.admediation.DGAdNativeHelperListener;
import com.lanvavo.diguogameshow.FGNativeHelperListener;

/**
 * NativeHelper's listener: a native ad or a house native ad was closed, or the exit dialog was
 * answered (ok is true for "no", false for "yes", quit).
 */
public interface NativeHelperListener extends DGAdNativeHelperListener, FGNativeHelperListener {
    /**
     * The sense is inverted: true is the "no" answer, so the game goes on.
     */
    void onCloseExit(boolean ok);
}
