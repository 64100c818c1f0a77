/*
 * Keeps at most one MediaPlayer in player. playTrack releases the old one and builds a new one for
 * each track, and each listener acts only while its player is still the one in that field, so
 * callbacks from a released player are dropped. state goes Stopped, Preparing, Playing, Paused and
 * back to Stopped, and it only ever changes through setState, which copies it into the current
 * playlist's playerState and broadcasts it. The Playlist owns the current index and the rules for
 * moving it, and after every move the service reads getCurrentIndex back and loads that track.
 */
package com.evlanex.suarapikatayamhutan;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist that a screen hands over, one track at a time, with a MediaPlayer. Screens
 * bind to it for its state and drive it with start intents (play, pause, stop, previous, next).
 * Every change is broadcast, with Intent.CATEGORY_DEFAULT, so the screens can follow it. When a
 * track ends, the next one is chosen by the playlist's repeat and shuffle modes.
 */
public class AudioService extends Service {

    /**
     * Preparing lasts from prepareAsync until onPrepared; in Stopped and Preparing, getPosition
     * and getDuration answer -1.
     */
    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String PREFIX = "com.evlanex.suarapikatayamhutan";

    /**
     * Start-intent actions matched in onStartCommand; the getters below hand the same strings to
     * bound screens.
     */
    static final String ACTION_PLAY = PREFIX + ".audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + ".audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + ".audio.action.STOP";
    static final String ACTION_PREV = PREFIX + ".audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + ".audio.action.NEXT";

    /**
     * Read only by PLAY; when absent, startIndex is used.
     */
    static final String EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX";

    /**
     * Broadcast actions; TRACK_CHANGED carries no extras, POSITION_CHANGED carries the requested
     * seek target and ERROR carries a message.
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + ".broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + ".broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + ".broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

    /**
     * EXTRA_STATE holds the enum's name, e.g. "Paused", which a receiver can turn back into a
     * State with State.valueOf.
     */
    static final String EXTRA_STATE = PREFIX + ".extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + ".extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + ".extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + ".extra.ERROR_MESSAGE";

    /**
     * The index that PLAY starts when its intent has no TRACK_INDEX, and that autoplay starts.
     */
    public int startIndex = 0;

