/*
 * Keeps one audio cache map as the current cache, hands downloads, saves and loads to separate
 * services, and reports each outcome through local broadcasts. Requests come in through
 * onStartCommand or direct calls: downloadItem starts a FileDownloader, shows a foreground
 * notification, and records the URL in pendingUrls and the open count in activeDownloads. Four
 * inner receivers, registered in onCreate, take the replies from the downloader, saver, loader and
 * updater and update item states; when the open count reaches zero they save any changes and leave
 * the foreground. savingFileName and loadingFileName match replies to the save or load in
 * progress, and lastChangeTime against lastSaveTime decides whether a save is due. A static table
 * of named maps lets switchCache, the saver and the loader replies find maps by cache name.
 */
package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusSource
{
	/**
	 * Set only when the saver reports SAVED for the name in savingFileName. hasUnsavedChanges
	 * compares it with lastChangeTime, so both hold wall-clock milliseconds.
	 */
	private long             lastSaveTime = 0;
	/**
	 * Bumped by every status change the map reports, by setResumePosition and by a finished load
	 * or merge.
	 */
	private long             lastChangeTime = 0;
	/**
	 * Name of a load to start once the current save ends; empty means none. The saver receivers
	 * start it, and loadCache clears it when it starts that name.
	 */
	private String           pendingLoadName = "";
	/**
	 * Cache name handed to the saver and not yet answered. startSaver drops a second save of this
	 * name, and the saver receivers act only on replies that carry it. It is null until onCreate
	 * sets it to "".
	 */
	private String           savingFileName = null;
	/**
	 * Cache name handed to the loader and not yet answered. Loader replies for any other name do
	 * not broadcast an outcome.
	 */
	private String           loadingFileName = null;

	/**
	 * Set in onCreate, so no broadcast helper may run before the service is created.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so the foreground notification and every progress update share one
	 * builder and one notification id.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URLs whose download was started and has not yet ended. It is set back to null rather than
	 * left empty, and isPending treats null as "nothing pending".
	 */
	private Set<String>      pendingUrls = null;
	/**
	 * One count per showForegroundNotification call not yet matched by a finished, cancelled or
	 * failed download. When it drops to zero the service saves and leaves the foreground.
	 */
	private int              activeDownloads = 0;

	/**
	 * Source URL and destination path go under the same extra keys used by the DOWNLOADING and
	 * ALREADY_IN_CACHE broadcasts.
	 */
	final void             broadcastDownloaded(String url, String path)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", url);
		broadcastIntent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void           broadcastDownloading(String url, String path)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", url);
		broadcastIntent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Carries only the cache file name, used both for cancelled saves and for cancelled loads.
	 */
	final void             broadcastCancelled(String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Unlike broadcastErrorMessage, this carries no ERROR_MESSAGE extra and an empty FILE extra.
	 */
	final void             broadcastError()
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sent by downloadItem instead of a download when the item is marked cached and its file still
	 * exists.
	 */
	private void           broadcastAlreadyInCache(String url, String path)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", url);
		broadcastIntent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Shares the ERROR action with broadcastError. The delete paths pass the item key as path, so
	 * FILE holds that key there.
	 */
	final void             broadcastErrorMessage(String path, String message)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void           broadcastSaved(String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void             broadcastLoaded(String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sent both by the map's delete listener and by deleteItem's delete callback.
	 */
	final void            broadcastDeleted(String url, String path)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", url);
		broadcastIntent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Uses channel "audio_cache", which onCreate creates on Android O and later. Being ongoing and
	 * alert-once, repeated progress updates replace the notification quietly.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (null == notificationBuilder)
		{
			notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache");
			notificationBuilder.setContentTitle(this.getString(R.string.status_downloading))
				               .setCategory(Notification.CATEGORY_SERVICE)
				               .setSmallIcon(android.R.drawable.stat_sys_download)
				               .setTicker("")
				               .setOnlyAlertOnce(true)
				               .setOngoing(true)
				               .setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Creates the set on first use; as a set, adding the same URL twice keeps one entry.
	 */
	private void                  addPendingUrl(String url)
	{
		if (null == pendingUrls)
		{
			pendingUrls = new android.support.v4.util.ArraySet<String>();
		}

		pendingUrls.add(url);
	}

	/**
	 * Counts one more open download, then posts or replaces the foreground notification under the
	 * id that progress updates also use.
	 */
	private void showForegroundNotification(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * False when no set exists or the URL is null.
	 */
	final boolean                       isPending(String url)
	{
		return (null != pendingUrls) && (null != url) && pendingUrls.contains(url);
	}

	/**
	 * Applies the loader's replies. A LOADED reply with MERGE_AND_DELETE takes the map the loader
	 * registered under that name, merges the current map into it, makes it the current map under
	 * currentKey, then deletes that name's file, marks it not found and unregisters it. A plain
	 * LOADED reply only affects the current cache name.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

				if ((null != fileName) && (0 < fileName.length()))
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
					boolean merged = false;

					if (mergeAndDelete)
					{
						AudioCacheMap mapNew = null;

						// A merge of the current name into itself is skipped. merged then stays
						// false and no LOADED broadcast follows.
						if ((null != fileName) && (0 < fileName.length()) && !fileName.equals(currentKey))
						{
							// No map registered under this name means nothing is merged and the
							// reply has no effect.
							mapNew = getCache(fileName);

							if (null != mapNew)
							{
								mapNew.deleteListener = deleteListener;
								mapNew.statusListener = cacheStatusListener;

								if ((mapNew != cacheMap) && (null != cacheMap))
								{
									// The old current map's items are merged into the loaded map.
									// This is skipped when both are the same object.
									mapNew.mergeFrom(cacheMap);
								}

								cacheMap = mapNew;
								// After this, lookups of the current name find the merged map.
								registerCache(currentKey, cacheMap);

								// The name is resolved in the app's private files folder, where
								// getFileStreamPath looks.
								File   deleteFile = AudioCacheService.this.getFileStreamPath(fileName);
								String deletePath = deleteFile.getAbsolutePath();

								if (deleteFile.exists())
								{
									// The result of the delete is ignored; the file is removed by
									// FileDeleteTask after this receiver returns.
									FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback()
									{
										public final void onDeleteResult(boolean success)
										{
										}
									};

									FileDeleteTask deleteTask = new FileDeleteTask(callback);
									deleteTask.execute(deletePath);
								}

								// Records in shared preferences that this name has no file, so
								// isMarkedNotFound returns true for it from now on.
								markNotFound(AudioCacheService.this, fileName);

								// the merged cache is no longer registered under its own name
								if (null != cacheInstances)
								{
									cacheInstances.remove(fileName);
								}

								merged = true;
							}
						}
					}

					// Only a completed merge bumps lastChangeTime, so the next saveIfChanged
					// writes the merged map under currentKey.
					if (mergeAndDelete && merged)
					{
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
					}
					else if (!mergeAndDelete)
					{
						// A plain load is only applied to the current cache; LOADED for any other
						// name only ends its load. switchCache with importCurrent merges the in-memory
						// map into the loaded one, so changes made before the load finished are kept.
						if (fileName.equals(currentKey))
						{
							switchCache(fileName, true);

							if (fileName.equals(pendingLoadName))
							{
								pendingLoadName = "";
							}

							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						}
						else if (fileName.equals(loadingFileName))
						{
							loadingFileName = "";
						}
					}
				}
			}
			else if ("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

				// Replies for a name other than the load in progress are ignored.
				if ((null != fileName) && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);

				// Errors from merge loads are dropped without a broadcast. A plain load error for
				// the loading name sends the generic error.
				if (!mergeAndDelete)
				{
					if ((null != fileName) && fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			else if ("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);

				// markNotFound itself skips a null or empty name.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, fileName);
				}
				else
				{
					if ((null != fileName) && fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Applies the saver's replies. SAVED, CANCELLED and ERROR each end the save only when they
	 * name savingFileName, and then start a load held in pendingLoadName. Only SAVED moves
	 * lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

				if ((null != fileName) && fileName.equals(savingFileName))
				{
					// Takes the reply's arrival time, so hasUnsavedChanges turns true again only
					// for changes stamped later. For example, a change at 150 and a reply at 200
					// leave no unsaved changes.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(fileName);
					// Clearing the name lets startSaver save this cache again.
					savingFileName = "";

					if ((null != pendingLoadName) && (0 < pendingLoadName.length()))
					{
						// If that name is already loading, loadCache starts nothing, and the next
						// line still drops the request.
						loadCache(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
			else if ("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

				if ((null != fileName) && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);
					savingFileName = "";

					if ((null != pendingLoadName) && (0 < pendingLoadName.length()))
					{
						loadCache(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
			else if ("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

				if ((null != fileName) && fileName.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";

					if ((null != pendingLoadName) && (0 < pendingLoadName.length()))
					{
						loadCache(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
		}
	}

	/**
	 * Applies the downloader's replies. AUDIO_CACHE_FILENAME names the cache that was current when
	 * the download started, and isCurrentCache is true when that is still currentKey. Replies for
	 * another cache still update the current map when it holds the URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String cacheKey = intent.getStringExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentCache = (null != cacheKey) && cacheKey.equals(currentKey);

			if ("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

				// The URL joins pendingUrls here too; the set keeps one entry if downloadItem
				// already added it.
				if ((null != fromUri) && (0 < fromUri.length()) && (isCurrentCache || cacheMap.contains(fromUri)))
				{
					String toPath = intent.getStringExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

					cacheMap.setState(fromUri, CacheItem.State.DOWNLOADING);
					AudioCacheService.this.addPendingUrl(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}

			if ("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

				if ((null != fromUri) && (0 < fromUri.length()))
				{
					if (isCurrentCache || cacheMap.contains(fromUri))
					{
						String toPath = intent.getStringExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

						// The item is pinned before its state changes to DOWNLOADED.
						cacheMap.setPinned(fromUri, true);
						cacheMap.setState(fromUri, CacheItem.State.DOWNLOADED);

						boolean playIt = intent.getBooleanExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);

						if (playIt)
						{
							PendingIntent pendingIntent = intent.getParcelableExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");

							if (null != pendingIntent)
							{
								// A cancelled PendingIntent is ignored, so the remaining
								// bookkeeping still runs.
								try
								{
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
									// ignore
								}
							}
						}

						// Computed before the URL is removed below, because isPending returns
						// false after that.
						boolean done = isCurrentCache || isPending(fromUri);

						if ((null != pendingUrls))
						{
							pendingUrls.remove(fromUri);

							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						// Only downloads for the current cache or ones still pending here are
						// uncounted. For example, two started downloads give a count of 2; the
						// first DOWNLOADED leaves 1 and the notification stays, and the second
						// reaches 0, saves and removes the notification.
						if (done)
						{
							activeDownloads--;

							if (0 >= activeDownloads)
							{
								// Clamped so the count never goes below zero.
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// the item belongs to another cache file, so let the updater record it there
					if (!isCurrentCache)
					{
						// A download stamped with another cache name is handed to
						// AudioCacheUpdater as SET_DOWNLOADED. All of the original extras,
						// autoplay ones included, are copied first, then the cache name, key and
						// path are set explicitly. Nothing is sent unless all three are non-empty.
						String toPath = intent.getStringExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

						if ((null != cacheKey) && !cacheKey.isEmpty() && (null != fromUri) && !fromUri.isEmpty() && (null != toPath) && !toPath.isEmpty())
						{
							Intent callIntent = new Intent("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

							if (null != intent)
							{
								callIntent.putExtras(intent.getExtras());
							}

							callIntent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", cacheKey);
							callIntent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", fromUri);
							callIntent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", toPath);
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, callIntent);
						}
					}
				}
			}
			else if ("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

				if ((null != fromUri) && (0 < fromUri.length()))
				{
					if (isCurrentCache || cacheMap.contains(fromUri))
					{
						long progress = intent.getLongExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

						// The notification text shows only the file name. For example,
						// "/data/cache/audio/a.mp3" becomes "a.mp3", a path with only backslashes
						// is cut at the last one, and a bare name stays as it is.
						if (null == path)
						{
							path = "";
						}
						else
						{
							// keep only the file name part of the path
							int i;
							i = path.lastIndexOf('/');
							if (0 > i)
							{
								i = path.lastIndexOf('\\');
							}

							if (0 <= i)
							{
								path = path.substring(i + 1);
							}
						}

						// Both byte counts are cast to int for setProgress. The same id as the
						// foreground notification is used, so that notification updates in place.
						Notification notification = getNotificationBuilder().setContentText(path).setProgress((int) total, (int) progress, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

				if ((null != fromUri) && (0 < fromUri.length()))
				{
					if (isCurrentCache || cacheMap.contains(fromUri))
					{
						// The state changes even when the count below is left alone.
						cacheMap.setState(fromUri, CacheItem.State.CANCELLED);

						// Same release as after DOWNLOADED: drop the URL, uncount it and stop at
						// zero.
						if (isCurrentCache || isPending(fromUri))
						{
							if ((null != pendingUrls))
							{
								pendingUrls.remove(fromUri);

								if (pendingUrls.isEmpty())
								{
									pendingUrls = null;
								}
							}

							activeDownloads--;

							if (0 >= activeDownloads)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

				if ((null != fromUri) && (0 < fromUri.length()))
				{
					if (isCurrentCache || cacheMap.contains(fromUri))
					{
						cacheMap.setState(fromUri, CacheItem.State.ERROR);

						String message = intent.getStringExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");

						// A non-empty message is broadcast under ERROR without a FILE extra;
						// otherwise the generic error with an empty FILE extra is sent.
						if ((null != message) && (0 < message.length()))
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", message);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							broadcastError();
						}

						if (isCurrentCache || isPending(fromUri))
						{
							if ((null != pendingUrls))
							{
								pendingUrls.remove(fromUri);

								if (pendingUrls.isEmpty())
								{
									pendingUrls = null;
								}
							}

							activeDownloads--;

							if (0 >= activeDownloads)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Applies AudioCacheUpdater's replies, keyed by the item URL in KEY. A key still pending here
	 * is removed and uncounted like a finished download; SAVED broadcasts DOWNLOADED whether or
	 * not the key was pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");

				if ((null != key) && (0 < key.length()))
				{
					String path = intent.getStringExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");

					boolean playIt = intent.getBooleanExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);

					if (playIt)
					{
						PendingIntent pendingIntent = intent.getParcelableExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");

						if (null != pendingIntent)
						{
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// ignore
							}
						}
					}

					if (isPending(key))
					{
						if ((null != pendingUrls))
						{
							pendingUrls.remove(key);

							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}

						broadcastDownloaded(key, path);

						activeDownloads--;

						if (0 >= activeDownloads)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");

				if ((null != key) && (0 < key.length()))
				{
					if (isPending(key))
					{
						if ((null != pendingUrls))
						{
							pendingUrls.remove(key);

							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}

						activeDownloads--;

						if (0 >= activeDownloads)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");

				if ((null != key) && (0 < key.length()))
				{
					if (isPending(key))
					{
						if ((null != pendingUrls))
						{
							pendingUrls.remove(key);

							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}

						activeDownloads--;

						if (0 >= activeDownloads)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Each field stays null until its receiver is registered in onCreate, and is reset to null
	 * when onDestroy unregisters it.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	@Override
	public IBinder onBind(Intent intent)
	{
		// A new ServiceBinder around this service is returned for each bind.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind for later binds.
		return true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// The broadcast manager, connectivity context and cache folder are set before any map or
		// receiver is used.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		ConnectivityChecker.setContext(this);
		// Every map's files live in the "audio" folder under the app's cache folder.
		AudioCacheMap.setDirectory(new File(getCacheDir(), "audio"));
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Channels exist only on Android O and later. Its id matches the builder's "audio_cache",
		// and it is low importance, hidden on the lock screen, and shows no badge, lights or
		// vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer has already made a map; it is replaced only when null or the
		// shared EMPTY map.
		if ((null == cacheMap) || (AudioCacheMap.EMPTY == cacheMap))
		{
			cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), this.deleteListener);
		}

		// With this listener attached, every state change the map reports bumps lastChangeTime and
		// is broadcast.
		cacheMap.statusListener = cacheStatusListener;

		if (null == downloaderReceiver)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();

			if (null != downloaderReceiver)
			{
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (null == saverReceiver)
		{
			IntentFilter saverFilter = new IntentFilter("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();

			if (null != saverReceiver)
			{
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// From here on, replies are compared against "" until a save starts.
				savingFileName = "";
			}
		}

		if (null == loaderReceiver)
		{
			IntentFilter loaderFilter = new IntentFilter("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();

			if (null != loaderReceiver)
			{
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFileName = "";
			}
		}

		if (null == updaterReceiver)
		{
			IntentFilter updaterFilter = new IntentFilter("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (null != updaterReceiver)
			{
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so no reply changes state while the service shuts
		// down.
		if (null != downloaderReceiver)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (null != saverReceiver)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (null != loaderReceiver)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (null != updaterReceiver)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs before cacheMap is cleared, because startSaver needs the map. startSaver also
		// registers it in the static table, where it stays after the field is cleared.
		saveIfChanged();

		if (null != cacheMap)
		{
			// Detached so a map kept in the static table no longer calls into this service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}

		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_NOT_STICKY, returned below, means the system does not recreate the service after
		// killing it just to deliver a null intent.
		String action = intent.getAction();

		// START and SET_ITEM do nothing beyond getting the service created.
		if (action.equals("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

			// An empty FILENAME falls back to currentKey. If both are empty, startSaver does
			// nothing.
			if ((null == fileName) || (0 == fileName.length()))
			{
				if ((null != currentKey) && (0 < currentKey.length()))
				{
					fileName = currentKey;
				}
			}

			boolean onlyIfChanged = intent.getBooleanExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false);

			// ONLY_IF_CHANGED skips the save when nothing changed since the last SAVED reply.
			if (!onlyIfChanged || hasUnsavedChanges())
			{
				saveCache(fileName);
			}
		}
		else if (action.equals("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

			if ((null == fileName) || (0 == fileName.length()))
			{
				if ((null != currentKey) && (0 < currentKey.length()))
				{
					fileName = currentKey;
				}
			}

			loadCache(fileName);
		}
		else if (action.equals("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD"))
		{
			String url = intent.getStringExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

			boolean overwrite = intent.getBooleanExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
			boolean playIt = intent.getBooleanExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");

			downloadItem(url, overwrite, playIt, pendingIntent);
		}
		else if (action.equals("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE"))
		{
			String url = intent.getStringExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
			deleteItem(url);
		}

		return START_NOT_STICKY;
	}

	/**
	 * Shared by all instances and created on first registration. It maps each cache name to its
	 * map.
	 */
	private static Map<String, AudioCacheMap> cacheInstances;

	/**
	 * Name of the current cache; empty until switchCache runs. downloadItem stamps it on each
	 * download as AUDIO_CACHE_FILENAME.
	 */
	String currentKey = "";

	/**
	 * Failures report the item key as FILE and the path inside the message text.
	 */
	private AudioCacheMap.ItemDeleteListener deleteListener = new AudioCacheMap.ItemDeleteListener()
	{
		public final void onItemDeleted(String key, String path, boolean success)
		{
			if (success)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * onCreate keeps this map unless it is null or the EMPTY map.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), deleteListener);

	/**
	 * When set, it receives each status change after the broadcast has gone out.
	 */
	private CacheStatusSource.StatusListener statusListener;

	/**
	 * Each change bumps lastChangeTime and broadcasts STATUS_CHANGE with the state's enum name and
	 * the item key as FILE.
	 */
	private CacheStatusSource.StatusListener cacheStatusListener = new CacheStatusSource.StatusListener()
	{
		@Override
		public final void onStatusChanged(String key, CacheItem.State state)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", state.name());
			broadcastIntent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", key);
			broadcastManager.sendBroadcast(broadcastIntent);

			if (null != statusListener)
			{
				statusListener.onStatusChanged(key, state);
			}
		}
	};

	private boolean hasUnsavedChanges()
	{
		// Strictly greater, so a change and a save in the same millisecond count as saved: 1000
		// against 1000 gives false.
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Always saves under currentKey. With an empty currentKey, startSaver does nothing.
	 */
	private void saveIfChanged()
	{
		if (this.hasUnsavedChanges())
		{
			saveCache(currentKey);
		}
	}

	/**
	 * Reads "notfound_" plus the name from the private "AudioCacheService" preferences. An empty
	 * name returns false without reading them.
	 */
	static boolean isMarkedNotFound(Context context, String cacheName)
	{
		boolean markedNotFound = false;

		if (0 < cacheName.length())
		{
			SharedPreferences prefs;
			prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (null != prefs)
			{
				markedNotFound = prefs.getBoolean("notfound_" + cacheName, false);
			}
		}

		return markedNotFound;
	}

	private static void markNotFound(Context context, String cacheName)
	{
		if ((null != cacheName) && (0 < cacheName.length()))
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (null != prefs)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (null != editor)
				{
					editor.putBoolean("notfound_" + cacheName, true);
					// apply writes in the background; reads from the same SharedPreferences object
					// see the new value at once.
					editor.apply();
				}
			}
		}
	}


	/**
	 * Capacity passed to every map this service creates.
	 */
	static int getCacheCapacity()
	{
		return (1024);
	}

	/**
	 * A null map removes the name, and an empty name is ignored.
	 */
	public static void registerCache(String cacheName, AudioCacheMap cacheMap)
	{
		if ((null != cacheName) && (0 < cacheName.length()))
		{
			if (null == cacheInstances)
			{
				cacheInstances = new ConcurrentHashMap<String, AudioCacheMap>();
			}

			if (null != cacheInstances)
			{
				if (null != cacheMap)
				{
					cacheInstances.put(cacheName, cacheMap);
				}
				else
				{
					cacheInstances.remove(cacheName);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, for an unknown name, or before anything was registered.
	 */
	public static AudioCacheMap getCache(String cacheName)
	{
		AudioCacheMap cacheMap = null;

		if ((null != cacheName) && (0 < cacheName.length()))
		{
			if (null != cacheInstances)
			{
				cacheMap = cacheInstances.get(cacheName);
			}
		}

		return cacheMap;
	}

	/**
	 * A name with no registered map gets a fresh empty map, which is registered and loaded; the
	 * current in-memory map is not merged in that branch. A registered map gets this service's
	 * listeners and, with importCurrent set, the current map merged into it. currentKey changes
	 * last.
	 */
	final void switchCache(String cacheName, boolean importCurrent)
	{
		AudioCacheMap cacheMap = AudioCacheService.getCache(cacheName);

		if (null == cacheMap)
		{
			cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), this.deleteListener);
			cacheMap.statusListener = this.cacheStatusListener;
			registerCache(cacheName, cacheMap);
			this.cacheMap = cacheMap;
			// The loader reply for this name is applied only when it equals currentKey, which the
			// last line of this method sets before the loader can answer.
			loadCache(cacheName);
		}
		else
		{
			cacheMap.deleteListener = this.deleteListener;
			cacheMap.statusListener = this.cacheStatusListener;

			if (importCurrent)
			{
				if ((null != this.cacheMap) && (cacheMap != this.cacheMap))
				{
					cacheMap.mergeFrom(this.cacheMap);
				}
			}

			this.cacheMap = cacheMap;
		}

		currentKey = cacheName;
	}

	/**
	 * Empty when there is no current map.
	 */
	public String getCacheDirectory()
	{
		String directory = "";

		if (null != cacheMap)
		{
			directory = cacheMap.getDirectory();
		}

		return directory;
	}

	/**
	 * A cached file's name resolved in the cache folder; a full path is returned as it is.
	 */
	public String getCachedFilePath(String path)
	{
		File file = new File(path);
		// For example, with the folder "/c/audio", "a.mp3" becomes "/c/audio/a.mp3", while
		// "/x/a.mp3" is returned unchanged.
		return file.isAbsolute() ? path : new File(getCacheDirectory(), path).getAbsolutePath();
	}

	/**
	 * Records where playback of the key's track resumes.
	 */
	public final void              setResumePosition(String key, int position)
	{
		if ((null != cacheMap) && (null != key))
		{
			cacheMap.setResumePosition(key, position);
			// Stamping the change makes the next saveIfChanged write the new position.
			lastChangeTime = System.currentTimeMillis();
		}
	}

	/**
	 * Always writes the current map, whatever name is given, and startSaver registers that map
	 * under the given name.
	 */
	final void            saveCache(String cacheName)
	{
		startSaver(cacheName, cacheMap);
	}

	/**
	 * Only the name goes in the intent; the map is registered under that name in the static table
	 * first. A save of the name already being saved is dropped, not queued.
	 */
	private void           startSaver(String cacheName, AudioCacheMap map)
	{
		if ((null != cacheName) && (0 < cacheName.length()))
		{
			if ((null != map) && !cacheName.equals(savingFileName))
			{
				Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

				AudioCacheService.registerCache(cacheName, map);

				saverIntent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", cacheName);

				savingFileName = cacheName;

				android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
			}
		}
	}

	/**
	 * Starting a load of the held-back name clears pendingLoadName, so the saver receivers do not
	 * start the same load again.
	 */
	final void            loadCache(String cacheName)
	{
		if ((null != cacheName) && (0 < cacheName.length()))
		{
			// A load of the name already loading is dropped.
			if (!cacheName.equals(loadingFileName))
			{
				Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				loadIntent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", cacheName);

				loadingFileName = cacheName;
				startService(loadIntent);

				if (cacheName.equals(pendingLoadName))
				{
					pendingLoadName = "";
				}
			}
		}
	}

	/**
	 * This and the two setters below do nothing once onDestroy has cleared cacheMap.
	 */
	public final void              setItemState(String uri, CacheItem.State state)
	{
		if (null != cacheMap)
		{
			cacheMap.setState(uri, state);
		}
	}

	public final void              setItemProgress(String uri, int progress)
	{
		if (null != cacheMap)
		{
			cacheMap.setProgress(uri, progress);
		}
	}

	public final void              setItemStateAt(String uri, int offset, CacheItem.State state)
	{
		if (null != cacheMap)
		{
			cacheMap.setStateAt(uri, offset, state);
		}
	}

	/**
	 * Same as a download without overwrite, autoplay or PendingIntent.
	 */
	public final boolean           enqueueDownload(String uri)
	{
		return downloadItem(uri, false, false, null);
	}

	/**
	 * Returns true when the URL is already pending, is already cached with its file on disk, or a
	 * download was started. Returns false when there is no map, the URL is null or empty, or there
	 * is no connection.
	 */
	public final boolean           downloadItem(String uri, boolean overwrite, boolean playIt, PendingIntent intentPlay)
	{
		if (isPending(uri))
		{
			return true;
		}

		if ((null != cacheMap) && (null != uri) && (0 < uri.length()))
		{
			// An item marked cached whose file is gone falls through and is downloaded again.
			if (!overwrite && cacheMap.isCached(uri))
			{
				String cacheFileName = cacheMap.getPath(uri);
				File cacheFile = new File(cacheFileName);

				if (cacheFile.exists())
				{
					cacheMap.setState(uri, CacheItem.State.READY);
					broadcastAlreadyInCache(uri, cacheFileName);
					return true;
				}
			}

			//
			// check the connectivity
			//
			if (ConnectivityChecker.isConnected())
			{
				// The foreground notification is shown once the download is sure to start, and each
				// such call counts one more open request.
				Notification notification = getNotificationBuilder().setContentText("").build();
				showForegroundNotification(notification);

				// Set to QUEUED here; the DOWNLOADING reply moves the item on from this state.
				cacheMap.setState(uri, CacheItem.State.QUEUED);

				// The folder is created here because the downloader is given a path inside it.
				File cacheDirectoryFile = new File(cacheMap.getDirectory());
				cacheDirectoryFile.mkdirs();

				String cacheFileName;
				// A new name is chosen and stored for the item, and TO_PATH reads it back through
				// getPath.
				cacheFileName = cacheMap.newFileName(uri);
				cacheMap.setPath(uri, cacheFileName);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
				intent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", cacheMap.getPath(uri));
				intent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", playIt);
				// Replies carry this name back, so FileDownloaderReceiver can tell whether they
				// belong to the current cache.
				intent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", currentKey);
				intent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());

				if (null != intentPlay)
				{
					intent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", intentPlay);
				}

				// The downloader always gets false here. The overwrite argument only skips the
				// already-cached shortcut above.
				intent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);

				ArrayList<String> badMimeTypes = new ArrayList<String>();
				badMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

				startService(intent);

				// The DOWNLOADING reply adds the URL again, and the set keeps one entry.
				AudioCacheService.this.addPendingUrl(uri);
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true once a cached item is found while connected; that means the deletion was taken
	 * on, not that it is done. The file is removed by FileDeleteTask, and its callback unpins the
	 * item, sets READY and broadcasts. A missing file only gets unpinned and set to READY, with no
	 * broadcast.
	 */
	public final boolean           deleteItem(final String key)
	{
		boolean deleting = false;

		if (null != cacheMap)
		{
			if ((null != key) && (0 < key.length()) && ConnectivityChecker.isConnected())
			{
				if (cacheMap.isCached(key))
				{
					deleting = true;

					final String path = cacheMap.getPath(key);

					if ((null != path) && ((0 < path.length())))
					{
						File file = new File(path);

						if (file.exists())
						{
							FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback()
							{
								public final void onDeleteResult(boolean success)
								{
									if (success)
									{
										cacheMap.setPinned(key, false);
										cacheMap.setState(key, CacheItem.State.READY);
										broadcastDeleted(key, path);
									}
									else
									{
										broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
									}
								}
							};

							FileDeleteTask deleteTask = new FileDeleteTask(callback);
							deleteTask.execute(path);
						}
						else
						{
							cacheMap.setPinned(key, false);
							cacheMap.setState(key, CacheItem.State.READY);
						}
					}
				}
			}
		}

		return deleting;
	}

	public final boolean           hasItem(String uri)
	{
		boolean found = false;

		if (null != cacheMap)
		{
			found = cacheMap.contains(uri);
		}

		return found;
	}

	/**
	 * Returns the CacheItem.empty() placeholder when there is no map, so callers never get null
	 * from this method itself.
	 */
	public final CacheItem         getItem(String uri)
	{
		CacheItem item;

		if (null != cacheMap)
		{
			item = cacheMap.getItem(uri);
		}
		else
		{
			item = CacheItem.empty();
		}

		return item;
	}

	public final boolean           isItemCached(String uri)
	{
		boolean cached = false;

		if (null != cacheMap)
		{
			cached = cacheMap.isCached(uri);
		}

		return cached;
	}

	public final void              setItemPinned(String uri, boolean pinned)
	{
		if (null != cacheMap)
		{
			cacheMap.setPinned(uri, pinned);
		}
	}

	/**
	 * Returns "" when there is no map.
	 */
	public final String            getItemPath(String uri)
	{
		String cacheFileName = "";

		if (null != cacheMap)
		{
			cacheFileName = cacheMap.getPath(uri);
		}

		return cacheFileName;
	}

	public final String            getItemFileName(String uri)
	{
		String fileName = "";

		if (null != cacheMap)
		{
			fileName = cacheMap.getFileName(uri);
		}

		return fileName;
	}

}
