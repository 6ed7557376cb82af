package com.dorvania.ZikosAppsDev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Anything that deals with loading and saving playlists.
 */

public class Audioplayer_1589995579_07faa7aec4_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and caller in the process. notifyPlaylistLoaded,
     * notifyPlaylistExpanded and setCurrentPlaylist write it.
     */
    private static Playlist currentPlaylist;

    /**
     * This mirrors the value that setStatus persists. The static readers use the persisted copy
     * because they have no instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Storage loader;
    private volatile Playlist.Expander expander;
    /**
     * This is set on the main thread and read on the worker thread. Nothing in this class resets
     * it once set.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /*** Broadcast actions ***/

    public static String getActionPrefix() {
        return "com.dorvania.ZikosAppsDev.Audioplayer_1589995579_07faa7aec4.PlaylistManager.";
    }

    /**
     * The action sent to the PlaylistManager to LOAD a playlist file.
     * "com.dorvania.ZikosAppsDev.Audioplayer_1589995579_07faa7aec4.PlaylistManager.action.LOAD"
     */
    public static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    /**
     * The action sent to the PlaylistManager to SAVE a playlist file.
     * "com.dorvania.ZikosAppsDev.Audioplayer_1589995579_07faa7aec4.PlaylistManager.action.SAVE"
     */
    public static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    /**
     * The broadcast action sent whenever a playlist has been loaded.
     * "com.dorvania.ZikosAppsDev.Audioplayer_1589995579_07faa7aec4.PlaylistManager.broadcast.PLAYLIST_LOADED"
     */
    public static final String PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * The broadcast action sent whenever a playlist has been saved.
     * "com.dorvania.ZikosAppsDev.Audioplayer_1589995579_07faa7aec4.PlaylistManager.broadcast.PLAYLIST_SAVED"
     */
    public static final String PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast action sent whenever an operation failed or was cancelled.
     * "com.dorvania.ZikosAppsDev.Audioplayer_1589995579_07faa7aec4.PlaylistManager.broadcast.ERROR"
     */
    public static final String ERROR =
            getActionPrefix() + "broadcast.ERROR";
    /**
     * The action sent to the PlaylistManager to EXPAND the current playlist.
     * "com.dorvania.ZikosAppsDev.Audioplayer_1589995579_07faa7aec4.PlaylistManager.action.EXPAND"
     */
    public static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    /**
     * The action sent to the PlaylistManager to CANCEL saving/loading a playlist file.
     * "com.dorvania.ZikosAppsDev.Audioplayer_1589995579_07faa7aec4.PlaylistManager.action.CANCEL"
     */
    public static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";
    /**
     * The broadcast action sent whenever a playlist has been expanded.
     * "com.dorvania.ZikosAppsDev.Audioplayer_1589995579_07faa7aec4.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
     */
    public static final String PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /*** Intent extras ***/

    /**
     * ID of the playlist a broadcast refers to.
     * "com.dorvania.ZikosAppsDev.PlaylistManager.extra.PLAYLIST_ID"
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.dorvania.ZikosAppsDev.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the playlist file a request or a broadcast refers to.
     * "com.dorvania.ZikosAppsDev.PlaylistManager.extra.FILENAME"
     */
    public static final String EXTRA_FILENAME =
            "com.dorvania.ZikosAppsDev.PlaylistManager.extra.FILENAME";

    /**
     * Maximum age of the playlist file to be loaded before it is considered stale;<br>
     * 0 means no limit.
     * "com.dorvania.ZikosAppsDev.PlaylistManager.extra.MAX_AGE_MILLISECS"
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dorvania.ZikosAppsDev.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS =
            "com.dorvania.ZikosAppsDev.PlaylistManager.extra.STATUS";

    /**
     * Boolean extra of an <i>expand</i> request: whether to save the expanded playlist<br>
     * to the given filename afterwards.
     * "com.dorvania.ZikosAppsDev.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dorvania.ZikosAppsDev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Sent with an <i>expand</i> request: the R.array ID holding the track file paths.
     * "com.dorvania.ZikosAppsDev.PlaylistManager.extra.FILES_RES_ID"
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.dorvania.ZikosAppsDev.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Sent with an <i>expand</i> request: the R.array ID holding the track descriptions.
     * "com.dorvania.ZikosAppsDev.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dorvania.ZikosAppsDev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Sent with an <i>expand</i> request: the R.array ID holding the track titles.
     * "com.dorvania.ZikosAppsDev.PlaylistManager.extra.TITLES_RES_ID"
     */
    public static final String EXTRA_TITLES_RES_ID =
            "com.dorvania.ZikosAppsDev.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Sent with an <i>expand</i> request: the R.array ID holding the track types.
     * "com.dorvania.ZikosAppsDev.PlaylistManager.extra.TRACK_TYPES_RES_ID"
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dorvania.ZikosAppsDev.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /*** Preference names ***/

    public static final String PREFS_PLAYLISTMANAGER =
            "com.dorvania.ZikosAppsDev.Audioplayer_1589995579_07faa7aec4.PlaylistManager";


    /*** End static stuff ***/


    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes the intent reach only this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589995579_07faa7aec4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 means no age limit
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    public Audioplayer_1589995579_07faa7aec4_PlaylistManager() {
        super("Audioplayer_1589995579_07faa7aec4_PlaylistManager");
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist ret = null;
        // create the loader object
        loader = new Playlist.Storage();
        if (loader != null) {
            try {
                // store current time as when this operation started
                long when = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && loader.state != Playlist.Storage.State.FAILED) {
                    // This is the age of the stored data when loading started. For example, a
                    // start at 10000 and a stamp of 4000 give 6000 ms. The value is negative when
                    // the stored timestamp is later than the start time.
                    long age = when - loader.timestamp;
                    // consider stale only if maxAgeMillisecs is positive and:
                    // - actual age is negative (time probably changed in the mean time)
                    // - or age is greater than maxAgeMillisecs
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // A stale load returns no Playlist, so onHandleIntent sends
                        // PLAYLIST_NOT_LOADED with STALE in EXTRA_STATUS.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        ret = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(ret);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Reads status from stored settings and returns a default value if the stored one is not found.
     *
     * @param context the context
     * @return the stored status, or UNKNOWN
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLISTMANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
            // constant.
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // init broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running load is cancelled unless we are saving
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.state == Playlist.Storage.State.READY ||
                    loader.state == Playlist.Storage.State.RUNNING)) {
                loader.state = Playlist.Storage.State.CANCELLED;
            }
        }
        if (expander != null && (expander.state == Playlist.Expander.State.READY ||
                expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit defaults to one day.
                // createLoadIntent always sends 0, which means no limit.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // FIXME test if filename is relative path

                Playlist loadedPlaylist = null;
                if ("".equals(filename) || filename == null) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // if the loading had already been cancelled, set it properly
                    if (cancelled || loader != null && loader.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            notifyPlaylistLoaded(loadedPlaylist, filename);
                        } else {
                            // was not able to load the playlist
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist metaplaylist = getCurrentPlaylist();
                String playlistId = null;
                if (metaplaylist != null) {
                    // keep the playlist ID of the playlist being expanded
                    playlistId = metaplaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // do nothing if the operation has already been cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, metaplaylist.id);
                    } else if (metaplaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is built from the current playlist's tracks. Absent
                            // R.array IDs default to 0, and getStringArray throws
                            // Resources.NotFoundException for an ID that names no array.
                            expander = new Playlist.Expander(metaplaylist.id, metaplaylist.tracks);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.title = metaplaylist.title;
                                expander.description = metaplaylist.description;
                                expander.position = metaplaylist.position;
                                expander.originId = metaplaylist.originId;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (!cancelled) {
                        // a cancel seen before expanding has already been reported above
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The service receives the playlist as it was before expansion; the
                            // broadcast that follows makes the expanded one current.
                            AudioService.onPlaylistExpanded(metaplaylist);
                            notifyPlaylistExpanded(expandedPlaylist);
                            if (saveAfterExpanding) {
                                // Saving runs on this same worker thread, so the next queued
                                // intent waits until it finishes.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or an empty or null filename ends in ERROR_SAVING and an
                // error broadcast.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Any path that does not reach a successful save, including null input or an IOException,
        // reports ERROR_SAVING.
        boolean done = false;
        // FIXME handle save prefs here
        if (playlist != null && !(filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // copies current playlist
            loader = new Playlist.Storage(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    done = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!done) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void notifyPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlist != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }

        // local broadcast, only within this app
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        broadcastManager.sendBroadcast(intent);

    }

    private void notifyPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        if (playlist != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers read the failure kind from the status set just before this call.
        intent.putExtra(EXTRA_STATUS, status.name());
        // FIXME add playtime too
        // FIXME add boolean loaded
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect at once instead of waiting behind the running work. The CANCEL intent
            // is still queued and later reaches onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Storage.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels any loader or expander
                // still in READY or RUNNING.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);

    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_PLAYLISTMANAGER, Context
                .MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

}
