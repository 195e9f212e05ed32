package com.fennetix.androidapp.server;

/**
 * A DNS server the VPN tunnel hands to the device: its address and port, and a name to show.
 */
public abstract class AbstractDnsServer {

    private String address;
    private int port;

    public AbstractDnsServer(String address, int port) {
        this.address = address;
        this.port = port;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public abstract String getName();
}
