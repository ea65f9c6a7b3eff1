/*
 * Binds one album's player to its own playlist manager and resource arrays. The constructor passes
 * AudioplayerActivity the manager class, its action prefix and four array ids: files, titles,
 * descriptions and track types. The three overrides forward load intents and the current playlist
 * to that manager's static methods. The listener factories and refreshTrackInfo are left to the
 * base class.
 */
package com.quavanor.koleksipop;

import android.content.Context;
import android.content.Intent;

/** The player of album 1604719988. */
public class Audioplayer_1604719988_4d36548d73 extends AudioplayerActivity {
    public Audioplayer_1604719988_4d36548d73() {
        super(Audioplayer_1604719988_4d36548d73_PlaylistManager.class, Audioplayer_1604719988_4d36548d73_PlaylistManager.getActionPrefix(),
                R.array.audioplayer_1604719988_4d36548d73_files, R.array.audioplayer_1604719988_4d36548d73_titles,
                R.array.audioplayer_1604719988_4d36548d73_descriptions, R.array.audioplayer_1604719988_4d36548d73_track_types);
    }

    @Override
    Intent createLoadIntent(Context context, String filename) {
        return Audioplayer_1604719988_4d36548d73_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1604719988_4d36548d73_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1604719988_4d36548d73_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
