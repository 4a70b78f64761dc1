// Stand-in for Firebase Dynamic Links (Google link service): records the intents asked about and
// answers with the intent's data URI as the link, or null when it has none (no link service here).
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks sInstance = new FirebaseDynamicLinks();

    /** Intents handed to getDynamicLink, in order. */
    public static final List<Intent> requests = Collections.synchronizedList(new ArrayList<Intent>());

    public static FirebaseDynamicLinks getInstance() {
        return sInstance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        requests.add(intent);
        Uri link = intent.getData();
        return Tasks.forResult(link == null ? null : new PendingDynamicLinkData(link));
    }
}
