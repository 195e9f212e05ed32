package com.fennetix.androidapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import com.fennetix.androidapp.vpn.MainVpnService;
import com.fennetix.androidapp.vpn.VpnActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

import sun.nio.ch.SelChImpl;

/**
 * Plays the host's part for the tests: Android's device name, service start and bind, and the
 * device's tun, a connected pair of UDP sockets that keeps packet boundaries as a tun does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostTest.ShadowTunBuilder.class)
public abstract class HostTest {
    protected final FenneTix app = (FenneTix) RuntimeEnvironment.getApplication();
    protected ServiceController<MainVpnService> service;

    @Implements(VpnService.Builder.class)
    public static class ShadowTunBuilder {
        static DatagramChannel device;
        static ParcelFileDescriptor tunnel;
        /** The app's ends, held so that no cleaner closes a descriptor number the app still uses. */
        static final List<DatagramChannel> tuns = new ArrayList<>();
        @RealObject
        VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            DatagramChannel tun = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
            tuns.add(tun);
            device = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
            tun.connect(device.getLocalAddress());
            device.connect(tun.getLocalAddress());
            device.configureBlocking(false);
            tunnel = new ParcelFileDescriptor(((SelChImpl) tun).getFD());
            return tunnel;
        }
    }

    @Before
    public void deviceName() {
        Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVICE_NAME, "Test Phone");
    }

    @After
    public void stopService() {
        idle();  // lets ButterKnife take clicks again in the next test
        if (MainVpnService.isRunning)
            service.get().kill();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates MainVpnService as Android does for the app's start and bind, with its binder ready.
     */
    protected void hostService() {
        service = Robolectric.buildService(MainVpnService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainVpnService.class),
                service.get().onBind(FenneTix.getServiceIntent(app)));
    }

    /**
     * Taps a filter's card, then plays the host through VPN consent and the service's start.
     */
    protected void startFilter(VpnActivity activity, int card) {
        hostService();
        activity.findViewById(card).performClick();
        grantConsent(activity);
        startRequestedService();
    }

    /**
     * Runs the start command of the service that the app asked for.
     */
    protected void startRequestedService() {
        assertEquals(MainVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        service.startCommand(0, 1);
        idle();
    }

    /**
     * Hands VPN consent back to the activity that asked for it.
     */
    protected static void grantConsent(Activity activity) {
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        idle();
    }

    /**
     * Sends an A query for name into the tunnel, from 10.0.0.1:40000 to the given port of the
     * DNS server 10.0.0.2, and gives the address answered, "NXDOMAIN", or null when no reply
     * came within the wait.
     */
    protected static String resolve(String name, int port, int waitMillis) throws Exception {
        ByteBuffer dns = ByteBuffer.allocate(512).putInt(0x12340100).putShort((short) 1).putShort((short) 0).putInt(0);
        for (String label : name.split("\\."))
            dns.put((byte) label.length()).put(label.getBytes());
        dns.put((byte) 0).putShort((short) 1).putShort((short) 1).flip();
        ByteBuffer packet = ByteBuffer.allocate(28 + dns.limit());
        packet.putInt(0x45000000 | packet.capacity()).putInt(0).putInt(0x40110000)
                .put(new byte[]{10, 0, 0, 1, 10, 0, 0, 2}).putShort((short) 40000).putShort((short) port)
                .putShort((short) (8 + dns.limit())).putShort((short) 0).put(dns).flip();
        ShadowTunBuilder.device.write(packet);
        ByteBuffer reply = ByteBuffer.allocate(1500);
        for (int i = 0; i < waitMillis / 50 && ShadowTunBuilder.device.read(reply) == 0; i++)
            Thread.sleep(50);
        if (reply.position() == 0)
            return null;
        assertEquals("reply from the DNS server to the query's source", 0x0a0000020a000001L, reply.getLong(12));
        assertEquals((port << 16) | 40000, reply.getInt(20));
        assertEquals("query id", 0x1234, reply.getShort(28));
        if ((reply.get(31) & 0x0f) == 3)
            return "NXDOMAIN";
        int end = reply.position();
        return (reply.get(end - 4) & 0xff) + "." + (reply.get(end - 3) & 0xff) + "." + (reply.get(end - 2) & 0xff) + "." + (reply.get(end - 1) & 0xff);
    }

    protected static String resolve(String name) throws Exception {
        return resolve(name, 53, 10000);
    }
}
