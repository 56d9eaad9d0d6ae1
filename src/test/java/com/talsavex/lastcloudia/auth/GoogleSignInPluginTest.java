/*
 * Robolectric tests of GoogleSignInPlugin. Interactive sign-in reports to Unity through
 * UnitySendMessage, which the tests read back from the "Unity" log tag, and silent sign-in answers
 * through a Callback. setUp gives the plugin a current activity and tearDown clears it, because
 * some tests drop it on purpose to check the no-activity path. Accounts are added to the shadow
 * AccountManager, and the tests show that silent sign-in succeeds only for a client ID that an
 * earlier interactive sign-in used, returning the same token that was sent to Unity.
 */
package com.talsavex.lastcloudia.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import androidx.credentials.exceptions.GetCredentialException;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInPluginTest {
    /**
     * SUCCESS and FAILED are compared with the method part of the Unity message, as given.
     */
    private static final String CLIENT = "web-client.apps.example";
    private static final String SUCCESS = "787796031";
    private static final String FAILED = "-1396965302";
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @After
    public void tearDown() {
        UnityPlayer.currentActivity = null;
    }

    private void addAccount(String name) {
        // Accounts are added with type com.google to the AccountManager shadow for this activity.
        shadowOf(AccountManager.get(activity)).addAccount(new Account(name, "com.google"));
    }

    /** The one message Unity was sent, as "method|message"; the plugin answers on another thread. */
    private static String unityMessage() throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, because the plugin sends its message
        // from another thread.
        for (int i = 0; i < 500; i++) {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
            if (!logs.isEmpty()) {
                // More than one logged send fails the test, so each call expects exactly one
                // message since the last ShadowLog.reset.
                assertEquals(1, logs.size());
                // UnitySendMessage(obj, OnX, a, b) is stripped to "obj, OnX, a, b", and the split
                // limit of 3 keeps the comma inside the message, giving "OnX|a, b".
                String[] parts = logs.get(0).msg.replaceAll("^UnitySendMessage\\((.*)\\)$", "$1").split(", ", 3);
                return parts[1] + "|" + parts[2];
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Unity was sent nothing");
    }

    private static Object silently(String client) throws Exception {
        // The future completes with either the token or the exception, so callers tell them apart
        // by type; get fails after five seconds if neither callback runs.
        CompletableFuture<Object> result = new CompletableFuture<>();
        GoogleSignInPlugin.getGoogleIdTokenSilently(client, new GoogleSignInPlugin.Callback() {
            @Override
            public void onSuccess(String token) {
                result.complete(token);
            }

            @Override
            public void onFailure(Exception e) {
                result.complete(e);
            }
        });
        return result.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void interactiveSignInSendsUnityTheToken() throws Exception {
        addAccount("player@example.com");
        GoogleSignInPlugin.signIn(CLIENT);
        String[] sent = unityMessage().split("\\|");
        assertEquals(SUCCESS, sent[0]);
        // The token sent to Unity has 64 characters, and a silent call for the same client must
        // return that same token.
        assertEquals(64, sent[1].length());
        assertEquals(sent[1], silently(CLIENT));
    }

    @Test
    public void interactiveSignInFailures() throws Exception {
        GoogleSignInPlugin.signIn(CLIENT);
        // With no account, the failure message starts with a fixed code; the rest of the message
        // is not checked.
        assertTrue(unityMessage().startsWith(FAILED + "|1858399217"));

        // Clearing the log lets unityMessage find only this sign-in's single message.
        ShadowLog.reset();
        addAccount("player@example.com");
        // An empty client ID fails with a different code even when an account exists.
        GoogleSignInPlugin.signIn("");
        assertTrue(unityMessage().startsWith(FAILED + "|-159943882"));

        ShadowLog.reset();
        // Without a current activity, the failure is sent under a different method name with a
        // fully fixed message.
        UnityPlayer.currentActivity = null;
        GoogleSignInPlugin.signIn(CLIENT);
        assertEquals("OnSignInFailed|1858398305", unityMessage());
    }

    @Test
    public void silentSignInNeedsAnAccountAuthorizedForThatClient() throws Exception {
        addAccount("player@example.com");
        // An account alone does not authorize silent sign-in for a client.
        assertTrue(silently(CLIENT) instanceof GetCredentialException);

        // unityMessage waits for the interactive sign-in to finish before the silent checks run.
        GoogleSignInPlugin.signIn("other-client.apps.example");
        unityMessage();
        assertTrue(silently(CLIENT) instanceof GetCredentialException);
        assertTrue(silently("other-client.apps.example") instanceof String);

        // With no activity, the failure is delivered before getGoogleIdTokenSilently returns, so
        // the plain list is checked at once without waiting.
        UnityPlayer.currentActivity = null;
        List<Object> direct = new java.util.ArrayList<>();
        GoogleSignInPlugin.getGoogleIdTokenSilently(CLIENT, new GoogleSignInPlugin.Callback() {
            @Override
            public void onSuccess(String token) {
                fail();
            }

            @Override
            public void onFailure(Exception e) {
                direct.add(e);
            }
        });
        assertFalse(direct.isEmpty());
    }
}
