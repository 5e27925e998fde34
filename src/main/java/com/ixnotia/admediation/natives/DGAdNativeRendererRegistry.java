package com.ixnotia.admediation.natives;

import java.util.ArrayList;
import java.util.List;

/**
 * The native ad renderers the app registered.
 */
public class DGAdNativeRendererRegistry {
    private static DGAdNativeRendererRegistry sInstance;
    /**
     * Registration order matters. Only the first renderer is used, so later ones are kept but
     * never drawn with.
     */
    private final List<DGAdStaticNativeAdRenderer> mRenderers = new ArrayList<>();

    public static synchronized DGAdNativeRendererRegistry getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdNativeRendererRegistry();
        }
        return sInstance;
    }

    /**
     * A renderer registered twice is kept once.
     */
    public void registerAdRenderer(DGAdStaticNativeAdRenderer renderer) {
        // Duplicates are found with equals. The renderer class does not override equals, so this
        // compares identity.
        if (!mRenderers.contains(renderer)) {
            mRenderers.add(renderer);
        }
    }

    /**
     * The renderer native ads are drawn with: the first one registered, or null.
     */
    public DGAdStaticNativeAdRenderer getRenderer() {
        return mRenderers.isEmpty() ? null : mRenderers.get(0);
    }
}
