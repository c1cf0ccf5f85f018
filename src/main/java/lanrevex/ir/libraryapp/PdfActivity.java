/*
 * Shows a book PDF from the public Downloads folder in a fullscreen PDFView and reopens it at the
 * page saved for that file name. The page is read in init() and saved again in onPause(). The
 * viewer is built twice with the same settings: once in onCreate and again in reloadPdf when dark
 * mode is toggled. In both builds, the page-change and load-complete callbacks update the page
 * counter and the note icon. The icon turns yellow when a non-empty note is stored under "note" +
 * filename + page. The note, go-to-page, music, dark-mode and rotate handlers all share the same
 * settings editor held by App.
 */
package lanrevex.ir.libraryapp;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;

public class PdfActivity extends AppCompatActivity {
    ImageView iv_note, iv_music;
    AVLoadingIndicatorView avi;
    Typeface typfacekoodak;
    TextView tv_wait, tv_pageNumberTotal, tv_pageNumber, tv2;
    LinearLayout ln_bar;
    PDFView pdfView;
    private int bookId;
    /**
     * Name of the book file inside Downloads; it is also part of every settings key for this
     * book's saved page and notes.
     */
    private String filename = "";
    /**
     * Zero-based page index: read from settings in init(), passed to defaultPage, and refreshed in
     * onPause and reloadPdf.
     */
    int current_page = 0;
    float currentXOffset = 0f, currentYOffset = 0f, zoom = 0f, posisionoffset = 0f;
    int ScrollX = 0, ScrollY = 0;
    File bookFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dropping the title must be requested before setContentView, or the window feature call
        // fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_book);
        // Falls back to 1 when the intent carries no "bookId".
        bookId = getIntent().getIntExtra("bookId", 1);
        filename = getIntent().getStringExtra("filename");
        // init() must run after filename is set, because it reads the saved page under
        // "current_page_" + filename.
        init();
        iv_music = findViewById(R.id.iv_music);

        // When the App flag is set, the bar is hidden two seconds after start; onTick does
        // nothing, so the one-second interval has no effect.
        if (App.hidetoolbal)
            new CountDownTimer(2000, 1000) {
                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {
                    ln_bar.setVisibility(View.GONE);
                }
            }.start();

