/*
 * Robolectric tests of reading a downloaded book. The Read button on the book page starts either
 * the in-app PdfActivity or an outside PDF viewer. The reader keeps page, per-page notes, dark
 * mode, sound and toolbar hiding in the app settings. Before each test, storage access is granted,
 * the main activity starts and book one is placed in the downloads folder. tapRead gives the
 * intent that Read started, openReader builds the reader from it, and the tests move pages with
 * pdfView.jumpTo and check labels, icons and stored keys.
 */
package lanrevex.ir.libraryapp;

import static lanrevex.ir.libraryapp.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1500dp")
public class ReaderTest {
    /**
     * These are list positions passed to AppHost.openBook, not database ids.
     */
    static final int BOOK_2 = 7, BOOK_1 = 8;

    private MainActivity main;

    /** Book 1 (five pages) lies downloaded in the downloads folder. */
    @Before
    public void startWithBookOneDownloaded() throws Exception {
        AppHost.grantStorage();
        main = AppHost.start().get();
        AppHost.downloadBookOne();
    }

    /**
     * Opens the book page at a list position, clicks Read and returns the started intent, or null
     * when nothing was started.
     */
    private Intent tapRead(int position) {
        BookDetailActivity page = AppHost.openBook(main, position).get();
        page.findViewById(R.id.ln_read).performClick();
        AppHost.idle();
        return shadowOf(page).getNextStartedActivity();
    }

    /**
     * setup takes the reader through create, start and resume, and idling lets the book finish
     * loading before the test reads labels.
     */
    private ActivityController<PdfActivity> openReader() {
        ActivityController<PdfActivity> reader = Robolectric.buildActivity(PdfActivity.class, tapRead(BOOK_1)).setup();
        AppHost.idle();
        return reader;
    }

    /**
     * Finds a bar button by its localized label and clicks the first match. get(0) throws if no
     * view shows that text.
     */
    private static void tapWord(PdfActivity reader, int word) {
        View bar = reader.findViewById(R.id.ln_bar);
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        bar.findViewsWithText(found, reader.getString(word), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        AppHost.idle();
    }

    /**
     * Gives the drawable resource the view's background was made from, so icons can be compared
     * with R.drawable ids.
     */
    private static int icon(PdfActivity reader, int id) {
        return shadowOf(reader.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void readOpensTheInAppReaderAtTheFirstPage() {
        Intent read = tapRead(BOOK_1);
        assertEquals(PdfActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("book1.pdf", read.getStringExtra("filename"));
        PdfActivity reader = Robolectric.buildActivity(PdfActivity.class, read).setup().get();
        AppHost.idle();
        // The label counts pages from 1 and the total is five.
        assertEquals("1", text(reader, R.id.tv_pageNumber));
        assertEquals("5", text(reader, R.id.tv_pageNumberTotal));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.ln_bar).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.avii).getVisibility());
        // A book that is not downloaded does not open.
        assertNull(tapRead(BOOK_2));
    }

    @Test
    public void readThroughAnOutsideViewerElseOfferTheInAppReader() {
        // With direct opening off, Read sends ACTION_VIEW for application/pdf with a content URI
        // from the app's provider and a read grant.
        AppHost.app().getSharedPreferences("UserInfo", 0).edit().putBoolean(App.SETTING_OPENPDFDIRECTLY, false).commit();
        AppHost.app().onCreate();
        Intent view = tapRead(BOOK_1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("lanrevex.ir.libraryapp.provider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // checkActivities(true) makes Robolectric refuse intents that no activity handles. The
        // start fails, nothing is recorded, and the no-viewer dialog appears instead.
        shadowOf(AppHost.app()).checkActivities(true);
        assertNull(tapRead(BOOK_1));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.nopdfviewer), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Accepting turns direct opening on, in both the static field and the stored setting.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(App.openpdfdirectly);
        assertTrue(App.instance().settings.getBoolean(App.SETTING_OPENPDFDIRECTLY, false));
    }

    @Test
    public void readerKeepsThePageOfEachBook() {
        ActivityController<PdfActivity> first = openReader();
        // jumpTo counts from 0, so index 3 shows as page "4".
        first.get().pdfView.jumpTo(3);
        assertEquals("4", text(first.get(), R.id.tv_pageNumber));
        first.pause().stop().destroy();
        // Destroying the reader stores the 0-based page under "current_page_" plus the file name.
        // Here that is 3 for book1.pdf.
        assertEquals(3, App.instance().settings.getInt("current_page_book1.pdf", 0));
        PdfActivity again = openReader().get();
        assertEquals("4", text(again, R.id.tv_pageNumber));
    }

    @Test
    public void noteIsKeptPerPageAndAnEmptyNoteClearsIt() {
        PdfActivity reader = openReader().get();
        // The note icon opens a dialog. Saving stores the text under "note", then the file name,
        // then the 0-based page, which gives "notebook1.pdf0".
        reader.findViewById(R.id.iv_note).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.ed_note)).setText("یادداشت");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("یادداشت", App.instance().settings.getString("notebook1.pdf0", ""));
        assertEquals(R.drawable.note_yellow, icon(reader, R.id.iv_note));

        // Page index 1 has no note, so the plain icon shows. Returning to page 0 brings back the
        // yellow one.
        reader.pdfView.jumpTo(1);
        assertEquals(R.drawable.note, icon(reader, R.id.iv_note));
        reader.pdfView.jumpTo(0);
        assertEquals(R.drawable.note_yellow, icon(reader, R.id.iv_note));
        reader.findViewById(R.id.iv_note).performClick();
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText note = dialog.getCustomView().findViewById(R.id.ed_note);
        assertEquals("یادداشت", note.getText().toString());
        // Saving an empty note clears it, and the icon goes back to plain.
        note.setText("");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(R.drawable.note, icon(reader, R.id.iv_note));
    }

