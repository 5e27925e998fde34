/*
 * Stand-in for Meta Audience Network's BidderTokenProvider: the token that tells the bidding auction
 * which device asks. It is made once per process and every request for it is recorded.
 */
package com.facebook.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BidderTokenProvider {
    /** One entry per token handed out. */
    public static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private static final String sToken = UUID.randomUUID().toString();

    public static String getBidderToken(Context context) {
        log.add(sToken);
        return sToken;
    }
}
