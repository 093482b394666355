/*
 * Starts AppActivity under Robolectric and checks which IAP client it installs in IAP._sClient for
 * the target platform.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.rennoto.plugin.iap.IAP;
import com.rennoto.plugin.iap.ShadowIAP;
import com.rennoto.plugin.iap.amazon.AmazonIAPImpl;
import com.rennoto.plugin.iap.android.AndroidIAPImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startsTheGooglePlayClientOnAndroid() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        // Without targetPlatform set in this test, the Google Play client is expected.
        assertTrue(ReflectionHelpers.getStaticField(IAP.class, "_sClient") instanceof AndroidIAPImpl);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The GL surface view is expected as the first child of the content view, with multitouch
        // off until enabled.
        assertSame(activity.getGLSurfaceView(), content.getChildAt(0));
        assertFalse(activity.getGLSurfaceView().isMultipleTouchEnabled());
    }

    @Test
    public void startsTheAmazonClientOnAmazon() {
        // Set before the activity is built, since the client is chosen while it starts.
        ShadowIAP.targetPlatform = "amazon";
        Robolectric.buildActivity(AppActivity.class).setup();

        assertTrue(ReflectionHelpers.getStaticField(IAP.class, "_sClient") instanceof AmazonIAPImpl);
    }
}
