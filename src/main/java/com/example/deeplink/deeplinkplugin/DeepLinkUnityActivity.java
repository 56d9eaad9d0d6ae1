/*
 * Unity player activity that passes a deep link string to the Unity side. It reads the extra
 * written by DeepLinkSubActivity when created and whenever a new intent arrives, then forwards it
 * through UnityPlayer.UnitySendMessage. The other lifecycle overrides only log.
 */
package com.example.deeplink.deeplinkplugin;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;
import com.xshield.dc;

public class DeepLinkUnityActivity extends MessagingUnityPlayerActivity{
    @Override
    protected void onCreate(Bundle bundle) {
        dc._͎͎Ǒʓ(this);
        super.onCreate(bundle);
        Log.d("DeepLinkActivity", dc._̔ɏƌȍ(-444540566));

        // Handles the link in the intent that created the activity; later intents arrive through
        // onNewIntent.
        UnitySendMessage();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(dc._͑_̌ǎ(302142049), dc._͑_̌ǎ(302141321));

        // getIntent() would otherwise keep returning the first intent, so the old link would be
        // sent again.
        setIntent(intent);
        UnitySendMessage();
    }

    public void onStart() {
        super.onStart();
        Log.d(dc._͑_̌ǎ(302142049), dc._͑_̌ǎ(302141169));
    }

    protected void onResume() {
        super.onResume();
        Log.d(dc._͑_̌ǎ(302142049), dc.ȌȎ_̒(-1968056434));
    }

    public void onPause() {
        super.onPause();
        Log.d(dc._͑_̌ǎ(302142049), dc.Ȍ̏ǌȏ(1488887048));
    }

    public void onRestart() {
        super.onRestart();
        Log.d(dc._͑_̌ǎ(302142049), dc.ȌȎ_̒(-1968056490));
    }

    public void onStop() {
        super.onStop();
        Log.d(dc._͑_̌ǎ(302142049), dc._̒ʓ͓͒(-401623932));
    }

    public void onDestroy() {
        super.onDestroy();
        Log.d(dc._͑_̌ǎ(302142049), dc.ǓƓʎʌ(-859192171));
    }

    /**
     * Sends only when the action matches and the extra is non-empty; TextUtils.isEmpty treats null
     * as empty, so a missing extra sends nothing.
     */
    private void UnitySendMessage() {
        Log.d(dc._͑_̌ǎ(302142049), dc.ʍ͎̌ˌ(1755494263));
        Intent intent = getIntent();
        String action = intent.getAction();
        String deepLink = intent.getStringExtra(dc._̔ɏƌȍ(-444540902));
        if (dc.Ȍ̏ǌȏ(1488787888).equals(action)) {
            if (!TextUtils.isEmpty(deepLink)) {
                // Delivers the link string to the named method on the named Unity GameObject.
                UnityPlayer.UnitySendMessage(dc.ȌȎ_̒(-1968060138), dc.ȌȎ_̒(-1968060002), deepLink);
            }
        }


    }

    /**
     * Returns true, consuming every touch event.
     */
    public boolean onTouchEvent(MotionEvent event) {
        dc._͎͎Ǒʓ(event);
        return true;
    }
}
