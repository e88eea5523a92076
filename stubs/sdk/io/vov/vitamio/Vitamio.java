// Stand-in for Vitamio's Vitamio class: playback is handed on to Android's own media player, so
// there are no native libraries to set up.
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {
    public static boolean isInitialized(Context context) {
        return true;
    }
}
