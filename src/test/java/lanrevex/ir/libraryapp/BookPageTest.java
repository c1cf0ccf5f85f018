/*
 * Robolectric tests of the book detail page, driven through AppHost. Each test points the app at
 * the local mirror, starts MainActivity afresh and opens a page by tapping a row of the all-books
 * tab, then checks the shown details, cover loading, cover zoom, the favourite toggle,
 * downloading, deleting and the interstitial. Robolectric's DownloadManager shadow, extended by
 * SizedDownloadManager, only records requests, so finishDownload plays the system: it copies the
 * file over HTTP and broadcasts completion.
 */
package lanrevex.ir.libraryapp;

import static lanrevex.ir.libraryapp.AppHost.openBook;
import static lanrevex.ir.libraryapp.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * The tall screen lets the all-books list lay out rows up to position 8 at once;
 * findViewByPosition in AppHost.tapRow finds only laid-out rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1500dp", shadows = SizedDownloadManager.class)
public class BookPageTest {
    // Positions in the all-books tab (newest first).
    static final int BOOK_3 = 6, BOOK_2 = 7, BOOK_1 = 8;

    private MainActivity main;

    @Before
    public void startApp() throws Exception {
        // The mirror URLs go into the settings and App reloads them before the activity starts, so
        // every page built later reads them.
        AppHost.useMirror();
        main = AppHost.start().get();
    }

