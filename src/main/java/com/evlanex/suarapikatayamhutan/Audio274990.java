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

import java.io.File;
import java.io.IOException;

/**
 * Acts in two roles for AudioListAdapter, which refreshAdapter builds with this activity as both,
 * row click listener and context menu creator. It also handles clicks on the transport buttons and
 * on the shuffle and repeat indicators wired up in onCreate.
 */
public class Audio274990 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator
{
    /**
     * Shared by every instance of the activity; here it is only asked, in isParentReachable,
     * whether the current theme is the one named material.
     */
    private static AndromoActivity.ThemeSettings sharedDefaults = new AndromoActivity.ThemeSettings();

    private static boolean enabledFlag = true;

    /**
     * Stores, in this activity's own preferences from getPreferences, the first fully visible row
     * and, when a playlist exists, its player state name and current index. onPause and the
     * refresh menu item call it, and refreshAdapter reads the row back to restore the scroll
     * position.
     */
    private void savePreferences()
    {
        // The layout manager is created in onCreate; before that there is no scroll position to
        // store.
        if (layoutManager == null) {
            return;
        }
        // NO_POSITION means no row is fully visible, and 0 is stored instead, so refreshAdapter always
        // scrolls to a valid row.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor ed = prefs.edit();
        if (ed == null) {
            return;
        }

        // Written under the same key that refreshAdapter reads back with a default of 0.
        ed.putInt(LAST_LIST_INDEX_PREFERENCE, index);
        if (this.playlist != null) {
            // The player state is stored by its enum name, next to the list's current index.
            ed.putString("playerState", this.playlist.playerState.name());
            ed.putInt("currentTrack", this.playlist.getCurrentIndex());
        }

        // commit writes synchronously before returning, so the values are on disk by the time
        // onPause continues.
        ed.commit();
    }

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Runs when the bindService call from onStart or playTrackAt completes. It reconciles the
     * activity's playlist with the one the service already holds, then refreshes the seek bar and
     * both indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder whose serviceRef yields an AudioService; any
            // other binder fails the cast with a ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Only this callback sets serviceBound; serviceBinding stays true until onStop clears
            // both flags.
            serviceBound = true;

            // The bar is refreshed before the lists are reconciled below, so it is enabled only if
            // the service's list already matches this activity's list at this moment.
            updateSeekBar();
            // A paused player starts the blinking of the elapsed time, as the Paused broadcast
            // does.
            if (audioService.getState() == AudioService.State.Paused) {
                if (blinkRunner != null) blinkRunner.start();
            }

