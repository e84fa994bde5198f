package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The screen, started as the launcher starts it, with the services joined as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio464805Test {

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    private Audio464805 launch() {
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Activity activity = Robolectric.buildActivity(Audio464805.class, launch).setup().get();
        host.settle();
        return (Audio464805) activity;
    }

    @Test
    public void launcherShowsOneRowPerBundledSound() {
        Audio464805 activity = launch();

        assertEquals("Sounds", activity.getTitle().toString());
        RecyclerView rows = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio464805_track_titles);
        assertEquals(titles.length, rows.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) rows.getChildAt(i)).getText().toString());
        }
    }
}
