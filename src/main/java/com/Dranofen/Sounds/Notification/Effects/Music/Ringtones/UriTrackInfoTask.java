package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

/**
 * A track at a URI that is not a live stream has no server status: hands back empty info.
 */
final class UriTrackInfoTask extends TrackInfoTask<String> {

    UriTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        return ShoutcastInfo.empty();
    }
}
