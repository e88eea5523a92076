// Stand-in for the YouTube Android player API's view: shows the id of the cued video.
package com.google.android.youtube.player;

import android.content.Context;
import android.widget.TextView;

public class YouTubePlayerView extends TextView implements YouTubePlayer, YouTubePlayer.Provider {
    public YouTubePlayerView(Context context) {
        super(context);
    }

    @Override
    public void cueVideo(String videoId) {
        setText("YouTube: " + videoId);
    }

    @Override
    public void pause() {
    }
}
