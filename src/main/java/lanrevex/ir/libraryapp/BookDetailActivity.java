/*
 * Shows one book's details from the local database and lets the user mark it as a favorite,
 * download or delete its PDF, and open it. onCreate loads the book by the intent's id, then init
 * fills the views and loadImage fetches the cover, while the favorite, download and read handlers
 * run on view clicks. A download is queued with the system DownloadManager: a Timer polls its
 * progress every 500 ms, and a BroadcastReceiver finishes the success case. Both share the fields
 * downloadStatus, bookExist, timer and receiver. Tapping the cover zooms it and fades the other
 * views out, and back or animm reverses this; leaving the screen cancels a running download, and
 * destroying it shows an interstitial ad if one was loaded.
 */
package lanrevex.ir.libraryapp;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pub.devrel.easypermissions.EasyPermissions;

import lanrevex.ir.libraryapp.utils.ArabicUtil;
import lanrevex.ir.libraryapp.utils.DatabaseAdapter;
import lanrevex.ir.libraryapp.utils.databaseObject_books;

/**
 * Implements the EasyPermissions callbacks so that a storage grant resumes the download or the
 * open that asked for it.
 */
public class BookDetailActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks  {

    /**
     * Database id taken from the intent's "id" extra; readOnline also passes it on to PdfActivity
     * as "bookId".
     */
    private int bookId;

    databaseObject_books book;

    ImageView iv_cover;
    ImageView iv_fav;

    /**
     * Today's download count; endlimit fills it from settings and the completion receiver adds
     * one, so endlimit must run before a download can complete.
     */
    int dlcount;

    ProgressBar progressbar;

    TextView tv_desc;
    TextView tv_writer;
    TextView tv_translator;
    TextView tv_title;
    TextView txt_fav;
    TextView txt_download;
    TextView txt_read;
    TextView tv_loading;
    TextView tv_download_progress;

    LinearLayout lnbottom;
    LinearLayout ln_read;
    String cat;
    private DownloadManager dm;
    private String filename;
    private Timer timer;
    /**
     * volatile because the timer thread and the UI thread both write it; the progress runnable
     * checks it so that a tick posted after a cancel does not show the bar again.
     */
    public volatile boolean downloading;
    int fontsize;

    AVLoadingIndicatorView avi;

    BroadcastReceiver receiver;

    /**
     * Local copy of a persisted counter; it is reloaded from settings just before each increment,
     * so its starting value here does not matter.
     */
    int downloadTresholdToInter = 0;

    /**
     * True while this screen believes the PDF is on disk; readOnline returns at once while it is
     * false.
     */
    boolean bookExist = false;

    /**
     * Intent extra; init only checks it for the value 4.
     */
    int openedFrom = 0;

    InterstitialAd mInterstitialAd = null;

    /**
     * Set by init when the title falls back to the English name; it selects the heading put before
     * the description.
     */
    boolean isEnglishBook = false;

