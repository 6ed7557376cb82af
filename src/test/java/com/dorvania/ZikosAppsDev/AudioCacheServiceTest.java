/*
 * Tests AudioCacheService through AppExample.Host, against a local HttpServer. The server sends a
 * fixed 40000-byte audio/mpeg body, a small HTML page for paths ending ".html", and status 404 for
 * any path containing "missing". Before each test the service is started with START, and a
 * receiver records every local broadcast in order. That receiver also takes a snapshot of the
 * progress notification at the downloader's DOWNLOADED. Tests drive the service with intents built
 * by command() or through the bound instance, then call deliver() to run the resulting work. They
 * check broadcast order, cache items and the cache files written to the files directory.
 */
package com.dorvania.ZikosAppsDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action, extra and broadcast name; actions() strips it so assertions can use
     * short names.
     */
    private static final String A = "com.example.audioapp.";
    /**
     * Only the length matters: tests compare downloaded file sizes and notification progress
     * against it.
     */
    private static final byte[] AUDIO = new byte[40000];

    private HttpServer server;
    private String base;
    private AppExample.Host host;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Taken inside the receiver, so the test sees the notification as it stood when the downloader
     * reported DOWNLOADED.
     */
    private Notification progressNotification;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean html = path.endsWith(".html");
            byte[] body = html ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The 404 response still sends its body; only the status differs.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        host = new AppExample.Host();
        AppExample.listen(host.app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (intent.getAction().equals(A + "FileDownloader.broadcast.DOWNLOADED")) {
                    progressNotification = shadowOf((NotificationManager) host.app.getSystemService(
                            Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                }
            }
        });
        // Starting the service here keeps an instance running for every test, which bound() and
        // tearDown need from host.service.
        host.deliver(command("START"));
    }

    @After
    public void tearDown() {
        server.stop(0);
        // the broadcast manager outlives the test: a service left running would answer the next one
        host.service(AudioCacheService.class).onDestroy();
    }

    private Intent command(String action, String... extras) {
        // Extras come as name/value pairs, so command("DOWNLOAD", "FROM_URI", u) puts A +
        // "extra.FROM_URI" = u; an odd count throws ArrayIndexOutOfBoundsException.
        Intent intent = new Intent(A + "AudioCache.action." + action).setClass(host.app, AudioCacheService.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(A + "extra." + extras[i], extras[i + 1]);
        }
        return intent;
    }

    private AudioCacheService bound() {
        // Calls onBind on the running instance directly and unwraps the service from the
        // ServiceBinder it returns.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder =
                (ServiceBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(new Intent());
        return binder.getService();
    }

    private List<String> actions() {
        List<String> ret = new ArrayList<>();
        for (Intent intent : broadcasts) {
            ret.add(intent.getAction().substring(A.length()));
        }
        return ret;
    }

    private Intent last(String action) {
        Intent ret = null;
        for (Intent intent : broadcasts) {
            // Keeps the latest matching broadcast; assertNotNull fails, with the action as its
            // message, when there is none.
            ret = intent.getAction().equals(A + action) ? intent : ret;
        }
        assertNotNull(action, ret);
        return ret;
    }

    private void write(String filename, String text) throws Exception {
        // getFileStreamPath names a file in the files directory, where the tests read cache files
        // back by name.
        OutputStream out = new FileOutputStream(host.app.getFileStreamPath(filename));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private String read(String filename) throws Exception {
        return new String(Files.readAllBytes(host.app.getFileStreamPath(filename).toPath()), "UTF-8");
    }

    @Test
    public void downloadFetchesTheFileShowsProgressAutoplaysAndSavesTheCurrentCache() throws Exception {
        AudioCacheService service = bound();
        service.switchCache("downloads", false);
        // Sending this pending intent records a broadcast on the application shadow, while local
        // broadcasts do not, so the first recorded broadcast shows that autoplay fired.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = command("DOWNLOAD", "FROM_URI", base + "song.mp3");
        download.putExtra(A + "extra.AUTOPLAY", true).putExtra(A + "extra.AUTOPLAY_INTENT", play);
        host.deliver(download);

        String path = last("AudioCache.broadcast.DOWNLOADED").getStringExtra(A + "extra.TO_PATH");
        assertEquals(AUDIO.length, new File(path).length());
        assertTrue(service.hasFile(base + "song.mp3"));
        // The snapshot's progress equals the byte count of the body.
        assertEquals(AUDIO.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertEquals("downloads", last("AudioCache.broadcast.SAVED").getStringExtra(A + "extra.FILENAME"));
        assertTrue(read("downloads").contains("song.mp3"));
    }

    @Test
    public void aCachedFileIsNotDownloadedAgain() {
        host.deliver(command("DOWNLOAD", "FROM_URI", base + "song.mp3"));
        // The second request must answer ALREADY_IN_CACHE, and the downloader must report
        // DOWNLOADING only once.
        host.deliver(command("DOWNLOAD", "FROM_URI", base + "song.mp3"));

        assertTrue(actions().contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertEquals(1, Collections.frequency(actions(), "FileDownloader.broadcast.DOWNLOADING"));
    }

    @Test
    public void aRequestThatStartsNoDownloadLeavesTheForeground() throws Exception {
        AudioCacheService service = bound();
        service.switchCache("enqueued", false);
        host.deliver(command("DOWNLOAD", "FROM_URI", base + "song.mp3"));
        // Neither an already cached URI nor an empty one starts a download; deliver() with no
        // intents just runs the queued work.
        service.enqueueDownload(base + "song.mp3");
        service.enqueueDownload("");
        host.deliver();

        assertTrue(actions().contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
        broadcasts.clear();
        // After the foreground has been left, a new URI still downloads and is saved into the
        // current cache.
        service.enqueueDownload(base + "other.mp3");
        host.deliver();
        assertEquals("enqueued", last("AudioCache.broadcast.SAVED").getStringExtra(A + "extra.FILENAME"));
        assertTrue(read("enqueued").contains("other.mp3"));
    }

    @Test
    public void anHtmlAnswerOrAnHttpErrorEndsInError() {
        // Covers both failure paths, an HTML content type and an HTTP error status.
        for (String uri : new String[] {base + "page.html", base + "missing.mp3"}) {
            broadcasts.clear();
            host.deliver(command("DOWNLOAD", "FROM_URI", uri));

            assertTrue(actions().contains("AudioCache.broadcast.ERROR"));
            assertFalse(actions().contains("AudioCache.broadcast.DOWNLOADED"));
            assertEquals(CacheItem.Status.ERROR, bound().getItem(uri).status);
            assertFalse(new File(bound().getFilePath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() {
        host.deliver(command("DOWNLOAD", "FROM_URI", base + "song.mp3"));
        String path = bound().getFilePath(base + "song.mp3");
        host.deliver(command("DELETE", "FROM_URI", base + "song.mp3"));

        assertFalse(new File(path).exists());
        CacheItem item = bound().getItem(base + "song.mp3");
        assertFalse(item.cached);
        assertEquals(CacheItem.Status.READY, item.status);
        assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(A + "extra.TO_PATH"));
    }

    @Test
    public void saveWritesTheCacheOnlyIfChanged() throws Exception {
        host.deliver(command("DOWNLOAD", "FROM_URI", base + "song.mp3"));
        // The second, identical save finds nothing changed and must not reach AudioCacheSaver.
        Intent save = command("SAVE_CACHE", "FILENAME", "saved").putExtra(A + "extra.ONLY_IF_CHANGED", true);
        host.deliver(save);

        assertEquals("saved", last("AudioCache.broadcast.SAVED").getStringExtra(A + "extra.FILENAME"));
        // Slashes appear escaped as "\/" in the saved JSON, so the URI is matched in that form.
        assertTrue(read("saved").contains(base.replace("/", "\\/") + "song.mp3"));
        broadcasts.clear();
        host.deliver(save);
        assertFalse(actions().contains("AudioCacheSaver.broadcast.SAVED"));
    }

    @Test
    public void switchingLoadsTheNamedCacheAndMergesEntriesMadeMeanwhile() throws Exception {
        write("switched", "{\"items\":[{\"uri\":\"u1\",\"filePath\":\"/x/u1.mp3\",\"cached\":true,"
                + "\"status\":\"DOWNLOADED\",\"progress\":0}]}");
        AudioCacheService service = bound();
        service.switchCache("switched", false);
        // Set before deliver runs the load, so the loaded cache must merge u2 with u1 from the
        // file.
        service.setCached("u2", true);
        host.deliver();

        assertEquals("switched", last("AudioCache.broadcast.LOADED").getStringExtra(A + "extra.FILENAME"));
        assertTrue(service.hasFile("u1"));
        assertTrue(service.hasTrackedItem("u2"));
        assertTrue(AudioCacheService.getCache("switched").hasItem("u2"));

        broadcasts.clear();
        // Loading a name with no file makes AudioCache ERROR the last broadcast.
        host.deliver(command("LOAD_CACHE", "FILENAME", "none"));
        assertEquals(A + "AudioCache.broadcast.ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void aLoadWithNoCurrentCacheSwitchesToItAndALoadWaitsForASaveOfItsName() throws Exception {
        write("loaded", "{\"items\":[{\"uri\":\"u1\",\"filePath\":\"/x/u1.mp3\",\"cached\":true,"
                + "\"status\":\"DOWNLOADED\",\"progress\":0}]}");
        host.deliver(command("LOAD_CACHE", "FILENAME", "loaded"));
        AudioCacheService service = bound();
        assertEquals("loaded", last("AudioCache.broadcast.LOADED").getStringExtra(A + "extra.FILENAME"));
        assertTrue(service.hasFile("u1"));

        service.setCached("u2", true);
        broadcasts.clear();
        // Called directly, bypassing Host, so both requests are queued before anything runs. Only
        // one started-service intent results, because the load waits for the save of the same
        // name; the order asserted below is save, then load.
        service.onStartCommand(command("SAVE_CACHE", "FILENAME", "loaded"), 0, 0);
        service.onStartCommand(command("LOAD_CACHE", "FILENAME", "loaded"), 0, 0);
        assertEquals(1, shadowOf(host.app).getAllStartedServices().size());
        host.deliver();
        assertEquals(Arrays.asList("AudioCacheSaver.broadcast.SAVED", "AudioCache.broadcast.SAVED",
                "AudioCacheLoader.broadcast.LOADED", "AudioCache.broadcast.LOADED"), actions());
    }

    @Test
    public void aCacheFileThatCanNotBeReadGivesAnError() throws Exception {
        // Text that is not JSON makes the loader report ERROR.
        write("bad", "not json");
        host.deliver(command("LOAD_CACHE", "FILENAME", "bad"));

        assertTrue(actions().contains("AudioCacheLoader.broadcast.ERROR"));
        assertEquals(A + "AudioCache.broadcast.ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedInThatCachesFile() throws Exception {
        AudioCacheService service = bound();
        service.switchCache("tagged", false);
        service.enqueueDownload(base + "song.mp3");
        // Switching away before the download runs sends its record to the "tagged" file through
        // AudioCacheUpdater, which load then reads back.
        service.switchCache("current", false);
        host.deliver();

        assertTrue(actions().contains("AudioCacheUpdater.broadcast.SAVED"));
        assertEquals(base + "song.mp3", last("AudioCache.broadcast.DOWNLOADED").getStringExtra(A + "extra.FROM_URI"));
        AudioCacheMap other = AudioCacheMap.load(host.app, "tagged", 10);
        assertTrue(other.hasFile(base + "song.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getItem(base + "song.mp3").status);
    }

    @Test
    public void aBoundCallerReadsAndSetsItems() {
        AudioCacheService service = bound();
        service.setProgressWithStatus("u", 40, CacheItem.Status.DOWNLOADING);
        service.setProgress("u", 60);
        // Among the three setter calls, the test requires exactly one broadcast in total: a single
        // STATUS_CHANGE with DOWNLOADING.
        service.setStatus("u", CacheItem.Status.DOWNLOADING);
        host.deliver();

        assertEquals(1, actions().size());
        assertEquals("DOWNLOADING", last("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(A + "extra.STATUS"));
        assertEquals(60, service.getItem("u").progress);
        assertTrue(service.hasTrackedItem("u"));
        assertFalse(service.hasFile("u"));
        // An unknown URI gives an empty path, not null.
        assertEquals("", service.getFilePath("unknown"));
        assertTrue(service.getCacheDirectory().endsWith("Music"));
    }

    @Test
    public void pastItsCapacityTheCacheDropsTheLeastRecentlyUsedFile() {
        host.deliver(command("DOWNLOAD", "FROM_URI", base + "song.mp3"));
        AudioCacheService service = bound();
        String path = service.getFilePath(base + "song.mp3");
        // Adding getDefaultCacheSize new items pushes the downloaded entry out; its file is
        // deleted and DELETED carries its path.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setCached("u" + i, false);
        }
        host.deliver();

        assertFalse(service.hasTrackedItem(base + "song.mp3"));
        assertFalse(new File(path).exists());
        assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(A + "extra.TO_PATH"));
    }

    @Test
    public void theMapDropsByUseNotByAgeAndMergedEntriesWin() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records uri + done, so "[btrue]" means only b was dropped, with
        // done true.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, done) -> deleted.add(uri + done));
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        for (String uri : new String[] {"a", "b"}) {
            // Both items are given paths from the same URI, so the second is numbered: song-1.mp3.
            map.setFilePath(uri, map.createFilePath("http://h/song.mp3"));
            new File(map.getFilePath(uri)).createNewFile();
        }
        assertEquals("song-1.mp3", map.getFileName("b"));
        // Reading a counts as use, so adding c drops b, the least recently used, although a is
        // older.
        map.getItem("a");
        map.setCached("c", true);
        assertEquals("[btrue]", deleted.toString());
        assertTrue(map.hasItem("a"));

        AudioCacheMap other = new AudioCacheMap(5, null);
        other.setStatus("a", CacheItem.Status.ERROR);
        other.setCached("d", true);
        map = new AudioCacheMap(5, null);
        map.setStatus("a", CacheItem.Status.QUEUED);
        map.setStatus("e", CacheItem.Status.QUEUED);
        // On a conflict the merged-in entry wins (a becomes ERROR), d is added from the other map,
        // and e is kept.
        map.merge(other);
        assertEquals(CacheItem.Status.ERROR, map.getItem("a").status);
        assertTrue(map.hasItem("d") && map.hasItem("e"));
    }
}
