// Replaces com.gentatekno.mybroadcast.OnMessage (maker's library, not served): callback of AppMessageReceiver.
package com.gentatekno.mybroadcast;

public interface OnMessage {
    void OnMessage(AppMessage appMessage);
}
