package com.fennetix.androidapp.vpn;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.fennetix.androidapp.FenneTix;
import com.fennetix.androidapp.R;
import com.fennetix.androidapp.server.DnsServer;
import com.fennetix.androidapp.utils.Const;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The VPN that filters DNS: the tunnel's DNS server is its only route, and each query that enters
 * the tunnel is sent by DNS-over-HTTPS to the chosen filter's server, its answer written back.
 */
public class MainVpnService extends VpnService implements Runnable {

    private static final String TAG = MainVpnService.class.getSimpleName();

    /**
     * Static, so it is shared by every instance and read by screens and tests; it keeps
     * onStartCommand from building a second tunnel and is cleared only by kill.
     */
    public static boolean isRunning = false;

    private final IBinder binder = new MyLocalBinder();
    /**
     * Set in onStartCommand and read by answer on the worker thread to match a packet's
     * destination address and port.
     */
    private DnsServer dnsServer;
    /**
     * The tunnel's descriptor; kill closes it, and run returns once a read from it throws.
     */
    private ParcelFileDescriptor descriptor;
    private Thread mThread;

    public class MyLocalBinder extends Binder {
        public MainVpnService getService() {
            return MainVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with the VpnService action; the app's screens get the local binder.
        if (SERVICE_INTERFACE.equals(intent.getAction()))
            return super.onBind(intent);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isRunning) {
            dnsServer = new DnsServer("10.0.0.2", R.string.dns_server_description);
            try {
                // The app's own lookups and DoH requests stay outside the tunnel.
                descriptor = new Builder()
                        .setSession(dnsServer.getName())
                        .addAddress("10.0.0.1", 32)
                        .addDnsServer(dnsServer.getAddress())
                        .addRoute(dnsServer.getAddress(), 32)
                        .addDisallowedApplication(getPackageName())
                        .establish();
            } catch (PackageManager.NameNotFoundException e) {
                descriptor = null;
            }
            if (descriptor != null) {
                isRunning = true;
                // The preference outlives the process, so AutoLaunchActivity can tell at boot that
                // the filter was on.
                FenneTix.getPrefs().edit().putBoolean("isRunning", true).apply();
                mThread = new Thread(this, TAG);
                mThread.start();
            } else {
                stopSelf();
            }
        }
        // Sent on every start command, including a repeated one or one whose tunnel failed, so
        // receivers learn only that a start was tried.
        sendBroadcast(new Intent("vpn.start"));
        return START_STICKY;
    }

    @Override
    public void run() {
        // Both streams share the one descriptor; a tun gives one whole IP packet per read and
        // takes one per write.
        FileInputStream in = new FileInputStream(descriptor.getFileDescriptor());
        FileOutputStream out = new FileOutputStream(descriptor.getFileDescriptor());
        byte[] packet = new byte[Const.MAX_PACKET_SIZE];
        while (!Thread.interrupted()) {
            int length;
            try {
                length = in.read(packet);
            } catch (IOException e) {
                Log.i(TAG, "Tunnel closed.");
                return;
            }
            // A failed lookup or write is logged and that query just gets no reply; the loop goes
            // on with the next packet.
            try {
                byte[] reply = answer(packet, length);
                if (reply != null)
                    out.write(reply);
            } catch (IOException e) {
                Log.e(TAG, "DNS query failed", e);
            }
        }
    }