    /**
     * Once MainActivity.fulladddisplayed is true, no ad is requested, mInterstitialAd stays null,
     * and onDestroy shows nothing.
     */
    private void loadFullAd(){
        if(!MainActivity.fulladddisplayed){
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(MainActivity.Full_lib);
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ad appears only if it finished loading while the screen was open; setting the shared
        // flag stops later detail screens from loading another one.
        if (mInterstitialAd != null) {
            if(mInterstitialAd.isLoaded()){
                mInterstitialAd.show();
                MainActivity.fulladddisplayed = true;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            // The action bar's up arrow goes through onBackPressed, so a zoomed cover is restored
            // before the screen closes.
            case android.R.id.home:
                onBackPressed();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Falls back to id 1 and openedFrom 0 when the extras are missing.
        bookId = getIntent().getIntExtra("id",1);
        openedFrom = getIntent().getIntExtra("openedFrom", 0);
        // createDatabase runs before open, and the adapter is closed right after the book and
        // category reads; init depends on book and cat being set here.
        DatabaseAdapter db = new DatabaseAdapter(this);
        db.createDatabase();
        db.open();
        book = db.getBookById(bookId);
        cat = db.getcategoryname(book.getCategory());
        db.close();
        // Cached for readOnline, which builds the file path and the PdfActivity extra from it.
        filename = book.getFilename();
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        init();
        loadFullAd();
    }


    private void init(){

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;


        progressbar = findViewById(R.id.progressbar);
        iv_cover = findViewById(R.id.iv_cover);
        // Sizes the cover from the screen width at a 2:3 ratio; on a 1080 px wide screen it
        // becomes 432 by 648 px.
        iv_cover.getLayoutParams().width    = ((width * 40) / 100);
        iv_cover.getLayoutParams().height   = ((width * 60) / 100);
        ln_read = findViewById(R.id.ln_read);
        lnbottom = findViewById(R.id.lnbottom);
        iv_fav = findViewById(R.id.iv_fav);
        tv_desc = findViewById(R.id.tv_desc);
        tv_desc.setTypeface(App.instance().typface);
        tv_desc.setTextSize(App.basic_fontSize);

        tv_writer = findViewById(R.id.tv_writer);
        tv_writer.setTypeface(App.instance().typface);
        tv_writer.setTextSize(App.basic_fontSize);
        tv_translator = findViewById(R.id.tv_translator);
        tv_translator.setTypeface(App.instance().typface);
        tv_translator.setTextSize(App.basic_fontSize);

        // The literal "empty" marks a missing writer. When both writer and category are present
        // the text has two lines, writer then category; when neither is present the view is
        // hidden.
        if(book.getWriter().equalsIgnoreCase("empty")){
            if(cat.length() >0)
                tv_writer.setText(getString(R.string.catt) + " " + cat);
            else
                tv_writer.setVisibility(View.GONE);
        }
        else{
            if(cat.length() >0)
                tv_writer.setText(getString(R.string.writer) + ":" + book.getWriter() + "\n" + getString(R.string.catt) + " " + cat);
            else
                tv_writer.setText(getString(R.string.writer) + ":" + book.getWriter());
        }
        // A translator of "empty" hides the line; fadeOut and fadeIn later leave a hidden line
        // hidden.
        if(book.getTranslator().equalsIgnoreCase("empty")){
            tv_translator.setVisibility(View.GONE);
        }
        else{
            tv_translator.setText(getString(R.string.translator) + ":" + book.getTranslator());
        }

        txt_fav = findViewById(R.id.txt_fav);
        txt_fav.setTypeface(App.instance().typface);
        txt_fav.setTextSize(App.basic_fontSize);

        tv_download_progress = findViewById(R.id.tv_download_progress);
        tv_download_progress.setTypeface(App.instance().typface);
        tv_download_progress.setTextSize(App.basic_fontSize);

        txt_download = findViewById(R.id.txt_download);
        txt_download.setTypeface(App.instance().typface);
        txt_download.setTextSize(App.basic_fontSize);

        txt_read = findViewById(R.id.txt_read);
        txt_read.setTypeface(App.instance().typface);
        txt_read.setTextSize(App.basic_fontSize);

        tv_title = findViewById(R.id.tv_title);
        tv_title.setTypeface(App.instance().typface);
        tv_title.setTextSize(App.basic_fontSize + 2);


        tv_loading = findViewById(R.id.tv_loading);
        tv_loading.setTypeface(App.instance().typface);
        tv_loading.setTextSize(App.basic_fontSize);

        TextView tvdld = findViewById(R.id.tvdld);
        TextView tvkhata = findViewById(R.id.tvkhata);
        // These two views are always hidden on this screen.
        tvdld.setVisibility(View.GONE);
        tvkhata.setVisibility(View.GONE);

        avi = findViewById(R.id.avii);

        // The spinner runs until loadImage's callback hides it; with no image name, the spinner,
        // the loading text and the cover are all hidden at once.
        if(!TextUtils.isEmpty(book.getImage())){
            avi.show();
            loadImage(1);
        }
        else{
            avi.hide();
            tv_loading.setVisibility(View.GONE);
            iv_cover.setVisibility(View.GONE);
        }


        // Uses getNamefa unless it is empty or "empty"; otherwise it shows getNameEn and marks the
        // book as English.
        if(!TextUtils.isEmpty(String.valueOf(book.getNamefa())) && !String.valueOf(book.getNamefa()).equalsIgnoreCase("empty")){
            tv_title.setText(book.getNamefa());
            isEnglishBook = false;
        }
        else {
            tv_title.setText(book.getNameEn());
            isEnglishBook = true;
        }

        if(TextUtils.isEmpty(book.getDescription()) || book.getDescription().equalsIgnoreCase("empty"))
            tv_desc.setVisibility(View.GONE);
        else{
            tv_desc.setMovementMethod(new ScrollingMovementMethod());
            // Each run of three percent signs becomes a line break, so "abc%%%def" shows as "abc"
            // and "def" on two lines, under a heading chosen by isEnglishBook.
            if(!isEnglishBook)
                tv_desc.setText(getString(R.string.description2) + "\n" + book.getDescription().replaceAll("%{3}", "\n"));
            else
                tv_desc.setText("Comments:\n" + book.getDescription().replaceAll("%{3}", "\n"));
        }

        if(TextUtils.isEmpty(book.getImage()))
            iv_cover.setVisibility(View.GONE);

        // Whether the PDF exists under App.SavePath decides the button labels, the read button's
        // background and bookExist.
        if(new File(App.SavePath + File.separator + book.getFilename()).exists()){
            txt_download.setText(getString(R.string.delete_book));
            txt_read.setText(getString(R.string.read_book));
            ln_read.setBackgroundResource(R.drawable.main_pagebutton);
            bookExist = true;
        }
        else{
            // Opened with openedFrom 4 and the file missing, the book's row is removed from the
            // downloaded table and a toast says so.
            if(openedFrom == 4){
                Toast.makeText(this, getString(R.string.deleted_automatically), Toast.LENGTH_LONG).show();
                DatabaseAdapter db = new DatabaseAdapter(MainActivity.instance());
                db.createDatabase();
                db.open();
                db.delete_Book_From_Downloaded_ById(book.getId());
                db.close();
            }
            ln_read.setBackgroundResource(R.drawable.main_pagebutton_disabled);
            bookExist = false;
        }

        // The progress views stay hidden until the first timer tick of a download reports a size.
        progressbar.setVisibility(View.GONE);
        tv_download_progress.setVisibility(View.GONE);
        // The icon reflects the stored favorite flag; AddFavorite toggles it later.
        if(book.getFavorite() == 1)
            iv_fav.setBackgroundResource(R.drawable.fav1);
        else
            iv_fav.setBackgroundResource(R.drawable.fav0);


        iv_cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored while the cover is zooming in or already zoomed; only
                // onBackPressed or animm bring it back.
                if(animstate == 2)
                    return;
                if(animstate == 1)
                    return;
                animstate = 1;

                scaleView2x(iv_cover);
                fadeOut();
            }
        });

    }


