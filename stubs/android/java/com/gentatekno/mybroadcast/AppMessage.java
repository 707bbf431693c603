// Replaces com.gentatekno.mybroadcast.AppMessage (maker's library, not served): one in-app message
// (type, name, value) carried by AppMessageSender to every open AppMessageReceiver.
package com.gentatekno.mybroadcast;

public class AppMessage {
    private String type = "";
    private String name = "";
    private String value = "";

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }
}
