/*
 * Stand-in for the Firebase Messaging Unity activity: a Unity player activity with nothing more.
 */
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
