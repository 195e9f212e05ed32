/*
 * A DNS server entry that gets a sequential string id from a static counter when it is built, and
 * a display name taken from a string resource or, when the resource id is 0, from its address.
 * Constructors that take no port use port 53 from Const.
 */
package com.fennetix.androidapp.server;

import android.content.Context;

import com.fennetix.androidapp.FenneTix;
import com.fennetix.androidapp.utils.Const;

public class DnsServer extends AbstractDnsServer {

    /**
     * Shared by every instance in the process, so the first server built gets id "0", the next
     * "1", and so on.
     */
    private static int totalId = 0;

    private String id;
    /**
     * String resource id, looked up again on every getName call; 0 names the server by its address.
     */
    private int description;

    public DnsServer(String ip, int description) {
        this(ip, description, Const.DNS_SERVER_DEFAULT_PORT);
    }

    public DnsServer(String ip, int description, int port) {
        super(ip, port);
        this.id = String.valueOf(totalId++);
        this.description = description;
    }

    public DnsServer(String ip) {
        this(ip, 0);
    }

    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        // Resolves the name through the application instance, so callers need no Context of their
        // own.
        return getStringDescription(FenneTix.getInstance());
    }

    public String getStringDescription(Context context) {
        return description == 0 ? getAddress() : context.getResources().getString(description);
    }

}
