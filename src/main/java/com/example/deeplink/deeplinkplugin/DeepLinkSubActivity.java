/*
 * Pass-through activity that takes a VIEW intent, copies its data URI as a string extra into a new
 * intent for DeepLinkUnityActivity, starts that activity and then finishes itself. Any other
 * action skips the forwarding. The remaining lifecycle overrides only log.
 */
package com.example.deeplink.deeplinkplugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.xshield.dc;

public class DeepLinkSubActivity extends Activity {
    public static final String URI_DATA = "DeepLinkUri";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        dc._͎͎Ǒʓ(this);
        super.onCreate(savedInstanceState);
        Log.d("DeepLinkActivitySub", dc._̔ɏƌȍ(-444540566));

        Intent intent = getIntent();
        String action = intent.getAction();

        // Only VIEW intents carry a link to forward, and getData() is used below without a null
        // check, so such an intent must have a data URI.
        if(Intent.ACTION_VIEW.equals(action))
        {
            Uri uri = intent.getData();
            Intent intentUnity = new Intent(this, DeepLinkUnityActivity.class);
            intentUnity.setAction(action);
            // Puts the Unity activity in a task chosen by its own affinity rather than this
            // short-lived one.
            intentUnity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String strUrl = uri.toString();
            // The same dc call supplies the key that DeepLinkUnityActivity passes to
            // getStringExtra, so both sides must change together.
            intentUnity.putExtra(dc._̔ɏƌȍ(-444540902), strUrl);
            startActivity(intentUnity);
        }

        // Reached on every path, so this activity never stays open after onCreate.
        this.finish();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("DeepLinkActivitySub", dc._͑_̌ǎ(302141321));
    }

    public void onStart() {
        super.onStart();
        Log.d(dc.Ȍ̏ǌȏ(1488887680), dc._͑_̌ǎ(302141169));
    }

    protected void onResume() {
        super.onResume();
        Log.d(dc.Ȍ̏ǌȏ(1488887680), dc.ȌȎ_̒(-1968056434));
    }

    public void onPause() {
        super.onPause();
        Log.d(dc.Ȍ̏ǌȏ(1488887680), dc.Ȍ̏ǌȏ(1488887048));
    }

    public void onRestart() {
        super.onRestart();
        Log.d(dc.Ȍ̏ǌȏ(1488887680), dc.ȌȎ_̒(-1968056490));
    }

    public void onStop() {
        super.onStop();
        Log.d(dc.Ȍ̏ǌȏ(1488887680), dc._̒ʓ͓͒(-401623932));
    }

    public void onDestroy() {
        super.onDestroy();
        Log.d(dc.Ȍ̏ǌȏ(1488887680), dc.ǓƓʎʌ(-859192171));
    }

    /**
     * Consumes every touch event by returning true.
     */
    public boolean onTouchEvent(MotionEvent event) {
        dc._͎͎Ǒʓ(event);
        return true;
    }
}
