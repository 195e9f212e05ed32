/*
 * Checks that launching the app shows the splash, which hands over to the filter screen, and that
 * this screen shows every filter off and no passcode key.
 */
package com.fennetix.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.fennetix.androidapp.vpn.VpnActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The launcher opens the splash, which opens VpnActivity after a second and finishes.
 */
public class AppLaunchTest extends HostTest {
    @Test
    public void splashOpensFilterScreen() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // A real sleep, longer than the splash's wait; the activity the splash started is read
        // back afterwards.
        Thread.sleep(1500);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(VpnActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        VpnActivity vpn = Robolectric.buildActivity(VpnActivity.class, next).setup().get();
        assertCardsOff(vpn);
        // The key icon stays hidden because no passcode is stored.
        assertEquals(View.GONE, vpn.findViewById(R.id.iv_key).getVisibility());
    }

    /**
     * Shared with VpnFilterTest: each pair is a card and its check icon, and an off card has a
     * white background and an empty box.
     */
    static void assertCardsOff(VpnActivity vpn) {
        for (int[] card : new int[][]{{R.id.cd_custom, R.id.iv_custom}, {R.id.cd_family, R.id.iv_family}, {R.id.cd_adult, R.id.iv_adult}}) {
            assertEquals(Color.WHITE, ((CardView) vpn.findViewById(card[0])).getCardBackgroundColor().getDefaultColor());
            ImageView check = vpn.findViewById(card[1]);
            assertEquals(R.drawable.ic_check_box_outline_blank_black_24dp, shadowOf(check.getDrawable()).getCreatedFromResId());
        }
    }
}
