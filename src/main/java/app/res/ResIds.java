/*
 * Holds three public integer constants for use elsewhere in the app.
 */
package app.res;

public final class ResIds {
    public static final int firstResId = 2131296670;
    public static final int secondResId = 2131297358;
    public static final int thirdResId = 2131297538;
}
