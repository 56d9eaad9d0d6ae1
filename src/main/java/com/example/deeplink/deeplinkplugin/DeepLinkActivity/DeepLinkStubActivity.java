/*
 * Empty Activity subclass that adds nothing to what Activity provides.
 */
package com.example.deeplink.deeplinkplugin.DeepLinkActivity;

import android.app.Activity;

public class DeepLinkStubActivity extends Activity {
}
