/*
 * Stands in for the Android runtime pieces these tests need, and keeps the state they share. The
 * constructor resets app statics and the local broadcast registry, records playlist-manager and
 * cache broadcasts, gives every media source a fixed length, and registers both services for
 * binding, so it must run before any activity or service is built. Each service class has one
 * controller, so bind calls, started intents and get() all reach the same instance. settle() pumps
 * the main looper and delivers queued start intents until things go quiet; pass() and await()
 * build on it. perform() turns a step's words into UI actions, and describe() renders the screen
 * and clears the recorded broadcasts.
 */
package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSeekBar;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part, which Robolectric leaves to the caller: the service manager (each started
 * intent goes to its service, created once; bound services are registered before binding) and
 * the media player's knowledge of every source (each plays for TRACK_MS).
 */
final class Host {

    /**
     * The media info provider reports every source as this long, so passing this many milliseconds
     * after a play reaches the track's end.
     */
    static final int TRACK_MS = 1500;
    /**
     * The prefix is stripped from recorded broadcasts, so one reads like
     * "AudioCache.broadcast.SAVED".
     */
    static final String PREFIX = "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * The content description that describe() searches for to report a visible refresh indicator.
     */
    private static final String REFRESHING = "Refreshing";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name and filled on first use, so each service is created once and reused
     * afterwards.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Increases with each delivered intent, so every onStartCommand call gets a new id, starting
     * at 1.
     */
    private int startId;
    /**
     * The request that grant last answered. openRequest compares against it by identity, so the
     * same request is neither reported nor answered twice.
     */
    private PermissionsRequest answered;

    /**
     * The playlist manager's and the cache's broadcasts since the last describe.
     */
    final List<String> broadcasts = new ArrayList<>();