    /**
     * Tries App.CoverUrl1 first and, on error, retries once with App.CoverUrl2; if both fail, the
     * spinner stops and the loading text shows an error, so there are at most two attempts.
     */
    private void loadImage(final int mirror){
        String url = "";
        if(mirror == 1)
            url = App.CoverUrl1 + book.getImage();
        else
            url = App.CoverUrl2 + book.getImage();
        Picasso.get().load(url).into(iv_cover, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                avi.hide();
                tv_loading.setVisibility(View.GONE);
            }

            @Override
            public void onError(Exception e) {
                if(mirror == 1)
                    loadImage(2);
                else {
                    avi.hide();
                    tv_loading.setText(getString(R.string.error_loading_cover_image));
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // While zoomed, back undoes the zoom instead of leaving the screen.
        if(animstate == 2){
            scaleView1x(iv_cover);
            fadeIn();
        }
        else
            super.onBackPressed();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Resets the zoom state, because a fade that was cut short would otherwise leave clicks
        // blocked; it also restarts music that was paused elsewhere when App.pausedMusic is set.
        animstate = 0;
        if(App.pausedMusic){
            if(App.instance().music != null){
                App.instance().music.start();
                App.pausedMusic = false;
            }
        }
    }

    /**
     * Zoom state: 0 idle, 1 zooming in, 2 zoomed. fadeOut's end sets 2 and fadeIn's end sets 0.
     */
    int animstate = 0;

    /**
     * Length in milliseconds of every fade and scale animation on this screen.
     */
    int duration = 500;

    /**
     * Public view handler that undoes the zoom only when the cover is fully zoomed; in any other
     * state it does nothing.
     */
    public void animm(View v){
        if(animstate == 2){
            scaleView1x(iv_cover);
            fadeIn();
        }
    }

    private void fadeOut() {

        // Fades the text and the bottom bar from opaque to transparent together, and then hides
        // them so they cannot be clicked while the cover is enlarged.
        Animation animFadeOut = new AlphaAnimation(1, 0);
        animFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Lines that init hid (GONE) stay gone.
                tv_title.setVisibility(View.INVISIBLE);
                if (tv_desc.getVisibility() != View.GONE) tv_desc.setVisibility(View.INVISIBLE);
                lnbottom.setVisibility(View.INVISIBLE);
                if (tv_writer.getVisibility() != View.GONE) tv_writer.setVisibility(View.INVISIBLE);
                if (tv_translator.getVisibility() != View.GONE) tv_translator.setVisibility(View.INVISIBLE);
                // Setting 2 only at the end keeps state 1 in force during the fade, so repeat taps
                // are ignored.
                animstate = 2;
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        animFadeOut.setDuration(duration);

        tv_title.startAnimation(animFadeOut);
        tv_desc.startAnimation(animFadeOut);
        lnbottom.startAnimation(animFadeOut);
        tv_writer.startAnimation(animFadeOut);
        tv_translator.startAnimation(animFadeOut);

    }

    private void fadeIn() {

        // Fades the same views from transparent to opaque and restores the idle state when the
        // fade ends.
        Animation animFadeOut = new AlphaAnimation(0, 1);
        animFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Views are shown at the start so the fade from 0 to 1 is visible; lines that init
                // hid (GONE) stay hidden.
                tv_title.setVisibility(View.VISIBLE);
                if (tv_desc.getVisibility() != View.GONE) tv_desc.setVisibility(View.VISIBLE);
                lnbottom.setVisibility(View.VISIBLE);
                if (tv_writer.getVisibility() != View.GONE) tv_writer.setVisibility(View.VISIBLE);
                if (tv_translator.getVisibility() != View.GONE) tv_translator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animstate = 0;
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        animFadeOut.setDuration(duration);

        tv_title.startAnimation(animFadeOut);
        tv_desc.startAnimation(animFadeOut);
        lnbottom.startAnimation(animFadeOut);
        tv_writer.startAnimation(animFadeOut);
        tv_translator.startAnimation(animFadeOut);
    }


    private void scaleView2x(View v) {
        // Doubles the view around a pivot at mid-width and half a height above its top. For a view
        // of height H, its top moves to 0.5H and its bottom to 2.5H, so the enlarged cover grows
        // downward over the faded views.
        Animation anim = new ScaleAnimation(
                1f, 2f, // Start and end values for the X axis scaling
                1f, 2f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, -0.5f); // Pivot point of Y scaling
        // fillAfter keeps the doubled size after the animation ends; scaleView1x later animates
        // from 2 back to 1.
        anim.setFillAfter(true);
        anim.setDuration(duration);
        v.startAnimation(anim);
    }
    private void scaleView1x(View v) {
        Animation anim = new ScaleAnimation(
                2f, 1f, // Start and end values for the X axis scaling
                2f, 1f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, -0.5f); // Pivot point of Y scaling
        anim.setFillAfter(true);
        anim.setDuration(duration);
        v.startAnimation(anim);
    }

    /**
     * Toggles the favorite flag in the in-memory book and in the database, and swaps the icon to
     * match, so the three stay in step.
     */
    public void AddFavorite(View v){
        DatabaseAdapter db = new DatabaseAdapter(MainActivity.instance());
        db.createDatabase();
        db.open();

        if (book.getFavorite() == 1){
            book.setFavorite(0);
            db.updateFavorite(book.getId(),0);
            iv_fav.setBackgroundResource(R.drawable.fav0);
        }
        else{
            book.setFavorite(1);
            db.updateFavorite(book.getId(),1);
            iv_fav.setBackgroundResource(R.drawable.fav1);
        }
        db.close();

    }

    public void readOnline(View v){

        // Without the PDF on disk there is nothing to open, so the tap does nothing.
        if(!bookExist)
            return;

        // Needs both storage permissions; if they are missing, the request's result comes back
        // through onPermissionsGranted with code 11, which calls this method again.
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (EasyPermissions.hasPermissions(this, perms)) {


            // The in-app viewer path receives the book id and file name instead of a URI.
            if(App.openpdfdirectly){

                Intent pdfIntent = new Intent(BookDetailActivity.this, PdfActivity.class);
                pdfIntent.putExtra("bookId", bookId);
                pdfIntent.putExtra("filename", filename);
                startActivity(pdfIntent);
            }
            else{
                try {
                    if(Build.VERSION.SDK_INT>=24){
                        Uri path = FileProvider.getUriForFile(this, "lanrevex.ir.libraryapp.provider", new File(App.SavePath + File.separator + filename));
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(path, "application/pdf");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    }
                    else{
                        File file = new File(App.SavePath + File.separator + filename);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    }
                } catch (Exception e) {
                    // Any failure to start an external viewer, such as no app handling PDFs,
                    // offers to switch to the in-app viewer.
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.nopdfviewer))
                            .setPositiveButton(R.string.bale, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // Saves the choice so this and later opens use the in-app
                                    // viewer.
                                    App.instance().editor.putBoolean(App.SETTING_OPENPDFDIRECTLY, true);
                                    App.instance().editor.apply();
                                    App.openpdfdirectly = true;
                                    dialog.dismiss();
                                    // Calls this method again, which now takes the in-app branch
                                    // because App.openpdfdirectly is true.
                                    readOnline(null);
                                }})
                            .setNegativeButton(R.string.kheir, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }})
                            .show();
                }

            }
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.read_write_storage2), RC_READ_WRITE_STORAGE_FOR_OPENINIG, perms);
        }
    }

    private boolean isNetworkConnected() {
        // Only checks that some network is active, not that the server is reachable.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Reads today's count from settings under the key MainActivity.today and reports the limit as
     * reached at 500 or more; it also caches the count in dlcount for the completion receiver.
     */
    private boolean endlimit(){
        dlcount = App.instance().settings.getInt(MainActivity.today, 0);
        if (dlcount >= 500){
            return true;
        }
        else return false;

    }

    /**
     * -1 means nothing has been queued yet; the cancel paths skip DownloadManager.remove in that
     * case.
     */
    private long lastDownload = -1L;

    String status_not_started = "notstarted";
    String status_downloading = "downloading";
    String status_download_completed = "download_completed";
    String status_failed = "failed";

    /**
     * One of the four status strings above, compared with equalsIgnoreCase; downloadBook chooses
     * between delete, cancel and start from it.
     */
    String downloadStatus = status_not_started;

    /**
     * Cleared by the cancel paths so that a failure seen by a tick already running shows no toast.
     */
    boolean showToastonError = true;

    /**
     * Checks the daily limit, registers a completion receiver, queues the download and starts a
     * progress timer; the caller must already hold both storage permissions.
     */
    private void startDownload(){
        if(endlimit()){
            new AlertDialog.Builder(BookDetailActivity.this)
                    .setMessage(R.string.kimit)
                    .setPositiveButton(R.string.bashe, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            dialog.dismiss();
                        }})
                    .show();
            return;
        }

        // Created fresh on each start and stored in the field, so the cancel and failure paths
        // unregister the receiver of the latest download.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    DownloadManager.Query query = new DownloadManager.Query();
                    // The query filters by lastDownload, so a completion broadcast for any
                    // download only triggers a status check of this screen's own download.
                    query.setFilterById(lastDownload);
                    Cursor c = dm.query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            try {
                                // Unregisters on success so later broadcasts are ignored; the
                                // empty catch covers a receiver that was already unregistered.
                                unregisterReceiver(receiver);
                            }
                            catch (Exception e){

                            }

                            downloadStatus = status_download_completed;

                            // Adds to the count endlimit loaded and stores it back under today's
                            // key; for example, 499 becomes 500, and the next startDownload is
                            // refused.
                            dlcount += 1;

                            downloadTresholdToInter = App.instance().settings.getInt("downloadTresholdToInter", 0);
                            downloadTresholdToInter += 1;
                            App.instance().editor.putInt("downloadTresholdToInter", downloadTresholdToInter);
                            App.instance().editor.apply();

                            App.instance().editor.putInt(MainActivity.today, dlcount);
                            App.instance().editor.apply();

                            downloadStatus = status_download_completed;
                            DatabaseAdapter db = new DatabaseAdapter(MainActivity.instance());
                            db.createDatabase();
                            db.open();
                            // Records the book in the downloaded table, which the openedFrom 4
                            // check in init and the delete branch of downloadBook later clean up.
                            db.insertBookToDownloaded(book);
                            db.close();
                            txt_download.setText(getString(R.string.delete_book));
                            txt_read.setText(getString(R.string.read_book));
                            progressbar.setVisibility(View.GONE);
                            tv_download_progress.setVisibility(View.GONE);
                            getSupportActionBar().setTitle("");
                            ln_read.setBackgroundResource(R.drawable.main_pagebutton);
                            bookExist = true;
                        }
                    }
                    c.close();
                }
            }
        };
        // Registered before the download is queued so that a fast completion cannot be missed.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        showToastonError = true;
        downloadStatus = status_downloading;
        // The download button now acts as cancel; downloadBook sees the downloading status and
        // removes the job on the next tap.
        txt_download.setText(getString(R.string.cancel_download));
        // The source is App.BookUrl1 plus the book's file name, with no second mirror.
        Uri uri = Uri.parse(App.BookUrl1 + book.getFilename());

        // The download is only queued when the downloads directory exists or could be created
        if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).exists()
                || Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs()) {

            dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

            // Allows mobile and Wi-Fi, and saves under the book's file name in the public
            // Downloads directory.
            DownloadManager.Request request = new DownloadManager.Request(uri)
                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, book.getFilename());

            // The returned id identifies this job for the receiver, the timer queries and remove.
            lastDownload =  dm.enqueue(request);

            downloading = true;
            timer = new Timer();
            // Runs on a background thread from now and then every 500 ms; view work is posted back
            // with runOnUiThread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(lastDownload);
                    Cursor c = dm.query(query);
                    if (c.moveToFirst()) {

                        // Before the server reports a length, the total column is not positive;
                        // the check below skips such ticks.
                        final int b_down = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        final int b_total = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        // A terminal status stops the polling; success is left to the receiver for
                        // the UI work, while failure is handled here.
                        if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL ||
                                c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {

                            // Cleared before any UI work so that a progress runnable still queued
                            // from an earlier tick does nothing.
                            downloading = false;

                            if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressbar.setVisibility(View.GONE);
                                        tv_download_progress.setVisibility(View.GONE);
                                        getSupportActionBar().setTitle("");
                                        downloadStatus = status_failed;
                                        // The receiver of this download goes; a retry registers
                                        // its own.
                                        try {
                                            unregisterReceiver(receiver);
                                        }
                                        catch (Exception e) {

                                        }
                                        txt_download.setText(getString(R.string.download));
                                        ln_read.setBackgroundResource(R.drawable.main_pagebutton_disabled);
                                        bookExist = false;

                                        if(showToastonError)
                                            Toast.makeText(BookDetailActivity.this, getString(R.string.download_failed_try_later), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            else
                                downloadStatus = status_download_completed;

                            // Cancelling here does not cut short this tick, which still posts one
                            // last progress update; that update is dropped because downloading is
                            // now false.
                            if(timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                        }
                        // Percent complete, computed in long so the product cannot overflow int;
                        // e.g. 3,500,000 of 7,000,000 bytes gives 50. Before the server reports a
                        // size, b_total is zero or negative: that tick shows no progress.
                        if (b_total <= 0) {
                            c.close();
                            return;
                        }
                        final int dl_progress = (int) ((b_down * 100l) / b_total);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (downloading) {
                                    progressbar.setVisibility(View.VISIBLE);
                                    tv_download_progress.setVisibility(View.VISIBLE);

                                    // The percentage and the size from getFileSize are shown with
                                    // their digits converted by ArabicUtil.convertDigits.
                                    tv_download_progress.setText(ArabicUtil.convertDigits(dl_progress + "% (" + getFileSize(b_total) + ")"));
                                    progressbar.setProgress(dl_progress);
                                    downloadStatus = status_downloading;
                                }
                            }
                        });
                    }
                    // The cursor is closed on every path through the tick, including when the job
                    // row no longer exists.
                    c.close();
                }
            }, 0, 500);
        }
        else {
            // Nothing was queued: the receiver goes and the button shows the failure.
            unregisterReceiver(receiver);
            downloadStatus = status_failed;
            txt_download.setText(getString(R.string.download));
            Toast.makeText(this, getString(R.string.download_failed_try_later), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Request codes that tell onPermissionsGranted whether to resume a download (10) or an open
     * (11).
     */
    int RC_READ_WRITE_STORAGE = 10;
    int RC_READ_WRITE_STORAGE_FOR_OPENINIG = 11;

    /**
     * One button with three roles: delete the existing file, cancel a running download, or start a
     * new one once a network is active; without storage permission it asks first.
     */
    public void downloadBook(View v) {


        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (EasyPermissions.hasPermissions(this, perms)) {

            final File f = new File(App.SavePath + File.separator + book.getFilename());

            // Delete is offered only when no download is running and the file exists; a running
            // download always takes the cancel branch instead.
            if (!downloadStatus.equalsIgnoreCase(status_downloading) && f.exists()) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.delete_book_question)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The UI and the downloaded table change only if the file was
                                // actually deleted; otherwise just a failure toast appears.
                                if (f.delete()) {
                                    Toast.makeText(BookDetailActivity.this, getString(R.string.deleteed_successfully), Toast.LENGTH_LONG).show();
                                    txt_download.setText(getString(R.string.download));
                                    ln_read.setBackgroundResource(R.drawable.main_pagebutton_disabled);
                                    bookExist = false;
                                    DatabaseAdapter db = new DatabaseAdapter(MainActivity.instance());
                                    db.createDatabase();
                                    db.open();
                                    db.delete_Book_From_Downloaded_ById(book.getId());
                                    db.close();
                                } else
                                    Toast.makeText(BookDetailActivity.this, getString(R.string.deleteed_failed), Toast.LENGTH_LONG).show();
                                dialog.dismiss();
                            }})
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }})
                        .show();
            }
            else if (downloadStatus.equalsIgnoreCase(status_downloading)) {
                downloading = false;
                if (lastDownload != -1L) {
                    try
                    {
                        // Removing the job stops DownloadManager; the timer and the receiver are
                        // then dropped so that neither touches this screen for the cancelled job.
                        dm.remove(lastDownload);
                        if(timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        unregisterReceiver(receiver);
                    }
                    catch (Exception e) {

                    }
                }
                // The screen returns to the not-started state, with the read button disabled,
                // whether or not remove succeeded.
                downloadStatus = status_not_started;
                txt_download.setText(getString(R.string.download));
                ln_read.setBackgroundResource(R.drawable.main_pagebutton_disabled);
                bookExist = false;
                progressbar.setVisibility(View.GONE);
                tv_download_progress.setVisibility(View.GONE);
                showToastonError = false;
            }
            else {
                // A missing network only shows a toast, and nothing is queued or registered.
                if (!isNetworkConnected()) {
                    Toast.makeText(this, getString(R.string.checkinternet), Toast.LENGTH_LONG).show();
                } else
                    startDownload();

            }

        } else {
            // The grant comes back with code 10 through onPermissionsGranted.
            EasyPermissions.requestPermissions(this, getString(R.string.read_write_storage), RC_READ_WRITE_STORAGE, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // After a grant this calls startDownload directly, without downloadBook's network check or
        // its check for an existing file.
        if (requestCode == RC_READ_WRITE_STORAGE) {
            startDownload();
        }
        if (requestCode == RC_READ_WRITE_STORAGE_FOR_OPENINIG) {
            readOnline(null);
        }
    }

    /**
     * A denial leaves the screen unchanged; the user can tap again to be asked again.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {


    }

    @Override
    protected void onPause() {
        // A download never outlives the visible screen: leaving it removes the job, drops the
        // timer and the receiver, and resets the buttons as a manual cancel does.
        if (downloadStatus.equalsIgnoreCase(status_downloading)) {
            downloading = false;
            if (lastDownload != -1L) {
                try
                {
                    dm.remove(lastDownload);
                    unregisterReceiver(receiver);
                }
                catch (Exception e) {

                }
            }
            if(timer != null) {
                timer.cancel();
                timer = null;
            }

            downloadStatus = status_not_started;
            txt_download.setText(getString(R.string.download));
            ln_read.setBackgroundResource(R.drawable.main_pagebutton_disabled);
            bookExist = false;
            progressbar.setVisibility(View.GONE);
            tv_download_progress.setVisibility(View.GONE);
            showToastonError = false;
        }
        super.onPause();
    }

    /**
     * Picks the unit from the base-1024 logarithm: 500 gives group 0, so "500 B"; 1536 gives group
     * 1 and 1536 / 1024 = 1.5, so "1.5 KB". The pattern keeps at most one decimal and adds
     * thousands separators; a size of 0 or less returns "0".
     */
    public static String getFileSize(long size) {
        if (size <= 0)
            return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

}
