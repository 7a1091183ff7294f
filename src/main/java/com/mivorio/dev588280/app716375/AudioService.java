/*
 * Holds one MediaPlayer at a time and drives it through a small state machine: prepare loads a
 * track and enters Preparing, onPrepared starts it as Playing, pause moves to Paused, and stop, a
 * failed load or a player error end in Stopped. Commands arrive as started intents in
 * onStartCommand, while a bound client hands over the Playlist and calls the getters, seekTo and
 * setPlaylist directly; PLAY without a playlist only broadcasts an error. Every state change goes
 * through setState, which mirrors it into the playlist and broadcasts it with the current item, so
 * the screen can follow without polling.
 */
package com.mivorio.dev588280.app716375;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: asset tracks from the app's assets under the playlist's
 * folder, other tracks streamed from their uri. Commands come as intents (the get*Action()
 * actions); every change is broadcast in the DEFAULT category for the screen to follow.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Broadcast by name, so the names must not change. */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PREFIX = "com.mivorio.dev588280.app716375.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** Where the next prepared track starts, in milliseconds. */
    public int resumePosition;

    /**
     * null whenever nothing is loaded; prepare makes a fresh instance per track and releasePlayer
     * frees the previous one first.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    /**
     * Kept after stop or failure; getNowPlayingText checks the state before using it, and fail
     * uses it to name the track.
     */
    private AudioItem currentItem;
    /**
     * True for tracks played from a uri rather than from assets; isStreaming also needs a state
     * other than Stopped.
     */
    private boolean streaming;
    /** When set, a playlist handed over while nothing plays starts at its current track. */
    private boolean autoPlay;
    /**
     * The last EXTRA_PLAYER_TYPE received, kept when a command omits it and echoed in every state
     * broadcast.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Read before the action is dispatched, so the state broadcasts that this command
            // causes already carry the new type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Without an index the value is -1, which play treats as invalid and replaces.
            if (ACTION_PLAY.equals(action))
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            else if (ACTION_PAUSE.equals(action))
                pause();
            else if (ACTION_STOP.equals(action))
                stop();
            else if (ACTION_PREVIOUS.equals(action)) {
                // A track is loaded only when the list actually moved; otherwise playback
                // continues as it was.
                if (playlist != null && playlist.previous())
                    prepare(playlist.getCurrentItem());
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
                    prepare(playlist.getCurrentItem());
            }
        }
        // If the process is killed, the service is not restarted for this command; the null check
        // above covers a null intent in any case.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /**
     * These getters let clients build command intents without access to the private action
     * constants.
     */
    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded in the player: it plays or is paused. */
    boolean isPrepared() {
        // Preparing is excluded, so getDuration, getCurrentPosition and seekTo never ask the
        // player before it is prepared.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Handing over a list never interrupts the current track; it starts one only when autoPlay
        // is set, nothing is loaded and the list has a current item.
        if (autoPlay && state == PlaybackState.Stopped && playlist != null && playlist.getCurrentItem() != null)
            prepare(playlist.getCurrentItem());
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title (its file name when it has none), or the no_track text. */
    String getNowPlayingText() {
        // Stopped wins over a leftover currentItem, so after stop or failure the text is no_track.
        if (currentItem == null || state == PlaybackState.Stopped)
            return getString(R.string.no_track);
        if (currentItem.title != null && currentItem.title.length() > 0)
            return currentItem.title;
        return AudioItem.getFileName(currentItem.uri);
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and getRepeatMode keeps reporting OFF.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    /** -1 while no track is loaded. */
    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** -1 while no track is loaded. */
    int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            sendBroadcast(intent);
        }
    }

    /**
     * Plays the track at the index; an invalid index takes the list's current track, or the
     * first one of the play order. The paused current track resumes where it was.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Example: PLAY without an index on a list whose current index is invalid falls through to
        // next(MANUAL), which picks the first track of the play order.
        if (!playlist.isValidIndex(index))
            index = playlist.getCurrentIndex();
        if (!playlist.isValidIndex(index) && playlist.next(Playlist.AdvanceReason.MANUAL))
            index = playlist.getCurrentIndex();
        AudioItem item = playlist.getItem(index);
        // Resuming needs the same index and an equal item, so a track that changed in the list
        // while paused is loaded afresh instead.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index) && AudioItem.isSame(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The list's current index moves before loading, so PREVIOUS, NEXT and completion advance
        // from this track.
        playlist.setCurrentIndex(index);
        prepare(item);
    }

    private void pause() {
        // Only a playing track pauses; PAUSE while Preparing is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // State first, so the now-playing text sent next already reads no_track.
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
    }

    /** Loads the track, which starts at resumePosition once prepared. */
    private void prepare(AudioItem item) {
        // Releasing first keeps a single player alive; currentItem is set before setState so the
        // Preparing broadcast carries the new track.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // AssetManager.openFd throws for compressed assets, which ends in fail().
                AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(playlist != null ? playlist.folder : null));
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closed in finally, whether or not setDataSource succeeded.
                    fd.close();
                }
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            setState(PlaybackState.Preparing);
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // resumePosition is not cleared here, so each later track also starts at it until a client
        // sets it to 0.
        if (resumePosition > 0)
            mp.seekTo(resumePosition);
        mp.start();
        setState(PlaybackState.Playing);
        // Order: state first, then the now-playing text, then the track change.
        broadcastNowPlayingText();
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
    }

    /** The list moves on by its repeat mode and play order, or playback stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // next(COMPLETED) applies the repeat mode and play order; false means the list has ended,
        // and playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED))
            prepare(playlist.getCurrentItem());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance the list.
        return true;
    }

    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Example: an item titled "" with the uri ".../b.mp3" is reported as "b.mp3"; with no item
        // the name is empty.
        String title = currentItem != null && currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : AudioItem.getFileName(currentItem != null ? currentItem.uri : null);
        broadcastError(getString(R.string.error_playing_track, title));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist carries the state too, so whoever holds the list can read it without the
        // service.
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // currentItem may be null before the first track; the state broadcast carries it anyway.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // A broadcast with a category matches only receivers whose filter lists that category, so
        // receivers of these broadcasts must declare DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
