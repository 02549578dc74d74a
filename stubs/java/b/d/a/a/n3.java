package b.d.a.a;

import android.content.Context;

/**
 * Stand-in for ExoPlayer's player (the obfuscated SimpleExoPlayer that MediaPlayerActivity calls),
 * which no registry here serves. It plays nothing: it only keeps the item it is given and whether
 * it was told to play, as the screen asks.
 */
public class n3 {
    private p2 item;
    private boolean playing;

    /** Builder: new n3.a_2(context).a() makes the player. */
    public static class a_2 {
        public a_2(Context context) {
        }

        public n3 a() {
            return new n3();
        }
    }

    /** Sets the item to play. */
    public void c0(p2 item) {
        this.item = item;
    }

    public void prepare() {
    }

    public void play() {
        playing = item != null;
    }

    public void pause() {
        playing = false;
    }

    /** Whether it is playing. */
    public boolean B() {
        return playing;
    }

    /** Releases the player. */
    public void g0() {
        item = null;
        playing = false;
    }
}