        // A tap on the page toggles the bar. Only GONE counts as hidden here, so the INVISIBLE
        // state set in init() is switched to GONE on the first tap.
        pdfView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ln_bar.getVisibility() == View.GONE)
                    ln_bar.setVisibility(View.VISIBLE);
                else
                    ln_bar.setVisibility(View.GONE);
            }
        });
        // Resolves to the Downloads directory path joined with filename, for example
        // ".../Download/book.pdf".
        bookFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), filename);
        final boolean darkMode = App.instance().settings.getBoolean("darkmode", false);
        // defaultPage(current_page) opens on the restored page, and nightMode follows the stored
        // "darkmode" flag, which defaults to false.
        pdfView
                .fromFile(bookFile)
                .defaultPage(current_page)
                .onPageChange(new OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int page, int pageCount) {
                        // For filename "a.pdf" on page 3, the key is "notea.pdf3"; a stored empty
                        // string shows the plain icon.
                        String noteKey = "note" + filename + pdfView.getCurrentPage();
                        if (!TextUtils.isEmpty(App.instance().settings.getString(noteKey, "")))
                            iv_note.setBackgroundResource(R.drawable.note_yellow);
                        else
                            iv_note.setBackgroundResource(R.drawable.note);
                        // page is zero-based. The expression is evaluated left to right, so page 4
                        // gives 5 before it becomes the text "5".
                        tv_pageNumber.setText(page + 1 + "");
                    }
                })
                .nightMode(darkMode)
                .enableAnnotationRendering(true)
                .onLoad(new OnLoadCompleteListener() {
                    @Override
                    public void loadComplete(int nbPages) {
                        // Once loading ends, the spinner and wait text go and the bar is shown,
                        // even if the timer had already hidden it.
                        avi.hide();
                        tv_wait.setVisibility(View.GONE);
                        ln_bar.setVisibility(View.VISIBLE);
                        tv_pageNumber.setText(pdfView.getCurrentPage() + 1 + "");
                        tv_pageNumberTotal.setText(pdfView.getPageCount() + "");
                        // current_page is already the default page; this jump moves there again
                        // once the page count is known, and is skipped for page 0.
                        if (current_page != 0)
                            pdfView.jumpTo(current_page);
                        String noteKey = "note" + filename + pdfView.getCurrentPage();
                        // Only the yellow icon is set here; otherwise the icon keeps whatever
                        // background it already has.
                        if (!TextUtils.isEmpty(App.instance().settings.getString(noteKey, "")))
                            iv_note.setBackgroundResource(R.drawable.note_yellow);
                    }
                })
                .scrollHandle(new DefaultScrollHandle(this))
                .spacing(10)
                .onPageError(new OnPageErrorListener() {
                    @Override
                    public void onPageError(int page, Throwable t) {

                    }
                })
                .pageFitPolicy(FitPolicy.BOTH)
                .load();

        // The music icon mirrors the shared player's state; with no player, the icon is left as it
        // is.
        if (App.instance().music != null)
            if (App.instance().music.isPlaying())
                iv_music.setBackgroundResource(R.drawable.von);
            else
                iv_music.setBackgroundResource(R.drawable.voff);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Music is restarted only if App.pausedMusic marks it as paused elsewhere; clearing the
        // flag keeps a later resume from restarting it again.
        if (App.pausedMusic && App.instance().music != null) {
            App.instance().music.start();
            App.pausedMusic = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The page is saved on every pause under "current_page_" + filename, so init() reopens
        // each book where it was left; before the document has loaded, the page read in init()
        // is kept.
        if (pdfView.getPageCount() > 0)
            current_page = pdfView.getCurrentPage();
        App.instance().editor.putInt("current_page_" + filename, current_page);
        App.instance().editor.apply();
    }

    /**
     * Binds the views, shows the spinner, and keeps the bar INVISIBLE (hidden but still taking
     * space) until the document loads. It also applies the koodak font from assets to the four
     * text views and reads the saved page, defaulting to 0.
     */
    private void init() {
        iv_note = findViewById(R.id.iv_note);
        avi = findViewById(R.id.avii);
        avi.show();
        ln_bar = findViewById(R.id.ln_bar);
        ln_bar.setVisibility(View.INVISIBLE);
        typfacekoodak = Typeface.createFromAsset(getAssets(), "fonts/koodak.TTF");
        tv_wait = findViewById(R.id.tv_wait);
        tv_pageNumberTotal = findViewById(R.id.tv_pageNumberTotal);
        tv_pageNumber = findViewById(R.id.tv_pageNumber);
        tv2 = findViewById(R.id.tv2);
        tv_wait.setTypeface(typfacekoodak);
        tv_pageNumberTotal.setTypeface(typfacekoodak);
        tv_pageNumber.setTypeface(typfacekoodak);
        tv2.setTypeface(typfacekoodak);
        pdfView = findViewById(R.id.pdfView);
        current_page = App.instance().settings.getInt("current_page_" + filename, 0);
    }

    /**
     * Opens a note dialog for the page shown right now. autoDismiss(false) means the dialog stays
     * open after the button until the callback dismisses it.
     */
    public void show_note(View view) {
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .autoDismiss(false)
                .title(R.string.hashie)
                .customView(R.layout.note_dialog, true)
                .positiveText(R.string.sabt)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        View v = dialog.getCustomView();
                        EditText edtnote = v.findViewById(R.id.ed_note);
                        // The key is built again when saving, using the page at that moment.
                        // Saving an empty text stores "", which later reads as "no note".
                        String noteKey = "note" + filename + pdfView.getCurrentPage();
                        App.instance().editor.putString(noteKey, edtnote.getText().toString());
                        App.instance().editor.apply();
                        if (TextUtils.isEmpty(edtnote.getText().toString()))
                            iv_note.setBackgroundResource(R.drawable.note);
                        else
                            iv_note.setBackgroundResource(R.drawable.note_yellow);
                        Toast.makeText(PdfActivity.this, getString(R.string.sabted), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                })
                .show();
        View v = dialog.getCustomView();
        EditText edtnote = v.findViewById(R.id.ed_note);

        // Pre-fills the editor with the stored note; with no note the field stays blank.
        String noteKey = "note" + filename + pdfView.getCurrentPage();
        String notext = App.instance().settings.getString(noteKey, "");
        if (!TextUtils.isEmpty(notext))
            edtnote.setText(notext);
    }

    /**
     * Asks for a one-based page number and jumps to it. Typing "12" calls jumpTo(11); input that
     * is not a number shows a toast.
     */
    public void goto_page(View view) {
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .autoDismiss(false)
                .title(R.string.enterpagenumber)
                .customView(R.layout.gotopage_dialog, true)
                .positiveText(R.string.go)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        try {
                            View v = dialog.getCustomView();
                            EditText ed = v.findViewById(R.id.ed_go);
                            String ediString = ed.getText().toString();
                            int ediInt = Integer.parseInt(ediString);
                            pdfView.jumpTo(ediInt - 1);
                        } catch (Exception e) {
                            App.toastShort(R.string.enterpagenum);
                        }
                        // The button path always dismisses, whether parsing worked or failed.
                        dialog.dismiss();
                    }
                })
                .show();

        final EditText ed_go = (EditText) dialog.getCustomView().findViewById(R.id.ed_go);
        // The keyboard action closes the dialog only after a successful parse. Returning false
        // leaves the event to the default editor handling.
        ed_go.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                try {
                    String ediString = ed_go.getText().toString();
                    int ediInt = Integer.parseInt(ediString);
                    pdfView.jumpTo(ediInt - 1);
                    dialog.dismiss();
                } catch (Exception e) {
                    App.toastShort(R.string.enterpagenum);
                }
                return false;
            }
        });
    }

    public void back_pressed(View view) {
        onBackPressed();
    }

    /**
     * Toggles the shared player and stores the new state under "playsound"; it does nothing when
     * no player exists.
     */
    public void volumec(View view) {
        if (App.instance().music == null)
            return;
        if (App.instance().music.isPlaying()) {
            App.instance().music.pause();
            iv_music.setBackgroundResource(R.drawable.voff);
            App.instance().editor.putBoolean("playsound", false);
            App.instance().editor.apply();
        } else {
            App.instance().music.start();
            iv_music.setBackgroundResource(R.drawable.von);
            App.instance().editor.putBoolean("playsound", true);
            App.instance().editor.apply();
        }
    }

    /**
     * Rebuilds the viewer with the same settings as onCreate, changing only nightMode, so the
     * reading position survives the reload.
     */
    private void reloadPdf(boolean darkMode) {
        // The page is taken before load() replaces the document, so defaultPage reopens at the
        // same place.
        current_page = pdfView.getCurrentPage();
        pdfView
                .fromFile(bookFile)
                .defaultPage(current_page)
                .onPageChange(new OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int page, int pageCount) {
                        String noteKey = "note" + filename + pdfView.getCurrentPage();
                        if (!TextUtils.isEmpty(App.instance().settings.getString(noteKey, "")))
                            iv_note.setBackgroundResource(R.drawable.note_yellow);
                        else
                            iv_note.setBackgroundResource(R.drawable.note);
                        tv_pageNumber.setText(page + 1 + "");
                    }
                })
                .nightMode(darkMode)
                .enableAnnotationRendering(true)
                .onLoad(new OnLoadCompleteListener() {
                    @Override
                    public void loadComplete(int nbPages) {
                        avi.hide();
                        tv_wait.setVisibility(View.GONE);
                        ln_bar.setVisibility(View.VISIBLE);
                        tv_pageNumber.setText(pdfView.getCurrentPage() + 1 + "");
                        tv_pageNumberTotal.setText(pdfView.getPageCount() + "");
                        if (current_page != 0)
                            pdfView.jumpTo(current_page);
                        String noteKey = "note" + filename + pdfView.getCurrentPage();
                        if (!TextUtils.isEmpty(App.instance().settings.getString(noteKey, "")))
                            iv_note.setBackgroundResource(R.drawable.note_yellow);
                    }
                })
                .scrollHandle(new DefaultScrollHandle(this))
                .spacing(10)
                .onPageError(new OnPageErrorListener() {
                    @Override
                    public void onPageError(int page, Throwable t) {

                    }
                })
                .pageFitPolicy(FitPolicy.BOTH)
                .load();
    }

    /**
     * Flips the stored flag (false when unset), saves it, then reloads so the change is visible at
     * once.
     */
    public void toggledark(View v) {
        boolean darkMode = !App.instance().settings.getBoolean("darkmode", false);
        App.instance().editor.putBoolean("darkmode", darkMode);
        App.instance().editor.apply();
        reloadPdf(darkMode);
    }


    /**
     * Portrait switches to landscape; any other orientation switches to portrait. The requested
     * orientation then stays fixed rather than following the sensor.
     */
    public void rotate(View v) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
