/*
 * Stand-in for the InMobi SDK's InMobiUserDataModel: the user data pushed to the Unified ID service.
 */
package com.inmobi.unifiedId;

import java.util.HashMap;
import java.util.Map;

public class InMobiUserDataModel {
    private final Map<String, String> mExtras;

    private InMobiUserDataModel(Map<String, String> extras) {
        mExtras = extras;
    }

    public Map<String, String> getExtras() {
        return mExtras;
    }

    public static class Builder {
        private Map<String, String> mExtras = new HashMap<>();

        public Builder extras(Map<String, String> extras) {
            mExtras = new HashMap<>(extras);
            return this;
        }

        public InMobiUserDataModel build() {
            return new InMobiUserDataModel(mExtras);
        }
    }
}
