/*
 * Drives an audio playlist screen. It builds a playlist from resource arrays, or loads one through
 * a background playlist manager service, and shows it in a RecyclerView. Play, pause, skip, seek,
 * shuffle and repeat commands go to a bound audio service. State flows back through broadcasts:
 * the audio receiver updates the title, seek bar, time labels and play/pause buttons, while the
 * playlist receiver swaps in loaded or expanded lists and keeps the service's list in step. The
 * service is bound and all receivers are registered in onStart, and undone in onStop. Context
 * menus offer track info, sharing, cache downloads and setting a track as ringtone, notification
 * or alarm sound after the needed permissions.
 */
package com.evlanex.suarapikatayamhutan;

import android.Manifest;
import android.app.Dialog;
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

import com.evlanex.suarapikatayamhutan.AudioService.State;
import com.evlanex.suarapikatayamhutan.Playlist.AdvanceReason;
import com.evlanex.suarapikatayamhutan.Playlist.ExpandType;
import com.evlanex.suarapikatayamhutan.Playlist.PlaylistExpander;
import com.evlanex.suarapikatayamhutan.Playlist.ShuffleMode;
import com.evlanex.suarapikatayamhutan.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the control buttons and also the item-click and
 * context-menu callback for the list adapter, which is why refreshAdapter passes this three times
 * to the adapter.
 */
