// Stand-in for the YouTube Android player API's fragment: its player is a YouTubePlayerView that
// shows the cued video's id.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class YouTubePlayerSupportFragment extends Fragment {
    private YouTubePlayerView view;

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (view == null) {
            view = new YouTubePlayerView(getActivity());
        }
        listener.onInitializationSuccess(view, view, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = new YouTubePlayerView(inflater.getContext());
        }
        return view;
    }
}
