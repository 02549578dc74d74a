package b.d.a.a;

import android.net.Uri;

/**
 * Stand-in for ExoPlayer's media item (obfuscated p2): the address of what to play.
 */
public class p2 {
    public final Uri uri;

    private p2(Uri uri) {
        this.uri = uri;
    }

    /** The item for this address. */
    public static p2 d(Uri uri) {
        return new p2(uri);
    }
}
