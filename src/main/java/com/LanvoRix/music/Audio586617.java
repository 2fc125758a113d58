/*
 * Shows one playlist of audio tracks with playback controls and keeps them in step with a bound
 * playback service and a bound cache service through their local broadcasts. The playlist is
 * either built directly from resource arrays or loaded and expanded by a playlist manager service,
 * whose broadcasts replace mPlaylist and hand it to the player. A background CacheSyncTask
 * compares each track's cache record with the files on storage and with the player's state, then
 * redraws the list. Context-menu rows drive playback, downloads, sharing, a track-info dialog and
 * setting a track as ringtone, notification or alarm sound after permission checks. Bindings and
 * receivers are set up in onStart and released in onStop, so each service field must be checked
 * before use.
 */
package com.LanvoRix.music;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio586617
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
						PlaylistAdapter.ContextMenuListener
{
	/**
	 * Any cache broadcast registered in onStart (downloaded, deleted, already in cache, loaded,
	 * cancelled, error) starts a new sync pass. updateCacheStatus returns without starting one
	 * while a pass is still running, so broadcasts arriving during a pass are not queued.
	 */
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateCacheStatus();
		}
	}

	/**
	 * Turns player broadcasts into UI changes. Every broadcast is dropped while the service holds
	 * no playlist matching this one, so playback started from another screen never moves this seek
	 * bar or title.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// This is false when there is no service, no playlist, or the service's playlist does
			// not match mPlaylist.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.LanvoRix.music.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.LanvoRix.music.extra.STATE");
				intent.getIntExtra("com.LanvoRix.music.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for a name that is not a State
				// constant and NullPointerException when the STATE extra is missing.
				AudioService.State state = AudioService.State.valueOf(stateStr);

				switch (state)
				{
					// Preparing a new track: show its text, show the pause button, and reset
					// position to zero so the previous track's time does not stay on screen while
					// the new one loads.
					case Preparing:
						if (mAudioService != null)
							setTrackTitle(mAudioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// onStop sets seekBar to null, so a Stopped broadcast after a restart may
						// need to look the view up again before resetting it.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// The title is blanked only when it does not already show the no-track
						// string; statusText mirrors what setTrackTitle last wrote, even when the
						// view was missing.
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// updatePlaybackUi re-reads duration and position and posts progressRunnable,
					// which then reposts itself every second while the service plays.
					case Playing:
						isProgressUpdateEnabled();
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					// Paused makes the current time blink; every other handled state calls
					// stopBlink, which also makes the time visible again.
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;

					default:
						break;
				}

				// Refresh the play/pause/stop buttons
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

				// Rows show per-track play state, so every state change redraws the whole list.
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}

			// Position broadcasts move the bar and the time text only; with no seek bar (for
			// example after onStop) the broadcast is dropped.
			if ("com.LanvoRix.music.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int currentPosition = intent.getIntExtra("com.LanvoRix.music.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);

					setCurrentTimeText(formatTime(currentPosition));
					return;
				}
				isDebugLogEnabled();
				return;
			}

			if ("com.LanvoRix.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isTitleUpdateEnabled();
				String nowPlayingText = intent.getStringExtra("com.LanvoRix.music.extra.NOW_PLAYING_TEXT");

				// A missing or empty text shows the no-track string instead of leaving the old
				// title on screen.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (mAudioService != null &&
							mAudioService.getState() == AudioService.State.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
				{
					// While stopped, the status text shown must not be overwritten
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
				return;
			}

			// Only the ERROR action enters this block; TRACK_CHANGED and any other action end here
			// with no work. A missing error message leaves the title unchanged.
			if (!"com.LanvoRix.music.broadcast.TRACK_CHANGED".equals(action) &&
				"com.LanvoRix.music.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.LanvoRix.music.extra.ERROR_MESSAGE");

				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Runs off the UI thread, walks every track of the activity's playlist and writes corrections
	 * to the cache service: file flags that no longer match storage, queued downloads to restart,
	 * and PLAYING/STREAMING/PAUSED statuses that no longer match the player. The Boolean result
	 * tells onPostExecute whether the list must be redrawn. It reads the activity's fields
	 * directly, so activity must be set before execute, as updateCacheStatus does.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		/**
		 * Set by updateCacheStatus before execute; the task reaches the playlist and both services
		 * only through it.
		 */
		Audio586617 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.mPlaylist;
			boolean somethingChanged = false;

			if (playlist != null &&
				activity.mAudioCacheService != null)
			{
				// Both mounted and mounted read-only count as available, because the checks below
				// only need to see whether a file exists.
				String extStorageState = Environment.getExternalStorageState();
				boolean externalStorageAvailable =
					"mounted".equals(extStorageState) ||
					"mounted_ro".equals(extStorageState);

				// The download policy only gates restarting queued downloads; the file checks and
				// status corrections run regardless.
				boolean cacheAllowed = DownloadPolicy.isAllowed();

				// With a player service the loop also restarts queued downloads and corrects the
				// playing track's status; without one (the else branch) only the file checks run.
				if (activity.mAudioService != null)
				{
					// The current item only counts when the service plays this same playlist;
					// otherwise AudioItem.empty() is compared, and both later uses of isCurrent
					// also require isCurrentAudioFromPlaylist.
					boolean isCurrentAudioFromPlaylist =
						activity.mPlaylist.matches(activity.mAudioService.getPlaylist());
					AudioItem currentAudioItem;
					if (isCurrentAudioFromPlaylist)
						currentAudioItem = activity.mAudioService.getCurrentItem();
					else
						currentAudioItem = AudioItem.empty();

					int size = activity.mPlaylist.size();
					somethingChanged = false;

					// The loop ends early once the task is cancelled, as onStop does; AsyncTask
					// then calls onCancelled instead of onPostExecute, so the list is not redrawn,
					// while cache writes already made stay.
					for (int audioIndex = 0; audioIndex < size && !isCancelled(); audioIndex++)
					{
						AudioItem audioItem = activity.mPlaylist.getItem(audioIndex);
						if (audioItem == null)
							continue;

						// Cache records are keyed by the track's uri, so the same uri in two
						// playlists shares one record.
						String cacheKey = audioItem.uri;

						boolean isCurrent;
						if (currentAudioItem != null && audioItem.uri != null &&
							currentAudioItem.uri != null)
						{
							// Tracks are matched by AudioItem.baseName of both uris, ignoring
							// case, rather than by the full uri; uris whose base names differ only
							// in letter case count as the same track.
							isCurrent = AudioItem.baseName(audioItem.uri).equalsIgnoreCase(
								AudioItem.baseName(currentAudioItem.uri));
						}
						else
						{
							isCurrent = false;
						}

						if (activity.mAudioCacheService.isInCache(cacheKey))
						{
							// First: check if file was deleted outside app
							CacheItem item = activity.mAudioCacheService.getItem(cacheKey);

							// A record flagged as downloaded whose file is missing, or whose
							// storage is unmounted, loses the flag; a record whose file is still
							// there is left alone.
							if (item.downloaded)
							{
								if (!(externalStorageAvailable &&
									activity.isCachedFileAvailable(item.filename)))
								{
									activity.mAudioCacheService.setDownloaded(cacheKey, false);
									somethingChanged = true;
								}
							}
							else if (item.status == CacheItem.Status.DOWNLOADED)
							{
								// Status DOWNLOADED with the flag off: the flag follows the file
								// when it exists, otherwise the status drops to NONE. Both
								// outcomes change the record, so the list must be redrawn.
								if (externalStorageAvailable &&
									activity.isCachedFileAvailable(item.filename))
								{
									activity.mAudioCacheService.setDownloaded(cacheKey, true);
								}
								else
								{
									activity.mAudioCacheService.setStatus(
										cacheKey, CacheItem.Status.NONE);
								}
								somethingChanged = true;
							}

							// Second: restart queued downloads, stop items no longer playing
							CacheItem.Status cacheItemStatus = item.status;

							// Restarting a queued download does not set somethingChanged; only the
							// status changes below do.
							if (cacheAllowed && cacheItemStatus == CacheItem.Status.QUEUED)
							{
								// Live streams cannot be downloaded
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
								{
									activity.mAudioCacheService.downloadSimple(audioItem.uri);
								}
							}
							else if ((cacheItemStatus == CacheItem.Status.PLAYING ||
								cacheItemStatus == CacheItem.Status.STREAMING) &&
								(!isCurrentAudioFromPlaylist || !isCurrent))
							{
								// A record still marked PLAYING or STREAMING for a track that is
								// no longer the player's current one, for example after the player
								// moved to the next track, is set to STOPPED.
								activity.mAudioCacheService.setStatus(
									cacheKey, CacheItem.Status.STOPPED);
								somethingChanged = true;
							}
						}

						// Third: Check if status of current audio item is correct
						if (isCurrentAudioFromPlaylist && isCurrent)
						{
							CacheItem.Status status;

							// Playing maps to STREAMING or PLAYING depending on isStreaming, and
							// paused maps to PAUSED; any other player state takes the continue and
							// leaves the record untouched.
							if (activity.mAudioService.isPlaying())
							{
								if (activity.mAudioService.isStreaming())
								{
									status = CacheItem.Status.STREAMING;
								}
								else
								{
									status = CacheItem.Status.PLAYING;
								}
							}
							else
							{
								if (!activity.mAudioService.isPaused())
									continue;

								status = CacheItem.Status.PAUSED;
							}

							activity.mAudioCacheService.setStatus(cacheKey, status);
							// While the player is playing or paused on this playlist, this sets
							// somethingChanged on every pass, so each sync also redraws the list.
							somethingChanged = true;
						}
					}
				}
				else
				{
					// Without a player service, each continue skips a record that already agrees
					// with storage, so somethingChanged is only set after a real correction.
					int size = activity.mPlaylist.size();
					somethingChanged = false;

					for (int audioIndex = 0; audioIndex < size && !isCancelled(); audioIndex++)
					{
						AudioItem audioItem = activity.mPlaylist.getItem(audioIndex);
						if (audioItem == null)
							continue;

						String cacheKey = audioItem.uri;

						if (activity.mAudioCacheService.isInCache(cacheKey))
						{
							// Check if file was deleted outside app
							CacheItem item = activity.mAudioCacheService.getItem(cacheKey);

							if (item.downloaded)
							{
								if (externalStorageAvailable &&
									activity.isCachedFileAvailable(item.filename))
									continue;

								activity.mAudioCacheService.setDownloaded(cacheKey, false);
							}
							else
							{
								if (item.status != CacheItem.Status.DOWNLOADED)
									continue;

								if (externalStorageAvailable &&
									activity.isCachedFileAvailable(item.filename))
								{
									activity.mAudioCacheService.setDownloaded(cacheKey, true);
								}
								else
								{
									activity.mAudioCacheService.setStatus(
										cacheKey, CacheItem.Status.NONE);
								}
							}
							somethingChanged = true;
						}
					}
				}
			}
			// Also false when there is no playlist or no cache service; the value is boxed as a
			// Boolean and unboxed in onPostExecute.
			return somethingChanged;
		}

		/**
		 * A cancelled pass leaves the list as it is; corrections already written to the cache
		 * service are kept.
		 */
		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean somethingChanged = (Boolean)result;

			// The adapter is redrawn only for a finished, uncancelled pass that changed at least
			// one record, and only while the list view exists.
			if (!isCancelled() && somethingChanged &&
				activity.mRecyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles the playlist manager service's broadcasts. LOADED and EXPANDED swap in the manager's
	 * current playlist while keeping the repeat and shuffle modes read from preferences, then hand
	 * it to the player; NOT_LOADED starts an expansion from the resource arrays, whose EXPANDED or
	 * ERROR broadcast later ends the refresh progress.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.LanvoRix.music.Audio586617.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// playerWasActive becomes false when there is no service or the service holds a
				// different playlist. A service with no playlist at all still counts as active and
				// is given the new one.
				boolean playerWasActive = true;

				if (mAudioService == null ||
					(mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().matches(mPlaylist)))
					playerWasActive = false;

				// Store old repeat / shuffle modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode playMode = getShuffleMode();

				// The manager leaves its result in a static field; a null result means nothing was
				// produced, and the broadcast changes nothing.
				Playlist newPlaylist = Audio586617_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					// mPlaylist must be replaced before syncServicePlaylist, which compares the
					// service's playlist against mPlaylist to decide which track stays current.
					mPlaylist = newPlaylist;

					mPlaylist.repeatMode = repeatMode;
					mPlaylist.playMode = playMode;

					// Set to service
					syncServicePlaylist(mPlaylist);

					refreshPlaylistView();
					updateModeIcons();

					// Save it right after loading
					savePlaylist();

					// Only an active player is given the new playlist here, with its start
					// position reset to 0.
					if (playerWasActive)
					{
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.startPosition = 0;
					}

					isProgressUpdateEnabled();
					updatePlaybackUi();
					isDebugLogEnabled();
					// A paused player on this playlist makes the time blink, the same as after the
					// service connects.
					if (mAudioService != null && isPlayingCurrentPlaylist() &&
						mAudioService.getState() == AudioService.State.Paused)
					{
						startBlink();
					}
					updateCacheStatus();
				}
				return;
			}

			// No saved playlist could be used, so the playlist is rebuilt from the track resource
			// arrays instead.
			if ("com.LanvoRix.music.Audio586617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand file to view
				expandPlaylist();
				return;
			}

			// The same swap as LOADED, but without saving (the expand request already asks the
			// manager to save) and without refreshing the playback views. The refresh progress
			// ends here even when no playlist came back.
			if ("com.LanvoRix.music.Audio586617.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playerWasActive = true;
				if (mAudioService == null ||
					(mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().matches(mPlaylist)))
					playerWasActive = false;

				// Store old repeat / shuffle modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode playMode = getShuffleMode();

				Playlist newPlaylist = Audio586617_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					mPlaylist = newPlaylist;

					mPlaylist.repeatMode = repeatMode;
					mPlaylist.playMode = playMode;

					// Set to service
					syncServicePlaylist(mPlaylist);

					refreshPlaylistView();
					updateModeIcons();

					if (playerWasActive)
					{
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.startPosition = 0;
					}
					updateCacheStatus();
				}
				hideRefreshProgress();
				return;
			}

			// SAVED and ERROR_SAVING/ERROR_LOADING need no UI work; ERROR_EXPANDING and
			// CANCELLED_EXPANDING hide the progress started by expandPlaylist.
			if (!"com.LanvoRix.music.Audio586617.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
				"com.LanvoRix.music.Audio586617.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// STATUS carries a PlaylistManagerStatus constant name; valueOf throws on any
				// other name. Only the expanding statuses need UI work.
				String status = intent.getStringExtra("com.LanvoRix.music.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					PlaylistManagerStatus ps = PlaylistManagerStatus.valueOf(status);

					switch (ps)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
						case CANCELLED_EXPANDING:
							hideRefreshProgress();
							return;

						default:
							return;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.LanvoRix.music.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.LanvoRix.music.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Keys for the instance state; each value written in onSaveInstanceState is read back under
	 * the same key in onCreate.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_7HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST= "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * These keys hold the Enum name() of the shuffle and repeat modes in the preferences file
	 * returned by getPrefs; getShuffleMode and getRepeatMode read them back with valueOf.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * On bind the cache service is switched to AUDIO_CACHE_FILENAME; the second file, when present
	 * and not the active one, is handed to AudioCacheLoader with a merge-and-delete request.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String Audio586617_CACHE_FILENAME = "Audio586617_cache.dat";

	/**
	 * 86400000 ms is 24 hours; it is the maximum age passed when loading the saved playlist file,
	 * while 0 is passed when onCreate is restoring track info.
	 */
	private static final long CACHE_DIR_TIMEOUT = 86400000L;

	/**
	 * Managed dialog ids: DIALOG_WAIT_TRACK_INFO shows a spinner while a metadata task runs and
	 * DIALOG_TRACK_INFO shows its result.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_WAIT_TRACK_INFO = 3;

	// Activity request codes (used internally)
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Group ids 1 to 4 and 6 are added by onCreateContextMenu for every row; 11 to 19 only on
	 * the rows where onContextItemSelected would act on them.
	 */
	private static final int SHARE_CONTEXT_MENU_GROUP_ID = 4;
	private static final int SET_AS_RINGTONE_GROUP_ID = 1;
	private static final int SET_AS_NOTIFICATION_GROUP_ID = 2;
	private static final int SET_AS_ALARM_GROUP_ID = 3;

	/**
	 * The same values 1 to 3 serve as request codes for handleSetAudioRequest and as permission
	 * request codes, which onRequestPermissionsResult switches on.
	 */
	private static final int SET_AS_RINGTONE = 1;
	private static final int SET_AS_NOTIFICATION_SOUND = 2;
	private static final int SET_AS_ALARM_SOUND = 3;

	private static boolean sEnabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int swatchColor;
	/**
	 * The last text given to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no-track string before the title is overwritten.
	 */
	private String statusText;
	/**
	 * Assigned in onServiceConnected and set to null only in onDestroy, so unbinding in onStop
	 * keeps the reference.
	 */
	private AudioService mAudioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from the cache connection until disconnect or onStop; onStart binds again only while it
	 * is false.
	 */
	private boolean mCacheBound;
	private AudioCacheService mAudioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The running or last sync task; updateCacheStatus starts a new one only after this one is
	 * FINISHED, and onStop cancels and drops it.
	 */
	private CacheSyncTask mCacheSyncTask;
	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog, filled in onPrepareDialog
	 * and read for its scroll in onSaveInstanceState; null until that dialog has been created.
	 */
	private View trackInfoView;

	/**
	 * Track-info values filled by setStreamTrackInfo or a metadata listener, shown by
	 * onPrepareDialog and saved across recreation; the scroll offset is restored by a posted
	 * scrollTo.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * The track whose info is being fetched; showTrackInfo and the listeners clear it once a
	 * result is shown. It is saved with the instance state, and a restored value makes onCreate
	 * treat the screen as restoring track info.
	 */
	AudioItem pendingTrack;

	/**
	 * The metadata task in flight; cancelled when the wait dialog is cancelled or in onDestroy,
	 * and cleared when a result is shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose info fetch failed; hasNewHtml returns false for it, so
	 * that stream's info is not fetched again and the plain info shows. Saved across recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist comes through the manager service instead of being built directly; it
	 * decides saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next chance to play, in the service connection or refreshPlaylistView, starts
	 * track 0 and clears it.
	 */
	private boolean refreshPending;
	private boolean configChanging;

	protected RecyclerView mRecyclerView;
	protected LinearLayoutManager mLayoutManager;

	/**
	 * The refresh action item; expanding its action view is the progress indicator. Null when the
	 * menu has no refresh item or has not been created yet.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress was asked for before the menu existed, so onCreateOptionsMenu shows it
	 * once the item exists; saved across recreation.
	 */
	private boolean progressActive;
	/**
	 * Whether the options menu keeps the refresh item; true for expandable playlists.
	 */
	private boolean refreshAction;
	/**
	 * True while the track-info dialog is open; the dialog's done button and cancel clear it.
	 */
	boolean showingTrackInfo;
	private Playlist mPlaylist;
	private CacheRequest pendingCacheRequest;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Position of this class in the activity_000_classes array, found once in onCreate; -1 when
	 * absent. Used for the share text when a track gives none.
	 */
	int activityIndex = -1;

	/**
	 * Remember a set-as request while a permission dialog or the write-settings screen is open; -1
	 * means none. Each path that finishes or abandons the request resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so quick mode changes replace the text instead of
	 * stacking toasts.
	 */
	private Toast toast = null;
	/**
	 * A light color with some transparency, used until applyThemeColors runs.
	 */
	private int mThemeColor = 0xDFFFFFFF;
	/**
	 * Used for the inactive shuffle and repeat icons; applyThemeColors derives it from the toolbar
	 * theme.
	 */
	private int mAccentColor = 0xDFFFFFFF;
	private boolean mServiceBound = false;
	/**
	 * Set when bindService is called and cleared on unbind in onStop; it stops onStart from
	 * binding a second time before the callback sets mServiceBound.
	 */
	private boolean mBindRequested = false;

	/**
	 * Switches for context-menu entries; both onCreateContextMenu and onContextItemSelected check
	 * them.
	 */
	private boolean mRingtoneEnabled = true;
	private boolean mNotificationEnabled = true;
	private boolean mAlarmEnabled = true;
	private boolean mShareEnabled = true;
	private boolean mShareMenuEnabled = true;

	/**
	 * Blink phase: the blink runnable shows the time when true, hides it when false, then flips
	 * the value.
	 */
	private boolean mBlinkVisible = false;

	/**
	 * Created with the activity on the UI thread, so runnables posted from task callbacks run on
	 * that thread and can touch views.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; played once the service and
	 * playlist both exist, then reset to -1 so it plays only once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Runs on bind: refreshes the controls, then reconciles the activity's playlist with the
	 * service's and consumes any pending auto-play.
	 */
	private ServiceConnection mPlayerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			mAudioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			mServiceBound = true;

			updatePlaybackUi();
			isDebugLogEnabled();

			if (mAudioService != null && isPlayingCurrentPlaylist() &&
				mAudioService.getState() == AudioService.State.Paused)
			{
				startBlink();
			}

			// If the service already holds a non-empty playlist matching this one, the activity
			// adopts the service's instance so both share one object; if it holds none or an empty
			// one, it is given this playlist. A non-empty playlist that does not match is left
			// playing untouched.
			if (mPlaylist != null && mAudioService != null)
			{
				Playlist servicePlaylist = mAudioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (mPlaylist.matches(servicePlaylist))
					{
						// Share the service's playlist instead of keeping a copy
						mPlaylist = servicePlaylist;

						mAudioService.startPosition = 0;
						// The resume flag is set when a cache sync was started.
						mAudioService.setResumeFlag(updateCacheStatus());
						updateCacheStatus();

						PlaylistAdapter adapter =
							(PlaylistAdapter) mRecyclerView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.startPosition = 0;
					mAudioService.setResumeFlag(updateCacheStatus());
				}
				updateCacheStatus();

				// An AutoPlayTrack index wins over refreshPending; both are cleared so neither
				// plays again on a later connection.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			mServiceBound = false;
		}
	};

	/**
	 * On bind, switches the cache service to AUDIO_CACHE_FILENAME, first saving and registering
	 * whatever map it had open under its old name, then asks AudioCacheLoader to merge the second
	 * cache file into it.
	 */
	private ServiceConnection mCacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			mAudioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			mCacheBound = true;

			AudioCacheService cacheService = mAudioCacheService;
			if (AUDIO_CACHE_FILENAME.length() > 0)
			{
				// A map loaded with no file name is switched with true as the second argument; a
				// map loaded under another name is registered and saved under that name before
				// switching, so its entries are written first.
				if (cacheService.cacheMap != null)
				{
					if (!AUDIO_CACHE_FILENAME.equals(cacheService.currentFilename))
					{
						if (cacheService.currentFilename == null ||
							cacheService.currentFilename.length() <= 0)
						{
							cacheService.switchCache(AUDIO_CACHE_FILENAME, true);
						}
						else
						{
							AudioCacheService.registerCacheMap(
								cacheService.currentFilename, cacheService.cacheMap);
							cacheService.saveCache(cacheService.currentFilename);

							cacheService.switchCache(AUDIO_CACHE_FILENAME, false);
						}
					}
				}
				else
				{
					cacheService.switchCache(AUDIO_CACHE_FILENAME, false);
				}
			}

			// Pick up changes from other cache files
			// Audio586617_cache.dat is merged into the shared cache and then deleted, only if it
			// exists and is not the active file.
			if (Audio586617_CACHE_FILENAME.length() > 0 &&
				!AudioCacheService.isNotFound(cacheService, Audio586617_CACHE_FILENAME) &&
				!Audio586617_CACHE_FILENAME.equals(cacheService.currentFilename))
			{
				Intent loaderIntent = new Intent(cacheService, AudioCacheLoader.class);
				loaderIntent.putExtra("com.LanvoRix.music.extra.FILENAME",
					Audio586617_CACHE_FILENAME);
				loaderIntent.putExtra("com.LanvoRix.music.extra.MERGE_AND_DELETE", true);
				cacheService.startService(loaderIntent);
			}
			updateCacheStatus();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			mCacheBound = false;
			pendingCacheRequest = null;
			updateCacheStatus();
		}
	};

	/**
	 * startBlink posts the runnable through the timer's handler after its interval and sets
	 * running; stopBlink removes it and clears running.
	 */
	private BlinkTimer mBlinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (mBlinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				mBlinkVisible = !mBlinkVisible;
			}
		}
	});

	/**
	 * Copies the service's position into the bar and time text, then reposts itself one second
	 * later while the service plays; once playback stops it is not posted again until
	 * updatePlaybackUi posts it.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (mAudioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = mAudioService.getCurrentPosition();

					// -1 means the service has no position: the bar gets -1, which ProgressBar
					// clamps to 0, and the text shows 0:00.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(formatTime(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (mAudioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
					return;
				}
				isDebugLogEnabled();
			}
		}
	};

	/**
	 * Builds the share text: the title, then album, artist and year in brackets, then the uri when
	 * it is a web uri, all passed to the listening_to string. Example: title "Song", artist
	 * "Band", year "1999", no album gives "Song (Band, 1999)"; with album "Live" it is "Song
	 * (Live, Band, 1999)". Without a title the bare uri is used, and with neither the string gets
	 * an empty argument.
	 */
	private String describeTrack(AudioItem item)
	{
		String shareText = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;

				if (album != null && album.length() > 0)
					hasAlbum = true;

				if (artist != null && artist.length() > 0)
					hasArtist = true;

				if (year != null && year.length() > 0)
					hasYear = true;

				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";

					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", ";
							title += artist;
						}
						if (hasYear)
						{
							title += ", ";
							title += year;
						}
					}
					else if (hasArtist)
					{
						title += artist;

						if (hasYear)
						{
							title += ", ";
							title += year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}

				if (item.hasWebUri())
				{
					if (title.length() > 0)
						title += " ";

					title += item.uri;
				}

				shareText = title;
			}
			else
			{
				String fromUri = item.uri;

				if (fromUri != null && fromUri.length() > 0)
				{
					shareText = item.uri;
				}
			}
		}

		shareText = getString(R.string.listening_to, shareText);
		return shareText;
	}

	/**
	 * Last step of the set-as flow, reached once write-settings access is granted. Without storage
	 * write permission it asks for it, through an explanation dialog when the system wants a
	 * rationale, and the answer arrives in onRequestPermissionsResult under the same SET_AS_*
	 * code. With permission it calls setTrackAs right away.
	 */
	private void handleSetAudioRequest(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		int writePermission = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (writePermission != PackageManager.PERMISSION_GRANTED)
		{
			// The system asks for a rationale after the user denied once without choosing not to
			// be asked again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// explain to user why this is needed, then request permission

				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int id)
					{
						switch (id)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// User has agreed; request the permission
								ActivityCompat.requestPermissions(Audio586617.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// User has cancelled the request.
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// User has cancelled the request.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}

			// Request permission directly
			ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				requestCode);
			return;
		}

		switch (requestCode)
		{
			case SET_AS_RINGTONE:
				setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case SET_AS_NOTIFICATION_SOUND:
				setTrackAs(trackIndex,
					RingtoneManager.TYPE_NOTIFICATION);
				break;

			case SET_AS_ALARM_SOUND:
				setTrackAs(trackIndex,
					RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		// Reset only on the path that acted; both request paths return early and leave the pending
		// values for onRequestPermissionsResult.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, passing maxTime as the maximum age
	 * in milliseconds; the outcome comes back to PlaylistManagerReceiver as LOADED or NOT_LOADED.
	 */
	private void loadPlaylist(long maxTime)
	{
		Intent intent = new Intent("com.LanvoRix.music.Audio586617.PlaylistManager.action.LOAD", null,
			this, Audio586617_PlaylistManager.class);

		intent.putExtra("com.LanvoRix.music.PlaylistManager.extra.FILENAME",
			"Audio586617_playlist.json");
		intent.putExtra("com.LanvoRix.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTime);

		startService(intent);
	}

	/**
	 * Fills the track-info values for a live stream. With stream info the title is the item title,
	 * a blank line and the current song, and the metadata lists online state, current listeners of
	 * the limit, peak, maximum and bitrate, one per line; with no song only the item title is
	 * used. Artist, album and year are always cleared.
	 */
	private void setStreamTrackInfo(AudioItem item, StreamInfo info)
	{
		String metadata;

		if (info != null && info != StreamInfo.empty())
		{
			String newLine = System.getProperty("line.separator");

			trackTitle = info.getSongTitle().length() > 0 ?
				item.title + newLine + newLine + info.getSongTitle() : item.title;

			metadata = new StringBuilder()
				.append(getString(info.online != 0 ? R.string.metadata_status_online :
					R.string.metadata_status_offline)).append(newLine)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.listenerLimit)))
				.append(newLine)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
				.append(newLine)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
				.append(newLine)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
				.toString();
		}
		else
		{
			trackTitle = item.title;
			metadata = "";
		}

		trackShoutcast = metadata;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Can be called from task callbacks, so the dialog work is posted to the UI handler. The fetch
	 * is marked finished at once, so a save before the post runs stores no pendingTrack.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		pendingTrack = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_WAIT_TRACK_INFO);
					setStreamTrackInfo(item, info);
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Clears the track-info fields and the dialog's scroll before new results are filled in.
	 */
	static void resetTrackInfo(Audio586617 owner)
	{
		owner.trackTitle = "";
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = "";
		owner.trackInfoScrollY = 0;
	}

	/**
	 * Ends the pending fetch whose result is about to be shown.
	 */
	static void prepareTrackInfoDialog(Audio586617 owner)
	{
		owner.trackInfoTask = null;
		owner.pendingTrack = null;
	}

	/**
	 * Puts the track-info fields into the dialog's views when the dialog has been created.
	 */
	static void updateTrackInfoViews(Audio586617 owner)
	{
		View view = owner.trackInfoView;
		if (view == null)
			return;

		// ids and texts are paired by position, so both arrays must keep the same order.
		int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
			R.id.shoutcast_text, R.id.description_text};
		String[] texts = {owner.trackTitle, owner.trackArtist, owner.trackAlbum, owner.trackYear,
			owner.trackShoutcast, owner.trackDescription};
		for (int i = 0; i < ids.length; i++)
		{
			TextView textView = (TextView) view.findViewById(ids[i]);
			if (textView != null)
				textView.setText(texts[i]);
		}
	}

	/**
	 * SEQUENTIAL and any other mode set the shuffle drawable in the accent color; SHUFFLE keeps
	 * the drawable and tints it with the theme color.
	 */
	private void updateShuffleIcon(Playlist.PlayMode mode)
	{
		ImageButton button =
			(ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;

			switch (mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					color = mAccentColor;
					break;

				case SHUFFLE:
					color = mThemeColor;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's, which may be different
	 * objects, then updates the icon, stores the mode name in preferences, and shows reason as a
	 * toast when it is not empty.
	 */
	private void setShuffleMode(Playlist.PlayMode mode, String reason)
	{
		if (mPlaylist != null)
		{
			mPlaylist.playMode = mode;

			if (mode == Playlist.PlayMode.SHUFFLE)
				mPlaylist.shuffle();
		}

		Playlist servicePlaylist = null;

		if (mAudioService != null)
			servicePlaylist = mAudioService.getPlaylist();

		if (servicePlaylist != null)
		{
			servicePlaylist.playMode = mode;

			if (mode == Playlist.PlayMode.SHUFFLE)
			{
				// Reuse the shuffle order of this playlist when the sizes match
				boolean copied = false;

				// The service copies this playlist's new shuffle order when the sizes agree or the
				// service has no items, so both follow one order. Example: five items on both
				// sides share the order; five against seven makes the service shuffle on its own.
				if (mPlaylist != null &&
					mPlaylist.shuffleOrder != null &&
					(servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
						mPlaylist.shuffleOrder.size() == servicePlaylist.items.size()))
				{
					servicePlaylist.shuffleOrder =
						new ArrayList<>(mPlaylist.shuffleOrder);
					copied = true;
				}

				if (!copied)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences sp = getPrefs();
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (reason != null && reason.length() > 0)
			showToast(reason);
	}

	/**
	 * OFF shows the repeat icon in the accent color; ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the repeat icon, both tinted with the theme color by the final setColorFilter.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView button =
			(ImageView) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			int color;

			switch (mode)
			{
				case OFF:
					button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					color = mAccentColor;
					break;

				case ONE_TRACK:
					button.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = mThemeColor;
					break;

				case ALL_TRACKS:
					button.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(
						ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = mThemeColor;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service's repeat mode is set through the service itself, then mirrored on mPlaylist, the
	 * icon and the preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String reason)
	{
		if (mAudioService != null)
			mAudioService.setRepeatMode(mode);

		if (mPlaylist != null)
			mPlaylist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences sp = getPrefs();
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (reason != null && reason.length() > 0)
			showToast(reason);
	}

	/**
	 * Both buttons report to one listener, which tells them apart by the button id; back or a
	 * touch outside goes to onCancelListener.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).
			setPositiveButton(android.R.string.ok, listener).
			setNegativeButton(android.R.string.cancel, listener).
			setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when playing and the service
	 * holds this playlist, so playback from another screen shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private static boolean isProgressUpdateEnabled()
	{
		return true;
	}

	/**
	 * False without a cache service or with an empty name; otherwise true only when a file exists
	 * at the cache service's path for that name.
	 */
	private boolean isCachedFileAvailable(String filename)
	{
		return mAudioCacheService != null && filename != null && filename.length() > 0 &&
			new File(mAudioCacheService.getPath(filename)).exists();
	}

	/**
	 * False for a null uri and for the uri of the last failed stream fetch.
	 */
	private boolean hasNewHtml(String fromUri)
	{
		return fromUri != null && !fromUri.equals(lastBadHtml);
	}

	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	/**
	 * From API 23 changing system sounds needs write-settings access, granted only on the system
	 * settings page. After the user agrees that page opens for this package, and onActivityResult
	 * resumes the request with the pending values.
	 */
	private void requestWriteSettingsPermission(int requestCode,
		int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int id)
			{
				switch (id)
				{
					case DialogInterface.BUTTON_POSITIVE:
						{
							// User has agreed; open the system settings screen
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.LanvoRix.music"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						}
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						// User has cancelled the request.
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				// User has cancelled the request.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands playlist to the service while keeping the service's current track. When mPlaylist
	 * differs field by field from the service's playlist but still matches it, the service's
	 * current item is looked up in playlist and made current; the service's player state is then
	 * copied onto playlist before it is set.
	 */
	private void syncServicePlaylist(Playlist playlist)
	{
		if (mAudioService != null && playlist != null)
		{
			Playlist servicePlaylist = mAudioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();

				boolean same = true;
				Playlist current = mPlaylist;

				// The identical object counts as the same without comparing fields.
				if (current != servicePlaylist)
				{
					// instanceof is false only when mPlaylist is null, which also counts as
					// different.
					if (current instanceof Playlist)
					{
						if (!EqualsUtil.equal(servicePlaylist.playlistMode, current.playlistMode)
							|| !EqualsUtil.equal(servicePlaylist.id, current.id)
							|| !EqualsUtil.equal(servicePlaylist.filename, current.filename)
							|| !EqualsUtil.equal(servicePlaylist.folder, current.folder)
							|| !EqualsUtil.equal(servicePlaylist.playMode, current.playMode)
							|| !EqualsUtil.equal(servicePlaylist.className, current.className)
							|| !EqualsUtil.equal(servicePlaylist.repeatMode, current.repeatMode)
							|| !EqualsUtil.equal(servicePlaylist.temporary, current.temporary)
							|| !EqualsUtil.equal(servicePlaylist.items, current.items)
							|| !EqualsUtil.equal(servicePlaylist.shuffleOrder, current.shuffleOrder))
						{
							same = false;
						}
					}
					else
					{
						same = false;
					}
				}

				if (!same)
				{
					// A playlist that does not match the service's returns before setPlaylist, so
					// the service keeps its own.
					if (!servicePlaylist.matches(playlist))
						return;

					int index = servicePlaylist.getCurrentIndex();

					// The service playlist's own index is reused unless it is -1 or points at an
					// item other than the one the service plays.
					if (index == -1 ||
						!AudioItem.isSameItem(servicePlaylist.getItem(index), mAudioService.getCurrentItem()))
					{
						// Find the service's current item in the new playlist
						AudioItem currentItem = mAudioService.getCurrentItem();
						index = -1;

						if (currentItem != null)
						{
							if (playlist.items != null)
							{
								for (int n = 0, size = playlist.items.size(); n < size; n++)
								{
									if (currentItem.equals(playlist.items.get(n)))
									{
										index = n;
										break;
									}
								}
							}

							// No equal item was found, so the uri is matched ignoring case.
							// Example: the service plays "Track.MP3" and the new playlist lists
							// "track.mp3" at index 4, so 4 becomes current.
							if (index == -1)
							{
								String uri = currentItem.uri;
								if (playlist.items != null && uri != null)
								{
									for (int n = 0, size = playlist.items.size(); n < size; n++)
									{
										if (uri.equalsIgnoreCase(playlist.items.get(n).uri))
										{
											index = n;
											break;
										}
									}
								}
							}
						}
					}

					// Only an index accepted by isValidIndex is applied; otherwise the playlist
					// keeps its current index.
					if (playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}

				// This block is skipped when the service holds no playlist, but setPlaylist below
				// still runs.
				playlist.playerState = mAudioService.getState();
			}

			mAudioService.setPlaylist(playlist);
			mAudioService.startPosition = 0;
		}
	}

	/**
	 * Empty or null messages are ignored; the Toast is made once and its text replaced on later
	 * calls.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static boolean isDebugLogEnabled()
	{
		return false;
	}

	/**
	 * -1 means no color was given: the theme color is then the toolbar theme's primary text color,
	 * or stays unchanged when that theme attribute is missing. The controls are tinted with the
	 * theme color and the shuffle and repeat indicators with the accent color.
	 */
	private void applyThemeColors(int primaryDarkColor)
	{
		if (primaryDarkColor == -1)
		{
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				mThemeColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, resId));
			}
		}
		else
		{
			mThemeColor = primaryDarkColor;
		}

		// The accent equals the theme color unless the toolbar theme supplies a secondary text
		// color, which is derived from the theme color.
		mAccentColor = mThemeColor;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			mAccentColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, resId),
				mThemeColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(mThemeColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(mThemeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(mThemeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(mThemeColor);
		}

		view = (ImageView) findViewById(R.id.prev);
		if (view != null)
			view.setColorFilter(mThemeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.next);
		if (view != null)
			view.setColorFilter(mThemeColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(mThemeColor);
		}
	}

	/**
	 * Checks in order: storage mounted read-write, a playlist, an item at the index, not a live
	 * stream, and a phone for ringtones. Each failure shows a long toast; when all pass, the item,
	 * playlist folder and sound type go to SetRingtoneService.
	 */
	private void setTrackAs(int trackIndex, int ringtoneType)
	{
		if (!"mounted".equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (mPlaylist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item;
		if (mPlaylist.isValidIndex(trackIndex))
			item = mPlaylist.getItem(trackIndex);
		else
			item = null;

		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// Without a phone only ringtones are refused; notification and alarm sounds go on.
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.LanvoRix.music.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.LanvoRix.music.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
		intent.putExtra("com.LanvoRix.music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private void setTotalTimeText(String timeStr)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeStr);
	}

	private static boolean isTitleUpdateEnabled()
	{
		return true;
	}

	/**
	 * Makes the track current in mPlaylist, then starts the service's play action with the index.
	 * The item is read from the adapter's playlist, so without an adapter, an item or a service
	 * nothing plays.
	 */
	private void playTrack(int trackNumber)
	{
		if (mPlaylist != null)
			mPlaylist.setCurrentIndex(trackNumber);

		PlaylistAdapter adapter =
			(PlaylistAdapter) mRecyclerView.getAdapter();

		AudioItem audioItem = null;
		if (adapter != null && adapter.playlist != null)
			audioItem = adapter.playlist.getItem(trackNumber);

		if (audioItem != null && mAudioService != null)
		{
			mAudioService.setPlaylist(mPlaylist);
			mAudioService.startPosition = 0;
			mAudioService.setResumeFlag(false);
			Intent intentInit = new Intent(
				mAudioService.getPlayAction(), null, this, mAudioService.getClass());

			intentInit.putExtra("com.LanvoRix.music.extra.TRACK_INDEX",
				trackNumber);

			startService(intentInit);

			// Forces setTrackTitle to look the title view up again.
			titleView = null;

			// Not bound yet: binding with the same intent makes onServiceConnected refresh the
			// views, so updatePlaybackUi is skipped here.
			if (!mServiceBound)
			{
				mBindRequested = true;
				bindService(intentInit, mPlayerConnection,
					Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	private void setCurrentTimeText(String timeStr)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeStr);
	}

	/**
	 * Starts a CacheSyncTask when the cache service and the playlist are there and none is
	 * running; returns whether one was started.
	 */
	private boolean updateCacheStatus()
	{
		if (mAudioCacheService == null || mPlaylist == null ||
			(mCacheSyncTask != null && mCacheSyncTask.getStatus() != AsyncTask.Status.FINISHED))
			return false;

		mCacheSyncTask = new CacheSyncTask();
		mCacheSyncTask.activity = this;
		mCacheSyncTask.execute();
		return true;
	}

	private static String getEventName()
	{
		return "audio_event";
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;

		if (ringtoneType != RingtoneManager.TYPE_ALARM)
		{
			switch (ringtoneType)
			{
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;

				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;

				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else
		{
			resId = R.string.alarm_sound;
		}

		return getString(resId);
	}

	/**
	 * statusText is stored even when the view is not found, so it can be saved and compared later.
	 */
	private void setTrackTitle(String status)
	{
		statusText = status;

		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(status);
		}
	}

	/**
	 * Seeds the manager with an AUTOMATIC playlist carrying the current modes and this class name,
	 * then asks it to fill entries from the four resource arrays and save the result.
	 * PLAYLIST_EXPANDED or an ERROR with an expanding status ends the progress shown here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.LanvoRix.music.Audio586617.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio586617_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.filename = "Audio586617/playlist_1025532_872899_586617";
		builder.playlistMode = Playlist.ListMode.AUTOMATIC;
		builder.playMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();

		// The manager reads the playlist from this static reference, so it must be set before
		// startService.
		Audio586617_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.LanvoRix.music.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio586617_track_files);
		intent.putExtra("com.LanvoRix.music.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio586617_track_titles);
		intent.putExtra("com.LanvoRix.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio586617_track_descriptions);
		intent.putExtra("com.LanvoRix.music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio586617_track_types);
		intent.putExtra("com.LanvoRix.music.PlaylistManager.extra.FILENAME",
			"Audio586617_playlist.json");
		intent.putExtra("com.LanvoRix.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps its playlist, and scrolls to the row saved
	 * by savePlaylistState. It then consumes autoPlayTrack or refreshPending, playing only when
	 * the service is stopped or paused on another playlist. Example: autoPlayTrack 2 while the
	 * service plays another playlist plays nothing, yet autoPlayTrack is still reset.
	 */
	private void refreshPlaylistView()
	{
		if (mRecyclerView == null)
			return;

		if (mRecyclerView.getAdapter() == null)
			mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist));
		else
		{
			PlaylistAdapter adapter =
				(PlaylistAdapter) mRecyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(mPlaylist);
		}

		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null)
		{
			int firstIndex = sp.getInt("listIndex", 0);
			if (mLayoutManager != null)
				mLayoutManager.scrollToPosition(firstIndex);
		}

		if (mPlaylist != null && mAudioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isServicePlaylist = mPlaylist.matches(mAudioService.getPlaylist());

				// Play if the service is idle, or paused on another playlist
				if (mAudioService.isStopped() || mAudioService.isPaused() && !isServicePlaylist)
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending refresh there is nothing to play, and the return leaves
				// refreshPending as it is.
				if (!refreshPending)
					return;

				boolean isServicePlaylist = mPlaylist.matches(mAudioService.getPlaylist());

				if (mAudioService.isStopped() || mAudioService.isPaused() && !isServicePlaylist)
				{
					playTrack(0);
				}
			}

			refreshPending = false;
		}
	}

	/**
	 * A preferences file with a fixed name, separate from getPreferences, which is per activity
	 * class and holds the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.LanvoRix.music.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name wins, defaulting to OFF when unset; valueOf throws on an unknown stored
	 * name. The playlist and service fallbacks run only when there are no preferences.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode retVal = null;

		SharedPreferences sp = getPrefs();
		if (sp != null)
			retVal = Playlist.RepeatMode.valueOf(
				sp.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

		if (retVal == null)
		{
			// Take either from configured playlist, or from current service playlist,
			// or use default.
			if (mPlaylist != null)
				return mPlaylist.repeatMode;
			if (mAudioService != null)
				return mAudioService.getRepeatMode();
			retVal = Playlist.RepeatMode.OFF;
		}

		return retVal;
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.PlayMode getShuffleMode()
	{
		Playlist.PlayMode retVal = null;

		SharedPreferences sp = getPrefs();
		if (sp != null)
			retVal = Playlist.PlayMode.valueOf(
				sp.getString(PLAYLIST_MODE, Playlist.PlayMode.SEQUENTIAL.name()));

		if (retVal == null)
		{
			if (mPlaylist != null)
				return mPlaylist.playMode;
			if (mAudioService != null)
				return mAudioService.getPlayMode();
			retVal = Playlist.PlayMode.SEQUENTIAL;
		}

		return retVal;
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) and the playlist's player
	 * state and current index. Nothing is stored before the layout manager exists.
	 */
	private void savePlaylistState()
	{
		if (mLayoutManager != null)
		{
			int firstIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == -1)
				firstIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstIndex);
					if (mPlaylist != null)
					{
						editor.putString("playerState", mPlaylist.playerState.name());
						editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * matches is used rather than identity, since the activity and the service can hold separate
	 * objects for the same list.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return mAudioService != null && mPlaylist != null &&
			mPlaylist.matches(mAudioService.getPlaylist());
	}

	/**
	 * Before API 23 write-settings access comes with the install, so no check is needed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view; when the menu does not exist yet, progressActive
	 * records the request for onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		boolean pending;

		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			pending = true;
		}

		progressActive = pending;
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressActive = false;
	}

	/**
	 * Looks the seek bar up each time, since onStop drops it. With the service on this playlist it
	 * enables seeking, sets the maximum to the duration, the position, both times and the title,
	 * posts progressRunnable while playing, and attaches a seek listener. Otherwise it resets the
	 * bar and times to zero and shows play.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (mAudioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (mAudioService.isTrackLoaded())
				{
					seekBar.setMax(mAudioService.getDuration());

					// The service text replaces the title only when no title view was looked up
					// yet or nothing or the no-track string is shown, so an error message stays.
					if (titleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(mAudioService.getNowPlayingText());
					}

					int currentPosition = mAudioService.getCurrentPosition();
					String timeText;

					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						timeText = TimeFormatter.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);

					int duration = mAudioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (mAudioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(
						SeekBar bar, int progress, boolean fromUser)
					{
						// Only react to changes made by the user
						if (fromUser && mAudioService != null)
						{
							// Dragging while the service plays another playlist only changes the
							// local time text.
							if (isPlayingCurrentPlaylist())
							{
								mAudioService.seekTo(progress);
							}

							setCurrentTimeText(formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				updatePlayPauseButtons(mAudioService.isPlaying());
				return;
			}

			// The idle path also redraws the list, so no row keeps a playing state.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			// A status restored after a recreate stays until the playlist is back.
			if (statusText == null || mPlaylist != null)
				setTrackTitle(getString(R.string.no_track));
			stopBlink();

			RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Saves mPlaylist to the JSON file through the manager service; the outcome comes back as
	 * SAVED or ERROR.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.LanvoRix.music.Audio586617.PlaylistManager.action.SAVE", null,
			this, Audio586617_PlaylistManager.class);

		intent.putExtra("com.LanvoRix.music.PlaylistManager.extra.FILENAME",
			"Audio586617_playlist.json");

		// Set reference to playlist first
		Audio586617_PlaylistManager.setCurrentPlaylist(mPlaylist);

		startService(intent);
	}

	/**
	 * The running flag keeps the runnable from being posted twice.
	 */
	private void startBlink()
	{
		if (mBlinkTimer != null)
		{
			BlinkTimer timer = mBlinkTimer;
			if (!timer.running)
			{
				timer.handler.postDelayed(timer.runnable, timer.interval);
				timer.running = true;
			}
		}
	}

	/**
	 * Besides removing the runnable, it makes the time visible, since the blink may have left it
	 * hidden.
	 */
	private void stopBlink()
	{
		if (mBlinkTimer != null && currentTimeView != null)
		{
			BlinkTimer timer = mBlinkTimer;
			timer.handler.removeCallbacks(timer.runnable);
			timer.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	public final void onItemClick(int index)
	{
		// A negative index is ignored.
		if (index < 0)
			return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the row index as its item id and the action as its group id, which
	 * onContextItemSelected switches on. Pause or play and stop depend on whether this row is the
	 * service's current track; download entries appear only for downloadable, non-live items.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu,
		int index)
	{
		if (mPlaylist == null ||
			!mPlaylist.isValidIndex(index))
			return;

		AudioItem item = mPlaylist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);

			// Group 6 shows the track info
			menu.add(6, index, 0,
				R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (mRingtoneEnabled && hasTelephony())
			menu.add(SET_AS_RINGTONE_GROUP_ID, index, 0,
				R.string.audio_context_menu_ringtone);
		if (mNotificationEnabled)
			menu.add(SET_AS_NOTIFICATION_GROUP_ID, index, 0,
				R.string.audio_context_menu_notification_sound);
		if (mAlarmEnabled)
			menu.add(SET_AS_ALARM_GROUP_ID, index, 0,
				R.string.audio_context_menu_alarm_sound);
		if (mShareEnabled)
			menu.add(SHARE_CONTEXT_MENU_GROUP_ID, index, 0,
				R.string.audio_context_menu_share);

		// isCurrent implies the service is there, and the conditions below use short-circuit && so
		// it is only called when isCurrent is true.
		boolean isCurrent = isPlayingCurrentPlaylist() && mPlaylist.isCurrentIndex(index);
		if (isCurrent && mAudioService.isPlaying())
			menu.add(16, index, 0, R.string.audio_context_menu_pause);
		else
			menu.add(14, index, 0, R.string.audio_context_menu_play);
		if (isCurrent && !mAudioService.isStopped())
			menu.add(17, index, 0, R.string.audio_context_menu_stop);
		if (mAudioService != null && (isCurrent || mAudioCacheService != null))
			menu.add(18, index, 0, R.string.audio_context_menu_reset_progress);

		// Download entries follow the cache state: cancel while queued or downloading, delete once
		// downloaded, otherwise download and download-then-play.
		if (item == null || !item.isDownloadable() || item.type.isLiveStream())
			return;

		// Without a cache service the status counts as NONE, which offers both download entries.
		CacheItem.Status status = mAudioCacheService != null ?
			mAudioCacheService.getItem(item.uri).status : CacheItem.Status.NONE;
		if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
			menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
		else if (mAudioCacheService != null && mAudioCacheService.isDownloaded(item.uri))
			menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
		else
		{
			menu.add(12, index, 0, R.string.audio_context_menu_download);
			menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio586617_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Resumes a set-as request after the write-settings page: with access, handleSetAudioRequest
	 * goes on and may still ask for storage permission; without it, the request is dropped. The
	 * decision uses canWriteSettings, not resultCode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
		Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 &&
					pendingTrackIndex != -1)
				{
					handleSetAudioRequest(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				// Reset values
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play hands mPlaylist to the service and plays its current
	 * index, or 0 with no playlist, passing player type 0.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();

		if (id == R.id.play)
		{
			if (mAudioService != null)
			{
				mAudioService.setPlaylist(mPlaylist);
				mAudioService.startPosition = 0;

				Intent playIntent = new Intent(mAudioService.getPlayAction(),
					null, this, mAudioService.getClass());
				// getCurrentIndex may be -1 when no track is selected; that value is sent as it
				// is.
				int trackNumber = 0;

				if (mPlaylist != null)
					trackNumber = mPlaylist.getCurrentIndex();
				playIntent.putExtra("com.LanvoRix.music.extra.TRACK_INDEX", trackNumber);
				playIntent.putExtra("com.LanvoRix.music.extra.PLAYER_TYPE", 0);

				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (mAudioService != null)
			{
				Intent pauseIntent = new Intent(mAudioService.getPauseAction(),
					null, this, mAudioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (mAudioService != null)
			{
				Intent stopIntent = new Intent(mAudioService.getStopAction(),
					null, this, mAudioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service holds another playlist, prev and next only move this list's
			// selection and redraw rows without starting playback.
			if (isPlayingCurrentPlaylist())
			{
				Intent previousIntent = new Intent(mAudioService.getPreviousAction(),
					null, this, mAudioService.getClass());
				startService(previousIntent);
			}
			else if (mPlaylist == null)
			{
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
			else
			{
				mPlaylist.previous();

				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent nextIntent = new Intent(mAudioService.getNextAction(),
					null, this, mAudioService.getClass());
				startService(nextIntent);
			}
			else if (mPlaylist == null)
			{
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
			else
			{
				mPlaylist.next(Playlist.Action.MANUAL);

				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.PlayMode mode = getShuffleMode();

			// Shuffle toggles: sequential becomes shuffle, and any other mode becomes sequential.
			if (mode == Playlist.PlayMode.SEQUENTIAL)
				setShuffleMode(Playlist.PlayMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.PlayMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = getRepeatMode();

			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step.
			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * The item id is the row index set by onCreateContextMenu; an id of -1 goes to the base class.
	 * Every handled group returns true, even when nothing could be done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();

		if (index == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		switch (groupId)
		{
			// Each set-as entry first needs write-settings access on API 23 and later;
			// handleSetAudioRequest then handles the storage permission.
			case SET_AS_RINGTONE_GROUP_ID:
				if (mRingtoneEnabled)
				{
					// Explicitly check for WRITE_SETTINGS with API 23 and later
					if (canWriteSettings())
						handleSetAudioRequest(SET_AS_RINGTONE, index);
					else
						requestWriteSettingsPermission(SET_AS_RINGTONE, index);
				}
				break;

			case SET_AS_NOTIFICATION_GROUP_ID:
				if (mNotificationEnabled)
				{
					if (canWriteSettings())
						handleSetAudioRequest(SET_AS_NOTIFICATION_SOUND, index);
					else
						requestWriteSettingsPermission(SET_AS_NOTIFICATION_SOUND, index);
				}
				break;

			case SET_AS_ALARM_GROUP_ID:
				if (mAlarmEnabled)
				{
					if (canWriteSettings())
						handleSetAudioRequest(SET_AS_ALARM_SOUND, index);
					else
						requestWriteSettingsPermission(SET_AS_ALARM_SOUND, index);
				}
				break;

			case SHARE_CONTEXT_MENU_GROUP_ID:
				if (mShareEnabled)
				{
					Intent intent = null;

					if (mPlaylist != null)
					{
						AudioItem audioItem = mPlaylist.getItem(index);

						if (audioItem != null)
						{
							String shareText = describeTrack(audioItem);

							// describeTrack wraps its text in listening_to, and only an empty
							// result falls back to the activity's title.
							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to,
									NameResolver.getActivityTitle(this, activityIndex));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			// Storing pendingTrack before showDialog lets onPrepareDialog pick the track and start
			// the matching metadata task.
			case 6:
				// Track info
				if (mPlaylist != null)
				{
					AudioItem audioItem = mPlaylist.getItem(index);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingTrack = audioItem;
						showDialog(DIALOG_WAIT_TRACK_INFO);
					}
				}
				break;

			case 11:
				// Download, then play
				if (mPlaylist != null)
				{
					AudioItem audioItem = mPlaylist.getItem(index);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from IdGenerator, so an
						// earlier PendingIntent with an equal intent is not reused. The completion
						// intent plays this row of this playlist and carries a second
						// PendingIntent that reloads the saved playlist.
						int serviceId = IdGenerator.next();
						Playlist playlist = mPlaylist;
						String trackTitle = audioItem.title;

						// Intent to start playing after the download is complete
						Intent completeIntent = new Intent(
							"com.LanvoRix.music.audio.action.PLAY", null,
							this, AudioService.class);
						completeIntent.putExtra("com.LanvoRix.music.extra.TRACK_INDEX", index);
						completeIntent.putExtra("com.LanvoRix.music.extra.PLAYER_TYPE", 0);

						if (playlist != null)
							completeIntent.putExtra("com.LanvoRix.music.extra.PLAYLIST_ID",
								playlist.id);

						completeIntent.putExtra("com.LanvoRix.music.extra.PLAYLIST_MANAGER_PREFIX",
							Audio586617_PlaylistManager.getActionPrefix());

						if (trackTitle != null && !trackTitle.isEmpty())
							completeIntent.putExtra("com.LanvoRix.music.extra.TITLE",
								trackTitle);

						Intent playlistLoadIntent = Audio586617_PlaylistManager.newLoadIntent(this,
							"Audio586617_playlist.json");
						completeIntent.putExtra("com.LanvoRix.music.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

						PendingIntent completePendingIntent =
							PendingIntent.getService(this, serviceId, completeIntent, 0);

						if (completePendingIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
							return true;
						}

						// With the cache service bound the download is requested directly;
						// otherwise the same request goes to it as a started-service intent with
						// autoplay on.
						if (mAudioCacheService != null)
						{
							mAudioCacheService.download(audioItem.uri,
								false, true, completePendingIntent);
						}
						else
						{
							Intent serviceIntent = new Intent("com.LanvoRix.music.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.LanvoRix.music.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.LanvoRix.music.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.LanvoRix.music.extra.AUTOPLAY_INTENT",
								completePendingIntent);
							startService(serviceIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case 12:
				// Download only
				if (mPlaylist != null)
				{
					AudioItem audioItem = mPlaylist.getItem(index);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (mAudioCacheService != null)
						{
							mAudioCacheService.downloadSimple(audioItem.uri);
							return true;
						}

						Intent serviceIntent = new Intent("com.LanvoRix.music.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);

						serviceIntent.putExtra("com.LanvoRix.music.extra.FROM_URI", audioItem.uri);
						serviceIntent.putExtra("com.LanvoRix.music.extra.AUTOPLAY", false);

						startService(serviceIntent);
						return true;
					}
				}
				break;

			// A CANCEL is sent to FileDownloader only for a record still QUEUED or DOWNLOADING,
			// with the current cache file name and the time; other states fall through to return
			// true.
			case 13:
				// Cancel download
				if (mPlaylist != null && mAudioCacheService != null)
				{
					AudioItem audioItem = mPlaylist.getItem(index);

					if (audioItem != null)
					{
						AudioCacheService audioCacheService = mAudioCacheService;
						String cacheKey = audioItem.uri;

						if (audioCacheService.cacheMap != null && cacheKey != null &&
							cacheKey.length() > 0)
						{
							CacheItem.Status status =
								audioCacheService.cacheMap.getStatus(cacheKey);

							if (status == CacheItem.Status.QUEUED ||
								status == CacheItem.Status.DOWNLOADING)
							{
								Intent cancelIntent = new Intent(
									"com.LanvoRix.music.FileDownloader.action.CANCEL", null,
									audioCacheService.getApplicationContext(),
									FileDownloader.class);
								cancelIntent.putExtra("com.LanvoRix.music.extra.FROM_URI",
									cacheKey);
								cancelIntent.putExtra("com.LanvoRix.music.extra.TIMESTAMP",
									System.currentTimeMillis());
								cancelIntent.putExtra("com.LanvoRix.music.extra.AUDIO_CACHE_FILENAME",
									audioCacheService.currentFilename);

								audioCacheService.startService(cancelIntent);
								return true;
							}
						}
					}
				}
				break;

			case 14:
			case 15:
				// Play
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only on the service's current row of this playlist; start
			// position and resume flag are reset first.
			case 16:
				// Pause
				if (mAudioService != null &&
					mPlaylist != null &&
					mPlaylist.matches(mAudioService.getPlaylist()) &&
					mPlaylist.isCurrentIndex(index))
				{
					mAudioService.startPosition = 0;
					mAudioService.setResumeFlag(false);
					Intent pauseIntent = new Intent(
						mAudioService.getPauseAction(), null, this, mAudioService.getClass());

					startService(pauseIntent);
					return true;
				}
				break;

			case 17:
				// Stop
				if (mAudioService != null &&
					mPlaylist != null &&
					mPlaylist.matches(mAudioService.getPlaylist()) &&
					mPlaylist.isCurrentIndex(index))
				{
					mAudioService.startPosition = 0;
					mAudioService.setResumeFlag(false);
					Intent stopIntent = new Intent(
						mAudioService.getStopAction(), null, this, mAudioService.getClass());

					startService(stopIntent);
					return true;
				}
				break;

			// On the current row the player also seeks to 0; on other rows only the cache's saved
			// progress is cleared, which needs the cache service.
			case 18:
				// Reset progress
				if (mAudioService != null && mPlaylist != null)
				{
					boolean updateAdapter = false;

					if (mPlaylist.matches(mAudioService.getPlaylist()) &&
						mPlaylist.isCurrentIndex(index))
					{
						mAudioService.startPosition = 0;
						mAudioService.setResumeFlag(false);
						mAudioService.seekTo(0);
						if (mAudioCacheService != null)
							mAudioCacheService.setProgress(
								mPlaylist.getItemKey(index), 0);
						updateAdapter = true;
					}
					else if (mAudioCacheService != null)
					{
						mAudioCacheService.setProgress(
							mPlaylist.getItemKey(index), 0);
						updateAdapter = true;
					}

					if (updateAdapter)
					{
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case 19:
				// Delete
				if (mPlaylist != null)
				{
					AudioItem audioItem = mPlaylist.getItem(index);

					if (audioItem != null)
					{
						if (mAudioCacheService != null)
						{
							mAudioCacheService.delete(audioItem.uri);
							return true;
						}

						Intent serviceIntent = new Intent("com.LanvoRix.music.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.LanvoRix.music.extra.FROM_URI", audioItem.uri);

						startService(serviceIntent);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores the track-info and refresh
	 * state, then gets the playlist: loaded or built now, or left to a manager job already
	 * running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio586617_activity_title);

		// NO_ID keeps the stub's id off the inflated view, so that view keeps the id from its own
		// layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		mRecyclerView = (RecyclerView) findViewById(R.id.recycler);

		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		// Class names in the array are relative to the package, so an entry matches when the
		// package name, a dot and the entry equal this class name.
		if (activityIndex == -1)
		{
			String [] parents = getResources().getStringArray(R.array.activity_000_classes);
			String activityClassName = getClass().getName();
			String prefixRemove = getPackageName() + ".";

			for (int i = 0, size = parents.length; i < size; i++)
			{
				if (activityClassName.equals(prefixRemove + parents[i]))
				{
					activityIndex = i;
					break;
				}
			}
		}

		boolean restoringTrackInfo;

		// After recreation the track-info values and the refresh flags come back from the bundle.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML);
			pendingTrack =
				savedInstanceState.getParcelable(GETTING_TRACK_INFO);

			// A pending fetch also counts as restoring track info, which makes the playlist load
			// below pass 0 as maximum age.
			if (pendingTrack != null)
				restoringTrackInfo = true;

			trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);

			progressActive = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;

		// While the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so nothing is started here. Otherwise an expandable playlist is loaded from
		// its saved file and any other is built from resources and shown at once.
		if (!Audio586617_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				refreshAction = true;
				long maxAge = !showingTrackInfo && !restoringTrackInfo ? CACHE_DIR_TIMEOUT : 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.filename = "Audio586617/playlist_1025532_872899_586617";
				builder.source = Playlist.Builder.Source.RESOURCES;
				Resources resources = getResources();
				builder.setArrays(resources.getStringArray(R.array.Audio586617_track_files),
					resources.getStringArray(R.array.Audio586617_track_titles),
					resources.getStringArray(R.array.Audio586617_track_descriptions),
					resources.getStringArray(R.array.Audio586617_track_types));
				builder.playlistMode = Playlist.ListMode.AUTOMATIC;
				builder.playMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				mPlaylist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// After recreation these flags were restored from the bundle, so they are only
			// computed for a fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this);
				refreshAction = playlistExpandable;
			}

			if (Audio586617_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display defaultDisplay = wm.getDefaultDisplay();
		if (defaultDisplay != null)
			displayRotation = defaultDisplay.getRotation();

		// -1 takes colors from the toolbar theme until onToolbarSwatchReady passes a real color.
		applyThemeColors(-1);
	}

	/**
	 * trackInfoView is kept, so onPrepareDialog and onSaveInstanceState can reach the info
	 * dialog's views.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				{
					trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.track_info_dialog_title);

					return builder.setView(trackInfoView)
						.setPositiveButton(R.string.done,
							new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Done and cancel both clear the flag, so the dialog is not saved
								// as open.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
				}

			case DIALOG_WAIT_TRACK_INFO:
				{
					ProgressDialog dialog = new ProgressDialog(this);
					dialog.setMessage(getString(R.string.getting_track_info));
					dialog.setIndeterminate(true);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface di)
						{
							// Cancel getting the track info; the player is not affected
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrack = null;
								removeDialog(DIALOG_WAIT_TRACK_INFO);
							}
						}
					});
					return dialog;
				}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (mShareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; progress requested before the
		// menu existed is shown now.
		if (refreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressActive)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels the metadata task and drops the service reference; bindings and receivers were
	 * already released in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		mAudioService = null;

		super.onDestroy();
	}

	/**
	 * handled decides whether the base class also sees the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();

		switch (itemId)
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Saves scroll position and player state before the playlist is rebuilt from
			// resources.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (mPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (mPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (mPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share:
				{
					String shareText = "";

					// If a track is loaded in the player, talk about it
					if (mAudioService != null && mAudioService.isTrackLoaded())
					{
						String title = mAudioService.getNowPlayingText();

						if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
							shareText = getString(R.string.listening_to, title);

						AudioItem audioItem = mAudioService.getCurrentItem();
						if (audioItem != null && audioItem.hasWebUri())
						{
							if (shareText.length() > 0)
								shareText += " ";
							shareText += audioItem.uri;
						}
					}
					// Otherwise talk about the selected track
					else if (mPlaylist != null &&
						mPlaylist.getCurrentIndex() != -1)
					{
						shareText = describeTrack(mPlaylist.getCurrentItem());
					}

					// Fall back to the activity title
					if (shareText.length() == 0)
						shareText = getString(R.string.listening_to,
							NameResolver.getActivityTitle(this, activityIndex));

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(intent);
					handled = true;
				}
				break;

			// The shuffle entries leave handled false, so the base class also receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (mAudioService != null)
				{
					Intent stopIntent = new Intent(mAudioService.getStopAction(),
						null, this, mAudioService.getClass());

					startService(stopIntent);
				}
				handled = true;
				break;

			default:
				break;
		}

		if (!handled)
			return super.onOptionsItemSelected(item);

		return true;
	}

	/**
	 * The list position and player state are saved on every pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistState();

		configChanging = false;
	}

	/**
	 * For the info dialog each optional field shows its heading, separator and text only when it
	 * is not empty. For the wait dialog it chooses and starts the metadata fetch for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView v =
						(TextView) trackInfoView.findViewById(R.id.title_text);
					if (v != null)
					{
						// An empty title shows the track_has_no_title string.
						if ((trackTitle != null &&
							trackTitle.length() > 0))
							v.setText(trackTitle);
						else
							v.setText(R.string.track_has_no_title);
					}

					View labelTV =
						trackInfoView.findViewById(R.id.artist_heading);
					View lineTV =
						trackInfoView.findViewById(R.id.artist_line);

					TextView textTV =
						(TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null &&
						trackArtist.length() > 0)
					{
						if (labelTV != null)
							labelTV.setVisibility(View.VISIBLE);
						if (lineTV != null)
							lineTV.setVisibility(View.VISIBLE);
						if (textTV != null)
						{
							textTV.setText(trackArtist);
							textTV.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (labelTV != null)
							labelTV.setVisibility(View.GONE);
						if (lineTV != null)
							lineTV.setVisibility(View.GONE);
						if (textTV != null)
							textTV.setVisibility(View.GONE);
					}

					labelTV =
						trackInfoView.findViewById(R.id.album_heading);
					lineTV = trackInfoView.findViewById(R.id.album_line);

					textTV =
						(TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null &&
						trackAlbum.length() > 0)
					{
						if (labelTV != null)
							labelTV.setVisibility(View.VISIBLE);
						if (lineTV != null)
							lineTV.setVisibility(View.VISIBLE);
						if (textTV != null)
						{
							textTV.setText(trackAlbum);
							textTV.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (labelTV != null)
							labelTV.setVisibility(View.GONE);
						if (lineTV != null)
							lineTV.setVisibility(View.GONE);
						if (textTV != null)
							textTV.setVisibility(View.GONE);
					}

					labelTV = trackInfoView.findViewById(R.id.year_heading);
					lineTV = trackInfoView.findViewById(R.id.year_line);

					textTV = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null &&
						trackYear.length() > 0)
					{
						if (labelTV != null)
							labelTV.setVisibility(View.VISIBLE);
						if (lineTV != null)
							lineTV.setVisibility(View.VISIBLE);
						if (textTV != null)
						{
							textTV.setText(trackYear);
							textTV.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (labelTV != null)
							labelTV.setVisibility(View.GONE);
						if (lineTV != null)
							lineTV.setVisibility(View.GONE);
						if (textTV != null)
							textTV.setVisibility(View.GONE);
					}

					labelTV =
						trackInfoView.findViewById(R.id.shoutcast_heading);
					lineTV = trackInfoView.findViewById(R.id.shoutcast_line);

					textTV = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null &&
						trackShoutcast.length() > 0)
					{
						if (labelTV != null)
							labelTV.setVisibility(View.VISIBLE);
						if (lineTV != null)
							lineTV.setVisibility(View.VISIBLE);
						if (textTV != null)
						{
							textTV.setText(trackShoutcast);
							textTV.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (labelTV != null)
							labelTV.setVisibility(View.GONE);
						if (lineTV != null)
							lineTV.setVisibility(View.GONE);
						if (textTV != null)
							textTV.setVisibility(View.GONE);
					}

					labelTV =
						trackInfoView.findViewById(R.id.description_heading);
					lineTV = trackInfoView.findViewById(R.id.description_line);

					textTV =
						(TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null &&
						trackDescription.length() > 0)
					{
						if (labelTV != null)
							labelTV.setVisibility(View.VISIBLE);
						if (lineTV != null)
							lineTV.setVisibility(View.VISIBLE);
						if (textTV != null)
						{
							textTV.setText(trackDescription);
							textTV.setVisibility(View.VISIBLE);

							// The saved scroll is applied in a posted runnable, after the new
							// description text has been set.
							final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (labelTV != null)
							labelTV.setVisibility(View.GONE);
						if (lineTV != null)
							lineTV.setVisibility(View.GONE);
						if (textTV != null)
							textTV.setVisibility(View.GONE);
					}
				}
				break;

			// The wait dialog picks its fetch: live streams get stream info unless their uri
			// failed before, assets are read from the asset file, and everything else from its uri
			// with LocalMetadataTask.
			case DIALOG_WAIT_TRACK_INFO:
				{
					final AudioItem track = pendingTrack;

					// Nothing to fetch, for example after a cancel: the dialog is removed in a
					// posted runnable, after the preparation returns.
					if (track == null)
					{
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(DIALOG_WAIT_TRACK_INFO);
								}
							});
						}
						break;
					}

					// A stream uri that failed before shows the plain info at once instead of
					// fetching again.
					if (track.type.isLiveStream())
					{
						if (hasNewHtml(track.uri))
						{
							pendingTrack = track;

							StreamInfoTask.Listener listener = new StreamInfoTask.Listener()
							{
								@Override
								public void onStreamInfo(StreamInfo info)
								{
									showTrackInfo(track, info);
								}

								@Override
								public void onError()
								{
									lastBadHtml = track.uri;
									showTrackInfo(track, StreamInfo.empty());
								}
							};

							StreamInfoTask streamTask = new StreamInfoTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{track.uri});
							break;
						}

						// Use current metadata
						showTrackInfo(track, StreamInfo.empty());
						break;
					}

					// The non-stream listener fills title, album, artist and year on the UI
					// thread; any error shows the plain info through showTrackInfo.
					pendingTrack = track;

					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(final String title, final String album,
							final String artist, final String year)
						{
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(DIALOG_WAIT_TRACK_INFO);
										trackInfoTask = null;
										pendingTrack = null;

										// An empty fetched title falls back to the playlist's
										// title.
										trackTitle = title != null && title.length() > 0 ? title : track.title;
										trackAlbum = album;
										trackArtist = artist;
										trackYear = year;
										trackShoutcast = "";
										trackDescription = track.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}

						@Override
						public void onError()
						{
							showTrackInfo(track, StreamInfo.empty());
						}
					};

					if (track.isAsset())
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);

						trackInfoTask = assetTask;

						try
						{
							String fileUri = track.uri;
							// Asset paths are relative to the playlist folder when one is set. A
							// restored screen still loading its playlist has none; the open then
							// fails and the plain info shows.
							String playlistFolder = mPlaylist != null ? mPlaylist.folder : null;
							String filePath = playlistFolder != null && !"".equals(playlistFolder) ?
								playlistFolder + "/" + fileUri : fileUri;

							assetTask.execute(new AssetFileDescriptor[]{
								getAssets().openFd(filePath)});
						}
						catch (IOException e)
						{
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrack = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										showTrackInfo(track, StreamInfo.empty());
									}
								});
							}
						}
						break;
					}

					// Neither stream nor asset: the track's uri is read by LocalMetadataTask.
					LocalMetadataTask localTask = new LocalMetadataTask(listener);

					trackInfoTask = localTask;

					localTask.execute(new String[]{track.uri});
				}
				break;
		}
	}

	/**
	 * Checks the submenu entries matching the stored modes each time the menu is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.PlayMode mode = getShuffleMode();

				int lookupId;
				if (mode == Playlist.PlayMode.SEQUENTIAL)
					lookupId = R.id.shuffle_mode_off;
				else
					lookupId = R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(lookupId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();

				int lookupId;
				switch (mode)
				{
					case ONE_TRACK:
						lookupId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						lookupId = R.id.repeat_mode_all;
						break;

					default:
						lookupId = R.id.repeat_mode_off;
						break;
				}
				menuItem = subMenu.findItem(lookupId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the SET_AS_* value passed by handleSetAudioRequest; a denial or an empty
	 * result drops the request. Pending values are reset on every path, including codes handled by
	 * the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case SET_AS_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED)
				{
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case SET_AS_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED)
				{
					setTrackAs(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case SET_AS_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED)
				{
					setTrackAs(pendingTrackIndex,
						RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset values
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Back from the background: an EXPANDED status rebuilds from resources again, a SAVED status
	 * reloads the file with the 24-hour limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistManagerStatus status = Audio586617_PlaylistManager.readStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED)
			{
				// expand again
				expandPlaylist();
				return;
			}
			if (status == PlaylistManagerStatus.SAVED)
			{
				loadPlaylist(CACHE_DIR_TIMEOUT);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every value onCreate reads back; the info dialog's scroll is read from the live view
	 * only while it is shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		if (pendingTrack != null)
			state.putParcelable(GETTING_TRACK_INFO, pendingTrack);

		state.putString(LAST_BAD_7HTML, lastBadHtml);

		state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// Otherwise no scroll is written, and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroll = trackInfoView.findViewById(R.id.scrollview);

			if (scroll != null)
			{
				trackInfoScrollY = scroll.getScrollY();
				state.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		state.putString(TRACK_INFO_TITLE, trackTitle);
		state.putString(TRACK_INFO_ALBUM, trackAlbum);
		state.putString(TRACK_INFO_ARTIST, trackArtist);
		state.putString(TRACK_INFO_YEAR, trackYear);
		state.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
		state.putString(TRACK_INFO_DESCRIPTION, trackDescription);
		state.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressActive);

		state.putBoolean(NEED_REFRESH_ACTION, refreshAction);
		state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		state.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Binds both services and registers the four receivers. Each receiver is registered only while
	 * its field is null, and onStop sets them back to null, so each start registers them once.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The START action with player type 0 is the bind intent; the connection callback then
		// reconciles playlists.
		if (!mServiceBound && !mBindRequested)
		{
			mBindRequested = true;

			Intent startIntent = new Intent(
				"com.LanvoRix.music.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.LanvoRix.music.extra.PLAYER_TYPE", 0);

			bindService(startIntent, mPlayerConnection,
				Context.BIND_AUTO_CREATE);
		}

		// Activity receives updates from the service
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("com.LanvoRix.music.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.LanvoRix.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.LanvoRix.music.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.LanvoRix.music.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.LanvoRix.music.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		// The cache service is bound without an action; its callback switches cache files and
		// starts a sync pass.
		if (!mCacheBound)
			bindService(new Intent(this, AudioCacheService.class), mCacheConnection,
				Context.BIND_AUTO_CREATE);

		// Activity receives updates from the cache service
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("com.LanvoRix.music.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.LanvoRix.music.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.LanvoRix.music.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.LanvoRix.music.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.LanvoRix.music.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.LanvoRix.music.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		// Activity receives updates from the ringtone service
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("com.LanvoRix.music.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.LanvoRix.music.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		// Activity receives updates from Audio586617_PlaylistManager
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("com.LanvoRix.music.Audio586617.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.LanvoRix.music.Audio586617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.LanvoRix.music.Audio586617.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.LanvoRix.music.Audio586617.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.LanvoRix.music.Audio586617.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Refreshes the views with whatever service reference is held; onServiceConnected
		// refreshes them again once bound.
		updatePlaybackUi();
	}

	/**
	 * Reverses onStart: saves an expandable playlist, cancels the sync pass, unbinds both
	 * services, unregisters the receivers and hides the refresh progress.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// The save is skipped while the manager is saving or expanding, since its own result will
		// follow.
		if (playlistExpandable &&
			!Audio586617_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (mCacheSyncTask != null)
		{
			mCacheSyncTask.cancel(true);
			mCacheSyncTask = null;
		}

		if (mBindRequested)
		{
			unbindService(mPlayerConnection);
			mServiceBound = false;
			mBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (mCacheBound)
		{
			unbindService(mCacheConnection);
			mCacheBound = false;
		}

		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped, so the next start looks them up again.
		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * -1 means no swatch, so the controls keep their background; the title color is passed to
	 * applyThemeColors in every case, where -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor,
		int textTitleColor)
	{
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;

			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null)
			{
				ll.setBackgroundColor(
					this.swatchColor);
			}
		}

		applyThemeColors(textTitleColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
}
