// Replaces com.gentatekno.mybroadcast.AppMessageReceiver (maker's library, not served): receives the
// AppMessages that AppMessageSender broadcasts, from open() until close().
package com.gentatekno.mybroadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AppMessageReceiver {
    private final Context context;
    private BroadcastReceiver receiver;

    public AppMessageReceiver(Context context) { this.context = context; }

    public void open(final OnMessage onMessage) {
        close();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                AppMessage message = new AppMessage();
                message.setType(intent.getStringExtra("type"));
                message.setName(intent.getStringExtra("name"));
                message.setValue(intent.getStringExtra("value"));
                onMessage.OnMessage(message);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(AppMessageSender.ACTION));
    }

    public void close() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