    Host() {
        // A fresh process: the app's statics and the local broadcast registry start empty.
        ShadowTrackList.extraTracks.clear();
        // With the instance cleared, the next getInstance builds a new manager, so receivers
        // registered under an earlier Host are dropped.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheInstances", null);
        // One filter covers both families of broadcasts. ERROR appears under both prefixes, so it
        // can be recorded either way.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "Audio464805.PlaylistManager.broadcast." + action);
        }
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "CANCELLED",
                "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        // A broadcast that carries the default category matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A status extra, if present, follows the action after a space, e.g.
                // "Audio464805.PlaylistManager.broadcast.PLAYLIST_SAVED S" for status S.
                String status = intent.getStringExtra(PREFIX + "PlaylistManager.extra.STATUS");
                broadcasts.add(intent.getAction().substring(PREFIX.length())
                        + (status != null ? " " + status : ""));
            }
        }, filter);
        // Every source lasts TRACK_MS and has no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // Registered up front so the app's bindService calls succeed; this also creates both
        // services.
        bindable(new Intent(PREFIX + "audio.action.START", null, app, AudioService.class));
        bindable(new Intent(PREFIX + "AudioCache.action.START", null, app, AudioCacheService.class));
    }

    /**
     * Registers the binder that a bindService call with such an intent gets.
     */
    private void bindable(Intent intent) {
        // Creates or reuses the service and calls onBind once. Every bindService call with an
        // equal intent then gets that same binder.
        Service service = service(intent.getComponent().getClassName(), intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    private Service service(String className, Intent intent) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                // create() runs the service's onCreate. The unchecked cast is why the method
                // carries the suppression.
                controller = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(className), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return controller.get();
    }

    <T extends Service> T get(Class<T> serviceClass) {
        // The plain intent is used only if the service does not exist yet; otherwise the existing
        // instance is returned as it is.
        return serviceClass.cast(service(serviceClass.getName(), new Intent(app, serviceClass)));
    }

    /**
     * Hands out started intents and runs the main thread until the app and its background
     * threads have been quiet for a while.
     */
    void settle() {
        // Counts consecutive rounds with no started intent. Ten such rounds, each sleeping 20 ms,
        // mean at least 200 ms of quiet, and any delivered intent resets the count to zero.
        int quiet = 0;
        while (quiet < 10) {
            // Runs posted main-thread work first, since that work may start further services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                quiet = 0;
                service(intent.getComponent().getClassName(), intent).onStartCommand(intent, 0, ++startId);
            } else {
                quiet++;
                try {
                    // Gives background threads time to post results back to the main looper.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops settling early.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Settles until the condition holds, for five seconds at most.
     */
    void await(BooleanSupplier condition) {
        // Returns silently if the condition never holds, so callers must assert afterwards.
        for (int i = 0; i < 25 && !condition.getAsBoolean(); i++) {
            settle();
        }
    }

    /**
     * Lets the device's clock move on, then settles.
     */
    void pass(long milliseconds) {
        // Advances the main looper's clock and runs the tasks due in that time, such as a track
        // ending. settle() then delivers any intents those tasks started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
        settle();
    }

    /**
     * A user's step: "tap N" (row N), "click NAME" (the button so described), "menu ID" (the
     * options item), "longpress N TITLE" (row N's context menu item), "wait MS", "seek MS" (the
     * seek bar dragged there), "grant" (the storage and write-settings permissions, and allowing
     * an open permission request).
     */
    void perform(Activity activity, String[] words) {
        switch (words[0]) {
            case "tap":
                // Row numbers are 1-based.
                row(activity, words[1]).performClick();
                break;
            case "click":
                ArrayList<View> found = new ArrayList<>();
                // Content descriptions are searched first. If none match, the visible text of the
                // latest dialog is searched, and the first match is clicked.
                activity.getWindow().getDecorView().findViewsWithText(found, words[1],
                        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                if (found.isEmpty()) {
                    ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, words[1],
                            View.FIND_VIEWS_WITH_TEXT);
                }
                found.get(0).performClick();
                break;
            case "menu":
                // The name is looked up as an id resource in the app's package.
                shadowOf(activity).clickMenuItem(app.getResources().getIdentifier(words[1], "id", app.getPackageName()));
                break;
            case "longpress":
                row(activity, words[1]).performLongClick();
                // The long press opens the row's context menu as a list dialog, and the item with
                // that title is picked there.
                chooseInDialog(words[2]);
                break;
            case "item":
                // "item N G" skips the dialog: a menu item with id N-1 and group G goes straight
                // to onContextItemSelected. For example, "item 2 3" gives id 1 and group 3.
                RoboMenuItem item = new RoboMenuItem(Integer.parseInt(words[1]) - 1);
                item.setGroupId(Integer.parseInt(words[2]));
                activity.onContextItemSelected(item);
                break;
            case "offline":
                ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                // A null active network makes the device look offline.
                shadowOf(connectivity).setActiveNetworkInfo(null);
                break;
            case "mount":
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
                break;
            case "age":
                // "age MS" moves the saved playlist's timestamp that far into the past.
                agePlaylistFile(Long.parseLong(words[1]));
                break;
            case "wait":
                pass(Long.parseLong(words[1]));
                break;
            case "seek":
                View bar = activity.findViewById(R.id.seekbar);
                // Mimics a drag: start tracking, set the progress with fromUser true and no
                // animation, then stop tracking, so the bar's listener sees a user change followed
                // by the end of the touch.
                ReflectionHelpers.callInstanceMethod(AbsSeekBar.class, bar, "onStartTrackingTouch");
                ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
                        ClassParameter.from(int.class, Integer.parseInt(words[1])),
                        ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
                ReflectionHelpers.callInstanceMethod(AbsSeekBar.class, bar, "onStopTrackingTouch");
                break;
            case "grant":
                // These two are granted whether or not anything was asked.
                shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_SETTINGS);
                // An unanswered request gets exactly the permissions it named, all reported as
                // granted to the activity, and is remembered so it is not answered again.
                PermissionsRequest asked = openRequest(activity);
                if (asked != null) {
                    answered = asked;
                    shadowOf(app).grantPermissions(asked.requestedPermissions);
                    int[] results = new int[asked.requestedPermissions.length];
                    Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                }
                break;
            default:
                // An unrecognised step fails the test at once.
                throw new IllegalArgumentException("Unknown step " + words[0]);
        }
    }

    /**
     * The permission request that the system's dialog shows, if the user hasn't answered it.
     */
    private PermissionsRequest openRequest(Activity activity) {
        PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
        // Null when nothing was asked, or when the last request is the one already answered.
        return last != answered ? last : null;
    }

    private static View row(Activity activity, String number) {
        // Only rows currently laid out as children of the list can be reached this way.
        return ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(Integer.parseInt(number) - 1);
    }

    /**
     * Time passing for the saved playlist: its saving time moves that much into the past.
     */
    void agePlaylistFile(long milliseconds) {
        // The saved playlist file in the app's private files directory.
        File file = app.getFileStreamPath("Audio464805_playlist.json");
        try {
            JSONObject playlist = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // For example, a timestamp T aged by 60000 becomes T-60000, so the playlist looks
            // saved one minute earlier.
            playlist.put("timestamp", playlist.getLong("timestamp") - milliseconds);
            Files.write(file.toPath(), playlist.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Clicks the item so titled in the list dialog on top, as a context menu shows.
     */
    static void chooseInDialog(String title) {
        // Takes the latest dialog to be a list dialog, and compares each adapter item's string
        // form with the title.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        // Fails when no item has that title.
        throw new IllegalArgumentException("No item " + title);
    }

    /**
     * What the screen shows: the title, each row's text, the controls' texts, the player's
     * state, an open permission request, and the latest toast.
     */
    String describe(Activity activity) {
        StringBuilder out = new StringBuilder("Title: ").append(activity.getTitle()).append('\n');
        ViewGroup rows = activity.findViewById(R.id.recycler);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each row is read as a TextView.
            out.append("Row ").append(i + 1).append(": ").append(((TextView) rows.getChildAt(i)).getText()).append('\n');
        }
        // The current time is marked "(hidden)" when its view is not visible.
        out.append("Track: ").append(text(activity, R.id.track_title)).append("  ")
                .append(text(activity, R.id.time_current))
                .append(activity.findViewById(R.id.time_current).getVisibility() == View.VISIBLE ? "" : " (hidden)")
                .append(" / ").append(text(activity, R.id.time_total))
                .append('\n').append("Buttons:");
        // Buttons appear in this fixed order, and only the visible ones are listed by their
        // content description.
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next,
                R.id.indicator_repeat}) {
            View button = activity.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) {
                out.append(' ').append(button.getContentDescription());
            }
        }
        // The state comes from the same service instance that the tests drive.
        out.append("\nPlayer: ").append(get(AudioService.class).getState());
        for (String broadcast : broadcasts) {
            out.append("\nBroadcast: ").append(broadcast);
        }
        // Cleared so that each describe shows only the broadcasts since the previous one.
        broadcasts.clear();
        ArrayList<View> progress = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(progress, REFRESHING, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // isShown also requires every ancestor to be visible.
        if (!progress.isEmpty() && progress.get(0).isShown()) {
            out.append("\nRefreshing");
        }
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM}) {
            // Types with no default sound are left out, and the type is printed as its int
            // constant.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            if (sound != null) {
                out.append("\nDefault sound ").append(type).append(": ").append(sound);
            }
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            out.append("\nNotification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        }
        // peek leaves the intent queued. Only a share intent is reported.
        Intent sent = shadowOf(activity).peekNextStartedActivity();
        if (sent != null && Intent.ACTION_SEND.equals(sent.getAction())) {
            out.append("\nSent: ").append(sent.getStringExtra(Intent.EXTRA_TEXT));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("\nDialog:");
            appendTexts(dialog.getWindow().getDecorView(), out);
        }
        PermissionsRequest asked = openRequest(activity);
        if (asked != null) {
            out.append("\nPermission asked: ").append(String.join(", ", asked.requestedPermissions));
        }
        // The latest toast stays and is shown on every describe until another one replaces it.
        if (ShadowToast.getLatestToast() != null) {
            out.append("\nToast: ").append(ShadowToast.getTextOfLatestToast());
        }
        return out.append('\n').toString();
    }

    private static void appendTexts(View view, StringBuilder out) {
        // An invisible view hides its whole subtree. Visible, non-empty texts are appended
        // depth-first.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
