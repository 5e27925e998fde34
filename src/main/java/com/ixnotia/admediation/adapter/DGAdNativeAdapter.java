package com.ixnotia.admediation.adapter;

import com.ixnotia.admediation.DGAdAdapter;

/**
 * A cached native ad, as a native placement hands it out.
 */
public class DGAdNativeAdapter extends DGAdAdapter {
}
