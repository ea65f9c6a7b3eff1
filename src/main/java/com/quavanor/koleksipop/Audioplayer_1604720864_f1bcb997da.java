/*
 * Connects one album's player to its own playlist manager and resource arrays. The constructor
 * hands AudioplayerActivity the manager class, its action prefix and the ids of the files, titles,
 * descriptions and track types arrays. createLoadIntent, getCurrentPlaylist and setCurrentPlaylist
 * call that manager's static methods directly. No listener factory or refreshTrackInfo is
 * overridden, so those come from the base class.
 */
package com.quavanor.koleksipop;

import android.content.Context;
import android.content.Intent;

/** The player of album 1604720864. */
public class Audioplayer_1604720864_f1bcb997da extends AudioplayerActivity {
    public Audioplayer_1604720864_f1bcb997da() {
        super(Audioplayer_1604720864_f1bcb997da_PlaylistManager.class, Audioplayer_1604720864_f1bcb997da_PlaylistManager.getActionPrefix(),
                R.array.audioplayer_1604720864_f1bcb997da_files, R.array.audioplayer_1604720864_f1bcb997da_titles,
                R.array.audioplayer_1604720864_f1bcb997da_descriptions, R.array.audioplayer_1604720864_f1bcb997da_track_types);
    }

    @Override
    Intent createLoadIntent(Context context, String filename) {
        return Audioplayer_1604720864_f1bcb997da_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1604720864_f1bcb997da_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1604720864_f1bcb997da_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
