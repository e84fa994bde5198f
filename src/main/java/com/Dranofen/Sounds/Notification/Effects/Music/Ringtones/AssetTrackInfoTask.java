package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * A bundled file has no server status: closes its descriptor and hands back empty info.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... descriptors) {
        for (AssetFileDescriptor descriptor : descriptors) {
            try {
                descriptor.close();
            } catch (IOException e) {
                // Nothing more to release.
            }
        }
        return ShoutcastInfo.empty();
    }
}
