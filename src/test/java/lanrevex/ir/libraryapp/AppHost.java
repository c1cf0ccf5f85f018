package lanrevex.ir.libraryapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import lanrevex.ir.libraryapp.utils.DatabaseAdapter;

/**
 * Plays the parts of the device that Robolectric leaves out (manifest providers, the sound's media
 * info, the user granting storage), starts the app from its launcher intent, and serves the book
 * mirror stand-in (stubs/mirror) with python3's http.server on 127.0.0.1.
 */
public class AppHost {
    private static String mirror;

    public static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity as the system would, after resetting what a new process resets. */
    public static ActivityController<MainActivity> start() {
        App.currentCategory = 0;
        App.pausedMusic = false;
        MainActivity.changed = false;
        MainActivity.fulladddisplayed = false;
        Tab1All.index = Tab2Cat.index = Tab3Fav.index = Tab4Download.index = -1;
        Application app = app();
        // A new process has no Picasso yet; the last test's one has lost its threads.
        try {
            Field picasso = Picasso.class.getDeclaredField("singleton");
            picasso.setAccessible(true);
            picasso.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // On a device the public Download folder lies in the external storage root.
        ShadowEnvironment.setExternalStorageDirectory(new File(App.SavePath).toPath().getParent());
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.music)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return controller;
    }

    public static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the clock and the main looper run until the condition holds (other threads post to it,
     * some with a delay on the clock), at most 10 s.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Points "BookUrl", "CoverUrl" and "CoverUrl2" at the mirror stand-in and lets App reload them. */
    public static String useMirror() throws Exception {
        if (mirror == null) {
            int port;
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            Process server = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(port), "--bind", "127.0.0.1",
                    "--directory", new File("stubs/mirror").getAbsolutePath()).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            for (int i = 0; i < 100; i++) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                    break;
                } catch (Exception notYet) {
                    Thread.sleep(100);
                }
            }
            mirror = "http://127.0.0.1:" + port;
        }
        pointAt(mirror);
        return mirror;
    }

    public static void pointAt(String base) {
        app().getSharedPreferences("UserInfo", 0).edit()
                .putString("BookUrl", base + "/a/books/")
                .putString("CoverUrl", base + "/a/books/images/")
                .putString("CoverUrl2", base + "/b/books/images/").commit();
        app().onCreate();
    }

    /** Taps a row of a list as a finger would: down and up at its centre. */
    public static void tapRow(RecyclerView list, int position) {
        idle();
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The texts of a list's rows as shown (book name, or the back row's label). */
    public static List<String> rows(RecyclerView list) {
        idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_bookname)).getText().toString());
        return names;
    }

    /** Swipes to a tab and returns its view. */
    public static View showTab(MainActivity main, int index) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(index, false);
        idle();
        return main.getSupportFragmentManager().getFragments().stream().filter(f -> f.isResumed()).findFirst().get().getView();
    }

    /** Taps the book at that position of the all-books tab and opens the page that the tap asks for. */
    public static ActivityController<BookDetailActivity> openBook(MainActivity main, int position) {
        tapRow(Tab1All.instance().getView().findViewById(R.id.listAll), position);
        ActivityController<BookDetailActivity> page = Robolectric.buildActivity(BookDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        idle();
        return page;
    }

    /** Book 1 as a finished download leaves it: its file in the downloads folder and its row. */
    public static File downloadBookOne() throws Exception {
        File file = new File(App.SavePath, "book1.pdf");
        file.getParentFile().mkdirs();
        Files.copy(Path.of("stubs/mirror/a/books/book1.pdf"), file.toPath());
        db().insertBookToDownloaded(db().getBookById(1));
        return file;
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static DatabaseAdapter db() {
        return new DatabaseAdapter(app()).createDatabase().open();
    }
}