            if (playlist != null && audioService != null) {
                // A missing or empty service playlist is replaced with this activity's list,
                // without autoplay, so the service knows the tracks before the user picks one.
                Playlist pl = audioService.getPlaylist();
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                } else {
                    // When both lists match, the activity adopts the service's instance, so the
                    // current index and player state it carries are what the rows show. A list
                    // that does not match stays with the service, and the activity keeps its own.
                    if (playlist.matches(pl)) {
                        playlist = pl;

                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.updatePlaylist(pl);
                        }
                    }
                }
                // A play request that refreshAdapter could not carry out while the service was
                // unbound is done here, starting from the first row.
                if (pendingAutoplay) {
                    playTrackAt(0);
                    pendingAutoplay = false;
                }
            }

            // The indicators show the modes stored in shared preferences, not the service's own.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService still points at the lost service until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is asked to load the file named by CACHE_FILENAME. On
     * disconnection its flag and cacheStore are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            cacheService.requestCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheStore = null;
        }
    };

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string by the player receiver.
     */
    private String statusText;

    /**
     * Name of the shared preferences file holding the shuffle and repeat modes, so the indicators,
     * the menu and every instance read the same values.
     */
    private static final String AUDIO_PREFERENCES = "com.evlanex.suarapikatayamhutan.AudioActivity";
    private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
    /**
     * Key in the activity-private preferences for the first fully visible row.
     */
    private static final String LAST_LIST_INDEX_PREFERENCE = "listIndex";

    /**
     * File name passed to the playlist manager with every load, save and expand request.
     */
    private static final String PLAYLIST_FILENAME = "Audio274990_playlist.json";

    /**
     * Key set on every PlaylistExpander built here; Playlist.folderOf also derives the asset
     * folder from it when no playlist is loaded yet.
     */
    private static final String CACHE_KEY = "Audio274990/playlist_759098_633959_274990";
    private static final String CACHE_FILENAME = "Audio274990_cache.dat";

    /**
     * Instance state keys. STATE_GETTING_TRACK_INFO stores the pending AudioItem as a parcelable
     * rather than a flag, and STATE_LAST_BAD7_HTML stores lastBadUrl.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * -1 marks that no colour theme has been picked; onCreate then replaces it with
     * ColorUtil.getDefault.
     */
    private static final int LISTEN_COLOR_THEME_DEFAULT = -1;

    /**
     * Colour theme whose name ColorUtil.getName puts into the share text when no track label could
     * be built.
     */
    int listeningColorTheme = LISTEN_COLOR_THEME_DEFAULT;

    /**
     * Ids of the managed dialogs built by onCreateDialog and filled by onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAIT_TRACK_INFO = 3;

    /**
     * Group ids of context menu entries. Each entry's item id carries the row position, and
     * onContextItemSelected switches on the group id.
     */
    private static final int CONTEXT_TYPE_RINGTONE = 1;
    private static final int CONTEXT_TYPE_NOTIFICATION = 2;
    private static final int CONTEXT_TYPE_ALARM = 3;
    private static final int CONTEXT_TYPE_SHARE = 4;
    private static final int CONTEXT_TYPE_TRACK_INFO = 6;
    private static final int CONTEXT_TYPE_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_TYPE_DOWNLOAD = 12;
    private static final int CONTEXT_TYPE_DELETE_FROM_CACHE = 13;

    private static final int CONTEXT_TYPE_PLAY = 14;
    private static final int CONTEXT_TYPE_PLAY_FROM_BEGINNING = 15;
    private static final int CONTEXT_TYPE_PAUSE = 16;
    private static final int CONTEXT_TYPE_STOP = 17;
    private static final int CONTEXT_TYPE_RESET = 18;
    private static final int CONTEXT_TYPE_DELETE_FROM_DEVICE = 19;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the
     * sound-setting flow when it returns.
     */
    private static final int RQ_ALLOW_SETTINGS_WRITE = 50;

    /**
     * The sound request in progress and the row it is for, kept across the write-settings screen
     * and the runtime permission prompt; -1 in both means none. Refusal, cancellation and
     * completion each put both back to -1.
     */
    private int pendingRequestCode = -1;
    private int permissionItemIndex = -1;

    /**
     * Serve both as runtime permission request codes and as selectors of the ringtone type, in
     * requestStoragePermission and onRequestPermissionsResult.
     */
    private static final int PERMISSION_RQ_SET_RINGTONE = 1;
    private static final int PERMISSION_RQ_SET_NOTIFICATION = 2;
    private static final int PERMISSION_RQ_SET_ALARM = 3;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it fits an int and widens to the long maximum
     * age that startPlaylistLoad sends.
     */
    private static final int REFRESH_INTERVAL = 24 * 60 * 60 * 1000;

    /**
     * Default tints for the controls until applyThemeColors replaces them from the theme or the
     * toolbar swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * Set from the swatch in onToolbarSwatchReady and used as the background of the music
     * controls.
     */
    private int toolbarColor;

    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;

    /**
     * serviceBinding is true from a bindService call until onStop, serviceBound from
     * onServiceConnected until onStop or disconnection; onStart binds only when both are false.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;

    private AudioCacheService cacheService;

    private boolean cacheServiceBound;

    /**
     * All four are true here, so each entry is offered, the ringtone one only on devices with
     * telephony.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
     */
    private boolean showShareButton = true;

    /**
     * Looked up lazily; onStop nulls them, and playTrackAt nulls trackTitleView so that
     * updateSeekBar sets the title again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;


    /**
     * Registered in onStart and unregistered in onStop; a null field means the receiver is not
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Cached so updatePlayPauseButtons can swap their visibility without a lookup each time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView timeCurrentView;
    private TextView timeTotalView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when Playlist.fromResources reports that the resource arrays need the playlist manager
     * to load or expand them. It decides whether onStop saves, onRestart reloads and the refresh
     * item exists, and it is kept in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set when playback should start once the playlist and the service are both ready;
     * refreshAdapter and onServiceConnected carry it out and clear it.
     */
    private boolean pendingAutoplay;
    /**
     * Refresh item captured in onCreateOptionsMenu, null when the menu has none or is not built
     * yet. progressWhenReady remembers a request to show progress made before the item existed.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;

    /**
     * Whether the options menu keeps the refresh item; derived from playlistExpandable and kept in
     * the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * The list the adapter shows. After onServiceConnected or mergePlaylist it can be the same
     * object the service holds, so a change to its current index is seen by both.
     */
    private Playlist playlist;
    /**
     * Contents of the track info dialog, set by showTrackInfo, fillTrackInfo or the track info
     * listener and saved across recreation so a showing dialog can be rebuilt.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. A non-null value makes onPrepareDialog start a fetch
     * when the wait dialog is shown, and it is saved so a recreated activity fetches again.
     */
    AudioItem pendingTrackItem;
    /**
     * Fetch task behind the wait dialog; cancelling the dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL whose status page returned no info; isNewUrl compares against it so the same
     * stream is not fetched again. It is volatile because the fetch listener writes it, and it is
     * kept in the instance state.
     */
    volatile String lastBadUrl;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    private AudioCacheStore cacheStore;

    /**
     * Extras sent with intents to the audio and cache services.
     */
    private static final String EXTRA_FROM_URI =
            "com.evlanex.suarapikatayamhutan.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY =
            "com.evlanex.suarapikatayamhutan.extra.AUTOPLAY";
    private static final String EXTRA_TRACK_INDEX =
            "com.evlanex.suarapikatayamhutan.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE =
            "com.evlanex.suarapikatayamhutan.extra.PLAYER_TYPE";

    /**
     * Label used in toasts about setting a sound. Only the three RingtoneManager types are
     * accepted and any other value throws IllegalArgumentException, so callers pass the same types
     * they hand to SetRingtoneService.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * "Audio" lowercased gives "audio", so the name returned is "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for a row. With title T, album A and year Y it gives T (A, Y); with
     * only an artist R it gives T (R); a streamable item then gets a space and its URL added. An
     * untitled item gives just its URL and a null item an empty label, and either way the result
     * is formatted into the listening_to string.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parentheses appear only when at least one of album, artist or year is
                // present, with commas between the present parts in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The URL follows the label for streamable items, separated by one space.
                if (item.isStreamable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                // Untitled items fall back to the raw URL; with neither, the label stays empty
                // before formatting.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }


    /**
     * SEQUENTIAL, and any value other than SHUFFLE, sets the shuffle icon in the accent colour;
     * SHUFFLE keeps the current icon and tints it with the primary colour. A layout without the
     * indicator is left untouched.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
    {
        ImageButton view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Applies the mode to the activity's list and to the service's list, stores it and shows the
     * optional message. Choosing SHUFFLE reshuffles the activity's list at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message)
    {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist pl = null;
        if (this.audioService != null) {
            pl = this.audioService.getPlaylist();
        }
        // The service's list is reshuffled only when there is no activity list or sameTracks
        // reports that the two lists differ, so a service list holding the activity's tracks is
        // not shuffled a second time here.
        if (pl != null) {
            pl.shuffleMode = shuffle;
            if ((shuffle == Playlist.ShuffleMode.SHUFFLE) &&
                    ((this.playlist == null) || !pl.sameTracks(this.playlist))) {
                pl.shuffle();
            }
        }

        updateShuffleIndicator(shuffle);

        // The mode is stored by enum name in the shared file that getShuffleMode reads.
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MODE_PREFERENCE, shuffle.name());
                ed.commit();
            }
        }
        // Menu choices pass null, so only the indicator button produces a toast.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }


    /**
     * OFF sets the plain repeat icon in the accent colour, ONE_TRACK the repeat-one icon in the
     * primary colour, and ALL_TRACKS the plain icon in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat)
    {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeat) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Sets the mode on the service first, then on the activity's list, then updates the indicator,
     * stores the enum name and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message)
    {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeat);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeat;
        }

        updateRepeatIndicator(repeat);

        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE_PREFERENCE, repeat.name());
                ed.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Reads the stored mode, defaulting to OFF. valueOf throws IllegalArgumentException for a name
     * that is not a RepeatMode constant and never returns null, so the fallback chain below runs
     * only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE_PREFERENCE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (this.playlist != null) {
                repeat = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeat = this.audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and the same fallback order:
     * the activity's list, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            PLAYLIST_MODE_PREFERENCE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffle == null) {
            if (this.playlist != null) {
                shuffle = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffle = this.audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Called by AudioListAdapter for a long-pressed row. Each entry is added with its CONTEXT_TYPE
     * group, the row position as item id and order 0, which onContextItemSelected reads back.
     */
    @Override
    public final void createContextMenu(ContextMenu contextMenu, int position)
    {
        // An invalid position or a missing playlist adds nothing, so the menu stays empty.
        if ((this.playlist == null) || !this.playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = this.playlist.get(position);
        // A row with an item gets its title as header and a track info entry; a null item gets the
        // generic header only.
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(
                    CONTEXT_TYPE_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the flag and a phone radio, the same telephony check
        // setAsRingtoneOrSound makes again later.
        if (this.showRingtoneMenu) {
            if (hasTelephony()) {
                contextMenu.add(
                        CONTEXT_TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (this.showNotificationMenu) {
            contextMenu.add(
                    CONTEXT_TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.showAlarmMenu) {
            contextMenu.add(
                    CONTEXT_TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.showShareMenu) {
            contextMenu.add(
                    CONTEXT_TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Works out the primary and accent tints and applies them to the control views. -1 means no
     * colour was given: the toolbar theme's primary is used if the theme attribute resolves,
     * otherwise the current primary stays. The accent comes from the toolbar theme with the
     * primary as its fallback, and equals the primary when there is no toolbar theme. onCreate
     * passes -1; onToolbarSwatchReady passes the swatch's accent colour.
     */
    private void applyThemeColors(int primaryColor)
    {
        if (primaryColor == -1) {
            // Fall back to the toolbar theme's colour; otherwise keep the current one
            int res = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (res != 0) {
                this.primaryColor = ThemeUtils.getThemePrimaryColor(ThemeUtils.getThemeStyle(this, res));
            }
        } else {
            this.primaryColor = primaryColor;
        }

        this.accentColor = this.primaryColor;
        int res = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (res != 0) {
            this.accentColor = ThemeUtils.getThemeAccentColor(
                    ThemeUtils.getThemeStyle(this, res), this.primaryColor);
        }

        // Play, pause, prev and next, the title and both time texts take the primary tint.
        ImageView btn = findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        btn = findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.primaryColor);
        }

        TextView timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.primaryColor);
        }

        btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators are reset to the accent here; an on-state tint set earlier by
        // updateShuffleIndicator or updateRepeatIndicator stays replaced until those run again.
        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Up navigation depends on whether the theme recorded in sharedDefaults is the material one.
     */
    @Override
    protected boolean isParentReachable()
    {
        return sharedDefaults.isTheme(this, "material");
    }

    /**
     * Class names of possible parent activities, read from a resource array.
     */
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
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Called by the base class once a toolbar colour swatch is ready. A primary of -1 leaves the
     * controls' background as it was; the tints are still recomputed, with the swatch's accent
     * taken as the controls' primary.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio274990_activity_title);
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

    /**
     * First step of setting a sound on Android M and later when writing system settings is not
     * allowed. It records the request and row, then asks the user: OK opens the system screen for
     * this package and the answer arrives in onActivityResult under RQ_ALLOW_SETTINGS_WRITE, while
     * Cancel or dismissing the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(
            int requestCode, final int position)
    {

        this.pendingRequestCode = requestCode;
        this.permissionItemIndex = position;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.evlanex.suarapikatayamhutan"));
                        startActivityForResult(intent, RQ_ALLOW_SETTINGS_WRITE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio274990.this.pendingRequestCode = -1;
                        Audio274990.this.permissionItemIndex = -1;
                        break;

                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Audio274990.this.pendingRequestCode = -1;
                Audio274990.this.permissionItemIndex = -1;
            }
        };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(
            String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before Android M the write-settings permission is granted at install time, so true is
     * returned without a check.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Second step: ensures storage write permission, then sets the sound. When the permission is
     * already held the sound is set at once and the pending request cleared; otherwise the runtime
     * prompt's answer reaches onRequestPermissionsResult under the same request code.
     */
    private void requestStoragePermission(
            int requestCode, final int position)
    {

        this.pendingRequestCode = requestCode;
        this.permissionItemIndex = position;

        // requestCode here carries a PERMISSION_RQ_ code, and the switch below maps it to a
        // RingtoneManager type.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // If the user refused before, an explanation dialog comes first, and its OK button
            // issues the runtime request with the stored pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio274990.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio274990.this.pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio274990.this.pendingRequestCode = -1;
                                Audio274990.this.permissionItemIndex = -1;
                                break;

                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio274990.this.pendingRequestCode = -1;
                        Audio274990.this.permissionItemIndex = -1;
                    }
                };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                // Without an explanation the runtime prompt appears directly.
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // A code other than the three PERMISSION_RQ values sets nothing, but the pending
            // request is still cleared.
            switch (requestCode) {
                case PERMISSION_RQ_SET_RINGTONE:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_RQ_SET_NOTIFICATION:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_RQ_SET_ALARM:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.permissionItemIndex = -1;
        }
    }

    private void setAsRingtoneOrSound(int position, int ringtoneType)
    {
        // Needs mounted external storage. Live streams are refused, and TYPE_RINGTONE is refused
        // when hasTelephony is false.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                // An out-of-range position leaves item null and leads to the could-not-get-item
                // toast.
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.get(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist's folder and the type go to SetRingtoneService,
                        // which does the work outside the activity; its outcome comes back as the
                        // RINGTONE_SET or ERROR broadcast that SetRingtoneReceiver is registered
                        // for.
                        Intent svc = new Intent(this, SetRingtoneService.class);
                        svc.putExtra("com.evlanex.suarapikatayamhutan.SetRingtoneService.AUDIO_ITEM", item);
                        svc.putExtra("com.evlanex.suarapikatayamhutan.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        svc.putExtra("com.evlanex.suarapikatayamhutan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(svc);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * A missing TelephonyManager counts as telephony present; a phone type of PHONE_TYPE_NONE, as
     * on devices without a phone radio, gives false.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * False for null and for the URL that last returned no stream info. For example, after a
     * failed fetch for URL u, isNewUrl(u) is false, so onPrepareDialog shows empty info for u
     * instead of fetching it again.
     */
    private boolean isNewUrl(String url)
    {
        return (url != null) && !url.equals(this.lastBadUrl);
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved instance state holds
     * the latest text.
     */
    private void setTrackTitle(String text)
    {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * The view is looked up again after onStop or before first use; a layout without it leaves the
     * text unset.
     */
    private void setTimeCurrent(String text)
    {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    private void setTimeTotal(String text)
    {
        if (this.timeTotalView == null) {
            this.timeTotalView = findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another. Null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if ((message == null) || (message.length() <= 0)) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * True only when the service is known, the activity has a list and that list matches the
     * service's. Broadcast handling, the seek bar, prev and next, and the per-row pause, stop and
     * reset actions all depend on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (this.audioService != null)
                && (this.playlist != null)
                && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Handles the transport buttons and the two indicators. Play, pause and stop are sent through
     * startService as intents carrying the service's own action strings; prev and next go to the
     * service only when it plays this list.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            switch (view.getId()) {
                // The activity's list becomes the service's list, and its current index, or 0 with
                // no list, is the track to start. Nothing is sent while audioService is null.
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;
                        Intent svc = new Intent(
                                this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        svc.putExtra(
                                EXTRA_TRACK_INDEX,
                                (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                        svc.putExtra(EXTRA_PLAYER_TYPE, 0);
                        startService(svc);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (this.audioService != null) {
                        Intent svc = new Intent(
                                this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(svc);
                    }
                    break;

                case R.id.stop:
                    if (this.audioService != null) {
                        Intent svc = new Intent(
                                this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(svc);
                    }
                    break;

                // When the service plays another list or none, only the selection moves within
                // this list and the rows are redrawn; nothing is played.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent svc = new Intent(
                                this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                        startService(svc);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent svc = new Intent(
                                this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        startService(svc);
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Toggles between the two modes; any mode other than SEQUENTIAL switches back to
                // SEQUENTIAL.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Each press moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back
                // to OFF, with a toast naming the new mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeat = getRepeatMode();
                    switch (repeat) {
                        case OFF:
                            setRepeatMode(
                                    Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(
                                    Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Selects the row in the activity's list and, when the adapter has an item there and
     * audioService is set, gives the service this list and starts that index. If the service is
     * not bound, it is bound with the same play intent; otherwise the seek bar is refreshed at
     * once.
     */
    private void playTrackAt(int position)
    {
        if (this.playlist != null) {
            this.playlist.setCurrent(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((item != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoplay(false);
            Intent svc = new Intent(
                    this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            svc.putExtra(EXTRA_TRACK_INDEX, position);
            startService(svc);
            // Dropping the cached title view makes updateSeekBar, which sets the title only when
            // this field is null, show the new track's title.
            this.trackTitleView = null;
            // serviceBinding is set before binding, so onStart does not start a second bind while
            // this one is pending.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(svc, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The item id carries the row position stored by createContextMenu and the group id the
     * action; an id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent svc;
        switch (item.getGroupId()) {
            // Setting a sound runs as a chain: write-settings permission if needed, then storage
            // permission, then setAsRingtoneOrSound. Each of these branches reports the item
            // handled even when its flag is off.
            case CONTEXT_TYPE_RINGTONE:
                if (this.showRingtoneMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_RQ_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_RQ_SET_RINGTONE, position);
                    }
                }
                handled = true;
                break;

            case CONTEXT_TYPE_NOTIFICATION:
                if (this.showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_RQ_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_RQ_SET_NOTIFICATION, position);
                    }
                }
                handled = true;
                break;

            case CONTEXT_TYPE_ALARM:
                if (this.showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_RQ_SET_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_RQ_SET_ALARM, position);
                    }
                }
                handled = true;
                break;

            // Sends the row's label as plain text; an empty label is replaced by a line naming the
            // colour theme. A missing item or list shows a toast and sends nothing.
            case CONTEXT_TYPE_SHARE:
                if (this.showShareMenu) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.get(position);
                        if (selectedItem != null) {
                            String text = buildTrackLabel(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ColorUtil.getName(this, this.listeningColorTheme));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                handled = true;
                break;

            // Remembers the row and opens the wait dialog; onPrepareDialog starts the fetch from
            // pendingTrackItem.
            case CONTEXT_TYPE_TRACK_INFO:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.get(position);
                    if (selectedItem != null) {
                        selectedItem.source.isLive();
                        this.pendingTrackItem = selectedItem;
                        showDialog(DIALOG_WAIT_TRACK_INFO);
                    }
                }
                handled = true;
                break;

            // Only downloadable, non-live items are fetched. A bound cache service takes the
            // request directly, with true as the last argument here and false for a plain
            // download, matching the AUTOPLAY extra sent when the cache service has to be started
            // by intent instead.
            case CONTEXT_TYPE_DOWNLOAD_AND_PLAY:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.get(position);
                    if ((selectedItem != null) &&
                            selectedItem.isDownloadable() &&
                            !selectedItem.source.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(selectedItem.url, false, true);
                        } else {
                            svc = new Intent(
                                    "com.evlanex.suarapikatayamhutan.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            svc.putExtra(EXTRA_FROM_URI, selectedItem.url);
                            svc.putExtra(EXTRA_AUTOPLAY, true);
                            startService(svc);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                handled = true;
                break;

            case CONTEXT_TYPE_DOWNLOAD:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.get(position);
                    if ((selectedItem != null) &&
                            selectedItem.isDownloadable() &&
                            !selectedItem.source.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(selectedItem.url, false, false);
                        } else {
                            svc = new Intent(
                                    "com.evlanex.suarapikatayamhutan.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            svc.putExtra(EXTRA_FROM_URI, selectedItem.url);
                            svc.putExtra(EXTRA_AUTOPLAY, false);
                            startService(svc);
                        }
                    }
                }
                handled = true;
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case CONTEXT_TYPE_DELETE_FROM_CACHE:
                if ((this.playlist != null) && (this.cacheService != null)) {
                    AudioItem selectedItem = this.playlist.get(position);
                    if (selectedItem != null) {
                        this.cacheService.cancelDownload(selectedItem.url);
                    }
                }
                handled = true;
                break;

            // Deletes the item's file through the bound cache service, or by starting the cache
            // service with the DELETE action and the item's URL.
            case CONTEXT_TYPE_DELETE_FROM_DEVICE:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.get(position);
                    if (selectedItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteFile(selectedItem.url);
                        } else {
                            svc = new Intent(
                                    "com.evlanex.suarapikatayamhutan.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            svc.putExtra(EXTRA_FROM_URI, selectedItem.url);
                            startService(svc);
                        }
                    }
                }
                handled = true;
                break;

            case CONTEXT_TYPE_PLAY:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case CONTEXT_TYPE_PLAY_FROM_BEGINNING:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Pause acts only on the row that is current in the list the service is playing.
            case CONTEXT_TYPE_PAUSE:
                if (this.audioService != null) {
                    if (isPlayingCurrentPlaylist() && this.playlist.isCurrent(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoplay(false);
                        svc = new Intent(
                                this.audioService.getPauseAction(),
                                null,
                                this,
                                this.audioService.getClass());
                        startService(svc);
                    }
                }
                handled = true;
                break;

            // Stop follows the same rule as pause: only the current row of the list being played.
            case CONTEXT_TYPE_STOP:
                if (this.audioService != null) {
                    if (isPlayingCurrentPlaylist() && this.playlist.isCurrent(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoplay(false);
                        svc = new Intent(
                                this.audioService.getStopAction(),
                                null,
                                this,
                                this.audioService.getClass());
                        startService(svc);
                    }
                }
                handled = true;
                break;

            // For the row now playing, the player seeks to 0 and the stored progress is cleared;
            // for any other row only the cache service's stored progress is set to 0. The rows are
            // redrawn only when something changed.
            case CONTEXT_TYPE_RESET:
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean needUpdate = false;
                    if (isPlayingCurrentPlaylist() && this.playlist.isCurrent(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoplay(false);
                        this.audioService.seekTo(0);
                        needUpdate = true;
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.urlAt(position), 0);
                        }
                    } else {
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.urlAt(position), 0);
                            needUpdate = true;
                        }
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
        }
        // Groups not matched above go to the base class.
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Back from the system write-settings screen. The decision rests on canWriteSettings rather
     * than resultCode: granted with a request pending moves on to the storage step, refused clears
     * the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case RQ_ALLOW_SETTINGS_WRITE:
                if (canWriteSettings()) {
                    if ((this.pendingRequestCode != -1) &&
                            (this.permissionItemIndex != -1)) {
                        requestStoragePermission(this.pendingRequestCode, this.permissionItemIndex);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.permissionItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds the screen in order: toolbar title, music controls, button listeners, the list,
     * restored state, then the playlist, volume stream, banner, rotation and tints.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio274990_activity_title);

        // The controls are inflated from a stub. NO_ID keeps the id of the inflated layout's root,
        // so later lookups of music_controls find the inflated view when its root carries that id.
        ViewStub musicControls =
                findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached so updatePlayPauseButtons can toggle them.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }


        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in the click handlers, so the layout
        // must contain it.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.listeningColorTheme == LISTEN_COLOR_THEME_DEFAULT) {
            this.listeningColorTheme = ColorUtil.getDefault(this);
        }

        // A restored pending item means track info was being fetched when the activity went away.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.lastBadUrl = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            this.pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            // The restored status text is put back on the title view.
            this.statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean(STATE_PROGRESS_WHEN_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        this.pendingAutoplay = false;

        // When the playlist manager is idle the playlist is set up here; when it is busy, its
        // broadcast delivers the list later.
        if (!Audio274990_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.fromResources(
                    this, R.array.Audio274990_track_types,
                    R.array.Audio274990_track_files);
            // Lists that need expanding are loaded from the saved file through the manager, and
            // the refresh item is kept. The maximum age is 0 when a track info dialog was showing
            // or being fetched, and one day otherwise.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                boolean autoRefresh =
                        this.showingTrackInfo ||
                                gettingTrackInfo;
                this.startPlaylistLoad(
                        autoRefresh ? 0 : REFRESH_INTERVAL);
            } else {
                // A fixed list is built at once from the resource arrays, with the stored modes
                // and this class as owner, and shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = CACHE_KEY;
                Playlist.PlaylistExpander resourceExpander =
                        expander.fromResources(
                                this,
                                R.array.Audio274990_track_files,
                                R.array.Audio274990_track_titles,
                                R.array.Audio274990_track_descriptions,
                                R.array.Audio274990_track_types);
                resourceExpander.expandType = Playlist.ExpandType.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = this.getClass().getName();
                this.playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, a fresh start computes the flags again and a restored one
            // keeps the saved flags; an expansion in progress shows the refresh progress.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.fromResources(
                        this, R.array.Audio274990_track_types,
                        R.array.Audio274990_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio274990_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        // The rotation at creation time is kept in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 lets the toolbar theme pick the tints until a swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the two managed dialogs. The wait dialog is an indeterminate ProgressDialog whose
     * cancellation stops the fetch; the info dialog wraps the inflated info layout and clears
     * showingTrackInfo on OK or cancel.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;
        switch (id) {
            case DIALOG_WAIT_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancellation acts only while a task exists; it then drops the pending
                        // item and removes the dialog so the next show builds it again.
                        if (Audio274990.this.trackInfoTask != null) {
                            Audio274990.this.trackInfoTask.cancel(true);
                            Audio274990.this.trackInfoTask = null;
                            Audio274990.this.pendingTrackItem = null;
                            Audio274990.this.removeDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            case DIALOG_TRACK_INFO:
                // Inflated without a parent because the dialog supplies its own container.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Audio274990.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Audio274990.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, shows share as an action or removes it, and keeps the refresh
     * item only when needRefreshAction is set. A progress request made before the menu existed is
     * applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareButton) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Returns through the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any fetch and drops the pending item and service reference after the base class has
     * run. By then onSaveInstanceState has already stored the pending item for a recreated
     * activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    /**
     * Shuffle items set the mode without a toast and leave handled false, so the base class also
     * sees them; repeat items count as handled only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(
                            this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll position first, then asks the manager to expand and save the list
            // again.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Prefers the service's current track: its title, unless it is the no_track text, plus
            // the stream URL for streamable items. Without a service track it uses the list's
            // current row through buildTrackLabel, and with no text at all a line naming the
            // colour theme.
            case R.id.share:
                String text = "";
                if ((this.audioService != null) && this.audioService.hasTrack()) {
                    String title = this.audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isStreamable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = this.playlist.getCurrent();
                    text = buildTrackLabel(currentItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ColorUtil.getName(this, this.listeningColorTheme));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int subId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = shuffleMenu.findItem(subId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int subId;
                switch (getRepeatMode()) {
                    case OFF:
                    default:
                        subId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subItem = repeatMenu.findItem(subId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answer to the storage prompt, one branch per sound type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results)
    {
        switch (requestCode) {
            case PERMISSION_RQ_SET_RINGTONE:
                // Only the first result is read, because a single permission is requested. The
                // position comes from permissionItemIndex, which must still be set at this point.
                if (results.length > 0 &&
                        results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_RQ_SET_NOTIFICATION:
                if (results.length > 0 &&
                        results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_RQ_SET_ALARM:
                if (results.length > 0 &&
                        results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        // The pending request is cleared for every code, including codes passed on to the base
        // class.
        this.pendingRequestCode = -1;
        this.permissionItemIndex = -1;
    }

    /**
     * Stores the scroll position, current index and player state whenever the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePreferences();
        this.retainingInstance = false;
    }

    /**
     * Runs before each showDialog. For the info dialog it fills each section from the trackInfo
     * fields and hides the heading, line and text of any empty section; for the wait dialog it
     * starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && (this.trackInfoView != null)) {
                // An empty title is shown as the track_has_no_title text instead of hiding the
                // section.
                TextView textView = this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text = this.trackInfoTitle;
                    if ((text != null) && (text.length() > 0)) {
                        textView.setText(text);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = this.trackInfoView.findViewById(R.id.artist_text);
                String text = this.trackInfoArtist;
                if ((text != null) && (text.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = this.trackInfoView.findViewById(R.id.album_text);
                text = this.trackInfoAlbum;
                if ((text != null) && (text.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = this.trackInfoView.findViewById(R.id.year_text);
                text = this.trackInfoYear;
                if ((text != null) && (text.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                text = this.trackInfoShoutcast;
                if ((text != null) && (text.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = this.trackInfoView.findViewById(R.id.description_text);
                text = this.trackInfoDescription;
                if ((text != null) && (text.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is restored in a posted runnable, after the
                        // description has been laid out and the content can scroll that far.
                        final ScrollView scroll = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, Audio274990.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_WAIT_TRACK_INFO) {
            // With no pending item there is nothing to fetch, so the dialog is removed in a posted
            // runnable, after the current showDialog has finished.
            final AudioItem item = this.pendingTrackItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Audio274990.this.removeDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    });
                }
                return;
            }
            // Live streams fetch their status page unless the URL is the one that last failed;
            // that one gets an empty info block at once.
            if (item.source.isLive()) {
                if (isNewUrl(item.url)) {
                    this.pendingTrackItem = item;
                    HtmlListener listener = new HtmlListener()
                    {
                        @Override
                        public void onInfoFetched(ShoutcastInfo info)
                        {
                            // Remember streams whose status page could not be read
                            if (info == null) {
                                Audio274990.this.lastBadUrl = item.url;
                            }
                            Audio274990.this.showTrackInfo(item, info);
                        }
                    };
                    // The task is kept so cancelling the wait dialog or destroying the activity
                    // can stop it.
                    HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                    this.trackInfoTask = htmlTask;
                    htmlTask.execute(item.url);
                } else {
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else {
                // Other items read album, artist and year through a track info task. The listener
                // clears the task state and posts the dialog changes to the UI thread through
                // handler.
                this.pendingTrackItem = item;
                TrackInfoListener listener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfoFetched(final String album, final String artist, final String year)
                    {
                        Audio274990.this.trackInfoTask = null;
                        Audio274990.this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Audio274990.this.removeDialog(DIALOG_WAIT_TRACK_INFO);
                                    Audio274990.this.trackInfoTitle = item.title;
                                    Audio274990.this.trackInfoAlbum = album;
                                    Audio274990.this.trackInfoArtist = artist;
                                    Audio274990.this.trackInfoYear = year;
                                    Audio274990.this.trackInfoShoutcast = "";
                                    Audio274990.this.trackInfoDescription = item.description;
                                    Audio274990.this.trackInfoScrollY = 0;
                                    Audio274990.this.showingTrackInfo = true;
                                    Audio274990.this.updateTrackInfoOnScreen();
                                    Audio274990.this.showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Assets are opened as file descriptors; openFd throws IOException when the asset
                // is missing or cannot be opened that way, and the wait dialog then closes with an
                // error toast.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String file = item.url;
                        // A restored wait dialog can come before the playlist has loaded; its
                        // folder is then the one that the playlist's key gives.
                        String playlistFolder = (this.playlist != null) ? this.playlist.folder : Playlist.folderOf(CACHE_KEY);
                        // A non-empty folder is prefixed, so folder f and URL t give f/t.
                        if ((playlistFolder != null) && !"".equals(playlistFolder)) {
                            file = playlistFolder + "/" + file;
                        }

                        assetTask.execute(getAssets().openFd(file));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Audio274990.this.removeDialog(DIALOG_WAIT_TRACK_INFO);
                                    Audio274990.this.showToast(getString(R.string.error_could_not_get_selected_item));
                                }
                            });
                        }
                    }
                } else {
                    // Any other item is read from its URL by LocalTrackInfoTask.
                    LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
                    this.trackInfoTask = localTask;
                    localTask.execute(item.url);
                }
            }
        }
    }

    /**
     * Called by the stream-info listener with null when the fetch failed, or directly with
     * ShoutcastInfo.empty() when the fetch was skipped. The UI work is posted through handler:
     * close the wait dialog, fill the fields, start at the top and show the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Audio274990.this.removeDialog(DIALOG_WAIT_TRACK_INFO);
                    Audio274990.this.fillTrackInfo(item, info);
                    Audio274990.this.trackInfoScrollY = 0;
                    Audio274990.this.showingTrackInfo = true;
                    // Removing the old info dialog makes showDialog build a fresh one, which
                    // onPrepareDialog fills from the new fields.
                    Audio274990.this.updateTrackInfoOnScreen();
                    Audio274990.this.showDialog(DIALOG_TRACK_INFO);
                    Audio274990.this.isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * A newly filled info dialog starts scrolled to the top, as in showTrackInfo.
     */
    void refreshTrackInfoLayout()
    {
        this.trackInfoScrollY = 0;
    }

    /**
     * Drops an info dialog that is still on screen, so the next showDialog builds and prepares
     * it again with the current fields.
     */
    void updateTrackInfoOnScreen()
    {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Back from the background, an expandable playlist is synced with the manager: a list it
     * expanded earlier is expanded again, a saved one is reloaded if no older than a day. Other
     * statuses start nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus =
                    Audio274990_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(REFRESH_INTERVAL);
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

    /**
     * Stores the dialog contents and flags that onCreate restores. The pending item is written
     * only while a fetch is in progress, and the scroll offset is read from the live dialog only
     * while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, this.pendingTrackItem);
        }
        outState.putString(STATE_LAST_BAD7_HTML, this.lastBadUrl);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS_WHEN_READY, this.progressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, this.playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, this.statusText);
    }

    /**
     * Binds the player, registers the three receivers and refreshes the seek bar each time the
     * activity becomes visible; onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // playerType is read again on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binds at most once per start. serviceBinding also covers a bind already begun by
        // playTrackAt, and onStop clears both flags.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action and player type travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent svc = new Intent(
                    "com.evlanex.suarapikatayamhutan.audio.action.START", null, this, AudioService.class);
            svc.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(svc, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, so a start without a matching
        // stop does not register it twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.evlanex.suarapikatayamhutan.broadcast.STATE_CHANGED");
            filter.addAction("com.evlanex.suarapikatayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evlanex.suarapikatayamhutan.broadcast.POSITION_CHANGED");
            filter.addAction("com.evlanex.suarapikatayamhutan.broadcast.TRACK_CHANGED");
            filter.addAction("com.evlanex.suarapikatayamhutan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }


            // Listens for the outcome broadcasts of SetRingtoneService.
            if (this.setRingtoneReceiver == null) {
                IntentFilter filter =
                        new IntentFilter("com.evlanex.suarapikatayamhutan.SetRingtoneService.RINGTONE_SET");
                filter.addAction("com.evlanex.suarapikatayamhutan.SetRingtoneService.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                this.setRingtoneReceiver = new SetRingtoneReceiver();
                if (this.setRingtoneReceiver != null) {
                    registerReceiver(this.setRingtoneReceiver, filter);
                }
            }


            // Listens for the results of the LOAD, EXPAND and SAVE requests sent to
            // Audio274990_PlaylistManager.
            if (this.playlistManagerReceiver == null) {
                IntentFilter filter =
                        new IntentFilter("com.evlanex.suarapikatayamhutan.Audio274990.PlaylistManager.broadcast.PLAYLIST_LOADED");
                filter.addAction("com.evlanex.suarapikatayamhutan.Audio274990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction("com.evlanex.suarapikatayamhutan.Audio274990.PlaylistManager.broadcast.PLAYLIST_SAVED");
                filter.addAction("com.evlanex.suarapikatayamhutan.Audio274990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                filter.addAction("com.evlanex.suarapikatayamhutan.Audio274990.PlaylistManager.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                this.playlistManagerReceiver = new PlaylistManagerReceiver();
                if (this.playlistManagerReceiver != null) {
                    registerReceiver(this.playlistManagerReceiver, filter);
                }
            }
            // Shows what is known so far; before the service connects the bar stays disabled until
            // onServiceConnected refreshes it.
            updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the player and unregisters the receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (this.playlistExpandable && !Audio274990_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Both flags are reset so the next onStart binds again. A bind whose connection has not
        // arrived yet is undone too.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
            if (this.setRingtoneReceiver != null) {
                unregisterReceiver(this.setRingtoneReceiver);
                this.setRingtoneReceiver = null;
            }
            if (this.playlistManagerReceiver != null) {
                unregisterReceiver(this.playlistManagerReceiver);
                this.playlistManagerReceiver = null;
            }

            // Cached views are dropped so the next start looks them up again.
            this.trackTitleView = null;
            this.seekBar = null;
        // Any refresh progress is collapsed while the screen is hidden.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies the layout the base class installs.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. A new list with the key,
     * automatic expansion, stored modes and owner is handed to the manager through
     * setCurrentPlaylist before the service starts, with the array ids, file name and a save-after
     * flag as extras. The result comes back as PLAYLIST_EXPANDED or ERROR, and progress is shown
     * meanwhile.
     */
    private void expandPlaylist()
    {
        Intent svc = new Intent(
                "com.evlanex.suarapikatayamhutan.Audio274990.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio274990_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = CACHE_KEY;
        expander.expandType = Playlist.ExpandType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio274990_PlaylistManager.setCurrentPlaylist(expander.build());
        svc.putExtra(
                "com.evlanex.suarapikatayamhutan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio274990_track_files);
        svc.putExtra(
                "com.evlanex.suarapikatayamhutan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio274990_track_titles);
        svc.putExtra(
                "com.evlanex.suarapikatayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio274990_track_descriptions);
        svc.putExtra(
                "com.evlanex.suarapikatayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio274990_track_types);
        svc.putExtra(
                "com.evlanex.suarapikatayamhutan.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        svc.putExtra(
                "com.evlanex.suarapikatayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(svc);
        showRefreshAction();
    }

    /**
     * Shows this.playlist in the list: the first call builds the adapter with this activity as
     * click listener and context menu creator, later calls swap the adapter's list. It then
     * scrolls to the row savePreferences stored and carries out a pending autoplay.
     */
    void refreshAdapter()
    {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(
                        this, this, this, this.playlist,
                        R.layout.audio_list_row_audio274990);
                this.recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.updatePlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int lastIndex = prefs.getInt(LAST_LIST_INDEX_PREFERENCE, 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(lastIndex);
                }
            }

            if (this.pendingAutoplay) {
                // This return leaves pendingAutoplay set, so onServiceConnected can carry it out
                // once the service is bound.
                if ((this.playlist == null) || (this.audioService == null)) {
                    return;
                }
                boolean matching =
                        this.playlist.matches(this.audioService.getPlaylist());
                // Autoplay starts the first track only when the player is stopped, or paused on a
                // different list; a player busy with this list is left alone.
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !matching)) {
                    playTrackAt(0);
                }
                this.pendingAutoplay = false;
            }
        }
    }


    // Brings the cache entries of the playlist in line with the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Background task that brings each cached entry of the activity's list in line with the
         * player: stale downloaded flags are cleared, queued items are downloaded when
         * auto-download is on, and play statuses follow the track the service is on. It reads and
         * writes the activity's fields from the worker thread and returns whether anything
         * changed, so onPostExecute can redraw. This field must be set before execute.
         */
        Audio274990 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // Nothing is done without both a list and a bound cache service.
            if ((this.activity.playlist != null) &&
                    (this.activity.cacheService != null)) {
                boolean keepFiles = NetworkUtils.isKeepCacheEnabled();
                boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean matching =
                            this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // the play-status block below is skipped because matching is false.
                    AudioItem currentItem =
                            matching ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.get(i);
                        if (item != null) {
                            String key = item.url;
                            boolean current = item.matches(currentItem);

                            if (this.activity.cacheService.contains(key)) {
                                CacheItem cacheItem =
                                        this.activity.cacheService.getItem(key);
                                // A downloaded flag is cleared unless keeping files is on and the
                                // file is still at its cache path. For example, with keepFiles
                                // false every downloaded flag is cleared; with keepFiles true only
                                // entries whose file has gone are.
                                if (cacheItem.downloaded &&
                                        !(keepFiles &&
                                                (this.activity.cacheService != null) &&
                                                (key != null) &&
                                                (key.length() > 0) &&
                                                new File(this.activity.cacheService.getPath(key)).exists())) {
                                    this.activity.cacheService.setDownloaded(key, false);
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued entries are downloaded only when auto-download is on and
                                // the item is downloadable and not live; otherwise an entry still
                                // marked playing or streaming is set to STOPPED unless it is the
                                // service's current track in this list.
                                if (autoDownload &&
                                        (status == CacheItem.Status.QUEUED)) {
                                    if (item.isDownloadable() &&
                                            !item.source.isLive()) {
                                        this.activity.cacheService.download(item.url, false, false);
                                    }
                                } else if (((status == CacheItem.Status.PLAYING) ||
                                        (status == CacheItem.Status.STREAMING)) &&
                                        (!matching || !current)) {
                                    this.activity.cacheService.setStatus(key, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; other player states leave its status as it
                            // is.
                            if (matching && current) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(key, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setStatus(key, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(key, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.get(i);
                        if (item != null) {
                            String key = item.url;
                            if (this.activity.cacheService.contains(key)) {
                                CacheItem cacheItem =
                                        this.activity.cacheService.getItem(key);
                                if (cacheItem.downloaded &&
                                        !(keepFiles &&
                                                (this.activity.cacheService != null) &&
                                                (key != null) &&
                                                (key.length() > 0) &&
                                                new File(this.activity.cacheService.getPath(key)).exists())) {
                                    this.activity.cacheService.setDownloaded(key, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }


        @Override
        protected final void onCancelled()
        {
        }

        /**
         * A cancelled run or one that changed nothing leaves the rows as they are. The result is
         * the boxed boolean from doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter =
                        this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist()
    {
        // Asks the manager to write this.playlist to PLAYLIST_FILENAME.
        Intent svc = new Intent(
                "com.evlanex.suarapikatayamhutan.Audio274990.PlaylistManager.action.SAVE",
                null, this, Audio274990_PlaylistManager.class);
        svc.putExtra(
                "com.evlanex.suarapikatayamhutan.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // setCurrentPlaylist runs before startService, so the manager finds the list when it
        // handles SAVE.
        Audio274990_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(svc);
    }

    // Hands the playlist to the player, keeping the playing track selected
    private void mergePlaylist(Playlist playlist)
    {
        // Callers assign this.playlist before calling, so the sameAs test below compares the
        // service's old list with the new one. When they differ and do not match, the service
        // keeps its old list and nothing is handed over. Otherwise the new list's current index
        // points at the service's current track: the old index if it still names that track, else
        // a search by item and then by URL. The player state is copied across.
        if ((this.audioService != null) && (playlist != null)) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.reset();
                if (!oldPlaylist.sameAs(this.playlist)) {
                    if (!oldPlaylist.matches(playlist)) {
                        return;
                    }
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if ((currentIndex == -1) ||
                            !AudioItem.itemsMatch(oldPlaylist.get(currentIndex), this.audioService.getCurrentItem())) {
                        int index = -1;
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUrl(currentItem.url);
                            }
                        }
                        currentIndex = index;
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrent(currentIndex);
                    }
                }
                playlist.playerState = this.audioService.getState();
            }
            // The new list also goes to the service when it had no list before.
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Fills the info fields for a stream. With no info, or info that is the ShoutcastInfo.empty()
     * object by reference, the title is the item's title and the stream block is empty. Otherwise
     * a non-empty server description follows the title after a blank line, and the stream block
     * lists status, listeners, peak, maximum and bitrate on separate lines. Artist, album and year
     * are cleared in both cases.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        if ((info == null) || (info == ShoutcastInfo.empty())) {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getDescription().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator +
                        lineSeparator + info.getDescription();
            } else {
                this.trackInfoTitle = item.title;
            }
            // online 0 gives the offline text and any other value the online text; the current
            // listeners line takes both the current and the unique count.
            this.trackInfoShoutcast =
                    ((info.online != 0)
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                            + lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners)
                            + lineSeparator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + lineSeparator +
                            getString(R.string.metadata_max_listeners, info.maxListeners)
                            + lineSeparator +
                            getString(R.string.metadata_bitrate, info.bitrate);
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Reacts to the player's broadcasts, but only while the service plays this activity's list;
     * all others are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.evlanex.suarapikatayamhutan.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.evlanex.suarapikatayamhutan.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state extra must hold an AudioService.State name, since valueOf throws on
                // anything else.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Playing refreshes the bar, shows pause and stops the blink with the time
                    // left visible.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if ((blinkRunner != null) && (timeCurrentView != null)) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped resets the bar and time, shows play and blanks the title unless it
                    // already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkRunner != null) && (timeCurrentView != null)) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) &&
                                !statusText.equals(Audio274990.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows play and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                    // Preparing shows the new title, the pause button and a reset bar and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkRunner != null) && (timeCurrentView != null)) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so they reflect the new player state.
                RecyclerView.Adapter adapter =
                        Audio274990.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }


            } else if ("com.evlanex.suarapikatayamhutan.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates only once the bar has been found; the position extra defaults to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evlanex.suarapikatayamhutan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }


            } else if ("com.evlanex.suarapikatayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                        intent.getStringExtra("com.evlanex.suarapikatayamhutan.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty one is blanked while the player is
                // stopped, unless the title already reads no_track.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.State.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(Audio274990.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio274990.this.getString(R.string.no_track);
                }
                setTrackTitle(text);


            } else if ("com.evlanex.suarapikatayamhutan.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update


            } else if ("com.evlanex.suarapikatayamhutan.broadcast.ERROR".equals(action)) {
                // Error messages replace the title.
                String errorMessage = intent.getStringExtra("com.evlanex.suarapikatayamhutan.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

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
            if ("com.evlanex.suarapikatayamhutan.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.evlanex.suarapikatayamhutan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's list with
     * the stored modes, merge it into the player and redraw; LOADED also saves it back, refreshes
     * the bar and resumes blinking for a paused player. NOT_LOADED starts an expansion, and
     * EXPANDED or an ERROR_EXPANDING status ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.evlanex.suarapikatayamhutan.Audio274990.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the activity's previous list before it is replaced: true when
                // the service has no list or its list matches.
                boolean matching =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // A null list from the manager leaves everything as it was.
                Playlist loadedPlaylist = Audio274990_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // The service takes the new list again when it was playing the old one.
                    if (matching) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) &&
                            isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.State.Paused)) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            } else if ("com.evlanex.suarapikatayamhutan.Audio274990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is built afresh from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.evlanex.suarapikatayamhutan.Audio274990.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matching =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio274990_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (matching) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.evlanex.suarapikatayamhutan.Audio274990.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evlanex.suarapikatayamhutan.Audio274990.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect; the status extra must be a PlaylistStatus
                // name.
                String statusValue =
                        intent.getStringExtra(
                                "com.evlanex.suarapikatayamhutan.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(statusValue);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved list if it is no older than maxAgeMillis. The answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent svc = new Intent(
                "com.evlanex.suarapikatayamhutan.Audio274990.PlaylistManager.action.LOAD",
                null, this, Audio274990_PlaylistManager.class);
        svc.putExtra(
                "com.evlanex.suarapikatayamhutan.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // maxAgeMillis is a long here, so the manager must read MAX_AGE_MILLISECS as a long extra.
        svc.putExtra(
                "com.evlanex.suarapikatayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(svc);
    }

    /**
     * Shows progress by expanding the refresh item's action view. Before the menu exists the
     * request is remembered in progressWhenReady and applied by onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view when the item exists and drops any remembered request.
     */
    void hideRefreshAction()
    {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Created with the no-argument constructor on the thread that builds the activity, so posted
     * runnables run on that thread's looper, the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips blinkOn and shows or hides the elapsed time, making it blink while paused;
     * before timeCurrentView is found a tick does nothing.
     */
    private BlinkController blinkRunner = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private boolean blinkOn = false;

    /**
     * Polls the service once a second while it plays, moving the bar and the elapsed time; a
     * position of -1 shows 0:00. It reposts itself through the seek bar only while playing, so the
     * polling ends when playback stops.
     */
    private Runnable progressRunner = new Runnable()
    {
        @Override
        public final void run()
        {
            if ((audioService == null) || (seekBar == null)) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setTimeCurrent(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setTimeCurrent("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunner, 1000);
            }
        }
    };

    /**
     * Single Toast reused by showToast.
     */
    private Toast toast = null;

    /**
     * Pause is shown only when playing is true and the service plays this list; in every other
     * case play is shown.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean pausePlaying = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (pausePlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (pausePlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the bar up again and enables it only while the service plays this list. It then sets
     * the range to the track duration, shows the title if the title view was dropped, shows
     * position and total time, starts polling while playing and installs the drag listener. A
     * position or duration of -1 shows 0:00.
     */
    private void updateSeekBar()
    {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((this.audioService == null) ||
                    !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getTrackTitle());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunner, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays this list; once a service
                // is known, the time text follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // The buttons follow the service's playing state.
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }
}