    /**
     * Answers an IPv4 UDP packet sent to the DNS server's address and port with an IPv4 UDP packet
     * from there back to its source. Any other packet gets null and is dropped.
     */
    private byte[] answer(byte[] packet, int length) throws IOException {
        // The low nibble of the first byte counts 32-bit header words: 0x45 gives 5 * 4 = 20
        // bytes, so the UDP header starts at 20 and its payload at 28.
        int headerLength = (packet[0] & 0x0f) * 4;
        // Drops packets too short for both headers, any IP version but 4, and any protocol but 17
        // (UDP).
        if (length < headerLength + 8 || (packet[0] >> 4) != 4 || packet[9] != 17)
            return null;
        ByteBuffer query = ByteBuffer.wrap(packet, 0, length);
        String destination = InetAddress.getByAddress(Arrays.copyOfRange(packet, 16, 20)).getHostAddress();
        if (!destination.equals(dnsServer.getAddress()) || (query.getShort(headerLength + 2) & 0xffff) != dnsServer.getPort())
            return null;
        // The UDP length includes its own 8-byte header: a length of 37 after a 20-byte IP header
        // gives a 29-byte DNS query from offset 28 up to 57.
        int udpLength = query.getShort(headerLength + 4) & 0xffff;
        byte[] response = resolve(Arrays.copyOfRange(packet, headerLength + 8, headerLength + udpLength));
        // The reply always has a 20-byte IP header without options plus an 8-byte UDP header, so a
        // 40-byte DNS answer makes a 68-byte packet, which is the total length written next.
        ByteBuffer reply = ByteBuffer.allocate(28 + response.length);
        reply.put((byte) 0x45).put((byte) 0).putShort((short) reply.capacity())
                .putInt(0)  // identification, no fragments
                .put((byte) 64).put((byte) 17).putShort((short) 0)  // TTL, UDP, checksum below
                .put(packet, 16, 4).put(packet, 12, 4)  // from the DNS server to the query's source
                .put(packet, headerLength + 2, 2).put(packet, headerLength, 2)
                .putShort((short) (8 + response.length)).putShort((short) 0)  // no UDP checksum
                .put(response);
        // IPv4 header checksum, summed over the ten 16-bit header words while the checksum field
        // still holds 0. A sum of 0x2A3B4 folds to 0xA3B4 + 0x2 = 0xA3B6, whose complement is
        // 0x5C49. The second fold inside putShort catches a carry that the first fold can produce.
        int sum = 0;
        for (int i = 0; i < 20; i += 2)
            sum += reply.getShort(i) & 0xffff;
        sum = (sum & 0xffff) + (sum >> 16);
        reply.putShort(10, (short) ~(sum + (sum >> 16)));
        return reply.array();
    }

    /**
     * Sends the query first to the stored server whose host begins with the domain kind, then to
     * the other one when that fails.
     */
    private byte[] resolve(byte[] query) throws IOException {
        SharedPreferences prefs = FenneTix.getPrefs();
        String primary = prefs.getString("primary_server", "");
        String secondary = prefs.getString("secondary_server", "");
        // With kind "dns." and a secondary server starting with "dns.", the secondary is asked
        // first. An IOException from the second server reaches run, where it is logged and the
        // query is dropped.
        boolean primaryFirst = primary.startsWith(FenneTix.getDomainKind());
        String first = primaryFirst ? primary : secondary;
        String second = primaryFirst ? secondary : primary;
        try {
            return post(first, query);
        } catch (IOException e) {
            Log.w(TAG, first + " failed, trying " + second, e);
            return post(second, query);
        }
    }

    /**
     * One DNS-over-HTTPS exchange (RFC 8484, POST).
     */
    private static byte[] post(String server, byte[] query) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://" + server).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/dns-message");
            connection.setRequestProperty("Accept", "application/dns-message");
            connection.getOutputStream().write(query);
            // For an HTTP error status getInputStream throws IOException, which is what sends
            // resolve on to the other server.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer))
                response.write(buffer, 0, n);
            return response.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Interrupts the worker, closes the tunnel, then clears both the stored and the static running
     * flag, so neither a new start nor a boot treats the filter as still on.
     */
    public void kill() {
        if (mThread != null)
            mThread.interrupt();
        try {
            if (descriptor != null)
                descriptor.close();
        } catch (IOException e) {
            Log.e(TAG, "Closing the tunnel failed", e);
        }
        FenneTix.getPrefs().edit().putBoolean("isRunning", false).apply();
        isRunning = false;
        stopSelf();
    }

    @Override
    public void onRevoke() {
        // The system calls this when the VPN permission is taken away; teardown then runs the same
        // way as a user's stop.
        kill();
    }
}
