package com.netease.neox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the status of RosUpdater's PackageInstaller session and hands it to HarikiUpdate. */
public final class RosUpdateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        HarikiUpdate.onStatus(context, intent);
    }
}
