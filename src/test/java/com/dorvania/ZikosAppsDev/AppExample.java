/*
 * Runs the app's services inside Robolectric under control of system properties. Files named in
 * "push" are copied into the app's files directory. Each command in "am", written in am
 * startservice syntax, is parsed into an explicit Intent and handed to Host. Host keeps one
 * controller per service class and keeps idling worker and main loopers until no service has
 * started another intent. A receiver registered for every action in BROADCASTS prints each local
 * broadcast and its extras as it arrives. When "grid" is set, a RecyclerView is laid out and its
 * span count printed, and the run ends by listing the files directory and the AudioCacheMap.EMPTY
 * directory.
 */
package com.dorvania.ZikosAppsDev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: Robolectric plays the Android host. It pushes files, starts services with
 * am-style commands, prints the local broadcasts they send and what they leave on disk,
 * and lays out the grid. Run it with: mvn -q test -Dtest=AppExample -Dam="..."
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    /**
     * parse uses this as the package of every component; a class name starting with '.' is
     * appended to it, so ".AudioCacheService" becomes PACKAGE + ".AudioCacheService".
     */
    static final String PACKAGE = "com.dorvania.ZikosAppsDev";

    // Every local broadcast that the services send
    static final String[] BROADCASTS = {
            "com.example.audioapp.AudioCache.broadcast.DOWNLOADING",
            "com.example.audioapp.AudioCache.broadcast.DOWNLOADED",
            "com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE",
            "com.example.audioapp.AudioCache.broadcast.DELETED",
            "com.example.audioapp.AudioCache.broadcast.ERROR",
            "com.example.audioapp.AudioCache.broadcast.SAVED",
            "com.example.audioapp.AudioCache.broadcast.LOADED",
            "com.example.audioapp.AudioCache.broadcast.CANCELLED",
            "com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE",
            "com.example.audioapp.FileDownloader.broadcast.DOWNLOADING",
            "com.example.audioapp.FileDownloader.broadcast.PROGRESS",
            "com.example.audioapp.FileDownloader.broadcast.DOWNLOADED",
            "com.example.audioapp.FileDownloader.broadcast.ERROR",
            "com.example.audioapp.AudioCacheSaver.broadcast.SAVED",
            "com.example.audioapp.AudioCacheSaver.broadcast.ERROR",
            "com.example.audioapp.AudioCacheLoader.broadcast.LOADED",
            "com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
            "com.example.audioapp.AudioCacheLoader.broadcast.ERROR",
            "com.example.audioapp.AudioCacheUpdater.broadcast.SAVED",
            "com.example.audioapp.AudioCacheUpdater.broadcast.ERROR",
            Audioplayer_1589995579_07faa7aec4_PlaylistManager.PLAYLIST_LOADED,
            Audioplayer_1589995579_07faa7aec4_PlaylistManager.PLAYLIST_NOT_LOADED,
            Audioplayer_1589995579_07faa7aec4_PlaylistManager.PLAYLIST_SAVED,
            Audioplayer_1589995579_07faa7aec4_PlaylistManager.PLAYLIST_EXPANDED,
            Audioplayer_1589995579_07faa7aec4_PlaylistManager.ERROR,
    };

    /**
     * Delivers intents to services as Android does: one instance per service class while it
     * runs, IntentService work waited for on its worker, started services delivered in turn,
     * the main looper idled and AsyncTasks run, until nothing is left.
     */
    static class Host {
        final Application app = RuntimeEnvironment.getApplication();
        /**
         * Insertion order is kept, so worker loopers are idled in the order their services were
         * first started; an entry is removed once its IntentService has stopped itself.
         */
        private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
        /**
         * Counts up across every start, so each startCommand gets its own id, beginning at 1.
         */
        private int startId;

        Host() {
            // AsyncTask background work then runs synchronously on the calling thread, and what it
            // posts back is handled by the main-looper idle in deliver.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        }

        /**
         * Deliver the intents together, then everything they lead to
         */
        void deliver(Intent... intents) {
            // Every given intent is started before any looper runs, which is what makes '&'-joined
            // commands arrive together.
            for (Intent intent : intents) {
                start(intent);
            }
            boolean more = true;
            // Each pass runs queued work, drops self-stopped IntentServices, then starts the
            // intents that code passed to startService during the pass; a pass that finds none
            // ends the loop.
            while (more) {
                for (ServiceController<? extends Service> controller : running.values()) {
                    if (controller.get() instanceof IntentService) {
                        // An IntentService handles intents on its own worker looper, not the main
                        // one, so onHandleIntent runs only when that looper is idled. Idling it
                        // first lets the main idle below handle whatever the worker posted.
                        shadowOf(workerLooper(controller.get())).idle();
                    }
                }
                // Runs posted callbacks, including LocalBroadcastManager deliveries and AsyncTask
                // results.
                shadowOf(Looper.getMainLooper()).idle();
                // an IntentService that stopped itself is gone; its next intent makes a new one
                for (Iterator<ServiceController<? extends Service>> it = running.values().iterator(); it.hasNext(); ) {
                    // The explicit iterator allows removal while looping; destroy gives the
                    // service its onDestroy as Android would.
                    ServiceController<? extends Service> controller = it.next();
                    if (controller.get() instanceof IntentService && shadowOf(controller.get()).isStoppedBySelf()) {
                        controller.destroy();
                        it.remove();
                    }
                }
                Intent next = shadowOf(app).getNextStartedService();
                more = next != null;
                // Intents found in this pass are started here, and more stays true so their work
                // is run by the next pass.
                for (; next != null; next = shadowOf(app).getNextStartedService()) {
                    start(next);
                }
            }
        }

        /**
         * The running instance of the service class, or null
         */
        @SuppressWarnings("unchecked")
        <T extends Service> T service(Class<T> serviceClass) {
            // Null also after an IntentService has been destroyed and removed by deliver.
            ServiceController<? extends Service> controller = running.get(serviceClass);
            return controller == null ? null : (T) controller.get();
        }

        private void start(Intent intent) {
            try {
                Class<? extends Service> serviceClass =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> controller = running.get(serviceClass);
                // The first intent for a class creates the service with that intent; later intents
                // reuse the same instance, as Android does while a service is running.
                if (controller == null) {
                    controller = Robolectric.buildService(serviceClass, intent).create();
                    running.put(serviceClass, controller);
                }
                // Flags are 0; the startId is fresh for every call.
                controller.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }

        private static Looper workerLooper(Service service) {
            try {
                // Reads IntentService's private mServiceLooper, the looper of the worker thread
                // created in onCreate; this depends on that framework field name.
                Field field = IntentService.class.getDeclaredField("mServiceLooper");
                field.setAccessible(true);
                return (Looper) field.get(service);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Register the receiver for every local broadcast that the services send
     */
    static void listen(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        for (String action : BROADCASTS) {
            filter.addAction(action);
        }
        // Lets broadcasts that carry the default category match; intents with no categories match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * Parse one command in the form of am startservice
     */
    static Intent parse(Context context, String command) {
        Intent intent = new Intent();
        // Words are split on whitespace with no quoting, so no value can contain a space.
        String[] words = command.trim().split("\\s+");
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (word.equals("-n")) {
                // ++i is evaluated before the substring argument, so both refer to the same word.
                // "x/.AudioCacheService" keeps ".AudioCacheService"; with no '/', indexOf gives -1
                // and the whole word is kept. The text before '/' is ignored and PACKAGE is always
                // used.
                String name = words[++i].substring(words[i].indexOf('/') + 1);
                intent.setComponent(new ComponentName(PACKAGE, name.startsWith(".") ? PACKAGE + name : name));
            } else if (word.equals("-a")) {
                intent.setAction(words[++i]);
            } else if (word.equals("--es")) {
                // Each option consumes the words after it; a missing word throws
                // ArrayIndexOutOfBoundsException.
                intent.putExtra(words[++i], words[++i]);
            } else if (word.equals("--ez")) {
                intent.putExtra(words[++i], Boolean.parseBoolean(words[++i]));
            } else if (word.equals("--el")) {
                // Goes through number, so "@" resource names are accepted here too.
                intent.putExtra(words[++i], (long) number(context, words[++i]));
            } else if (word.equals("--ei")) {
                intent.putExtra(words[++i], number(context, words[++i]));
            } else if (word.length() > 0) {
                throw new IllegalArgumentException("Unknown option " + word);
            }
        }
        return intent;
    }

    private static int number(Context context, String value) {
        // With a null type, the name must include its type, as in
        // "@id/audio_download_notification"; getIdentifier returns 0 for an unknown name.
        return value.startsWith("@")
                ? context.getResources().getIdentifier(value.substring(1), null, context.getPackageName())
                : (int) Long.parseLong(value);
    }

    @Test
    public void run() throws Exception {
        Host host = new Host();
        Application app = host.app;
        BroadcastReceiver printer = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder line = new StringBuilder("broadcast ").append(intent.getAction());
                if (intent.getExtras() != null) {
                    for (String key : intent.getExtras().keySet()) {
                        // Only the part of the key after its last '.' is printed, so
                        // "com.example.audioapp.extra.FILENAME" prints as FILENAME.
                        line.append(" ").append(key.substring(key.lastIndexOf('.') + 1)).append('=')
                                .append(intent.getExtras().get(key));
                    }
                }
                System.out.println(line);
            }
        };
        listen(app, printer);

        // Comma-separated paths; Files.copy without options throws if a file of that name is
        // already in the files directory.
        for (String path : System.getProperty("push", "").split(",")) {
            if (path.length() > 0) {
                File from = new File(path);
                Files.copy(from.toPath(), new File(app.getFilesDir(), from.getName()).toPath());
            }
        }
        // Commands joined by ';' are delivered in turn, each waited for; joined by '&', together
        for (String step : System.getProperty("am", "").split(";")) {
            // The commands of one ';' step are collected and passed to deliver in a single call.
            List<Intent> intents = new ArrayList<>();
            for (String command : step.split("&")) {
                if (command.trim().length() > 0) {
                    System.out.println("am startservice " + command.trim());
                    intents.add(parse(app, command));
                }
            }
            // An empty step still calls deliver, which runs one pass of the loopers.
            host.deliver(intents.toArray(new Intent[0]));
        }

        if (System.getProperty("grid") != null) {
            grid(Integer.parseInt(System.getProperty("grid")));
        }

        // JSON text is printed only for the files directory; the cache directory lists names and
        // sizes only.
        list(app.getFilesDir(), true);
        list(new File(AudioCacheMap.EMPTY.getDirectory()), false);
    }

    private static void list(File dir, boolean withText) throws Exception {
        System.out.println("files in " + dir);
        // listFiles gives null for a missing directory, which is treated as empty.
        File[] files = dir.listFiles();
        for (File file : files != null ? files : new File[0]) {
            System.out.println("  " + file.getName() + " " + file.length() + " bytes");
            // Every file is read, even when its text is not printed.
            String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            if (withText && text.trim().startsWith("{")) {
                System.out.println(text);
            }
        }
    }

    private static void grid(int columns) {
        // Qualifiers are set before the activity is built so its configuration uses them.
        if (System.getProperty("qualifiers") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The "width" property overrides the view width, which otherwise defaults to the screen
        // width.
        int width = Integer.getInteger("width", ScreenUtils.getScreenWidth(activity));
        RecyclerView view = layOut(activity, width, columns);
        System.out.println("screen " + ScreenUtils.getScreenWidth(activity) + " px, large "
                + ScreenUtils.isLargeScreen(activity) + ", view " + view.getWidth() + " px, preferred "
                + columns + " columns, span count "
                + ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount());
    }

    /**
     * Put a RecyclerView of the given width with a ColumnGridLayoutManager into the activity
     * and lay it out
     */
    static RecyclerView layOut(Activity activity, int width, int columns) {
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, columns));
        // The layout params fix the view's width, which is what ColumnGridLayoutManager works
        // from.
        activity.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling runs the layout pass, so getWidth and the span count reflect the given width.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }
}
