/*
 * Drives the playlist manager's load, save, expand and cancel actions through intents delivered by
 * a host, and judges each result by the broadcasts sent back, the shared current playlist and the
 * status kept in shared preferences. Before each test the static current playlist is cleared,
 * every broadcast is recorded in order, and a two-track playlist file named "mix" is written with
 * a timestamp one minute old and position 1. The outcome helper reduces the newest broadcast to
 * its action without the prefix, plus its status, so each assertion compares one string.
 */
package com.dorvania.ZikosAppsDev;

import static com.dorvania.ZikosAppsDev.Audioplayer_1589995579_07faa7aec4_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private AppExample.Host host;
    /**
     * Filled in arrival order, so the newest broadcast is always at the end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppExample.Host();
        // The current playlist is static and outlives a test, so it is reset here to keep tests
        // independent.
        setCurrentPlaylist(null);
        AppExample.listen(host.app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        });
        // One minute old, so a 1000 ms age limit rejects it and a 120000 ms limit accepts it.
        writePlaylist("mix", System.currentTimeMillis() - 60000);
    }

    private void writePlaylist(String filename, long timestamp) throws Exception {
        FileOutputStream out = new FileOutputStream(host.app.getFileStreamPath(filename));
        // Position 1 points at the second track, so the current track after loading is b.mp3.
        out.write(("{\"timestamp\":" + timestamp + ",\"id\":\"mix\",\"title\":\"Mix\",\"position\":1,"
                + "\"tracks\":[{\"file\":\"a.mp3\",\"title\":\"A\"},{\"file\":\"b.mp3\",\"title\":\"B\"}]}")
                .getBytes("UTF-8"));
        out.close();
    }

    private Intent request(String action, String filename) {
        Intent intent = new Intent(action).setClass(host.app, Audioplayer_1589995579_07faa7aec4_PlaylistManager.class);
        // Passing null leaves out the filename extra entirely, which the cancel and expand
        // requests rely on.
        return filename == null ? intent : intent.putExtra(EXTRA_FILENAME, filename);
    }

    private Intent load(String filename, long maxAge) {
        return request(ACTION_LOAD, filename).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    private Intent expand() {
        // Framework string arrays stand in for the file, title, description and track-type lists,
        // so the test needs no resources of its own.
        return request(ACTION_EXPAND, null)
                .putExtra(EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(EXTRA_TITLES_RES_ID, android.R.array.phoneTypes)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, android.R.array.organizationTypes)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, android.R.array.postalAddressTypes);
    }

    private Intent last() {
        // Throws if nothing has been broadcast yet, so callers must deliver an intent first.
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * The action and the status of the last broadcast
     */
    private String outcome() {
        String status = last().getStringExtra(EXTRA_STATUS);
        // For example, a load of a missing file yields "broadcast.PLAYLIST_NOT_LOADED NOT_FOUND";
        // a broadcast with no status yields the action alone.
        return last().getAction().substring(getActionPrefix().length()) + (status == null ? "" : " " + status);
    }

    @Test
    public void loadMakesTheFileTheCurrentPlaylist() {
        host.deliver(createLoadIntent(host.app, "mix"));

        assertEquals("broadcast.PLAYLIST_LOADED", outcome());
        assertEquals("mix", last().getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(2, getCurrentPlaylist().tracks.size());
        assertEquals("b.mp3", getCurrentPlaylist().tracks.get(getCurrentPlaylist().position).file);
        // The manager and the audio service share the same playlist object after a load.
        assertEquals(getCurrentPlaylist(), AudioService.playlist);

        host.deliver(load("nothere", 0));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", outcome());
    }

    @Test
    public void aPlaylistIsStaleWhenOlderThanTheLimitOrFromTheFuture() throws Exception {
        host.deliver(load("mix", 1000));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", outcome());
        host.deliver(load("mix", 120000));
        assertEquals("broadcast.PLAYLIST_LOADED", outcome());

        // A timestamp one minute ahead counts as stale even under a two-minute limit, while a max
        // age of 0 still loads it.
        writePlaylist("mix", System.currentTimeMillis() + 60000);
        host.deliver(load("mix", 120000));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", outcome());
        host.deliver(load("mix", 0));
        assertEquals("broadcast.PLAYLIST_LOADED", outcome());
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndNeedsOneAndAName() throws Exception {
        // Saving fails with no current playlist, and below with an empty name.
        host.deliver(request(ACTION_SAVE, "saved"));
        assertEquals("broadcast.ERROR ERROR_SAVING", outcome());

        host.deliver(createLoadIntent(host.app, "mix"));
        host.deliver(request(ACTION_SAVE, ""));
        assertEquals("broadcast.ERROR ERROR_SAVING", outcome());
        // Taken before the save, so the stored timestamp must be at least this value.
        long before = System.currentTimeMillis();
        host.deliver(request(ACTION_SAVE, "saved"));
        assertEquals("broadcast.PLAYLIST_SAVED", outcome());

        Playlist.Storage storage = new Playlist.Storage();
        storage.load(host.app, "saved");
        assertTrue(storage.timestamp >= before);
        assertEquals("Mix", new Playlist(storage, host.app).title);
    }

    @Test
    public void expandAddsTheArraysTracksAndMaySaveAfter() throws Exception {
        host.deliver(expand());
        assertEquals("broadcast.ERROR ERROR_EXPANDING", outcome());

        host.deliver(createLoadIntent(host.app, "mix"));
        // Kept so the test can show that expanding leaves the earlier playlist's two tracks in
        // place.
        Playlist before = getCurrentPlaylist();
        host.deliver(expand().putExtra(EXTRA_FILENAME, "big").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));

        // The expanded broadcast comes just before the saved one, because saving runs after
        // expanding.
        assertEquals(PLAYLIST_EXPANDED, broadcasts.get(broadcasts.size() - 2).getAction());
        assertEquals("broadcast.PLAYLIST_SAVED", outcome());
        String[] files = host.app.getResources().getStringArray(android.R.array.emailAddressTypes);
        String[] titles = host.app.getResources().getStringArray(android.R.array.phoneTypes);
        List<Playlist.Track> tracks = getCurrentPlaylist().tracks;
        // The array tracks are appended after the two existing ones, so index 2 holds the first
        // array entry, and the position stays at 1.
        assertEquals(2 + files.length, tracks.size());
        assertEquals(files[0], tracks.get(2).file);
        assertEquals(titles[0], tracks.get(2).title);
        assertEquals(2, before.tracks.size());
        assertEquals(1, getCurrentPlaylist().position);

        Playlist.Storage storage = new Playlist.Storage();
        storage.load(host.app, "big");
        assertEquals(tracks.size(), new Playlist(storage, host.app).tracks.size());
    }

    @Test
    public void cancelEndsTheNextLoadOrExpand() {
        // A cancel delivered ahead of a load ends that load, so no playlist becomes current.
        host.deliver(request(ACTION_CANCEL, null), createLoadIntent(host.app, "mix"));
        assertEquals("broadcast.ERROR CANCELLED_LOADING", outcome());
        assertNull(getCurrentPlaylist());

        host.deliver(createLoadIntent(host.app, "mix"));
        // A cancelled expand leaves the loaded playlist at its two tracks.
        host.deliver(request(ACTION_CANCEL, null), expand());
        assertEquals("broadcast.ERROR CANCELLED_EXPANDING", outcome());
        assertEquals(2, getCurrentPlaylist().tracks.size());
    }

    @Test
    public void aCancelledLoadReadsNothing() throws Exception {
        Playlist.Storage storage = new Playlist.Storage();
        // Presetting the state to cancelled makes load read nothing: the timestamp stays 0 and a
        // playlist built from it has no tracks.
        storage.state = Playlist.Storage.State.CANCELLED;
        storage.load(host.app, "mix");

        assertTrue(storage.isCancelled());
        assertEquals(0, storage.timestamp);
        assertTrue(new Playlist(storage, host.app).tracks.isEmpty());
    }

    @Test
    public void theStatusIsReadBack() {
        host.deliver(createLoadIntent(host.app, "mix"));
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
        assertFalse(isLoadingOrExpanding(host.app) || isSavingOrExpanding(host.app) || isExpanding(host.app));

        for (PlaylistStatus status : new PlaylistStatus[] {PlaylistStatus.EXPANDING, PlaylistStatus.SAVING}) {
            // The status is written straight under the "STATUS" key so the readers are tested on
            // their own: EXPANDING counts as loading, saving and expanding, while SAVING counts
            // only as saving.
            host.app.getSharedPreferences(PREFS_PLAYLISTMANAGER, Context.MODE_PRIVATE).edit()
                    .putString("STATUS", status.name()).commit();
            assertEquals(status == PlaylistStatus.EXPANDING, isExpanding(host.app));
            assertEquals(status == PlaylistStatus.EXPANDING, isLoadingOrExpanding(host.app));
            assertTrue(isSavingOrExpanding(host.app));
        }
    }
}
