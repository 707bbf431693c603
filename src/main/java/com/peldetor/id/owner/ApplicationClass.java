/*
 * Initializes the OneSignal push SDK when the application object is created and installs two
 * handlers: one that runs when a notification is opened, and one that runs when a notification
 * arrives while the app is in the foreground.
 */
package com.peldetor.id.owner;

import androidx.multidex.MultiDexApplication;

import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class ApplicationClass extends MultiDexApplication {

    // Replace the line below with your own ONESIGNAL_APP_ID
    private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    @Override
    public void onCreate() {
        super.onCreate();

        // OneSignal Initialization
        OneSignal.initWithContext(this);
        OneSignal.setAppId(ONESIGNAL_APP_ID);

        OneSignal.setNotificationOpenedHandler(result -> {
            JSONObject additionalData = result.getNotification().getAdditionalData();
        });

        OneSignal.setNotificationWillShowInForegroundHandler((notificationReceivedEvent) -> {
            JSONObject additionalData = notificationReceivedEvent.getNotification().getAdditionalData();
            // Passing null to complete tells OneSignal not to display the notification, so
            // messages that arrive while the app is in the foreground are suppressed.
            notificationReceivedEvent.complete(null);
        });
    }
}
