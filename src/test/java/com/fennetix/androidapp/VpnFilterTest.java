/*
 * Runs the family filter through MainVpnService and the tunnel built in HostTest. It checks the
 * filter's answers, the card's look, stopping by a tap, the order and fallback of the two DoH
 * servers, and the dropping of packets sent to other ports. It also covers the paths that start
 * the filter again: boot, StartAppService and reopening the screen.
 */
package com.fennetix.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.fennetix.androidapp.services.StartAppService;
import com.fennetix.androidapp.vpn.AutoLaunchActivity;
import com.fennetix.androidapp.vpn.MainVpnService;
import com.fennetix.androidapp.vpn.VpnActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The filters through MainVpnService, and what starts it again.
 */
public class VpnFilterTest extends HostTest {

    private VpnActivity startFamilyFilter() {
        VpnActivity activity = Robolectric.buildActivity(VpnActivity.class).setup().get();
        startFilter(activity, R.id.cd_family);
        return activity;
    }

    @Test
    public void familyFilterAnswersThroughTunnel() throws Exception {
        VpnActivity activity = startFamilyFilter();
        assertTrue(MainVpnService.isRunning);
        assertTrue(FenneTix.getPrefs().getBoolean("isRunning", false));
        assertEquals("192.0.2.10", resolve("example.com"));
        assertEquals("0.0.0.0", resolve("casino.example"));
        assertEquals("NXDOMAIN", resolve("unknown.example"));
        assertEquals(Color.GREEN, ((CardView) activity.findViewById(R.id.cd_family)).getCardBackgroundColor().getDefaultColor());
        ImageView check = activity.findViewById(R.id.iv_family);
        assertEquals(R.drawable.ic_check_box_black_24dp, shadowOf(check.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tappingRunningCardStopsFilter() {
        VpnActivity activity = startFamilyFilter();
        activity.findViewById(R.id.cd_family).performClick();
        idle();
        // kill closed the descriptor that establish handed out.
        assertFalse(ShadowTunBuilder.tunnel.getFileDescriptor().valid());
        assertFalse(MainVpnService.isRunning);
        // The default is true, so only a stored false passes.
        assertFalse(FenneTix.getPrefs().getBoolean("isRunning", true));
        AppLaunchTest.assertCardsOff(activity);
    }

    @Test
    public void serverOrderAndFallback() throws Exception {
        startFamilyFilter();
        // The server whose host begins with the stored domain kind is asked first.
        FenneTix.getPrefs().edit().putString("secondary_server", "dns.fennetix.org/doh/adult-filter").apply();
        FenneTix.putDomainKind("dns.");
        // With kind "dns." the secondary goes first and its address comes back; switching to
        // "doh." puts the primary first, and casino.example is blocked again.
        assertEquals("192.0.2.30", resolve("casino.example"));
        FenneTix.putDomainKind("doh.");
        assertEquals("0.0.0.0", resolve("casino.example"));
        // A failing server hands the query to the other one.
        FenneTix.getPrefs().edit().putString("primary_server", "doh.fennetix.org/doh/no-such-filter").apply();
        // The primary now fails, so resolve falls back to the secondary and its address returns.
        assertEquals("192.0.2.30", resolve("casino.example"));
    }

    @Test
    public void otherPacketsAreDropped() throws Exception {
        startFamilyFilter();
        // Port 5353 is not the DNS server's port, so answer drops the packet and no reply arrives
        // within the second; the next query on port 53 shows the worker kept running.
        assertNull(resolve("example.com", 5353, 1000));
        assertEquals("192.0.2.10", resolve("example.com"));
    }

    @Test
    public void bootResumesRunningFilter() {
        FenneTix.getPrefs().edit().putInt("autoload", 1).putBoolean("isRunning", true).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AutoLaunchActivity.class.getName(), opened.getComponent().getClassName());
        // A null prepare result means consent is already held, so AutoLaunchActivity starts the
        // service itself without asking.
        ShadowVpnService.setPrepareResult(null);
        // The service controller has to exist before the activity starts the service, so that
        // startRequestedService can run it.
        hostService();
        AutoLaunchActivity launched = Robolectric.buildActivity(AutoLaunchActivity.class, opened).setup().get();
        startRequestedService();
        assertTrue(MainVpnService.isRunning);
        assertTrue(launched.isFinishing());
    }

    @Test
    public void bootWithoutAutoStartOpensNothing() {
        FenneTix.getPrefs().edit().putInt("autoload", 0).putBoolean("isRunning", true).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // With autoload 0 the boot broadcast opens nothing, even though the filter was running.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void startAppServiceOpensAutoLaunch() {
        Robolectric.buildService(StartAppService.class).create();
        assertEquals(AutoLaunchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reopenedScreenBindsToRunningFilter() {
        startFamilyFilter();
        VpnActivity reopened = Robolectric.buildActivity(VpnActivity.class).setup().get();
        // Idling lets the bind to the running service complete, so the new screen holds the same
        // service instance and shows the family card as on.
        idle();
        assertSame(service.get(), reopened.mainService);
        assertEquals(Color.GREEN, ((CardView) reopened.findViewById(R.id.cd_family)).getCardBackgroundColor().getDefaultColor());
    }
}
