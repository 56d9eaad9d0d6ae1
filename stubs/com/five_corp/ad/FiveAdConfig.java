// Stand-in for the Five SDK's FiveAdConfig: plain, called members only.
package com.five_corp.ad;

public class FiveAdConfig {
    public boolean isTest;
}
