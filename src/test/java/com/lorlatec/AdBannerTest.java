/*
 * Shows the home page of BridgeDesign with an AdBanner that reads its server address from the
 * "app-updates" preferences, which point to a local AppServerStub. After resume, the main looper
 * is idled until the banner slot (root child 1) turns visible. The test then checks the slot's
 * label text and that the image view inside its media container received a drawable.
 */
package com.lorlatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {
    @Test public void homePageHeaderShowsTheServersAd() throws Exception {
        AppServerStub server = new AppServerStub(69, "0.69", new byte[1]);
        server.start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // commit rather than apply, so the address is already stored when the banner reads it.
            activity.getSharedPreferences("app-updates", 0).edit().putString("server", server.address()).commit();
            BridgeDesign design = new BridgeDesign(activity);
            design.adBanner = new AdBanner(activity);
            design.home();
            design.adBanner.resume();
            LinearLayout slot = (LinearLayout) design.root.getChildAt(1);
            // Up to 250 rounds of 20 ms, about 5 s; each round runs the tasks posted to the main
            // looper by the banner's background load.
            for (int i = 0; i < 250 && slot.getVisibility() != View.VISIBLE; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(View.VISIBLE, slot.getVisibility());
            assertEquals("Реклама · NbtBridgeDemo\nerid: StandIn0001", ((TextView) slot.getChildAt(0)).getText().toString());
            ViewGroup media = (ViewGroup) ((ViewGroup) slot.getChildAt(1)).getChildAt(0);
            // The ImageView sits two groups deep: slot child 1, then its child 0.
            assertNotNull(((ImageView) media.getChildAt(0)).getDrawable());
            design.adBanner.pause();
        } finally {
            server.stop();
        }
    }
}