    /**
     * The given id is a view inside the button, and the click listener sits on its parent; idling
     * runs the work the click posted.
     */
    private static void click(BookDetailActivity page, int idInsideButton) {
        ((View) page.findViewById(idInsideButton).getParent()).performClick();
        AppHost.idle();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** The id of the newest download still queued, 0 when none is. */
    private long lastRequestId() {
        // Scans ids 1 to 999 and keeps the highest still queued, since removed requests read as
        // null: after enqueue, cancel and enqueue again, the cancelled id is skipped and the
        // second one is returned.
        long last = 0;
        for (long id = 1; id < 1000; id++)
            if (downloads().getRequest(id) != null)
                last = id;
        return last;
    }

    /** The system's part of a download: fetch the enqueued URI into its destination, then report. */
    private void finishDownload(BookDetailActivity page, long id, int status) throws Exception {
        DownloadManager.Request request = downloads().getRequest(id);
        // On success the file is fetched from the mirror into the request's destination before the
        // status is set, so the page finds the whole file when it handles the broadcast; a failure
        // copies nothing.
        if (status == DownloadManager.STATUS_SUCCESSFUL)
            try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                Files.copy(in, new File(shadowOf(request).getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        shadowOf(request).setStatus(status);
        page.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppHost.idle();
    }

    @Test
    public void pageShowsTheBookDetails() {
        BookDetailActivity page = openBook(main, BOOK_2).get();
        assertEquals("جنایت و مکافات", text(page, R.id.tv_title));
        // The writer line joins label and name with a colon, then puts the category on a second
        // line.
        assertEquals(page.getString(R.string.writer) + ":فیودور داستایفسکی\n" + page.getString(R.string.catt) + " رمان روسی", text(page, R.id.tv_writer));
        assertEquals(page.getString(R.string.translator) + ":مهری آهی", text(page, R.id.tv_translator));
        assertEquals(page.getString(R.string.description2) + "\nرمانی درباره دانشجویی فقیر در سن پترزبورگ.\nترجمه کامل.", text(page, R.id.tv_desc));

        // An English book without writer, translator and description.
        page = openBook(main, BOOK_3).get();
        assertEquals("Selected Poems", text(page, R.id.tv_title));
        assertEquals(page.getString(R.string.catt) + " شعر", text(page, R.id.tv_writer));
        // Without a translator or description those views are hidden rather than left with a bare
        // label.
        assertEquals(View.GONE, page.findViewById(R.id.tv_translator).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.tv_desc).getVisibility());
    }

    @Test
    public void coverComesFromTheFirstMirrorElseTheSecondElseAnErrorText() throws Exception {
        for (int position : new int[]{BOOK_1, BOOK_2}) {
            BookDetailActivity page = openBook(main, position).get();
            // waitFor returns quietly after 10 s; the assertion after it is what fails a cover
            // that never loads.
            AppHost.waitFor(() -> page.findViewById(R.id.tv_loading).getVisibility() == View.GONE);
            assertEquals(View.GONE, page.findViewById(R.id.tv_loading).getVisibility());
            assertNotNull(((ImageView) page.findViewById(R.id.iv_cover)).getDrawable());
        }
        BookDetailActivity page = openBook(main, BOOK_3).get();
        String error = page.getString(R.string.error_loading_cover_image);
        AppHost.waitFor(() -> text(page, R.id.tv_loading).equals(error));
        assertEquals(error, text(page, R.id.tv_loading));
        // On failure the error text replaces the loading text and the avii view is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.avii).getVisibility());
    }

    @Test
    public void coverTapZoomsAndBackReturns() {
        ActivityController<BookDetailActivity> controller = openBook(main, BOOK_1);
        BookDetailActivity page = controller.get();
        page.findViewById(R.id.iv_cover).performClick();
        // Advances the looper clock one second so posted and delayed zoom steps run; the title is
        // hidden while the cover is zoomed.
        shadowOf(page.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.tv_title).getVisibility());
        // The first back only undoes the zoom and leaves the page open; the second one closes it.
        page.onBackPressed();
        shadowOf(page.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_title).getVisibility());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void favouriteToggleKeepsBothTablesAndTheFavouritesTab() {
        BookDetailActivity page = openBook(main, BOOK_2).get();
        // Book 2 is put in the downloaded table first, so the toggle can be checked in both
        // tables.
        AppHost.db().insertBookToDownloaded(AppHost.db().getBookById(2));
        click(page, R.id.iv_fav);
        // getCreatedFromResId tells which drawable the background was made from: fav1 when marked,
        // fav0 when cleared.
        assertEquals(R.drawable.fav1, shadowOf(page.findViewById(R.id.iv_fav).getBackground()).getCreatedFromResId());
        assertEquals(1, AppHost.db().getBookById(2).getFavorite());
        assertEquals(1, AppHost.db().getBookByIdFromDownloaded(2).getFavorite());
        // Tab 2 is favourites, and book 2 now appears among its rows.
        assertEquals(Arrays.asList("بوف کور", "جنایت و مکافات", "تفسیر نمونه"),
                AppHost.rows(AppHost.showTab(main, 2).findViewById(R.id.listAll)));
        click(page, R.id.iv_fav);
        assertEquals(R.drawable.fav0, shadowOf(page.findViewById(R.id.iv_fav).getBackground()).getCreatedFromResId());
        assertEquals(0, AppHost.db().getBookByIdFromDownloaded(2).getFavorite());
    }

    @Test
    public void downloadFromTheMirrorShowsProgressThenAddsTheBook() throws Exception {
        // Granted up front; without it the first click only asks for permission, as the permission
        // test below shows.
        AppHost.grantStorage();
        BookDetailActivity page = openBook(main, BOOK_1).get();
        click(page, R.id.txt_download);
        assertEquals(page.getString(R.string.cancel_download), text(page, R.id.txt_download));
        long id = lastRequestId();
        DownloadManager.Request request = downloads().getRequest(id);
        assertEquals(App.BookUrl1 + "book1.pdf", shadowOf(request).getUri().toString());
        // Before the server reports a size there is no progress; then half of 2 KB.
        Thread.sleep(600);
        AppHost.idle();
        assertEquals(View.GONE, page.findViewById(R.id.progressbar).getVisibility());
        shadowOf(request).setTotalSize(2048);
        shadowOf(request).setBytesSoFar(1024);
        AppHost.waitFor(() -> page.findViewById(R.id.progressbar).getVisibility() == View.VISIBLE);
        // 1024 of 2048 bytes gives 50, and 2048 bytes is shown as 2 KB; the expected text writes
        // both numbers in Persian digits.
        assertEquals("۵۰% (۲ KB)", text(page, R.id.tv_download_progress));
        assertEquals(50, ((ProgressBar) page.findViewById(R.id.progressbar)).getProgress());

        finishDownload(page, id, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(page.getString(R.string.delete_book), text(page, R.id.txt_download));
        assertEquals(page.getString(R.string.read_book), text(page, R.id.txt_read));
        assertTrue(new File(App.SavePath, "book1.pdf").length() > 0);
        // A finished download counts once toward today's total and once toward
        // downloadTresholdToInter, each going from 0 to 1.
        assertEquals(1, App.instance().settings.getInt(MainActivity.today, 0));
        assertEquals(1, App.instance().settings.getInt("downloadTresholdToInter", 0));
        assertEquals(Arrays.asList("بوف کور"), AppHost.rows(AppHost.showTab(main, 3).findViewById(R.id.listAll)));
    }

    @Test
    public void deleteAsksThenRemovesTheFileAndTheRow() throws Exception {
        AppHost.grantStorage();
        // Book 1 starts out downloaded, so the download button acts as delete and asks first.
        File file = AppHost.downloadBookOne();
        BookDetailActivity page = openBook(main, BOOK_1).get();
        click(page, R.id.txt_download);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms; idling lets the deletion and its toast run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertFalse(file.exists());
        assertNull(AppHost.db().getBookByIdFromDownloaded(1));
        assertEquals(page.getString(R.string.deleteed_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(page.getString(R.string.download), text(page, R.id.txt_download));
    }

    @Test
    public void downloadAsksPermissionNeedsNetworkKeepsTheDailyLimitCancelsAndReportsFailure() throws Exception {
        BookDetailActivity page = openBook(main, BOOK_2).get();
        // Storage is not granted yet, so the click only requests WRITE_EXTERNAL_STORAGE and queues
        // nothing.
        click(page, R.id.txt_download);
        assertTrue(Arrays.asList(shadowOf(page).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertEquals(0, downloads().getRequestCount());
        AppHost.grantStorage();

        ConnectivityManager cm = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network reads as offline; the saved network is put back right after the
        // toast is checked.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(page, R.id.txt_download);
        assertEquals(page.getString(R.string.checkinternet), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);

        // 500 downloads today hits the daily limit and nothing is queued; at 499 the next click is
        // allowed.
        App.instance().editor.putInt(MainActivity.today, 500).commit();
        click(page, R.id.txt_download);
        AlertDialog limit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(page.getString(R.string.kimit), ((TextView) limit.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, downloads().getRequestCount());
        limit.dismiss();
        App.instance().editor.putInt(MainActivity.today, 499).commit();

        // The first click queues one request; a second click on the same button cancels it and
        // restores the download label.
        click(page, R.id.txt_download);
        assertEquals(1, downloads().getRequestCount());
        click(page, R.id.txt_download);
        assertEquals(0, downloads().getRequestCount());
        assertEquals(page.getString(R.string.download), text(page, R.id.txt_download));

        click(page, R.id.txt_download);
        long id = lastRequestId();
        // A failed status copies nothing; the page reports it, resets the label and adds no
        // downloaded row.
        finishDownload(page, id, DownloadManager.STATUS_FAILED);
        String failed = page.getString(R.string.download_failed_try_later);
        // The failure toast may appear only after further looper work, so the test waits for it.
        AppHost.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertEquals(page.getString(R.string.download), text(page, R.id.txt_download));
        assertNull(AppHost.db().getBookByIdFromDownloaded(2));
    }

    @Test
    public void interstitialIsShownOnceWhenABookPageCloses() {
        ActivityController<BookDetailActivity> first = openBook(main, BOOK_1);
        assertFalse(MainActivity.fulladddisplayed);
        // Closing the first page through its whole lifecycle sets the flag; the next page's
        // mInterstitialAd then stays null.
        first.pause().stop().destroy();
        assertTrue(MainActivity.fulladddisplayed);
        assertNull(openBook(main, BOOK_2).get().mInterstitialAd);
    }
}
