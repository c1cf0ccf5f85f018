/*
 * Application subclass that, at process start, copies persisted user settings and download or
 * cover URLs from the "UserInfo" preferences into static fields that the rest of the app reads. It
 * also publishes itself as a singleton and exposes a static application context and a main-thread
 * Handler. The static toast helpers, instance() and openInstagram all depend on onCreate having
 * run first, because they read instance or applicationContext. When the UI is hidden, any playing
 * music is paused and pausedMusic records that it was paused.
 */
package lanrevex.ir.libraryapp;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.widget.Toast;

import java.io.File;

public class App extends Application {

    /**
     * Set only in onCreate, so it stays null until the framework has created the Application.
     */
    private static App instance = null;

    public static int BookDBVersion;
    public static String BooDbVersionFile;
    public static String BookUrl1;
    public static String CoverUrl1;
    public static String CoverUrl2;
    public static int currentCategory;
    public static String SavePath;
    public static boolean show_detail = false;
    /**
     * Each flag keeps its initializer only until onCreate overwrites it from preferences, using
     * the same value as the fallback.
     */
    public static boolean openpdfdirectly = true, show_update_dialog = true,searchWriterAndTranslator=true, hidetoolbal=false;
    public static int basic_fontSize = 18;
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    public Typeface typface;
    public static boolean pausedMusic = false;
    /**
     * Never created here; onTrimMemory only acts on it when another part of the app has assigned a
     * player.
     */
    public MediaPlayer music;

    public static final String SETTING_SHOW_DETAIL = "SETTING_SHOW_DETAIL";
    public static final String SETTING_FONT_SIZE = "SETTING_FONT_SIZE";
    public static final String SETTING_BOOK_DB_VERSION = "SETTING_BOOK_DB_VERSION";
    public static final String SETTING_SHOW_UPDATE_DIALOG = "SETTING_SHOW_UPDATE_DIALOG";
    public static final String SETTING_SEARCH_WRITER_TRANSLATOR = "SETTING_SEARCH_WRITER_TRANSLATOR";
    public static final String SETTING_HIDE_TOOLBAR = "SETTING_HIDE_TOOLBAR";
    public static final String SETTING_OPENPDFDIRECTLY = "OPENPDFDIRECTLY";
    public static final String SETTING_VC = "SETTING_VC";


    /**
     * Throws instead of returning null, so calling it before onCreate fails at once with a
     * RuntimeException.
     */
    public static final App instance() {
        if (instance != null) return instance;
        throw new RuntimeException("LinphoneActivity not instantiated yet");
    }

    /**
     * Volatile so that a reference written on the main thread in onCreate is visible to reads from
     * other threads.
     */
    public static volatile Context applicationContext = null;
    public static volatile Handler applicationHandler = null;



    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        applicationContext = getApplicationContext();
        // Bound to the main looper, so work posted through applicationHandler runs on the UI
        // thread.
        applicationHandler = new Handler(getApplicationContext().getMainLooper());
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // A builder with nothing enabled replaces the process VM policy with one that detects
        // nothing.
        StrictMode.setVmPolicy(builder.build());

        settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        editor = settings.edit();
        typface = Typeface.createFromAsset(getAssets(), "fonts/nasim.ttf");

        // Each getter falls back to its literal default when the key has never been stored.
        BookUrl1 = settings.getString("BookUrl", "http://dl.books-mirror-a.example/books/");
        BooDbVersionFile = settings.getString("BooDbVersionFile", "http://dl.books-mirror-b.example/books/bookdbversion.txt");
        CoverUrl1 = settings.getString("CoverUrl", "http://dl.books-mirror-a.example/books/images/");
        CoverUrl2 = settings.getString("CoverUrl2", "http://dl.books-mirror-b.example/books/images/");
        SavePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getString(R.string.app_nameEn) ;
        SavePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        basic_fontSize = settings.getInt(SETTING_FONT_SIZE, 18);
        // Falls back to version 36 when no database version has been saved yet.
        BookDBVersion = settings.getInt(SETTING_BOOK_DB_VERSION, 36);
        show_detail = settings.getBoolean(SETTING_SHOW_DETAIL, false);
        openpdfdirectly = settings.getBoolean(SETTING_OPENPDFDIRECTLY, true);
        show_update_dialog = settings.getBoolean(SETTING_SHOW_UPDATE_DIALOG, true);
        searchWriterAndTranslator= settings.getBoolean(SETTING_SEARCH_WRITER_TRANSLATOR, true);
        hidetoolbal = settings.getBoolean(SETTING_HIDE_TOOLBAR, false);
    }
    public static void toastShort(String msg){
        Toast.makeText(instance, msg, Toast.LENGTH_SHORT).show();
    }
    public static void toastShort(int id){
        Toast.makeText(instance, applicationContext.getString(id), Toast.LENGTH_SHORT).show();
    }

    public static void toastLong(String msg){
        Toast.makeText(instance, msg, Toast.LENGTH_LONG).show();
    }
    public static void toastLong(int id){
        Toast.makeText(instance, applicationContext.getString(id), Toast.LENGTH_LONG).show();
    }

    public static void openInstagram(String user) {
        Uri uri = Uri.parse("http://instagram.com/_u/" + user);
        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

        // Pinning the package means the intent only resolves to the Instagram app; if that app is
        // missing, startActivity throws ActivityNotFoundException.
        likeIng.setPackage("com.instagram.android");

        try {
            // This flag is needed because the intent is started from the application context
            // rather than from an Activity.
            likeIng.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            applicationContext.startActivity(likeIng);
        } catch (ActivityNotFoundException e) {
            // The fallback intent has no package set, so any app that handles the web URL can open
            // it.
            applicationContext.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://instagram.com/" + user)));
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_UI_HIDDEN arrives when the app's UI is no longer visible; other trim levels
        // leave playback alone.
        if (level == Application.TRIM_MEMORY_UI_HIDDEN) {
            if (App.instance().music != null && App.instance().music.isPlaying()) {
                App.instance().music.pause();
                pausedMusic = true;
        }
    }}
}
