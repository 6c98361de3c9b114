/*
 * Tests TipPlugin after init from a background thread: the user ID it keeps, and the ad-loading
 * spinner it shows and hides on the main looper.
 */
package com.ralbelix.utils.tip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;

import com.ralbelix.utils.UnityThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TipPluginTest {

    /**
     * Each test gets a fresh activity, and init runs off the main thread, as Unity calls it.
     */
    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityThread.call(() -> TipPlugin.init(activity));
    }

    @Test
    public void firstUserIdIsKept() {
        // The first ID given is returned again for any later argument.
        assertEquals("u1", TipPlugin._getUserID("u1"));
        assertEquals("u1", TipPlugin._getUserID("u2"));
    }

    @Test
    public void adLoadingSpinnerShowsAndHidesFromUnityThread() throws Exception {
        UnityThread.call(TipPlugin::_hideAdLoading); // before any show: nothing happens
        assertNull(ShadowDialog.getLatestDialog());
        UnityThread.call(TipPlugin::_showAdLoading);
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        // The user can't dismiss the spinner; only _hideAdLoading closes it.
        assertFalse(shadowOf(spinner).isCancelable());
        UnityThread.call(TipPlugin::_hideAdLoading);
        assertFalse(spinner.isShowing());
    }
}
