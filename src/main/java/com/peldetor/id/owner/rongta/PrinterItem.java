package com.peldetor.id.owner.rongta;

/**
 * A paired Bluetooth receipt printer: its shown name and its MAC address.
 */
public class PrinterItem {
    private final String name;
    private final String address;

    public PrinterItem(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() { return name; }
    public String getAddress() { return address; }
}
