/*
 * Callback contract through which an implementer receives a delivered Intent.
 */
package com.ixnolin.faceet.eid.app.broadcasts;

import android.content.Intent;

public interface BroadcastListener {
    void onReceive(Intent intent);
}
