// Stand-in for the AMoAd SDK's AMoAdLogger: plain, called members only.
package com.amoad;

public class AMoAdLogger {
    private static final AMoAdLogger INSTANCE = new AMoAdLogger();

    private AMoAdLogger() {
    }

    public static AMoAdLogger getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
    }
}
