// Replaces com.gentatekno.mybroadcast.AppMessageSender (maker's library, not served): sends an AppMessage as
// an in-app broadcast (androidx LocalBroadcastManager), delivered on the main thread.
package com.gentatekno.mybroadcast;

import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AppMessageSender {
    static final String ACTION = "com.gentatekno.mybroadcast.APP_MESSAGE";
    private final Context context;

    public AppMessageSender(Context context) { this.context = context; }

    public void send(AppMessage message) {
        Intent intent = new Intent(ACTION);
        intent.putExtra("type", message.getType());
        intent.putExtra("name", message.getName());
        intent.putExtra("value", message.getValue());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** Asks the host activity (its receiver) to show this title. */
    public void setActionBarTitle(String title) {
        AppMessage message = new AppMessage();
        message.setType("setActionBarTitle");
        message.setValue(title);
        send(message);
    }
}
