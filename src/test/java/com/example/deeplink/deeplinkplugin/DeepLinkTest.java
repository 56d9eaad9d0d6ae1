/*
 * Robolectric tests of the deep-link activities: a VIEW intent to DeepLinkSubActivity must finish
 * it and start DeepLinkUnityActivity with the link as its only extra, any other action must only
 * finish it, and the stub activity must stay open. forwarded builds the sub activity for a link
 * and returns the intent it started, and the first test uses that intent to launch the Unity
 * activity and then delivers a second link to it.
 */
package com.example.deeplink.deeplinkplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.example.deeplink.deeplinkplugin.DeepLinkActivity.DeepLinkStubActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    private static Intent forwarded(String link) {
        Activity sub = Robolectric.buildActivity(DeepLinkSubActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // The sub activity must finish itself whether or not it starts anything.
        assertTrue(sub.isFinishing());
        return shadowOf(sub).getNextStartedActivity();
    }

    @Test
    public void viewLinkOpensUnityActivityWithTheLink() {
        Intent next = forwarded("cloudia://open?stage=3");
        assertEquals(DeepLinkUnityActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // The extra's key is not fixed by the test: it reads whichever single key is present, so
        // only the count and the value are checked.
        assertEquals(1, next.getExtras().size());
        assertEquals("cloudia://open?stage=3", next.getStringExtra(next.getExtras().keySet().iterator().next()));

        ActivityController<DeepLinkUnityActivity> unity = Robolectric.buildActivity(DeepLinkUnityActivity.class, next).setup();
        // Launching the Unity activity must record it as UnityPlayer.currentActivity.
        assertSame(unity.get(), UnityPlayer.currentActivity);
        Intent second = forwarded("cloudia://open?stage=4");
        // A link that arrives while the Unity activity is open must replace its intent, so later
        // getIntent calls see the second link.
        unity.newIntent(second);
        assertSame(second, unity.get().getIntent());
    }

    @Test
    public void otherActionOnlyFinishes() {
        Activity sub = Robolectric.buildActivity(DeepLinkSubActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertTrue(sub.isFinishing());
        assertNull(shadowOf(sub).getNextStartedActivity());
    }

    @Test
    public void stubActivityOpens() {
        Activity stub = Robolectric.buildActivity(DeepLinkStubActivity.class).setup().get();
        assertFalse(stub.isFinishing());
    }
}
