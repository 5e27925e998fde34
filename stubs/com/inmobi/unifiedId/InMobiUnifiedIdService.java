/*
 * Stand-in for the InMobi SDK's InMobiUnifiedIdService: records the user data pushed to it.
 */
package com.inmobi.unifiedId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InMobiUnifiedIdService {
    public static final List<InMobiUserDataModel> pushed = Collections.synchronizedList(new ArrayList<>());

    public static void push(InMobiUserDataModel data) {
        pushed.add(data);
    }
}