public class Audio274989 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
	AudioListAdapter.ContextMenuCreator
{
	/**
	 * Ids for the managed-dialog calls showDialog and removeDialog, which route them to
	 * onCreateDialog and onPrepareDialog. The progress dialog's prepare step is what starts the
	 * track info fetch.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set only while the options menu keeps its refresh action. A null value means
	 * startRefreshAnimation parks its request in progressWhenReady instead of expanding the action
	 * view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh animation was requested before the menu existed. It is saved in the
	 * instance state, so a recreated screen resumes the animation once onCreateOptionsMenu runs.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays; onCreate sets it for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * The list shown on screen. After onServiceConnected it may be the very object the service
	 * holds, or a separate list with the same URIs, so most checks compare the two with matches
	 * rather than by identity.
	 */
	private Playlist playlist;
	/**
	 * Each permission flag is checked twice: once when the context menu is built and again when
	 * its entry is handled in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;

	/**
	 * Read by onCreateOptionsMenu to pin the share action or remove it.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * Cleared in onCreate. When true, the first playlist refresh or service connection plays track
	 * 0 and clears it again, so autoplay happens at most once.
	 */
	private boolean pendingAutoplay;
	/**
	 * True when Playlist.fromResources reports the resource track lists must be expanded by the
	 * playlist manager. This flag chooses between loading a saved list and building one directly,
	 * and gates the manager calls in onRestart and onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * The URI that isNewUrl refuses, so its stream info is not fetched again; it survives
	 * recreation under the LastBad7Html key.
	 */
	volatile String lastBadUrl;

	/**
	 * Static, so its value lasts for the whole process rather than one activity instance.
	 */
	private static boolean sFirstRun = true;
	/**
	 * Shared by every instance; isParentReachable asks it about the current theme.
	 */
	private static AndromoActivity.ThemeSettings sParentChecker = new AndromoActivity.ThemeSettings();

	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Remember which sound type and which track a permission flow is for, across the system
	 * write-settings screen and the runtime permission dialog. The value -1 in both means no flow
	 * is pending, and every exit path of that flow resets them.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;

	/**
	 * -1 means unset; onCreate replaces it with ColorUtil.getDefault, and its color name is the
	 * last fallback for share text.
	 */
	private int themeColor = -1;
	/**
	 * Display rotation read at the end of onCreate; -1 until then or when no display is returned.
	 */
	private int rotation = -1;
	/**
	 * Background color from the toolbar swatch, applied to the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * These views are looked up lazily and cached. onStop clears titleView and seekBar, and
	 * playTrack clears titleView, so they are looked up again later.
	 */
	private TextView titleView;
	private SeekBar seekBar;
	/**
	 * Flipped on each blinker tick, so the current time label alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkOn = false;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;


	/**
	 * Both colors start with the same fixed value until applyThemeColors replaces them.
	 * activeColor tints the transport controls and any shuffle or repeat mode that is on;
	 * inactiveColor tints the modes that are off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBinding is set when bindService is called, and serviceBound once the connection
	 * arrives. onStart binds only when both are false, so a second start does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Runs each time the audio service connects. It reconciles this screen's playlist with the one
	 * the service already holds before anything else uses audioService.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder localBinder)
		{
			// The binder carries a reference to the service object, which is read through
			// serviceRef.
			ServiceBinder binder = (ServiceBinder)localBinder;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			// updateSeekBar is called right after audioService is set, because until then it can
			// only disable the seek bar.
			updateSeekBar();
			// A service that is already paused restarts the blinking time label, matching the
			// Paused broadcast branch.
			if (audioService.getState() == State.Paused)
			{
				if (blinker != null) blinker.start();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A missing or empty service list is replaced by this screen's list. Autoplay is
				// turned off so that handing over the list does not start playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
				}
				else
				{
					// When both lists hold the same URIs, the activity adopts the service's
					// object, so the rows show its current index and player state. A service list
					// that does not match is left alone.
					if (playlist.matches(servicePlaylist))
					{
						// The service playlist has the same URIs as the
						// current playlist.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoplay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.updatePlaylist(servicePlaylist);
					}
				}

				// pendingAutoplay is honoured only once the service is known, and it is cleared so
				// playback starts a single time.
				if (pendingAutoplay)
				{
					playTrack(0);
					pendingAutoplay = false;
				}
			}
			// The shuffle and repeat icons are redrawn from the saved modes each time the
			// connection arrives.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * On connection it asks the cache service for this screen's cache file. cacheService is then
	 * used by CacheStateTask and by the cache context-menu commands.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder localBinder)
		{
			ServiceBinder binder = (ServiceBinder)localBinder;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			cacheService.requestCache("Audio274989_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// The disconnect clears the bound flag and the cache store together.
			cacheBound = false;
			cacheStore = null;
		}
	};

	/**
	 * Created without a looper argument, so posted runnables run on the thread that built the
	 * activity. Fetch callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Every state other than Paused stops the blinker and then forces the label visible, so the
	 * label is never left hidden.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Registered in onStart and unregistered in onStop. Every broadcast is ignored unless the
	 * service plays a list matching this one, so playback started from another list does not
	 * change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;
			if ("com.evlanex.suarapikatayamhutan.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.evlanex.suarapikatayamhutan.extra.STATE");
				intent.getIntExtra("com.evlanex.suarapikatayamhutan.extra.PLAYER_TYPE", 0);
				// State.valueOf throws for a null or unknown name, so the STATE extra must carry
				// the name of a State constant.
				State audioState = State.valueOf(stateName);
				switch (audioState)
				{
					case Stopped:
						// onStop sets seekBar to null, so the view is looked up again before it is
						// reset to zero.
						if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked only when the status is not already the no-track
						// text, so that message stays visible.
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}
						break;
					// Preparing shows the new title and the pause button at once and resets
					// progress to 0:00 before the duration is known.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getTrackTitle());
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						// updateSeekBar reads the duration and position and posts progressUpdater,
						// which keeps the bar moving once per second.
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows the play button and starts the blinking time label.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) blinker.start();
						break;
					default:
						break;
				}
				// Every state change redraws all rows, since each row can show the playing state
				// of its track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.evlanex.suarapikatayamhutan.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is in the same units as the seek bar maximum, which comes from
					// getDuration, and TimeFormatter turns it into the label text.
					int position = intent.getIntExtra("com.evlanex.suarapikatayamhutan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.evlanex.suarapikatayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.evlanex.suarapikatayamhutan.extra.NOW_PLAYING_TEXT");
				// An empty title shows the no-track text. While the service is stopped, a
				// non-empty title is blanked unless the status already reads no-track, matching
				// the Stopped branch.
				if (title == null || title.length() == 0)
					title = getString(R.string.no_track);
				else if (audioService != null)
				{
					if (audioService.getState() == AudioService.State.Stopped)
					{
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
								title = "";
						}
					}
				}

				setTrackTitle(title);

			}
			else if ("com.evlanex.suarapikatayamhutan.broadcast.ERROR".equals(action))
			{
				// An error message replaces the track title; an error without a message leaves the
				// title unchanged.
				String msg = intent.getStringExtra("com.evlanex.suarapikatayamhutan.extra.ERROR_MESSAGE");
				if (msg != null) setTrackTitle(msg);
			}
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop, like the audio receiver.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Handles the playlist manager's replies to the LOAD and EXPAND requests sent by
	 * refreshPlaylist and expandPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// needServiceUpdate and both modes are read before playlist is replaced. Afterwards
			// the matches test would compare against the new list, and the mode getters could
			// fall back to the loaded list's modes instead of the ones in use.
			if ("com.evlanex.suarapikatayamhutan.Audio274989.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean needServiceUpdate = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// The loaded list is handed over through the manager's static current playlist,
				// not through the intent; a null means there is nothing to adopt.
				Playlist loadedPlaylist = Audio274989_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// The new list takes the modes read before the swap, so modes stored with a
					// saved file do not replace the ones in use.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// By this point playlist and loadedPlaylist are the same object, so the sameAs
					// test in updateServicePlaylist compares the service's list against the new
					// one.
					updateServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only this branch saves back; an expansion asks the manager to save by itself
					// through SAVE_AFTER_EXPANDING.
					savePlaylist();

					// When the service had no list, or was playing the old shown one, it now gets
					// the new list with startIndex 0.
					if (needServiceUpdate)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// After the swap the seek bar and the blinking label follow the service only
					// if it plays the new list.
					updateSeekBar();
					if (audioService != null)
					{
						if (isPlayingCurrentPlaylist())
						{
							if (audioService.getState() == State.Paused)
							{
								if (blinker != null) blinker.start();
							}
						}
					}
				}
			}
			else if ("com.evlanex.suarapikatayamhutan.Audio274989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// No usable saved list arrived, so the track lists are expanded from the resource
				// arrays instead.
				expandPlaylist();
			}
			else if ("com.evlanex.suarapikatayamhutan.Audio274989.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				boolean needServiceUpdate = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio274989_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (needServiceUpdate)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh animation stops whether or not an expanded list was available.
				stopRefreshAnimation();
			}
			else if ("com.evlanex.suarapikatayamhutan.Audio274989.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.evlanex.suarapikatayamhutan.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// PlaylistStatus.valueOf throws on an unknown name, so STATUS must hold a
					// constant name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						// Only a failed expansion stops the spinner; other error statuses leave it
						// running.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the service, keeping the service's current
	 * track and player state when the service plays the same tracks.
	 */
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new list. If the service has no list, the new
		// list is simply handed over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reset();

				// When the service holds a different object, its position is carried over only if
				// its URIs match newPlaylist; otherwise the method returns and the service keeps
				// its own list.
				if (!servicePlaylist.sameAs(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
						return;

					// The service playlist has the same URIs as the current
					// playlist.
					int serviceIndex = servicePlaylist.getCurrentIndex();
					// The service list's current index is trusted only if that entry is the item
					// the service reports as current. Otherwise the item is looked up in the new
					// list, first as an item and then by URL; for example, an item found at index
					// 5 gives serviceIndex 5.
					if (serviceIndex == -1 || !AudioItem
						.itemsMatch(servicePlaylist.get(serviceIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							serviceIndex = newPlaylist.indexOf(item);
							if (serviceIndex == -1)
								serviceIndex = newPlaylist.indexOfUrl(item.url);
						}
						else
							serviceIndex = -1;
					}

					// An index of -1, or one out of range, leaves newPlaylist's current index as
					// it was.
					if (newPlaylist.isValidIndex(serviceIndex))
						newPlaylist.setCurrent(serviceIndex);
				}
				// Copying the service's state lets the rows show playing or paused for the
				// carried-over track.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when there was no service list, or it was the same object, or it matched the
			// new list; startIndex is reset on every handover.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private AudioCacheStore cacheStore;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.evlanex.suarapikatayamhutan.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.evlanex.suarapikatayamhutan.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheStateTask cacheTask;

	/**
	 * Brings the cache service's per-URI records in line with the files on disk and the playback
	 * state, off the UI thread. It returns a Boolean telling onPostExecute whether rows must be
	 * redrawn. The owner field must be set before execute, because doInBackground dereferences it
	 * at once.
	 */
	final class CacheStateTask extends AsyncTask<Object, Object, Object>
	{
		Audio274989 owner;

		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean dataChanged = false;
			// Without a playlist or a bound cache service there is nothing to reconcile, so it
			// reports no change.
			if (owner.playlist == null || owner.cacheService == null)
				return new Boolean(dataChanged);

			boolean keepFiles = NetworkUtils.isKeepCacheEnabled();
			boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();

			if (owner.audioService != null)
			{
				// The current item only counts when the service plays this list; otherwise
				// AudioItem.empty() is used, so no row matches as current.
				boolean isServicePlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
				AudioItem currentItem = isServicePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
				int count = owner.playlist.size();
				// isCancelled is checked on each pass, so the cancel in onStop ends the loop
				// early.
				for (int i = 0; i < count && !isCancelled(); ++i)
				{
					AudioItem item = owner.playlist.get(i);
					if (item == null) continue;
					String uri = item.url;
					boolean isCurrentItem = item.matches(currentItem);
					if (owner.cacheService.contains(uri))
					{
						CacheItem cacheItem = owner.cacheService.getItem(uri);
						// If the item is marked as downloaded but the file isn't
						// kept or no longer exists, mark it as not downloaded.
						if (cacheItem.downloaded)
						{
							// With keep-cache off, keepFiles is false, so every downloaded entry
							// is reset whether or not its file still exists.
							boolean downloaded = keepFiles && owner.isCacheFileAvailable(uri);
							if (!downloaded)
							{
								owner.cacheService.setDownloaded(uri, false);
								dataChanged = true;
							}
						}
						// If auto-download is enabled and the item is
						// queued, download it.
						CacheItem.Status status = cacheItem.status;
						if (autoDownload && status == CacheItem.Status.QUEUED)
						{
							// Live sources and items that are not downloadable stay queued.
							if (item.isDownloadable() && !item.source.isLive())
								owner.cacheService.download(item.url, false, false);
						}
						// Update the item's status if necessary.
						else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
						{
							// A PLAYING or STREAMING mark on a row that is not the service's
							// current item is turned into STOPPED.
							if (!isServicePlaylist || !isCurrentItem)
							{
								owner.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
								dataChanged = true;
							}
						}
					}
					// The service's current item gets STREAMING, PLAYING or PAUSED from the live
					// service state. A stopped service leaves the status as the earlier steps set
					// it, and each write marks the data changed even if the status was already the
					// same.
					if (isServicePlaylist && isCurrentItem)
					{
						if (owner.audioService.isPlaying())
						{
							if (owner.audioService.isStreaming())
							{
								owner.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
								dataChanged = true;
							}
							else
							{
								owner.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
								dataChanged = true;
							}
						}
						else if (owner.audioService.isPaused())
						{
							owner.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
							dataChanged = true;
						}
					}
				}
			}
			else
			{
				// Without the audio service, only the downloaded flags are checked and play
				// statuses are left untouched.
				int count = owner.playlist.size();
				for (int i = 0; i < count && !isCancelled(); ++i)
				{
					AudioItem item = owner.playlist.get(i);
					if (item == null) continue;
					String uri = item.url;
					if (owner.cacheService.contains(uri))
					{
						CacheItem cacheItem = owner.cacheService.getItem(uri);
						// If the item is marked as downloaded but the file isn't
						// kept or no longer exists, mark it as not downloaded.
						if (cacheItem.downloaded)
						{
							boolean downloaded = keepFiles && owner.isCacheFileAvailable(uri);
							if (!downloaded)
							{
								owner.cacheService.setDownloaded(uri, false);
								dataChanged = true;
							}
						}
					}
				}
			}

			return new Boolean(dataChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// If the task wasn't cancelled and something changed, update the UI.

			Boolean dataChanged = (Boolean)result;

			// onPostExecute runs on the UI thread, so the adapter can be notified directly; a
			// cancelled task changes nothing on screen.
			if (!isCancelled() && dataChanged && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Text for the track info dialog. showTrackInfo or the track info listener fills these fields;
	 * they are saved in onSaveInstanceState and restored in onCreate so the dialog can be rebuilt
	 * after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * True from showTrackInfo until the dialog's OK or cancel; onCreate treats it as a reason to
	 * reload the playlist with a zero max age.
	 */
	boolean showingTrackInfo;
	/**
	 * The fetch in flight. It is cancelled by the progress dialog's cancel or by onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose info is being fetched. It is parcelled into the saved state so a recreated
	 * progress dialog starts the fetch again.
	 */
	AudioItem pendingTrack;
	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;

	/**
	 * May be called from a fetch callback, so it clears the task fields and posts the dialog work
	 * to the handler. The posted steps run in order: remove the progress dialog, fill the fields,
	 * drop any old info dialog, then show it so onPrepareDialog fills it from these fields.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null)
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// The stream info is compared with ShoutcastInfo.empty() by identity, so only
					// a null or that very object takes the title-only path.
					if (info == null || info == ShoutcastInfo.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String nl = System.getProperty("line.separator"); //$NON-NLS-1$
						String station = info.getDescription();
						// For example, title Song and a description Radio give Song, two line
						// separators, then Radio; an empty description leaves just Song.
						if (station.length() > 0)
							trackInfoTitle = item.title + nl + nl + station;
						else
							trackInfoTitle = item.title;
						// Any non-zero online value counts as online.
						String status = info.online != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline);
						// Five lines are built: online or offline status, current and unique
						// listeners, peak listeners, max listeners and bitrate, each through its
						// own format string.
						trackInfoShoutcast = status + nl + getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners) + nl
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + nl
							+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					// The stream path has no artist, album or year, so these are cleared and
					// onPrepareDialog hides their rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					updateTrackInfoOnScreen();
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(item.url);
				}
			});
	}

	/**
	 * A newly filled info dialog starts scrolled to the top, as in showTrackInfo.
	 */
	void refreshTrackInfoLayout()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Drops an info dialog that is still on screen, so the next showDialog builds and prepares it
	 * again with the current fields.
	 */
	void updateTrackInfoOnScreen()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Passes fetched stream info for its item on to showTrackInfo.
	 */
	private class HtmlResultHandler implements HtmlListener
	{
		AudioItem item;

		HtmlResultHandler(AudioItem item)
		{
			this.item = item;
		}

		public void onInfoFetched(ShoutcastInfo shoutcastInfo)
		{
			showTrackInfo(item, shoutcastInfo);
		}
	}

	/**
	 * Receives tag data from the asset and local info tasks started in onPrepareDialog.
	 */
	private class LoadListener implements TrackInfoListener
	{
		AudioItem item;

		LoadListener(AudioItem item)
		{
			this.item = item;
		}

		public void onTrackInfoFetched(String album, String artist, String year)
		{
			// When album, artist and year are all empty, the progress dialog is dismissed and no
			// info dialog opens.
			if (android.text.TextUtils.isEmpty(album) && android.text.TextUtils.isEmpty(artist) && android.text.TextUtils.isEmpty(year))
			{
				trackInfoTask = null;
				pendingTrack = null;
				if (handler != null)
					handler.post(new Runnable()
					{
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
			}
			else
			{
				trackInfoTask = null;
				pendingTrack = null;
				// Otherwise the tags go to a listener built with this activity and the item, after
				// the task fields are cleared.
				new Audio274989TrackInfoListener(Audio274989.this, item).onTrackInfoFetched(album, artist, year);
			}
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Returns a share text for the specified item: its title, followed by
	 * artist, album and year in parentheses when known, and the URI when the
	 * item shows it.
	 * 
	 * @param item The item to explain.
	 * @return The explanation.
	 */
	private String describeItem(AudioItem item)
	{
		// For example, title A, artist B, no album and year 1999 give A (B, 1999); with album C
		// but no artist the result is A (C). An item with no title uses its URL alone.
		String info = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear)
				{
					title += " ("; //$NON-NLS-1$
					if (haveArtist)
					{
						title += artist;
						if (haveAlbum) title += ", " + album; //$NON-NLS-1$
						if (haveYear) title += ", " + year; //$NON-NLS-1$
					}
					else if (haveAlbum)
					{
						title += album;
						if (haveYear) title += ", " + year; //$NON-NLS-1$
					}
					else if (haveYear)
						title += year;
					title += ")"; //$NON-NLS-1$
				}
				info = title;
				// For streamable items the URL follows the title after a space, so the shared text
				// can be opened.
				if (item.isStreamable())
				{
					if (info.length() > 0) info += " "; //$NON-NLS-1$
					info += item.url;
				}
			}
			else
			{
				String uri = item.url;
				if (uri != null && uri.length() > 0)
					info = item.url;
			}
		}
		// The assembled text goes into the listening_to format string, which is returned even when
		// the text stays empty.
		return getString(R.string.listening_to, info);
	}

	@Override
	public void createContextMenu(ContextMenu menu, int index)
	{
		// An invalid index gives no menu. Each entry uses the command as its group and the track
		// index as its item id, which onContextItemSelected decodes.
		if (playlist == null || !playlist.isValidIndex(index))
			return;

		AudioItem item = playlist.get(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Only the track info entry needs a non-null item; the sound and share entries are
			// added either way.
			menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry also needs a phone radio, as reported by hasTelephony.
		if (ringtoneAllowed && hasTelephony())
			menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

		if (notificationAllowed)
			menu.add(CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);

		if (alarmAllowed)
			menu.add(CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);

		if (shareAllowed)
			menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Returns the repeat mode saved in preferences, falling back to the
	 * playlist's mode, then the service's mode.
	 * 
	 * @return The mode to use.
	 */
	private RepeatMode getRepeatMode()
	{
		// Reads REPEAT_MODE from the preferences file shared with the other audio screens. OFF is
		// used when nothing is stored, and valueOf throws for a stored name that is not a
		// RepeatMode constant.
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.evlanex.suarapikatayamhutan.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Returns the shuffle mode saved in preferences, falling back to the
	 * playlist's mode, then the service's mode.
	 * 
	 * @return The mode to use.
	 */
	private ShuffleMode getShuffleMode()
	{
		// Reads PLAYLIST_MODE from the same shared file, defaulting to SEQUENTIAL when the key is
		// absent; valueOf throws for a stored name that is not a ShuffleMode constant.
		ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences("com.evlanex.suarapikatayamhutan.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * 
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio274989_activity_title);

		// The music controls come from a stub; if inflation returns null, the stub is hidden.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of View.NO_ID lets the inflated controls keep the id from their
			// own layout.
			stub.setInflatedId(View.NO_ID);
			// inflate replaces the stub in the hierarchy, so the controls' own ids are found by
			// the findViewById calls below.
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if it is not cached yet, and it gets the activity as its
		// click listener when found.
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);
		// The recycler is expected in the layout; it is dereferenced without a null check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1)
			themeColor = ColorUtil.getDefault(this);
		boolean trackInfoPending = false;
		// Restores the track info text, the status text and the refresh flags from the saved
		// state.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a fetch or the info dialog was active before recreation; it is used below
			// to ask the manager for a fresh load.
			trackInfoPending = pendingTrack != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Autoplay is never armed here, so nothing starts playing by itself when the screen opens.
		pendingAutoplay = false;

		// When the manager is idle, the list source is decided now; otherwise the screen waits for
		// the manager's broadcast.
		if (!Audio274989_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Determine if this playlist can be expanded.
			playlistExpandable = Playlist.fromResources(this, R.array.Audio274989_track_types,
				R.array.Audio274989_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The max age sent is 86,400,000 ms (24 × 60 × 60 × 1000), or 0 while track info
				// is being restored.
				long oneDay = 24 * 60 * 60 * 1000;
				refreshPlaylist(showingTrackInfo || trackInfoPending ? 0 : oneDay);

			}
			else
			{
				// A non-expandable list is built in place from the four resource arrays, with the
				// current modes and this class as owner, and shown at once.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.key = "Audio274989/playlist_759098_633959_274989"; //$NON-NLS-1$
				PlaylistExpander builder = expander.fromResources(this, R.array.Audio274989_track_files,
					R.array.Audio274989_track_titles, R.array.Audio274989_track_descriptions,
					R.array.Audio274989_track_types);
				builder.expandType = ExpandType.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		}
		else
		{
			// While the manager is busy, a fresh start recomputes whether the list is expandable;
			// a recreated screen keeps the restored flag.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.fromResources(this, R.array.Audio274989_track_types,
					R.array.Audio274989_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already running resumes the spinner, or parks the request until the
			// menu exists.
			if (Audio274989_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up and load ads.
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
		// The display's rotation is stored for later use.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = wm.getDefaultDisplay();
		if (defaultDisplay != null)
			rotation = defaultDisplay.getRotation();

		// -1 tells applyThemeColors to take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Asks the manager service to load the JSON playlist file. The result comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void refreshPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.evlanex.suarapikatayamhutan.Audio274989.PlaylistManager.action.LOAD", null,
			this, Audio274989_PlaylistManager.class);
		intent.putExtra("com.evlanex.suarapikatayamhutan.PlaylistManager.extra.FILENAME", "Audio274989_playlist.json"); //$NON-NLS-1$
		// The age limit goes in as a long in milliseconds; onCreate and onRestart pass 0 or one
		// day.
		intent.putExtra("com.evlanex.suarapikatayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy()
	{

		super.onDestroy();

		// A running info fetch is cancelled so its callback cannot show a dialog for a destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;

		audioService = null;
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll position, player state and current track before the screen loses focus.
		savePreferences();
		// Cleared here and set by onRetainCustomNonConfigurationInstance during a configuration
		// change.
		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists are refreshed: an EXPANDED status expands again, a SAVED one
		// reloads with a one-day age, and any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio274989_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				refreshPlaylist(24 * 60 * 60 * 1000);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained across a configuration change before deferring
		// to the base class.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// pendingTrack is stored only when present, so onCreate reads null otherwise.
		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);

		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll position is captured only while it is shown; otherwise no
		// TrackInfoScrollY is written and onCreate falls back to 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	private static String getAnalyticsEventName()
	{
		// Always yields audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code requestWriteSettings uses for the system write-settings screen.
		// On return with access, the remembered sound type and track go on to the storage
		// permission step; without access they are forgotten.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionItemIndex != -1)
					requestStoragePermission(permissionRequestCode, permissionItemIndex);
			}
			else
			{
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Sets the playlist mode to use and saves that mode to preferences.
	 * 
	 * @param mode The mode to set.
	 */
	private void setPlaylistMode(ShuffleMode mode, String toastText)
	{
		// Sets the mode on this screen's list, shuffling it when shuffle is turned on.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		// The service's list gets the same mode, and is shuffled on its own only when there is no
		// shown list or sameTracks says the two lists differ.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				boolean playlistChanged = playlist == null ? true : !servicePlaylist.sameTracks(playlist);
				if (playlistChanged)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		// commit writes synchronously, so the next getShuffleMode already reads the new
		// PLAYLIST_MODE.
		SharedPreferences prefs = getSharedPreferences("com.evlanex.suarapikatayamhutan.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Group ids for the context menu commands. The ringtone, notification and alarm groups reuse
	 * the values 1 to 3 of the permission request codes, but the two sets are used in different
	 * places.
	 */
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_CODE_ALARM = 3;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_NEXT = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET = 18;
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	/**
	 * CACHE_DELETE_FILE, near the end, takes this same value 19.
	 */
	private static final int CONTEXT_MENU_DELETE = 19;

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The menu item's id holds the track index, its group the command.
		int group = item.getGroupId();
		int index = item.getItemId();
		boolean handled = true;
		// A menu item with id -1 carries no track, so it goes to the base class.
		if (index != -1)
		{
			switch (group)
			{
				case CONTEXT_MENU_SHARE:
					if (shareAllowed)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.get(index);
							if (audioItem != null)
							{
								// Sharing uses describeItem; the theme color's name is only used
								// if that text comes back empty.
								String shareText = describeItem(audioItem);
								if (shareText.length() == 0)
									shareText = getString(R.string.listening_to, ColorUtil.getName(this, themeColor));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain"); //$NON-NLS-1$
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();

						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null)
							startActivity(intent);
					}
					break;
				case CONTEXT_MENU_PLAY:
					playTrack(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_MENU_PLAY_NEXT:
					playTrack(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_MENU_PAUSE:
					// Pause and stop act only when the tapped row is current in the list the
					// service plays; rows of other lists are ignored.
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
					{
						if (playlist.isCurrent(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoplay(false);
							// Commands reach the service as started-service intents built from its
							// own action strings.
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case CONTEXT_MENU_STOP:
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
					{
						if (playlist.isCurrent(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoplay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case CONTEXT_MENU_RESET:
					if (audioService != null && playlist != null)
					{
						boolean needRefresh = false;
						// Reset on the playing track seeks to the start and also clears its saved
						// cache progress. For any other row only the cache progress is cleared,
						// and only when the cache service is bound.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoplay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.urlAt(index), 0);
							}
							needRefresh = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.urlAt(index), 0);
							needRefresh = true;
						}
						if (needRefresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				case CONTEXT_MENU_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.get(index);
						if (audioItem != null)
						{
							audioItem.source.isLive();
							// pendingTrack must be set before showDialog, because onPrepareDialog
							// reads it to start the fetch.
							pendingTrack = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case CONTEXT_MENU_RINGTONE:
					if (ringtoneAllowed)
					{
						// Write-settings access comes first, and canWriteSettings is always true
						// before Android M. Without it, requestWriteSettings sends the user to the
						// system screen and onActivityResult resumes with code 50.
						if (canWriteSettings())
							requestStoragePermission(PERMISSION_REQUEST_CODE_RINGTONE, index);
						else
							requestWriteSettings(PERMISSION_REQUEST_CODE_RINGTONE, index);
					}
					break;
				case CONTEXT_MENU_NOTIFICATION:
					if (notificationAllowed)
					{
						if (canWriteSettings())
							requestStoragePermission(PERMISSION_REQUEST_CODE_NOTIFICATION, index);
						else
							requestWriteSettings(PERMISSION_REQUEST_CODE_NOTIFICATION, index);
					}
					break;
				case CONTEXT_MENU_ALARM:
					if (alarmAllowed)
					{
						if (canWriteSettings())
							requestStoragePermission(PERMISSION_REQUEST_CODE_ALARM, index);
						else
							requestWriteSettings(PERMISSION_REQUEST_CODE_ALARM, index);
					}
					break;
				// The high-priority download differs from the low-priority one only in its last
				// download argument and the AUTOPLAY extra; live sources and items that are not
				// downloadable are skipped.
				case (CACHE_PRIORITY_HIGH_DOWNLOAD):
					if (playlist != null)
					{
						AudioItem audioItem = playlist.get(index);
						if (audioItem != null &&
							audioItem.isDownloadable() && !audioItem.source.isLive())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.url, false, true);
							}
							else
							{
								// Without a bound cache service, the request goes out as a
								// started-service intent carrying the URL.
								Intent intent = new Intent("com.evlanex.suarapikatayamhutan.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evlanex.suarapikatayamhutan.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.evlanex.suarapikatayamhutan.extra.AUTOPLAY", true);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case (CACHE_PRIORITY_LOW_DOWNLOAD):
					if (playlist != null)
					{
						AudioItem audioItem = playlist.get(index);
						if (audioItem != null &&
							audioItem.isDownloadable() && !audioItem.source.isLive())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.url, false, false);
							}
							else
							{
								Intent intent = new Intent("com.evlanex.suarapikatayamhutan.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evlanex.suarapikatayamhutan.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.evlanex.suarapikatayamhutan.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case (CACHE_CANCEL_DOWNLOAD):
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.get(index);
						if (audioItem != null)
							cacheService.cancelDownload(audioItem.url);
					}
					break;
				// Delete likewise calls the bound service, or starts it with a DELETE intent for
				// the URL.
				case (CACHE_DELETE_FILE):
					if (playlist != null)
					{
						AudioItem audioItem = playlist.get(index);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteFile(audioItem.url);
							}
							else
							{
								Intent intent = new Intent("com.evlanex.suarapikatayamhutan.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evlanex.suarapikatayamhutan.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * @see android.app.Activity#onCreateOptionsMenu(Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share action is pinned with its icon when visible. The refresh item is kept only
		// when needRefreshAction is set, and a parked animation starts once the item exists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible)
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
		// Without a refresh action, refreshMenuItem is cleared so animation requests are parked
		// rather than sent to a removed item.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the request code and index first, because the system's answer arrives later in
	 * onRequestPermissionsResult without them.
	 */
	private void requestStoragePermission(int requestCode, int index)
	{
		permissionRequestCode = requestCode;
		permissionItemIndex = index;
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With the permission already granted, the sound is set at once and the pending fields are
		// cleared.
		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// When the system says a rationale should be shown, a confirm dialog comes first, and
			// only OK requests the permission with the stored code.
			if (shouldShow)
			{
				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionItemIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio274989.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
								break;
							default:
								permissionRequestCode = -1;
								permissionItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Maps each request code to its RingtoneManager type; any other code sets nothing but
			// still clears the pending fields.
			switch (requestCode)
			{
				case PERMISSION_REQUEST_CODE_RINGTONE:
					setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_CODE_NOTIFICATION:
					setSoundFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_CODE_ALARM:
					setSoundFromItem(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionItemIndex = -1;
		}
	}

	/**
	 * Stores the pending sound request, then asks for confirmation before opening the system
	 * screen.
	 */
	private void requestWriteSettings(int requestCode, int index)
	{
		permissionRequestCode = requestCode;
		permissionItemIndex = index;
		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						permissionItemIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the write-settings screen for this package; onActivityResult
						// receives code 50 when the user returns.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.evlanex.suarapikatayamhutan"));
						startActivityForResult(intent, 50);
						break;
					default:
						permissionRequestCode = -1;
						permissionItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The track comes from permissionItemIndex, stored when the request began.
		switch (requestCode)
		{
			case PERMISSION_REQUEST_CODE_RINGTONE:
			{
				// An empty grantResults array means the request was interrupted, so nothing is
				// set.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromItem(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_CODE_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromItem(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_CODE_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromItem(permissionItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Reached for every request code, including those passed to the base class, so a finished
		// flow never leaves pending fields behind.
		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Ticks the shuffle and repeat submenu entries from the saved modes each time the menu is
		// about to show.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null)
			{
				ShuffleMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL ticks the on entry.
				int id = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = shuffleMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null)
			{
				// The off entry is the default if the switch matches no case.
				int id = R.id.repeat_mode_off;
				RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				item = repeatMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items left unhandled fall through to the base class at the end.
		int id = item.getItemId();
		ShuffleMode newMode = null;
		RepeatMode newRepeat = null;
		String message = null;
		boolean handled = true;
		switch (id)
		{
			case R.id.share:
				String title = "";
				// The service's current track is preferred: its title in the listening_to format,
				// plus the URL for streamable items.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track)))
					{
						title = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isStreamable())
					{
						if (title.length() > 0) title += " "; //$NON-NLS-1$
						title += audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a service track, the shown list's current item is described.
					title = describeItem(playlist.getCurrent());
				}
				// When no text could be built, the theme color's name is used instead.
				if (title.length() == 0)
					title = getString(R.string.listening_to, ColorUtil.getName(this, themeColor));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain"); //$NON-NLS-1$
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_off:
				newMode = ShuffleMode.SEQUENTIAL;
				setPlaylistMode(newMode, message);
				// The shuffle entries apply the mode but still report unhandled, so the base class
				// also receives them.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				newMode = ShuffleMode.SHUFFLE;
				setPlaylistMode(newMode, message);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat modes are applied only when a list exists; otherwise the item goes to the
				// base class.
				if (playlist != null)
				{
					newRepeat = RepeatMode.OFF;
					setRepeatMode(newRepeat, message);
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					newRepeat = RepeatMode.ONE_TRACK;
					setRepeatMode(newRepeat, message);
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					newRepeat = RepeatMode.ALL_TRACKS;
					setRepeatMode(newRepeat, message);
				}
				else
					handled = false;
				break;
			case R.id.refresh:
			{
				// Saves the list position first, then asks the manager to expand the resource
				// lists again.
				savePreferences();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.stop:
			{
				// Stop is sent only when a service reference exists.
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			}
			default:
				handled = false;
				break;
		}
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	private boolean hasTelephony()
	{
		// Without a TelephonyManager the device is assumed to have a phone; PHONE_TYPE_NONE means
		// there is no radio.
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			int type = tm.getPhoneType();
			hasTelephony = type != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	/**
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs are created once per id until removeDialog, which is why
		// updateTrackInfoOnScreen removes the info dialog to force a rebuild.
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The view is inflated with no parent because the dialog hosts it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// OK and cancel both end showingTrackInfo, so a later recreation does
							// not reopen the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the spinner stops the fetch only when one is running, and then drops
				// the pending track.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0)
		{
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * @see android.app.Activity#onPrepareDialog(int, Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs before every show of a managed dialog, so the contents always come from the current
		// fields.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// The title is always shown, with a fallback text. For artist, album, year, stream
				// status and description, the heading, divider and text become visible when the
				// field has text, and GONE when it is empty or null.
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView textView = trackInfoView.findViewById(R.id.title_text);
						if (textView != null)
						{
							if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							{
								textView.setText(trackInfoTitle);
							}
							else
								textView.setText(getString(R.string.track_has_no_title));
						}
						// The same heading, divider and text pattern repeats for each of the
						// following sections.
						View subView = trackInfoView.findViewById(R.id.artist_heading);
						View subView2 = trackInfoView.findViewById(R.id.artist_line);
						textView = trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (subView != null)
								subView.setVisibility(View.VISIBLE);
							if (subView2 != null)
								subView2.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (subView != null)
								subView.setVisibility(View.GONE);
							if (subView2 != null)
								subView2.setVisibility(View.GONE);
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}
						subView = trackInfoView.findViewById(R.id.album_heading);
						subView2 = trackInfoView.findViewById(R.id.album_line);
						textView = trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (subView != null)
								subView.setVisibility(View.VISIBLE);
							if (subView2 != null)
								subView2.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (subView != null)
								subView.setVisibility(View.GONE);
							if (subView2 != null)
								subView2.setVisibility(View.GONE);
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}
						subView = trackInfoView.findViewById(R.id.year_heading);
						subView2 = trackInfoView.findViewById(R.id.year_line);
						textView = trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (subView != null)
								subView.setVisibility(View.VISIBLE);
							if (subView2 != null)
								subView2.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (subView != null)
								subView.setVisibility(View.GONE);
							if (subView2 != null)
								subView2.setVisibility(View.GONE);
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}
						subView = trackInfoView.findViewById(R.id.shoutcast_heading);
						subView2 = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (subView != null)
								subView.setVisibility(View.VISIBLE);
							if (subView2 != null)
								subView2.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (subView != null)
								subView.setVisibility(View.GONE);
							if (subView2 != null)
								subView2.setVisibility(View.GONE);
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}
						subView = trackInfoView.findViewById(R.id.description_heading);
						subView2 = trackInfoView.findViewById(R.id.description_line);
						textView = trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (subView != null)
								subView.setVisibility(View.VISIBLE);
							if (subView2 != null)
								subView2.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								// The scroll is posted so it runs after layout; trackInfoScrollY
								// is 0 for fresh info and the saved value after recreation.
								final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									scrollView.post(new Runnable()
									{
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (subView != null)
								subView.setVisibility(View.GONE);
							if (subView2 != null)
								subView2.setVisibility(View.GONE);
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				// Preparing the spinner starts the fetch, including after recreation when
				// pendingTrack was restored from the bundle.
				final AudioItem item = pendingTrack;
				if (item != null)
				{
					// Live streams fetch stream info over HTTP; other items read their tags.
					if (item.source.isLive())
					{
						// Stream info is fetched over HTTP unless the URI equals lastBadUrl. In
						// that case the dialog opens with the item's own fields only.
						if (isNewUrl(item.url))
						{
							pendingTrack = item;
							// The task is kept in trackInfoTask so cancel and onDestroy can stop
							// it.
							HtmlFetchTask task = new HtmlFetchTask(new Audio274989TrackResultListener(this, item));
							trackInfoTask = task;
							task.execute(item.url);
						}
						else
						{
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						// Non-live items are read through LoadListener, from assets or from their
						// URL path.
						pendingTrack = item;
						LoadListener listener = new LoadListener(item);
						if (item.isAsset())
						{
							AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
							trackInfoTask = task;
							// Asset paths are relative to the playlist's folder.
							String uri = item.url;
							// A restored progress dialog can come before the playlist has loaded;
							// its folder is then the one that the playlist's key gives.
							String folder = playlist != null ? playlist.folder
								: Playlist.folderOf("Audio274989/playlist_759098_633959_274989"); //$NON-NLS-1$
							// For example, folder music and URL a.mp3 open music/a.mp3; an empty
							// or null folder leaves the URL as is.
							if (folder != null && !"".equals(folder)) //$NON-NLS-1$
								uri = folder + '/' + uri;
							try
							{
								task.execute(getAssets().openFd(uri));
							}
							catch (IOException e)
							{
								e.printStackTrace();
								// A missing asset clears the fetch state and dismisses the spinner
								// through the handler.
								trackInfoTask = null;
								pendingTrack = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}
						}
						else
						{
							LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.url);
						}
					}
				}
				else
				{
					// With no pending track the spinner is dismissed right away.
					if (handler != null)
						handler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
				}
				break;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// If the service isn't already being bound or bound, bind it.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.evlanex.suarapikatayamhutan.audio.action.START", null, this,
				AudioService.class);
			// The start intent always carries player type 0.
			intent.putExtra("com.evlanex.suarapikatayamhutan.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered once per start; onStop unregisters them and sets them to null,
		// and these null checks keep them from being registered twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evlanex.suarapikatayamhutan.broadcast.STATE_CHANGED");
			filter.addAction("com.evlanex.suarapikatayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evlanex.suarapikatayamhutan.broadcast.POSITION_CHANGED");
			filter.addAction("com.evlanex.suarapikatayamhutan.broadcast.TRACK_CHANGED");
			filter.addAction("com.evlanex.suarapikatayamhutan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evlanex.suarapikatayamhutan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evlanex.suarapikatayamhutan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.evlanex.suarapikatayamhutan.Audio274989.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evlanex.suarapikatayamhutan.Audio274989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evlanex.suarapikatayamhutan.Audio274989.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evlanex.suarapikatayamhutan.Audio274989.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evlanex.suarapikatayamhutan.Audio274989.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// Before the connection arrives this only disables the seek bar; onServiceConnected calls
		// it again.
		updateSeekBar();
	}

	/**
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding
		// it.
		if (playlistExpandable)
		{
			if (!Audio274989_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		// The cache task is cancelled so it cannot notify the adapter after the screen stops.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also clears serviceBinding, so onStart binds again. A bind whose connection
		// has not arrived yet is undone too.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so updateSeekBar and setTrackTitle look them up again after a
		// restart.
		titleView = null;
		seekBar = null;

		// Stops the spinner and clears any parked request.
		stopRefreshAnimation();
	}

	/**
	 * Implementation of On Click Listener for image buttons
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			// Play hands this list to the service and starts at the list's current index, or 0
			// without a list; nothing happens before the service connects.
			if (id == R.id.play)
			{
				int index = 0;
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// A list with no current track sends index -1.
					index = playlist != null ? playlist.getCurrentIndex() : 0;
					startIntent.putExtra("com.evlanex.suarapikatayamhutan.extra.TRACK_INDEX", index);
					startIntent.putExtra("com.evlanex.suarapikatayamhutan.extra.PLAYER_TYPE", 0);
					startService(startIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// When the service plays this list, it moves the track itself. Otherwise only the
				// shown list's current marker moves and the rows are redrawn.
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					// Manual advance on a list that the service is not playing only moves the
					// marker; nothing starts playing.
					if (playlist != null)
					{
						playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE; any other mode becomes SEQUENTIAL.
				ShuffleMode mode = getShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL)
					mode = ShuffleMode.SHUFFLE;
				else
					mode = ShuffleMode.SEQUENTIAL;
				switch (mode)
				{
					case SHUFFLE:
						setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						break;
					case SEQUENTIAL:
					default:
						setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						break;
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles through OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
				// with a toast for each.
				RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

 	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio274989_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent screen counts as reachable only with the material theme.
		return sParentChecker.isTheme(this, "material");
	}

 	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// A background of -1 leaves the controls bar's color unchanged.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		// The text color is passed on as given, so -1 also makes applyThemeColors use the toolbar
		// theme.
		applyThemeColors(textColor);
	}

	/**
	 * Tints the transport buttons, title and time labels with activeColor, and the shuffle and
	 * repeat indicators with inactiveColor. updateShuffleIcon and updateRepeatIcon later tint the
	 * indicators by mode.
	 */
	private void applyThemeColors(int textColor)
	{
		// -1 means: take the text color from the toolbar theme.
		if (textColor == -1)
		{
			int styleId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
			if (styleId != 0)
			{
				activeColor = ThemeUtils.getThemePrimaryColor(ThemeUtils.getThemeStyle(this, styleId));
			}
		}
		else
			activeColor = textColor;
		// inactiveColor starts equal to activeColor and is replaced by the theme's accent color,
		// with activeColor passed as the fallback.
		inactiveColor = activeColor;
		int styleId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
		if (styleId != 0)
		{
			inactiveColor = ThemeUtils.getThemeAccentColor(ThemeUtils.getThemeStyle(this, styleId), activeColor);
		}
		ImageView playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(this.activeColor);
		TextView timeCurrentView = findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setTextColor(this.activeColor);
		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setTextColor(this.activeColor);
	}

	private void setSoundFromItem(int index, int soundType)
	{
		// Setting a sound needs mounted external storage; otherwise a toast names the sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.get(index) : null;
				if (audioItem != null)
				{
					if (audioItem.source.isLive())
					{
						String name = getSoundTypeName(soundType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name),
							Toast.LENGTH_LONG)
							.show();
					}
					else
					{
						// Live streams are refused earlier, and a ringtone is refused without a
						// phone radio.
						if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.evlanex.suarapikatayamhutan.SetRingtoneService.AUDIO_ITEM", audioItem);
							// The folder is sent along so the service can locate the item's file.
							intent.putExtra("com.evlanex.suarapikatayamhutan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.evlanex.suarapikatayamhutan.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
		}
		else
		{
			String name = getSoundTypeName(soundType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name),
				Toast.LENGTH_LONG)
				.show();
		}
	}

	private String getSoundTypeName(int soundType)
	{
		String name = null;
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	private void setCurrentTime(String currentTime)
	{
		// Looked up lazily, like the total time and title views.
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}
	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	/**
	 * The last title shown. It is saved in the instance state and compared with the no-track text
	 * by the audio receiver.
	 */
	private String statusText;
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null)
		{
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * path the service gives.
	 */
	private boolean isCacheFileAvailable(String uri)
	{
		return cacheService != null && uri != null && uri.length() > 0
			&& new File(cacheService.getPath(uri)).exists();
	}

	private boolean isNewUrl(String uri)
	{
		// False for null and for the URI stored in lastBadUrl, so that one is not fetched again.
		return uri != null && !uri.equals(lastBadUrl);
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing, and stops once it is not or the
	 * seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 is passed to the bar, which ProgressBar clamps to its
					// minimum, and the label shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// Reposting through the seek bar ties the updates to that view's lifetime.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The seek bar is enabled only when the service plays this list; its maximum is the service's
	 * duration.
	 */
	private void updateSeekBar()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
 			// With a service playing another list, or no service, the bar is only disabled.
 			if (audioService != null && (isPlayingCurrentPlaylist()))
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					int duration = -1;
					int position = -1;
					seekBar.setMax(audioService.getDuration());
					// The title is set only when the title view is not cached yet, as after onStop
					// or playTrack cleared it.
					if (titleView == null)
						setTrackTitle(audioService.getTrackTitle());
					position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);
				// The listener is replaced on each call. A drag seeks only while this list is
				// playing, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onStartTrackingTouch(SeekBar seekBar)
					{

					}

					public void onStopTrackingTouch(SeekBar seekBar) {}

					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// fromUser is false for the updates from progressUpdater and the receiver,
						// so those do not seek.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}

	/**
	 * Asks the manager service to save the shown list to the JSON file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.evlanex.suarapikatayamhutan.Audio274989.PlaylistManager.action.SAVE", null,
			this, Audio274989_PlaylistManager.class);
		intent.putExtra("com.evlanex.suarapikatayamhutan.PlaylistManager.extra.FILENAME", "Audio274989_playlist.json"); //$NON-NLS-1$
		// The list is handed over through the manager's static current playlist before the SAVE
		// intent starts.
		Audio274989_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shows the pause button while this playlist is playing, the play button
	 * otherwise.
	 * 
	 * @param isPlaying <code>true</code> if something is playing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// For example, isPlaying true while the service plays another list still shows the play
		// button.
		boolean showPlay = !isPlaying;
		if (isPlaying && !isPlayingCurrentPlaylist())
		{
			showPlay = true;
		}
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPlay)
				playButton.setVisibility(View.VISIBLE);
			else
				playButton.setVisibility(View.GONE);

		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPlay)
				pauseButton.setVisibility(View.GONE);
			else
				pauseButton.setVisibility(View.VISIBLE);

		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		boolean isCurrentPlaylist = false;
		if (audioService != null && playlist != null)
		{
			// matches compares the lists by their URIs. The result is false when either side is
			// null.
			isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
		}
		return isCurrentPlaylist;
	}

	/**
	 * Groups for the cache commands handled in onContextItemSelected.
	 */
	private static final int CACHE_PRIORITY_HIGH_DOWNLOAD = 11;
	private static final int CACHE_PRIORITY_LOW_DOWNLOAD = 12;
	private static final int CACHE_CANCEL_DOWNLOAD = 13;
	/**
	 * Delete reuses CONTEXT_MENU_DELETE's value 19.
	 */
	private static final int CACHE_DELETE_FILE = CONTEXT_MENU_DELETE;

	/**
	 * Stores the first fully visible row and, with a list, its player state and current track, in
	 * the activity's own preferences.
	 */
	private void savePreferences()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, when no row is fully visible, is stored as 0.
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == RecyclerView.NO_POSITION)
				firstVisibleIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleIndex); //$NON-NLS-1$
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name()); //$NON-NLS-1$
						editor.putInt("currentTrack", playlist.getCurrentIndex()); //$NON-NLS-1$
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards gives the existing one the new list,
	 * then scrolls to the saved row.
	 */
	private void refreshAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio274989));
			}
			else
			{
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.updatePlaylist(playlist);
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				// listIndex is the row savePreferences stored, or 0 when none is stored.
				int firstVisibleIndex = prefs.getInt("listIndex", 0); //$NON-NLS-1$
				if (layoutManager != null)
					layoutManager.scrollToPosition(firstVisibleIndex);
			}

			// Autoplay starts track 0 when the service is stopped, or paused on another list; the
			// flag is cleared even if nothing started.
			if (pendingAutoplay && playlist != null && audioService != null)
			{
				boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist))
					playTrack(0);
				pendingAutoplay = false;
			}
		}
	}

	/**
	 * Places a list built from the key and current modes in the manager's static slot, then sends
	 * an EXPAND request with the four resource array ids, the file name and save-after-expanding.
	 * The answer comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.evlanex.suarapikatayamhutan.Audio274989.PlaylistManager.action.EXPAND", null, 
			getApplicationContext(), Audio274989_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.key = "Audio274989/playlist_759098_633959_274989"; //$NON-NLS-1$
		expander.expandType = ExpandType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		// The manager starts from this built list, which the receiver later reads back through
		// getCurrentPlaylist.
		Audio274989_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.evlanex.suarapikatayamhutan.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio274989_track_files);
		intent.putExtra("com.evlanex.suarapikatayamhutan.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio274989_track_titles);
		intent.putExtra("com.evlanex.suarapikatayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio274989_track_descriptions);
		intent.putExtra("com.evlanex.suarapikatayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio274989_track_types);
		intent.putExtra("com.evlanex.suarapikatayamhutan.PlaylistManager.extra.FILENAME", "Audio274989_playlist.json");
		// Saving after expansion is left to the manager, so the EXPANDED branch of the receiver
		// does not call savePlaylist.
		intent.putExtra("com.evlanex.suarapikatayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void startRefreshAnimation()
	{
		// Before the options menu exists, the request is kept in progressWhenReady and started in
		// onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
			progressWhenReady = true;
	}

	/**
	 * Collapses the action view when the menu exists and clears any parked request in every case.
	 */
	void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	/**
	 * One toast object is reused, so quick toggles replace its text instead of queueing new
	 * toasts.
	 */
	private void showToast(String toastText)
	{
		if (toastText != null && toastText.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Created on first use by showToast.
	 */
	private Toast toast = null;


	/**
	 * Applies the mode to the service and the shown list, redraws the icon, stores REPEAT_MODE
	 * with commit and shows the optional toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText)
	{
		// Save the mode value for the queue's service.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.evlanex.suarapikatayamhutan.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Before Android M writing system settings needs no runtime grant, so this returns true there.
	 */
	private boolean canWriteSettings()
	{
		boolean haveAccess = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			haveAccess = Settings.System.canWrite(this);
		return haveAccess;
	}

	/**
	 * OFF, and any value not listed, show the plain repeat icon in inactiveColor. ONE_TRACK shows
	 * the repeat-one icon and ALL_TRACKS the plain icon, both ending in activeColor, since the
	 * last setColorFilter call wins.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode)
	{
		// Update the displayed repeat mode indicator.
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
						ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * SEQUENTIAL, and any other value, set the shuffle drawable in inactiveColor.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode)
	{
		// Update the displayed shuffle mode indicator.
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				// SHUFFLE keeps the current drawable and only changes its tint to activeColor.
				case SHUFFLE:
				{
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Marks the track current, hands the list to the service with autoplay off and sends PLAY with
	 * TRACK_INDEX. Without a service only the marker moves.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrent(index);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		// The item is taken from the adapter, which holds the same list; a missing adapter or item
		// plays nothing.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoplay(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.evlanex.suarapikatayamhutan.extra.TRACK_INDEX", index);
			startService(startIntent);
			titleView = null;
			// If the service is not bound yet, the play intent is also bound so the connection
			// follows; otherwise the seek bar is refreshed at once, and the cleared titleView lets
			// it set the new title.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}
}
