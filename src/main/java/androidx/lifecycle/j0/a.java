/*
 * Holds one public integer constant and nothing else.
 */
package androidx.lifecycle.j0;

public final class a {
    public static final int a = 2131297534;
}
