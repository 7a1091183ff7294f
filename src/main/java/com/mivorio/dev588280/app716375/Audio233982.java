/*
 * Drives a screen that lists audio tracks and plays them through a bound AudioService, while a
 * bound AudioCacheService handles downloads and per-track cache records. The playlist is built
 * directly from four parallel resource arrays. When Playlist.isExpandable says so, it is instead
 * loaded, expanded and saved by Audio233982_PlaylistManager, which answers through broadcasts
 * caught by PlaylistManagerReceiver. onStart binds both services and registers the receivers, and
 * onStop saves, cancels, unbinds and unregisters, so service state reaches this screen only
 * between those calls. Track-info lookups run as async tasks whose callbacks post their results
 * through handler into two managed dialogs. Shuffle and repeat modes live in shared preferences
 * and are copied onto both the local playlist and the service's playlist.
 */
package com.mivorio.dev588280.app716375;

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
import android.content.res.Resources;
import android.graphics.Bitmap;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for its own control buttons and as the adapter's track-click and
 * context-menu listener. All user input therefore arrives through onClick, onTrackClick,
 * onCreateTrackContextMenu, onContextItemSelected and the options-menu callbacks.
 */
public class Audio233982 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {

    /**
     * Ids for the managed dialogs. showDialog passes them to onCreateDialog once and to
     * onPrepareDialog on every showing. DIALOG_GET_TRACK_INFO is the progress dialog, and
     * preparing it starts the lookup. DIALOG_TRACK_INFO shows the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    private static boolean sDefaultFlag = true;

    /**
     * Shared by all instances. isParentReachable asks it about this activity with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Background colour of the music controls, taken from onToolbarSwatchReady when that callback
     * passes a colour other than -1.
     */
    private int swatchColor;
    /**
     * Last text given to setTitleText. It is saved and restored across recreation, and the
     * receivers compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Set by audioConnection.onServiceConnected and cleared in onDestroy. Each use is guarded by a
     * null check or by isPlayingCurrentPlaylist, which includes one.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * Set when the cache binding connects. Actions that need it either fall back to an intent sent
     * to AudioCacheService or skip the work while it is null.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The cache sync pass currently running, if any. onStop cancels it, and its loop checks
     * isCancelled on every track.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root view of the track-info dialog, inflated once in onCreateDialog. onPrepareDialog,
     * onSaveInstanceState and the image callbacks look up its children.
     */
    private View trackInfoView;
    /**
     * Glide target of the dialog image. It is kept so recycleTrackInfoImage can clear the pending
     * or finished load.
     */
    private Target<Bitmap> trackInfoImageTarget;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is read back in
     * onSaveInstanceState while the dialog shows, reapplied by a posted scrollTo after recreation,
     * and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog. onPrepareDialog shows each non-empty value under its heading and
     * hides the heading, divider line and text of any empty or null one. The title falls back to
     * track_has_no_title instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is set before DIALOG_GET_TRACK_INFO is shown and
     * parcelled in onSaveInstanceState, so a recreated activity restarts the lookup when the
     * dialog is prepared again. It is cleared when the lookup finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task. Cancelling the progress dialog and onDestroy cancel it; the result
     * callbacks and showTrackInfo clear it.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * A live stream whose uri equals this value skips the network lookup and is shown with empty
     * ShoutcastInfo at once. It survives recreation under the key LastBad7Html.
     */
    volatile String lastFailedHtml;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop. Together with
     * serviceBinding it decides whether onStart binds and whether onStop unbinds.
     */
    private boolean serviceBound;
    /**
     * Chooses how the playlist is obtained. When true, the playlist manager loads or expands it,
     * onStop saves it and onRestart reloads it. When false, onCreate builds it straight from the
     * resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 and then clears the
     * flag. onCreate resets it to false.
     */
    private boolean pendingRefresh;

    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null when the menu was built without it. showRefreshAction puts a
     * spinning ProgressBar into it as its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that showRefreshAction ran before the menu existed. onCreateOptionsMenu then shows
     * the spinner. It is saved under StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * saved under NeedRefreshAction.
     */
    private boolean refreshActionPending;
    /**
     * True while the info dialog is up. The OK button and cancel clear it. It is saved, so after
     * recreation onPrepareDialog only refills the dialog when this is still true.
     */
    boolean showingTrackInfo;

    /**
     * Index of this class in R.array.activity_000_classes, or -1 when it is not listed. Share text
     * that ends up empty falls back to ActivityNames.getTitle for this index.
     */
    int activityIndex = -1;

    /**
     * The list the screen shows. It is replaced by the manager's list on load or expand
     * broadcasts, and by the service's own instance on connection when isSameAs matches, so both
     * can share one object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStore cacheSession;

    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;

    /**
     * The set-sound request held while permission screens are shown. The code is the context-menu
     * group (1 ringtone, 2 notification, 3 alarm) and the id is the track position. -1 in either
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackId = -1;

    /**
     * Player mode re-read from PodcastPreferences on every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * Created once and reused, so a new status message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Tints for the controls. applyThemeColors replaces both from the toolbar theme or the swatch.
     * Primary marks active elements; secondary marks shuffle and repeat when they are off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private boolean cacheBound = false;
    /** True from the cache's bindService until onStop, like serviceBinding. */
    private boolean cacheBinding = false;
    /**
     * The audio service's counterpart of cacheBinding. It keeps onStart from binding twice while a
     * connection is still pending.
     */
    private boolean serviceBinding = false;