    /**
     * Read only by setPlaylist and never reset there, so every later setPlaylist also autoplays.
     */
    private boolean autoplay = false;
    /**
     * May be null, and then PLAY, PREV, NEXT and autoplay do nothing.
     */
    private Playlist playlist;
    private State state = State.Stopped;
    /**
     * Null while stopped, after a release, or when a source failed to open.
     */
    private MediaPlayer player;
    /** The item loaded into the player last; it stays after a stop. */
    private AudioItem currentItem;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this same service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and falls through to the return.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // For example, with startIndex set to 2, a PLAY with no TRACK_INDEX plays index 2.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, this.startIndex));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // At the first track with repeat OFF the list stays where it is, and so does the player.
            if (this.playlist != null) {
                // The index before and after previous() is compared so the player is only reloaded
                // when the list really moved.
                int index = this.playlist.getCurrentIndex();
                this.playlist.previous();
                if (this.playlist.getCurrentIndex() != index) {
                    playTrack(this.playlist.getCurrentIndex());
                }
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When advance answers false, the current player is left untouched.
            if ((this.playlist != null) && this.playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(this.playlist.getCurrentIndex());
            }
        }
        // If the process is killed, the system does not recreate the service, so playback is not
        // restored.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the native player so a destroyed service leaves none behind.
        releasePlayer();
        super.onDestroy();
    }

    /**
     * These give bound screens the action strings to put in their start intents.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * When true, the next setPlaylist starts playing the list at startIndex.
     */
    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * Takes the playlist that PLAY, PREV, NEXT and the end of a track work on. The track in the
     * player keeps playing; the list given takes over the player state.
     */
    public void setPlaylist(Playlist playlist) {
        // Marks the list being replaced as Stopped so anything still holding it stops showing it
        // as playing.
        if ((this.playlist != null) && (this.playlist != playlist)) {
            this.playlist.playerState = State.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = this.state;
            if (this.autoplay) {
                // If startIndex is not valid for the new list, playTrack returns and nothing
                // starts.
                playTrack(this.startIndex);
            }
        }
    }

    public State getState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == State.Playing;
    }

    public boolean isPaused() {
        return this.state == State.Paused;
    }

    public boolean isStopped() {
        return this.state == State.Stopped;
    }

    /**
     * true while the current item is a live stream.
     */
    public boolean isStreaming() {
        // An item with no source counts as not streaming.
        return (this.currentItem != null) && (this.currentItem.source != null)
                && this.currentItem.source.isLive();
    }

    /**
     * true while a track is loaded in the player (preparing, playing or paused).
     */
    public boolean hasTrack() {
        return (this.player != null) && (this.currentItem != null);
    }

    public String getTrackTitle() {
        // With no item, the title falls back to the no_track string resource.
        return (this.currentItem != null) ? this.currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    /**
     * The position in ms, or -1 when no prepared track is in the player.
     */
    public int getPosition() {
        // Preparing is excluded, so the player is only queried after onPrepared.
        return isPrepared() ? this.player.getCurrentPosition() : -1;
    }

    /**
     * The duration in ms, or -1 when unknown.
     */
    public int getDuration() {
        return isPrepared() ? this.player.getDuration() : -1;
    }

    /**
     * Moves the prepared track to the position in ms and broadcasts the new position.
     */
    public void seekTo(int ms) {
        if (isPrepared()) {
            // The broadcast carries the requested ms, not a position read back from the player.
            this.player.seekTo(ms);
            Intent broadcast = newBroadcast(BROADCAST_POSITION_CHANGED);
            broadcast.putExtra(EXTRA_SEEK_POSITION, ms);
            sendBroadcast(broadcast);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, OFF is reported and setRepeatMode below is silently ignored.
        return (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, SEQUENTIAL is reported; the shuffle mode is only read here, never set.
        return (this.playlist != null) ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private boolean isPrepared() {
        return (this.player != null) && ((this.state == State.Playing) || (this.state == State.Paused));
    }

    /**
     * Resumes a paused track when the index holds the same item, otherwise starts the index.
     */
    private void play(int index) {
        if ((this.playlist == null) || !this.playlist.isValidIndex(index)) {
            return;
        }
        // Resumes from the paused position when the item at the index matches the loaded one; for
        // example, paused on index 3, PLAY 3 resumes, while PLAY 4 loads a new player from the
        // start.
        if ((this.state == State.Paused) && (this.player != null)
                && AudioItem.itemsMatch(this.playlist.get(index), this.currentItem)) {
            // If the same item sits at another index, the list's current index moves to it before
            // resuming.
            this.playlist.setCurrent(index);
            this.player.start();
            setState(State.Playing);
        } else {
            playTrack(index);
        }
    }

    private void pause() {
        // A pause while Preparing, Stopped or already Paused does nothing.
        if ((this.state == State.Playing) && (this.player != null)) {
            this.player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        // currentItem is kept, so getTrackTitle still shows the last track after a stop.
        releasePlayer();
        setState(State.Stopped);
        stopSelf();
    }

    /**
     * Loads the track at the index into a new player and prepares it; it starts once prepared.
     * A source that cannot be opened is reported with an ERROR broadcast and leaves the player
     * stopped.
     */
    private void playTrack(int index) {
        if ((this.playlist == null) || !this.playlist.isValidIndex(index)) {
            return;
        }
        // The old player goes first so only one player ever exists.
        releasePlayer();
        this.playlist.setCurrent(index);
        AudioItem item = this.playlist.get(index);
        this.currentItem = item;
        // TRACK_CHANGED goes out before the source is opened, so it is sent even when opening then
        // fails.
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));

        MediaPlayer mp = new MediaPlayer();
        try {
            setDataSource(mp, item);
        } catch (IOException | RuntimeException e) {
            // player is already null from releasePlayer, so the failure leaves Stopped with no
            // player.
            mp.release();
            setState(State.Stopped);
            Intent broadcast = newBroadcast(BROADCAST_ERROR);
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, "Unable to play " + item.title + ": " + e.getMessage());
            sendBroadcast(broadcast);
            return;
        }
        // Assigned before the listeners are set because each of them compares its player with this
        // field.
        this.player = mp;
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer preparedPlayer) {
                // The identity check drops a prepare from a player that a later playTrack already
                // replaced.
                if (preparedPlayer == player) {
                    // Playing is broadcast just before start is called on the prepared player.
                    setState(State.Playing);
                    preparedPlayer.start();
                }
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer completedPlayer) {
                if (completedPlayer == player) {
                    onTrackCompleted();
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer failedPlayer, int what, int extra) {
                if (failedPlayer == player) {
                    // currentItem is the item loaded with this player, so its title names the
                    // track that failed.
                    releasePlayer();
                    setState(State.Stopped);
                    Intent broadcast = newBroadcast(BROADCAST_ERROR);
                    broadcast.putExtra(EXTRA_ERROR_MESSAGE,
                            "Unable to play " + currentItem.title + " (error " + what + ", " + extra + ")");
                    sendBroadcast(broadcast);
                }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // onCompletion for it.
                return true;
            }
        });
        // Order of broadcasts: STATE_CHANGED with Preparing, then NOW_PLAYING_TEXT_CHANGED with
        // the title; prepareAsync returns at once and onPrepared follows later.
        setState(State.Preparing);
        Intent broadcast = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, item.title);
        sendBroadcast(broadcast);
        mp.prepareAsync();
    }

    /**
     * Assets open from the playlist folder, files by path, URLs and live streams by Uri.
     */
    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        switch (item.source) {
            case ASSET:
                String folder = this.playlist.folder;
                // For example, folder "sounds" and url "a.mp3" give "sounds/a.mp3"; a null or
                // empty folder gives "a.mp3".
                String path = ((folder == null) || folder.isEmpty()) ? item.url : folder + "/" + item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    // The offset and length select the asset's bytes inside the descriptor, which
                    // may cover more than this one asset.
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closed in finally so the descriptor is released even when setDataSource
                    // throws.
                    afd.close();
                }
                break;
            case FILE:
                mp.setDataSource(item.url);
                break;
            default:
                // Every other source, such as URLs and live streams, is parsed as a Uri.
                mp.setDataSource(this, Uri.parse(item.url));
                break;
        }
    }

    /**
     * The track ended: the playlist picks the next one by its repeat and shuffle modes, and the
     * player stops when there is none.
     */
    private void onTrackCompleted() {
        // Shares advance with NEXT but passes COMPLETED, so the playlist can apply its
        // end-of-track rules.
        if ((this.playlist != null) && this.playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(this.playlist.getCurrentIndex());
        } else {
            releasePlayer();
            setState(State.Stopped);
        }
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            // Nulled so hasTrack and isPrepared report no track afterwards.
            this.player = null;
        }
    }

    private void setState(State state) {
        this.state = state;
        if (this.playlist != null) {
            // Keeps the playlist's copy of the state equal to this.state.
            this.playlist.playerState = state;
        }
        Intent broadcast = newBroadcast(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, state.name());
        sendBroadcast(broadcast);
    }

    private Intent newBroadcast(String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The package limits delivery to receivers inside this app.
        broadcast.setPackage(getPackageName());
        return broadcast;
    }
}
