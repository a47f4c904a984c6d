/*
 * Forwards every broadcast it receives to GcmIntentService, copying all the intent's extras into a
 * new service intent; the receiver does no other work.
 */
package com.pelderio.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the GCM push broadcast and hands its extras ("message" among them) on to
 * GcmIntentService, which posts the notification.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, GcmIntentService.class).putExtras(intent));
    }
}