    /**
     * Gate the matching entries added by onCreateTrackContextMenu and the handlers in
     * onContextItemSelected. With these initial values, only the share entry appears.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Flipped on every blink tick; decides whether the next tick shows or hides the current-time
     * text.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks run
     * on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
     * Whether access was granted is re-read with canWriteSettings rather than taken from
     * resultCode. If granted and a request is pending, the flow moves on to the storage-permission
     * step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackId != -1))
                        ensureStoragePermission(pendingRequestCode, pendingTrackId);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. A null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();

        // Play hands the local playlist to the service and starts it at the playlist's current
        // index, or 0 without a playlist, with PLAYER_TYPE 0. Zeroing resumePosition starts the
        // track from its beginning. Nothing happens before the service is bound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startTrack = 0;
                if (playlist != null) {
                    startTrack = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.mivorio.dev588280.app716375.extra.TRACK_INDEX", startTrack);
                playIntent.putExtra("com.mivorio.dev588280.app716375.extra.PLAYER_TYPE", 0);

                startService(playIntent);

                Audio233982.getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop are sent to the service as intents for its own actions. They need a
            // bound service to know the action names.
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // When the service plays this list, the service moves back a track. Otherwise only the
            // local index moves, and the whole list is redrawn so the highlighted row follows.
            // Without a playlist a toast explains why nothing changed.
            if (isPlayingCurrentPlaylist())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            // Mirrors the previous button. Playlist.next is told the move was MANUAL.
            if (isPlayingCurrentPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles based on the stored preference rather than the playlist field: SEQUENTIAL
            // becomes SHUFFLE, and any other stored mode becomes SEQUENTIAL.
            Playlist.ShuffleMode oldMode = loadShuffleMode();
            if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the new
            // mode.
            Playlist.RepeatMode oldMode = loadRepeatMode();
            switch (oldMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Context items carry the track position as their item id and the action as their group id,
     * matching what onCreateTrackContextMenu adds. Id -1 and unknown groups go to the superclass.
     * Returns true for every known group, even when its action is disabled or skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = true;

        final int position = item.getItemId();
        if (position == -1) {
            handled = super.onContextItemSelected(item);
        } else
            switch (item.getGroupId()) {
                // Groups 1 to 3 need WRITE_SETTINGS from Android M on and then storage permission.
                // Without settings access, the system page is opened first and onActivityResult
                // resumes the flow. The group id is the request code that later chooses
                // TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
                case 1:
                    // Set ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    // Set notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    // Set alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Shares the chosen track's title, extras and web address as plain text, falling
                // back to the screen title. A missing playlist or item shows a toast and no share
                // sheet.
                case 4:
                    // Share selected item
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                // Only records the item and shows the progress dialog. onPrepareDialog starts the
                // actual lookup for pendingTrackItem, so the lookup also restarts when the dialog
                // is reshown after recreation.
                case 6:
                    // Get track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.sourceType.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(Audio233982.DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                // Downloads the track with autoplay on. The call goes through the bound cache
                // service, or through a DOWNLOAD intent carrying the same uri and AUTOPLAY true
                // while unbound. Live streams and items that are not downloadable are left alone.
                case 11:
                    // Start streaming while downloading
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.sourceType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev588280.app716375.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev588280.app716375.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev588280.app716375.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                Audio233982.getEventKey();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // Same as the previous group with autoplay off, so the file is only fetched.
                case 12:
                    // Download full file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.sourceType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev588280.app716375.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev588280.app716375.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev588280.app716375.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Needs both the playlist and the bound cache service. A CANCEL intent goes to
                // FileDownloader, through the service's context, only while the track's cache
                // status is DOWNLOADING.
                case 13:
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            AudioCacheService service = cacheService;
                            String uri = audioItem.uri;
                            if (service.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheStatus status = service.cache.getStatus(uri);
                                if (status != CacheItem.CacheStatus.QUEUED && status == CacheItem.CacheStatus.DOWNLOADING) {
                                    Intent intent = new Intent("com.mivorio.dev588280.app716375.FileDownloader.action.CANCEL",
                                            null, service.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.mivorio.dev588280.app716375.extra.FROM_URI", uri);
                                    service.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Playing a track and playing its downloaded copy both go through playTrackAt. The
                // service decides which source it uses.
                case 14:
                    // Start streaming immediately
                    playTrackAt(position);
                    Audio233982.getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    // Play a downloaded file
                    playTrackAt(position);
                    Audio233982.getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Acts only when the service plays this list and the chosen row is its current
                // track. Turning autoplay off and zeroing resumePosition come before the pause
                // intent.
                case 16:
                    // Pause current track
                    if (audioService != null) {
                        if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.resumePosition = 0;
                                audioService.setAutoPlay(false);

                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                case 17:
                    // Stop current track
                    if (audioService != null) {
                        if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.resumePosition = 0;
                                audioService.setAutoPlay(false);

                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                // For the track the service is on, playback seeks to 0 and the stored progress is
                // zeroed. For any other track only the stored progress under its item key is
                // zeroed, which needs the cache service. The list is redrawn only when one of
                // these happened.
                case 18:
                    // Restart track on next play
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean refresh = false;
                            if ((playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(position)) {
                                audioService.resumePosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getItemKey(position), 0);
                                }
                                refresh = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemKey(position), 0);
                                refresh = true;
                            }
                            if (refresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the track's cached copy through the bound service, or through a DELETE
                // intent while unbound.
                case 19:
                    // Delete track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev588280.app716375.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev588280.app716375.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }

        return handled;
    }

    /**
     * Builds the controls and list, works out activityIndex, restores saved state, then obtains
     * the playlist either from the manager or straight from the resource arrays. It ends by
     * applying the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio233982_activity_title);

        // The stub is replaced by the music_controls layout. NO_ID lets the inflated root keep the
        // id from its own layout, which onToolbarSwatchReady later looks up as a LinearLayout.
        ViewStub musicViewStub = findViewById(R.id.music_controls);
        if (musicViewStub != null) {
            musicViewStub.setLayoutResource(R.layout.music_controls);
            musicViewStub.setInflatedId(View.NO_ID);
            View inflated = musicViewStub.inflate();
            if (inflated == null)
                musicViewStub.setVisibility(View.GONE);
        }

        // Buttons are looked up only if not yet cached. The same fields are reused by
        // updatePlayPauseButtons.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if ((playButton != null))
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if ((pauseButton != null))
            pauseButton.setOnClickListener(this);

        ImageButton button = findViewById(R.id.prev);
        if ((button != null))
            button.setOnClickListener(this);
        button = findViewById(R.id.next);
        if ((button != null))
            button.setOnClickListener(this);
        button = findViewById(R.id.indicator_shuffle);
        if ((button != null))
            button.setOnClickListener(this);
        button = findViewById(R.id.indicator_repeat);
        if ((button != null))
            button.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);

        // improve performance if items dont change size
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find this activity's index in the list of activity classes
        if (activityIndex == -1) {
            String[] classNamesArray = getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            String baseName = this.getPackageName() + ".";
            int length = classNamesArray.length;
            int i = 0;
            while (true) {
                if (i < length) {
                    if (className.equals(baseName + classNamesArray[i])) {
                        break;
                    }
                    i++;
                } else {
                    i = -1;
                    break;
                }
            }
            activityIndex = i;
        }

        boolean restoredInfo = false;

        // Restore any state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastFailedHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoredInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Only a saved non-null title is reapplied, so a fresh start keeps whatever the layout
            // shows.
            if (statusText != null)
                setTitleText(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // While no manager load is running, expandable lists ask the manager to load the saved
        // JSON file. The maximum age is 0 when an info dialog is open or being fetched, and
        // otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day. The playlist then
        // arrives by broadcast.
        if (!Audio233982_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshActionPending = true;
                loadPlaylistFile(showingTrackInfo || restoredInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Build the playlist from the resource arrays
                Playlist.Builder plBuilder = new Playlist.Builder(this);
                // Uses the same key that expandPlaylist builds with. The shuffle and repeat modes
                // come from preferences, and the finished list goes straight to the adapter.
                plBuilder.key = "Audio233982/playlist_716375_588280_233982";
                plBuilder.source = Playlist.Builder.Source.ARRAYS;
                Resources res = getResources();
                plBuilder.setTracks(res.getStringArray(R.array.Audio233982_track_files), res.getStringArray(R.array.Audio233982_track_titles),
                        res.getStringArray(R.array.Audio233982_track_descriptions), res.getStringArray(R.array.Audio233982_track_types));
                plBuilder.type = Playlist.Type.AUTOMATIC;
                plBuilder.shuffleMode = loadShuffleMode();
                plBuilder.repeatMode = loadRepeatMode();
                plBuilder.ownerClassName = this.getClass().getName();
                playlist = plBuilder.build();

                refreshList();
            }
        } else {
            // A load is already running, so its broadcast will deliver the playlist. On a fresh
            // start the expandable flag is recomputed; after recreation the saved values stand.
            // The spinner is shown when the manager is still expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshActionPending = playlistExpandable;
            }
            boolean expanding = Audio233982_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        InterstitialController.setupContentAd(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds each dialog once. Managed dialogs are cached, so per-showing content belongs in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running lookup. removeDialog discards the cached dialog, so
                // the next lookup builds a fresh one. Nothing is done when no task is running.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }

                });
                return progress;
            case Audio233982.DIALOG_TRACK_INFO:
                // The layout is inflated once and kept in trackInfoView, which onPrepareDialog
                // fills on every showing.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag keeps a later recreation from reshowing the dialog
                        // with stale fields.
                        showingTrackInfo = false;
                    }

                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                return builder.create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is forced into the action bar or removed from the menu. The refresh item is kept only
     * while refreshActionPending; otherwise refreshItem is cleared so showRefreshAction defers. A
     * spinner deferred by showRefreshAction is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (refreshActionPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running lookup and drops the service reference. onSaveInstanceState has already
     * run by this point, so a lookup in progress is still carried over to the recreated activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Items handled here return true and skip the superclass. The shuffle and repeat radio items
     * report false after applying their mode, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // Saves scroll and playback state, then asks the manager to rebuild the list, with a
            // spinner shown until it reports back.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                Audio233982.getEventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Prefers the service's now-playing text while it has a prepared track, appending
                // a web address after a space. Otherwise it uses the local current track. An empty
                // result falls back to listening_to with the screen title.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.isWebUrl()) {
                        if (text.length() > 0)
                            text += " ";
                        text += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a local playlist; without one they are passed to the
                // superclass unhandled.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.goto_current_track:
                // While the service plays or pauses a track of our list, its row is scrolled into view.
                if (isPlayingCurrentPlaylist() && (audioService.isPlaying() || audioService.isPaused())
                        && (playlist.getCurrentIndex() != -1) && (layoutManager != null))
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position and player state whenever the screen leaves the foreground, so
     * refreshList can restore the scroll later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Runs every time a managed dialog is shown, including the automatic reshow after recreation.
     * TRACK_INFO is refilled from the fields. GET_TRACK_INFO starts the lookup for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == Audio233982.DIALOG_TRACK_INFO) {
            // Refills only while the flag says the dialog is meant to be visible and the view
            // exists.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        title.setText(trackInfoTitle);
                    else
                        title.setText(getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content; scrolling before layout would have nothing to scroll.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        } else if (id == Audio233982.DIALOG_GET_TRACK_INFO) {
            // Without a pending item, for example when a restored progress dialog outlived its
            // lookup, the dialog is removed through a posted runnable, which runs after this
            // prepare call returns.
            final AudioItem targetItem = pendingTrackItem;
            if (targetItem != null) {
                // A new lookup's dialog starts at the top, whichever path shows it.
                trackInfoScrollY = 0;
                // Live streams whose uri differs from lastFailedHtml get a ShoutcastInfoTask. A
                // null uri or a repeat of the failed one goes straight to showTrackInfo with empty
                // info.
                if (targetItem.sourceType.isLiveStream()) {
                    boolean newHtml = isNewHtml(targetItem.uri);
                    if (newHtml) {
                        pendingTrackItem = targetItem;
                        TrackInfoListener callback = new TrackInfoCallback(this, targetItem);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        pendingInfoTask = task;
                        task.execute(targetItem.uri);
                    } else {
                        showTrackInfo(targetItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = targetItem;
                    // Routes both outcomes of a file lookup back into the activity methods that
                    // clear the pending state first.
                    TrackMetadataListener callback = new TrackMetadataListener() {
                        @Override
                        public void onMetadata(TrackMetadata metadata) {
                            onTrackInfoLoaded(targetItem, metadata);
                        }

                        @Override
                        public void onMetadataFailed() {
                            onTrackInfoFailed();
                        }
                    };
                    // Bundled assets are read through a file descriptor from the asset path under
                    // the playlist folder. If the asset cannot be opened, the pending state is
                    // cleared and TrackInfoFallbackRunnable is posted instead.
                    if (targetItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        pendingInfoTask = task;
                        try {
                            task.execute(getAssets().openFd(targetItem.getAssetPath(playlist.folder)));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackRunnable(this, targetItem));
                            }
                        }
                    } else {
                        // Any other file is read from its uri.
                        UriTrackInfoTask task = new UriTrackInfoTask(callback);
                        pendingInfoTask = task;
                        task.execute(targetItem.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio items from the stored preferences, so the menu matches
     * the indicators. A repeat mode outside the three known ones checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                }
                item = submenu.findItem(checkedId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the set-sound requests; a grant runs setRingtone for the remembered track.
     * A denial does nothing. Other codes go to the superclass. The pending request is cleared for
     * every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: // Set Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Set notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Set alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackId = -1;
    }

    /**
     * For expandable lists, re-reads the manager's status. EXPANDED triggers a new expansion and
     * SAVED reloads the file if it is at most one day (86,400,000 ms) old. Other statuses leave
     * the list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        boolean refreshPlaylist = playlistExpandable;

        if (refreshPlaylist) {
            InterstitialController.onActivityRestart();
            PlaylistStatus plState = Audio233982_PlaylistManager.readStatus(this);
            if (plState == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (plState == PlaylistStatus.SAVED)
                loadPlaylistFile(24 * 60 * 60 * 1000);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read live from the dialog only while it shows; otherwise nothing is
     * written and the restore falls back to 0. The parcelled pendingTrackItem lets onPrepareDialog
     * restart an unfinished lookup.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastFailedHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services unless already bound or binding, then registers four
     * receivers. Each receiver is registered only while its field is null, so onStart without a
     * matching onStop does not register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The START intent with PLAYER_TYPE 0 binds with BIND_AUTO_CREATE, which creates the
            // service if it is not running. The connection arrives later in audioConnection.
            Intent audioServiceIntent = new Intent("com.mivorio.dev588280.app716375.audio.action.START",
                    null, this, AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev588280.app716375.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent("com.mivorio.dev588280.app716375.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio broadcasts are handled only while the service plays this list; see
        // AudioServiceReceiver.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev588280.app716375.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev588280.app716375.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev588280.app716375.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev588280.app716375.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev588280.app716375.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev588280.app716375.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.mivorio.dev588280.app716375.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev588280.app716375.Audio233982.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.mivorio.dev588280.app716375.Audio233982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev588280.app716375.Audio233982.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev588280.app716375.Audio233982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev588280.app716375.Audio233982.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, intentFilter);
        }

        // The cache service announces loaded files; the receiver starts the sync pass once this
        // screen's file is in.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev588280.app716375.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, intentFilter);
        }

        // The service may not be connected yet. The bar then stays disabled until
        // onServiceConnected calls syncSeekBar again.
        syncSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable lists are written back unless the manager is already saving. Stopping then
        // cancels the sync pass, releases both bindings and unregisters every receiver.
        if (playlistExpandable && !Audio233982_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding still waiting for onServiceConnected is let go too.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these references makes the next syncSeekBar look them up again. A null
        // titleView also makes syncSeekBar re-read the now-playing text from the service.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A background of -1 leaves the controls' colour unchanged. The text colour always goes to
     * applyThemeColors, where -1 means "use the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(swatchColor);
        }

        applyThemeColors(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Item ids carry the position and group ids the action, matching the switch in
     * onContextItemSelected. The info entry appears only when the row has an item. The ringtone
     * entry also needs a phone radio.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((this.playlist != null) && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);

            Audio233982.getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233982_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * With -1 the primary colour comes from the toolbar theme's text colour when that attribute
     * resolves; otherwise the previous value stays. The secondary colour is derived from the
     * themed context and the primary one, or equals it without a theme. Primary tints the
     * transport buttons and texts; secondary tints the shuffle and repeat indicators.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarThemeStyle = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeStyle != 0)
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeStyle));
        } else
            primaryColor = textColor;
        secondaryColor = primaryColor;

        int toolbarThemeStyle = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeStyle != 0)
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeStyle), primaryColor);

        ImageView colorize = findViewById(R.id.play);
        if (colorize != null)
            colorize.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        colorize = findViewById(R.id.pause);
        if (colorize != null)
            colorize.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        colorize = findViewById(R.id.prev);
        if (colorize != null)
            colorize.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        colorize = findViewById(R.id.next);
        if (colorize != null)
            colorize.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        colorize = findViewById(R.id.indicator_shuffle);
        if (colorize != null)
            colorize.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        colorize = findViewById(R.id.indicator_repeat);
        if (colorize != null)
            colorize.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView text = findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(primaryColor);

        text = findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(primaryColor);

        text = findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(primaryColor);
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * The pending pair is stored first because the rationale dialog and onRequestPermissionsResult
     * read it later. When storage permission is already granted, the sound is set at once and the
     * pending pair is cleared.
     */
    private void ensureStoragePermission(int requestCode, int trackId) {

        pendingRequestCode = requestCode;
        pendingTrackId = trackId;

        // Check if we have write permission
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for an explanation, a confirm dialog runs first. Its OK requests
            // the permission with the stored code, and cancel or the negative button drops the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show dialog explaining why we need permission
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackId = -1;
                    }
                };

                DialogInterface.OnClickListener btnClick = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio233982.this, new String[]{
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackId = -1;
                                break;
                        }
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), btnClick, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
        } else {
            // Permission granted, do what we need
            switch (requestCode) {
                case 1:
                    setRingtone(trackId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackId = -1;
        }
    }

    /**
     * Stores the request, then offers the system page where the user grants settings access to
     * this package. The page is opened with request code 50, which onActivityResult handles;
     * declining or cancelling clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackId) {

        pendingRequestCode = requestCode;
        pendingTrackId = trackId;

        DialogInterface.OnClickListener btnClick = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev588280.app716375"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackId = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackId = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), btnClick, cancelListener);
    }

    /**
     * Reads PLAYLIST_MODE from the shared preferences file, defaulting to SEQUENTIAL. A stored
     * name that matches no constant makes valueOf throw IllegalArgumentException. The fallback
     * through playlist, service and SEQUENTIAL is taken only when the preferences object is null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {

        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev588280.app716375.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;

    }

    /**
     * Same pattern for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {

        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev588280.app716375.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, has no telephony.
     * A missing TelephonyManager is treated as having it.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasTelephony;
    }

    /**
     * Moves the local index, then reads the item through the adapter's own playlist. Without an
     * adapter or a matching item, nothing plays. The play intent carries the index, and if the
     * service is not yet bound, the same intent is used to bind it. Clearing titleView lets the
     * next syncSeekBar refresh the title.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem trackItem = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            trackItem = adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null;
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev588280.app716375.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else
                    syncSeekBar();
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the player state
     * and current track, in this activity's preferences. refreshList scrolls back to listIndex.
     * commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The list is handed over through the manager's static slot before the SAVE intent starts, so
     * the service finds it when it runs.
     */
    private void savePlaylist() {
        Intent plIntent = new Intent("com.mivorio.dev588280.app716375.Audio233982.PlaylistManager.action.SAVE",
                null, this, Audio233982_PlaylistManager.class);
        plIntent.putExtra("com.mivorio.dev588280.app716375.PlaylistManager.extra.FILENAME", "Audio233982_playlist.json");
        Audio233982_PlaylistManager.setCurrentPlaylist(playlist);
        startService(plIntent);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Both buttons report to the same listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener);
        alertBuilder.setOnCancelListener(cancelListener);

        AlertDialog confirmDialog = alertBuilder.create();
        confirmDialog.show();
    }

    /**
     * Maps the three RingtoneManager types to labels for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSetTypeLabel(int setType) {

        String actionText;
        switch (setType) {
            case RingtoneManager.TYPE_RINGTONE:
                actionText = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                actionText = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                actionText = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + setType);
        }
        return actionText;
    }

    /**
     * Needs mounted external storage and a valid track. Live streams are refused, and so is a
     * ringtone on a device without a phone radio. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the type, and reports back through the broadcasts that
     * SetRingtoneReceiver listens for.
     */
    private void setRingtone(int pendingTrackIndex, int setType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem pendingItem = null;

                if (playlist.isValidIndex(pendingTrackIndex))
                    pendingItem = playlist.getItem(pendingTrackIndex);
                if (pendingItem != null) {
                    if (pendingItem.sourceType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(setType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && setType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev588280.app716375.SetRingtoneService.AUDIO_ITEM", pendingItem);
                        intent.putExtra("com.mivorio.dev588280.app716375.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev588280.app716375.SetRingtoneService.RINGTONE_TYPE", setType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(setType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the title plus whichever of album, genre and year are non-empty, in brackets and
     * comma-separated, then appends a web address after a space. For example, title "Song", album
     * "Live" and genre "Jazz" give "Song (Live, Jazz)". With no title the uri is used, or "" when
     * that is empty too. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {

        String nowPlayingText = "";
        if (item != null) {
            nowPlayingText = item.title;
            if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
                String itemAlbum = item.album;
                String itemGenre = item.genre;
                String itemYear = item.year;
                boolean usingAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
                boolean usingGenre = (itemGenre != null) && (itemGenre.length() > 0);
                boolean usingYear = (itemYear != null) && (itemYear.length() > 0);
                if (usingAlbum || usingGenre || usingYear) {
                    nowPlayingText += " (";
                    if (usingAlbum) {
                        nowPlayingText += itemAlbum;
                        if (usingGenre) {
                            nowPlayingText += ", " + itemGenre;
                        }
                        if (usingYear) {
                            nowPlayingText += ", " + itemYear;
                        }
                    } else {
                        if (usingGenre) {
                            nowPlayingText += itemGenre;
                            if (usingYear) {
                                nowPlayingText += ", " + itemYear;
                            }
                        } else {
                            if (usingYear) {
                                nowPlayingText += itemYear;
                            }
                        }
                    }
                    nowPlayingText += ")";
                }
                if (item.isWebUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                nowPlayingText = item.uri;
                if ((nowPlayingText == null) || (nowPlayingText.length() <= 0)) {
                    nowPlayingText = "";
                } else {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Seeds the manager with an empty list that carries the key, type, modes and owner, then
     * passes the ids of the four track arrays. The manager expands them and saves to the JSON file
     * afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent plIntent = new Intent("com.mivorio.dev588280.app716375.Audio233982.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio233982_PlaylistManager.class);
        Playlist.Builder plBuilder = new Playlist.Builder(this);
        plBuilder.key = "Audio233982/playlist_716375_588280_233982";
        plBuilder.type = Playlist.Type.AUTOMATIC;
        plBuilder.shuffleMode = loadShuffleMode();
        plBuilder.repeatMode = loadRepeatMode();
        plBuilder.ownerClassName = this.getClass().getName();
        Audio233982_PlaylistManager.setCurrentPlaylist(plBuilder.build());

        plIntent.putExtra("com.mivorio.dev588280.app716375.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233982_track_files);
        plIntent.putExtra("com.mivorio.dev588280.app716375.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233982_track_titles);
        plIntent.putExtra("com.mivorio.dev588280.app716375.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233982_track_descriptions);
        plIntent.putExtra("com.mivorio.dev588280.app716375.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233982_track_types);
        plIntent.putExtra("com.mivorio.dev588280.app716375.PlaylistManager.extra.FILENAME", "Audio233982_playlist.json");

        plIntent.putExtra("com.mivorio.dev588280.app716375.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(plIntent);

        showRefreshAction();
    }

    /**
     * The manager answers PLAYLIST_LOADED with the list, or PLAYLIST_NOT_LOADED, after which
     * PlaylistManagerReceiver falls back to expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMillisecs) {
        Intent plIntent = new Intent("com.mivorio.dev588280.app716375.Audio233982.PlaylistManager.action.LOAD",
                null, this, Audio233982_PlaylistManager.class);
        plIntent.putExtra("com.mivorio.dev588280.app716375.PlaylistManager.extra.FILENAME", "Audio233982_playlist.json");
        plIntent.putExtra("com.mivorio.dev588280.app716375.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(plIntent);
    }

    /**
     * Called for a live stream, from its lookup's callback or for a server that failed before.
     * Pending state is cleared at once. The dialog work is posted to handler, which was created
     * with the activity, so it runs on the activity's thread whatever thread the callback arrives
     * on.
     */
    private void showTrackInfo(final AudioItem targetItem, final ShoutcastInfo trackInfo) {
        pendingInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // Only the shared empty instance counts as no data, compared by identity. Real
                    // info puts the song title two line breaks under the stream title.
                    if ((trackInfo != null) && (trackInfo != ShoutcastInfo.empty())) {
                        String lineBreak = System.getProperty("line.separator");
                        String trackDescription = trackInfo.getSongTitle();
                        if (trackDescription.length() > 0)
                            trackInfoTitle = targetItem.title + lineBreak + lineBreak + trackInfo.getSongTitle();
                        else
                            trackInfoTitle = targetItem.title;
                        // Builds one line each for online or offline status (offline when status
                        // is 0), current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        String shoutcastText = trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        shoutcastText += lineBreak + Audio233982.this.getString(R.string.metadata_current_listeners,
                                Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners));
                        shoutcastText += lineBreak + Audio233982.this.getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(trackInfo.peakListeners));
                        shoutcastText += lineBreak + Audio233982.this.getString(R.string.metadata_max_listeners,
                                Integer.valueOf(trackInfo.maxListeners));
                        shoutcastText += lineBreak + Audio233982.this.getString(R.string.metadata_bitrate,
                                Integer.valueOf(trackInfo.bitrate));
                        trackInfoShoutcast = shoutcastText;
                    } else {
                        trackInfoTitle = targetItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so values from an earlier file lookup do
                    // not show under a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = targetItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Audio233982.this.showDialog(Audio233982.DIALOG_TRACK_INFO);

                    isNewHtml(targetItem.uri);
                }
            });
        }
    }

    /**
     * A live stream's lookup came back through TrackInfoCallback.
     */
    void onTrackInfoLoaded(AudioItem item, ShoutcastInfo info) {
        showTrackInfo(item, info);
    }

    /**
     * A file's lookup came back: the pending state is cleared and TrackInfoLoadedCallback shows
     * what it read.
     */
    void onTrackInfoLoaded(AudioItem item, TrackMetadata metadata) {
        pendingInfoTask = null;
        pendingTrackItem = null;
        new TrackInfoLoadedCallback(this, item).onMetadata(metadata);
    }

    /**
     * A file's lookup could not read its source: the pending state is cleared and
     * TrackInfoErrorRunnable closes the progress dialog and says so.
     */
    void onTrackInfoFailed() {
        pendingInfoTask = null;
        pendingTrackItem = null;
        handler.post(new TrackInfoErrorRunnable(this));
    }

    /**
     * Lets go of the image that the info dialog showed.
     */
    void recycleTrackInfoImage() {
        if (trackInfoImageTarget != null) {
            Glide.clear(trackInfoImageTarget);
            trackInfoImageTarget = null;
        }
        // The image view is also emptied and hidden, so the next showing does not flash the old
        // picture.
        ImageView image = trackInfoView != null ? trackInfoView.findViewById(R.id.image) : null;
        if (image != null) {
            image.setImageDrawable(null);
            image.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the playlist's image, at most half the screen's width, for the info dialog; its image
     * view keeps the image's shape within half the dialog.
     */
    void fetchAndResizeImageForDialog() {
        String imageUrl = playlist != null ? playlist.imageUrl : null;
        if ((imageUrl != null) && (imageUrl.length() > 0)) {
            // Requests a square target half the screen width on each side; a screen 1080 px wide
            // gives 540 by 540. The bitmap is dropped if the dialog view is gone when it arrives.
            int size = getResources().getDisplayMetrics().widthPixels / 2;
            trackInfoImageTarget = Glide.with(this).load(imageUrl).asBitmap().into(new SimpleTarget<Bitmap>(size, size) {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                    ImageView image = trackInfoView != null ? trackInfoView.findViewById(R.id.image) : null;
                    if (image != null) {
                        image.setImageBitmap(bitmap);
                        image.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Gives the playlist's tracks the types that the track arrays give their files.
     */
    void fillInTrackTypes() {
        // Compares every item's uri with every entry of the files array, so the work grows as
        // items times files. If a uri appears twice, the later entry's type wins. Items with no
        // match keep their type, and arrays of unequal length are read up to the shorter one.
        if (playlist != null) {
            Resources res = getResources();
            String[] files = res.getStringArray(R.array.Audio233982_track_files);
            String[] types = res.getStringArray(R.array.Audio233982_track_types);
            for (AudioItem item : playlist.items) {
                for (int i = 0; (i < files.length) && (i < types.length); i++) {
                    if (files[i].equals(item.uri))
                        item.sourceType = AudioItem.SourceType.fromName(types[i]);
                }
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes get the shuffle icon in the secondary tint; SHUFFLE keeps the
     * current drawable and switches to the primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton modeIndicator = findViewById(R.id.indicator_shuffle);
        if (modeIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    modeIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local list and the service's list, updates the indicator, stores the
     * preference and shows the optional toast. Switching to SHUFFLE reshuffles the local list
     * first, so its order can be passed on.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String statusText) {

        // Set the new shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = newMode;

            // If switching to shuffle mode, reshuffle the list
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist pl = null;
        if (audioService != null)
            pl = audioService.getPlaylist();
        if (pl != null) {
            pl.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // For example, a local shuffle of 10 tracks is copied to a service list of 10 or
                // an empty one, while a service list of 12 is reshuffled on its own. The copy goes
                // into a new ArrayList, so the two lists never share one order object.
                boolean shuffledIsValid = false;
                if (playlist != null) {
                    // Reuse our shuffle order if it fits the service's list
                    if ((playlist.shuffledItems != null)
                            && ((pl.items == null) || (pl.items.size() == 0)
                            || (playlist.shuffledItems.size() == pl.items.size()))) {
                        pl.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                        shuffledIsValid = true;
                    }
                }
                if (!shuffledIsValid) {
                    // Re-shuffle it
                    pl.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev588280.app716375.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((statusText != null) && (statusText.length() > 0)) {
            showToast(statusText);
        }
    }

    /**
     * Empty or null messages are ignored. The cached toast gets its text replaced and is shown
     * again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * ONE_TRACK gets the single-repeat icon; ONE_TRACK and ALL_TRACKS use the primary tint, while
     * OFF and unknown modes use the plain icon in the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView modeIndicator = findViewById(R.id.indicator_repeat);
        if (modeIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    modeIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    modeIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local list, then updates the indicator, stores
     * REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev588280.app716375.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((statusText != null) && (statusText.length() > 0)) {
            showToast(statusText);
        }
    }

    /**
     * True only for a non-null uri that differs from the last failed one; a null uri counts as not
     * new.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastFailedHtml);
    }

    /**
     * With the menu present, the spinner goes in immediately; otherwise onCreateOptionsMenu shows
     * it later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            progressPending = false;
        } else {
            // Show it once the menu has been created
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * True only when both objects exist and the local list isSameAs the service's. Most playback
     * controls and broadcasts depend on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Needs the bound cache service and a non-empty uri, and checks the file at the path that
     * service gives for it.
     */
    private boolean cacheFileExists(String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Re-finds the bar each time. It is enabled only while the service plays this list. With a
     * prepared track, the bar gets duration and position, "0:00" stands in for -1 values, and the
     * one-second updater starts if playing. Seeking from the bar reaches the service only while
     * its list is ours.
     */
    private void syncSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null)
                        setTitleText(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeUtils.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeUtils.formatTime(duration));
                    } else
                        setTotalTimeText("0:00");

                    // progressUpdater reposts itself only while the service keeps playing, so
                    // pausing ends the chain.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            // Only seek when our playlist is the one playing
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeUtils.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                // Playing-state buttons are refreshed here too, so they are right after any
                // resync.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * The pause button shows only when the caller reports playing and the service plays this list;
     * otherwise the play button shows. Exactly one of the two is visible once both are found.
     */
    private void updatePlayPauseButtons(boolean playingCurrentItem) {
        boolean playing = playingCurrentItem && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if ((pauseButton != null)) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Also stores the text in statusText, which is saved across recreation and read by the
     * receivers.
     */
    private void setTitleText(String titleText) {
        statusText = titleText;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(titleText);
    }

    // Blinks the current time while playback is paused
    private Blinker blinkTask = new Blinker(new Runnable() {
        // Each tick shows or hides the current-time text according to blinkVisible, then flips it.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The running flag keeps a second start from stacking another posted tick.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            Blinker blinker = blinkTask;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.tick, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Removes the pending tick and forces the time visible. Until currentTimeView has been looked
     * up, it does nothing.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            Blinker blinker = blinkTask;
            blinker.handler.removeCallbacks(blinker.tick);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs once a second while the service plays, moving the bar and the time text. A position of
     * -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeUtils.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Takes the service from the binder, syncs the controls, and starts blinking if playback is
     * paused. A non-empty service list that isSameAs ours replaces the local instance, so both
     * share it. An empty or missing service list receives ours instead. A pending refresh then
     * starts track 0.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            syncSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if ((playlist != null) && (audioService != null)) {
                Playlist pl = audioService.getPlaylist();
                if ((pl != null) && (pl.size() != 0)) {
                    if (playlist.isSameAs(pl)) {
                        playlist = pl;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(pl);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }

                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the flag changes; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands over the service object through serviceRef. The cache file switch
            // below decides when the sync pass may start.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Switch the service to this activity's cache file, saving any other one first
            AudioCacheService service = cacheService;
            String localCacheFile = "Audio233982_cache.dat";
            if ((localCacheFile != null) && (localCacheFile.length() > 0)) {
                // Three cases. If the service holds another file, for example X_cache.dat, our
                // name goes into pendingFileName and the other file is saved first. If it
                // already holds Audio233982_cache.dat, the pending name is cleared to "". If it
                // holds none, ours is loaded directly. Names are compared with equals, so any
                // difference in case counts as another file.
                if ((service.loadedFileName != null) && (service.loadedFileName.length() != 0)) {
                    if (!localCacheFile.equals(service.loadedFileName)) {
                        service.pendingFileName = localCacheFile;
                        service.saveCache(service.loadedFileName);
                    } else {
                        service.pendingFileName = "";
                        // Our records are held already; otherwise the pass waits for LOADED.
                        startCacheSync();
                    }
                } else {
                    service.loadCache(localCacheFile);
                }
            }
        }

        // The cacheService reference is kept, so later calls still reach the last service object.
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /** Brings the cache records in line with the files and the player. */
    private void startCacheSync() {
        // Each call creates a new task in the field, and onStop cancels only the one stored last.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /** Once the cache service has loaded this screen's file, the sync pass runs over its records. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the broadcast naming this screen's cache file starts the pass; loads of other
            // files are ignored.
            if ("Audio233982_cache.dat".equals(intent.getStringExtra("com.mivorio.dev588280.app716375.extra.FILENAME")))
                startCacheSync();
        }

    }

    /**
     * Every broadcast is ignored unless the service plays this list. Valid state changes update
     * the buttons, blinking and seek bar, then redraw the list so the row markers follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingCurrentItem = isPlayingCurrentPlaylist();
            if (playingCurrentItem) {
                if ("com.mivorio.dev588280.app716375.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev588280.app716375.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev588280.app716375.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the pause button ahead of actual playback and zeroes the
                        // bar.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the bar and blanks the title, unless it already shows
                        // no_track.
                        case Stopped:
                            resetSeekBar();

                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                                setTitleText("");
                            break;
                        // Playing resyncs the bar, which also restarts the one-second updater.
                        case Playing:
                            syncSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev588280.app716375.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev588280.app716375.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeUtils.formatTime(position));
                    }
                } else if ("com.mivorio.dev588280.app716375.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String titleText = intent.getStringExtra("com.mivorio.dev588280.app716375.extra.NOW_PLAYING_TEXT");
                    if ((titleText == null) || (titleText.length() == 0)) {
                        titleText = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            titleText = "";
                    }
                    setTitleText(titleText);
                } else if (!"com.mivorio.dev588280.app716375.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev588280.app716375.broadcast.ERROR".equals(action)) {
                    String errorDescription = intent.getStringExtra("com.mivorio.dev588280.app716375.extra.ERROR_MESSAGE");
                    if (errorDescription != null) {
                        setTitleText(errorDescription);
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev588280.app716375.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev588280.app716375.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Reacts to the manager's results: a loaded or expanded list replaces the local one, a failed
     * load starts an expansion, and expansion errors hide the spinner. PLAYLIST_SAVED needs no
     * action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev588280.app716375.Audio233982.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service is treated as playing this list
                // when its list is null or isSameAs the old local one.
                boolean playingCurrentRecordings = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio233982_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list gets the stored modes, its current index is aligned with the
                    // service by syncPlaylist, and it is written back with savePlaylist. It goes
                    // to the service only if the service was playing this list or none.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();

                    if (playingCurrentRecordings) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    syncSeekBar();

                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            startBlinking();
                    }
                }
            } else if ("com.mivorio.dev588280.app716375.Audio233982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The load failed, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev588280.app716375.Audio233982.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, without saving, since expandPlaylist asked the manager
                // to save after expanding. The spinner is hidden whether or not a list arrived.
                boolean playingCurrentRecordings = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio233982_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playingCurrentRecordings) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev588280.app716375.Audio233982.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev588280.app716375.Audio233982.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev588280.app716375.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Of the error statuses, only ERROR_EXPANDING needs the spinner hidden;
                    // valueOf throws for a name outside PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Runs on a background thread and reads the activity's fields through activity, which must be
     * set before execute. It returns whether any cache record changed, so the list is redrawn at
     * most once.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio233982 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean listChanged = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                String state = Environment.getExternalStorageState();
                // Read-only storage counts as available here, since reading the cached file is
                // enough to play it.
                boolean externalStorageAvailable =
                        Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                boolean networkAvailable = NetworkChecker.isNetworkAvailable();
                // With the service bound, the playing track is the service's current item when it
                // plays this list; otherwise an empty item stands in, so no track matches. Tracks
                // are compared by file name ignoring case.
                if (activity.audioService != null) {
                    boolean playingCurrentRecordings = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (playingCurrentRecordings) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();

                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;

                            boolean playingCurrentItem = false;
                            if ((currentItem != null) && (item.uri != null) && (currentItem.uri != null)) {
                                playingCurrentItem = AudioItem.getFileName(item.uri).equalsIgnoreCase(AudioItem.getFileName(currentItem.uri));
                            }

                            if (activity.cacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);
                                // A record marked cached whose file cannot be reached, because
                                // storage is unavailable or the file is gone, is marked
                                // incomplete.
                                if (cacheItem.cached) {
                                    boolean playableCacheFile = externalStorageAvailable && activity.cacheFileExists(fileName);

                                    if (!playableCacheFile) {
                                        activity.cacheService.setCompleted(fileName, false);
                                        listChanged = true;
                                    }
                                }
                                CacheItem.CacheStatus status = cacheItem.status;

                                // Queued downloads are restarted when the network is up, except
                                // for live streams and items that are not downloadable.
                                if (networkAvailable && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isDownloadable() && !item.sourceType.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING) ||
                                        (status == CacheItem.CacheStatus.STREAMING)) {
                                    if (!playingCurrentRecordings || !playingCurrentItem) {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheStatus.STOPPED);
                                        listChanged = true;

                                    }
                                }
                            }

                            // The current track's record is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. This counts as a change
                            // every time.
                            if (playingCurrentRecordings && playingCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheStatus.STREAMING);
                                        listChanged = true;

                                    } else {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheStatus.PLAYING);
                                        listChanged = true;

                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fileName, CacheItem.CacheStatus.PAUSED);
                                    listChanged = true;

                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the cached-file check runs.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;

                            if (activity.cacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);
                                if (cacheItem.cached) {
                                    boolean playableCacheFile = externalStorageAvailable && activity.cacheFileExists(fileName);

                                    if (!playableCacheFile) {
                                        activity.cacheService.setCompleted(fileName, false);
                                        listChanged = true;

                                    }
                                }
                            }
                        }
                    }

                }
            }
            return new Boolean(listChanged);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list once if any record changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean booleanResult = (Boolean) result;
            if (!isCancelled() && booleanResult && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Creates the adapter once, with this activity as its click and context-menu listeners, and
     * afterwards only swaps its playlist. It restores the scroll saved by savePlaybackState. A
     * pending refresh plays track 0 if the service is stopped, or paused on another list.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                        playlist));
            else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Aligns a newly obtained list with the service before handing it over. Lists that are
     * identical or equal field by field only take over the service's player state. A differing
     * list that does not match isSameAs returns early and leaves the service untouched.
     */
    private void syncPlaylist(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist pl = audioService.getPlaylist();
            if (pl != null) {
                Playlist.logState();
                boolean equal = playlist == pl;
                if (!equal) {
                    equal =
                            ObjectUtils.equal(pl.title, playlist.title)
                                    && ObjectUtils.equal(pl.key, playlist.key)
                                    && ObjectUtils.equal(pl.ownerClassName, playlist.ownerClassName)
                                    && ObjectUtils.equal(pl.folder, playlist.folder)
                                    && ObjectUtils.equal(pl.shuffleMode, playlist.shuffleMode)
                                    && ObjectUtils.equal(pl.type, playlist.type)
                                    && ObjectUtils.equal(pl.repeatMode, playlist.repeatMode)
                                    && ObjectUtils.equal(pl.source, playlist.source)
                                    && ObjectUtils.equal(pl.items, playlist.items)
                                    && ObjectUtils.equal(pl.shuffledItems, playlist.shuffledItems);
                }
                if (!equal) {
                    if (!pl.isSameAs(playlist))
                        return;

                    // Find the track the service is playing in the new list
                    int plActiveIndex = pl.getCurrentIndex();
                    int targetActiveIndex = -1;
                    if ((plActiveIndex != -1) && AudioItem.isSame(pl.getItem(plActiveIndex), audioService.getCurrentItem()))
                        targetActiveIndex = plActiveIndex;
                    else {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            for (int i = 0, count = playlist.items != null ? playlist.items.size() : 0;
                                 i < count;
                                 i++) {
                                if (activeItem.equals(playlist.items.get(i))) {
                                    targetActiveIndex = i;
                                    break;
                                }
                            }
                            if (targetActiveIndex == -1) {
                                String activeFileName = activeItem.uri;
                                if (activeFileName != null) {
                                    for (int i = 0, count = playlist.items != null ? playlist.items.size() : 0;
                                         i < count;
                                         i++) {
                                        AudioItem item = playlist.items.get(i);
                                        if (activeFileName.equalsIgnoreCase(item.uri)) {
                                            targetActiveIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (playlist.isValidIndex(targetActiveIndex))
                        playlist.setCurrentIndex(targetActiveIndex);
                }
                // The list takes the service's playback state, then becomes the service's list
                // with resumePosition zeroed.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
        }
    }

}