    @Test
    public void goToPageJumpsAndBadInputShowsAToast() {
        PdfActivity reader = openReader().get();
        // The go-to dialog counts from 1: input "3" shows label "3". Input "x" leaves the page as
        // it is and shows the enter-page toast.
        for (String input : new String[]{"3", "x"}) {
            ((View) reader.findViewById(R.id.tv_pageNumber).getParent()).performClick();
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.getCustomView().findViewById(R.id.ed_go)).setText(input);
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            AppHost.idle();
        }
        assertEquals("3", text(reader, R.id.tv_pageNumber));
        assertEquals(main.getString(R.string.enterpagenum), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void darkModeIsKeptAndReloadsAtTheSamePage() {
        ActivityController<PdfActivity> controller = openReader();
        PdfActivity reader = controller.get();
        // Index 2 shows as page "3". Switching to dark mode reloads the book and keeps that page.
        reader.pdfView.jumpTo(2);
        tapWord(reader, R.string.dark);
        assertTrue(App.instance().settings.getBoolean("darkmode", false));
        // Dark mode stores darkmode true and paints the PDF view's background opaque black.
        assertEquals(0xFF000000, ((ColorDrawable) reader.pdfView.getBackground()).getColor());
        assertEquals("3", text(reader, R.id.tv_pageNumber));
        controller.pause().stop().destroy();
        reader = openReader().get();
        // The stored setting makes a reopened reader start dark, and a second tap turns it off.
        assertEquals(0xFF000000, ((ColorDrawable) reader.pdfView.getBackground()).getColor());
        tapWord(reader, R.string.dark);
        assertFalse(App.instance().settings.getBoolean("darkmode", true));
    }

    @Test
    public void barToggleAutoHideRotateMusicAndBack() {
        // With toolbar hiding on, the bar shows at first and is hidden after 2100 ms of looper
        // time.
        App.hidetoolbal = true;
        PdfActivity reader = openReader().get();
        View bar = reader.findViewById(R.id.ln_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(reader.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(View.GONE, bar.getVisibility());
        // Each tap on the page toggles the bar. The third tap shows it again before its buttons
        // are used.
        reader.pdfView.performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        reader.pdfView.performClick();
        assertEquals(View.GONE, bar.getVisibility());
        reader.pdfView.performClick();

        tapWord(reader, R.string.rotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());

        // The music started with the app. The music button toggles playback, stores "playsound"
        // and swaps the icon.
        assertTrue(App.instance().music.isPlaying());
        assertEquals(R.drawable.von, icon(reader, R.id.iv_music));
        reader.findViewById(R.id.iv_music).performClick();
        assertFalse(App.instance().music.isPlaying());
        assertFalse(App.instance().settings.getBoolean("playsound", true));
        assertEquals(R.drawable.voff, icon(reader, R.id.iv_music));
        reader.findViewById(R.id.iv_music).performClick();
        assertTrue(App.instance().music.isPlaying());
        assertTrue(App.instance().settings.getBoolean("playsound", false));

        // The back button finishes the reader.
        tapWord(reader, R.string.back);
        assertTrue(reader.isFinishing());
    }
}
