// Stand-in for the Mintegral SDK's MBridgeIds: plain, used as a type only.
package com.mbridge.msdk.out;

public class MBridgeIds {
}
