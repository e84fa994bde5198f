package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

/**
 * Fetches a track's info in the background and hands it to the callback.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {

    interface Callback {
        void onResult(ShoutcastInfo info);
    }

    private final Callback callback;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        callback.onResult(info);
    }
}
