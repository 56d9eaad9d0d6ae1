// Stand-in for the maio SDK's Version: plain, called members only.
package jp.maio.sdk.android.v2;

public class Version {
    public static final Version instance = new Version();

    private Version() {
    }

    @Override
    public String toString() {
        return "1.0.0";
    }
}
