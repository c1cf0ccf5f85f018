/*
 * Robolectric tests of the main screen's four list tabs against the shipped book database: the
 * all-books rows and search, the category tree with its back row, and the favourites and downloads
 * lists with their empty states. Each test starts the main activity through AppHost, selects a
 * tab, reads or taps the rows of its RecyclerView, and checks the next started activity for the
 * book it opens. Settings are written to the "UserInfo" preferences and the application's onCreate
 * is run again before the activity starts, so the app starts with the stored value. AppHost.idle
 * runs queued main-looper work after a search text changes, so the filtered rows are in place
 * before they are read.
 */
package lanrevex.ir.libraryapp;

import static lanrevex.ir.libraryapp.AppHost.rows;
import static lanrevex.ir.libraryapp.AppHost.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import lanrevex.ir.libraryapp.utils.DatabaseAdapter;
import lanrevex.ir.libraryapp.utils.DatabaseAdapter2;
import lanrevex.ir.libraryapp.utils.databaseObject_books;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1500dp")
public class ListsTest {

    /**
     * Set by each test before tab() or openedBookId() reads it.
     */
    private MainActivity main;

    /**
     * Selects the tab through AppHost.showTab and returns that tab's root view; the tests use 0
     * for all books, 1 for categories, 2 for favourites and 3 for downloads.
     */
    private View tab(int index) {
        return AppHost.showTab(main, index);
    }

    /**
     * Every tab layout keeps its list under the same id, listAll, so this one helper serves all
     * four tabs.
     */
    private static RecyclerView list(View tab) {
        return tab.findViewById(R.id.listAll);
    }

    /**
     * getNextStartedActivity takes the intent off Robolectric's queue, so each call sees the next
     * start. It returns the "id" extra of the book page, or -1 if the extra is missing.
     */
    private int openedBookId() {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), next.getComponent().getClassName());
        return next.getIntExtra("id", -1);
    }

    @Test
    public void allBooksShowDetailsFilterAndOpenTheTappedBook() {
        // The flag is stored first and onCreate is run again, so the list builds detail rows from
        // the start.
        AppHost.app().getSharedPreferences("UserInfo", 0).edit().putBoolean(App.SETTING_SHOW_DETAIL, true).commit();
        AppHost.app().onCreate();
        main = AppHost.start().get();
        View tab = tab(0);
        // The screen is 1500dp tall, so every row is laid out and child indexes match adapter
        // positions.
        RecyclerView list = list(tab);
        // Book 1: a writer without translator and a description over 100 characters, cut with "...".
        View blindOwl = list.getChildAt(8);
        assertEquals("بوف کور", ((TextView) blindOwl.findViewById(R.id.tv_bookname)).getText().toString());
        // The detail line is the localized writer label, a colon and the writer's name, with no
        // translator part.
        assertEquals(main.getString(R.string.writer) + ":صادق هدایت", ((TextView) blindOwl.findViewById(R.id.tv_detail)).getText().toString());
        String desc = ((TextView) blindOwl.findViewById(R.id.tv_desc)).getText().toString();
        assertTrue(desc.endsWith("...") && desc.contains("\n"));
        // Book 3 has no writer and no description.
        View poems = list.getChildAt(6);
        // With no writer the detail text is empty, and with no description the description view is
        // GONE.
        assertEquals("", ((TextView) poems.findViewById(R.id.tv_detail)).getText().toString());
        assertEquals(View.GONE, poems.findViewById(R.id.tv_desc).getVisibility());

        EditText search = tab.findViewById(R.id.edt_search);
        search.setText("تفسیر");
        // The filter is applied in queued work, so the rows are read only after idling.
        AppHost.idle();
        assertEquals(Arrays.asList("تفسیر المیزان", "تفسیر نمونه"), rows(list));
        // Tapping filtered row 1 opens book 5, so the id comes from the filtered rows, not from
        // the full list.
        tapRow(list, 1);
        assertEquals(5, openedBookId());
        // The clear icon empties the search, and after idling all nine books are back.
        tab.findViewById(R.id.ivclearr).performClick();
        AppHost.idle();
        assertEquals(9, list.getAdapter().getItemCount());
    }

    @Test
    public void allBooksWithDetailsStartOnAnEmptyBookTable() {
        AppHost.app().getSharedPreferences("UserInfo", 0).edit().putBoolean(App.SETTING_SHOW_DETAIL, true).commit();
        AppHost.app().onCreate();
        DatabaseAdapter db = AppHost.db();
        // Every row is deleted before the activity starts, so the detail-mode list is built from
        // an empty table and must give zero items.
        for (databaseObject_books book : db.getBooks())
            db.delete_Book_ById(book.getId());
        main = AppHost.start().get();
        assertEquals(0, list(tab(0)).getAdapter().getItemCount());
    }

    @Test
    public void searchInWriterAndTranslatorOnlyWhenThatSettingIsOn() {
        // With default settings, searches also look in writer and translator names.
        main = AppHost.start().get();
        View tab = tab(0);
        EditText search = tab.findViewById(R.id.edt_search);
        // Neither title contains the writer's name, so both rows come from the writer match.
        search.setText("داستایفسکی");
        AppHost.idle();
        assertEquals(Arrays.asList("ابله", "جنایت و مکافات"), rows(list(tab)));
        search.setText("Prince");
        AppHost.idle();
        assertEquals(Arrays.asList("The Little Prince"), rows(list(tab)));

        // The static flag is read at search time, so changing it takes effect without a restart.
        // Now the writer search finds nothing while a title search still works.
        App.searchWriterAndTranslator = false;
        search.setText("داستایفسکی");
        AppHost.idle();
        assertEquals(0, list(tab).getAdapter().getItemCount());
        search.setText("ابله");
        AppHost.idle();
        assertEquals(Arrays.asList("ابله"), rows(list(tab)));
    }

    @Test
    public void categoriesOpenClimbBackAndOpenBooks() {
        main = AppHost.start().get();
        RecyclerView list = list(tab(1));
        List<String> root = Arrays.asList("رمان", "شعر", "تاریخ", "علوم", "قرآن و تفسیر");
        // The root shows the five main categories and no back row.
        assertEquals(root, rows(list));

        tapRow(list, 0);
        String back = main.getString(R.string.backspace);
        // Inside a category, row 0 is the back row, then the subcategories, then the books filed
        // directly under it.
        assertEquals(Arrays.asList(back, "رمان ایرانی", "رمان خارجی", "The Little Prince"), rows(list));
        tapRow(list, 2);
        // Row 2 in the list above is the foreign novels category, which shows its subcategory and
        // then its one book.
        assertEquals(Arrays.asList(back, "رمان روسی", "ابله"), rows(list));
        tapRow(list, 2);
        assertEquals(9, openedBookId());

        // Back from a subcategory climbs one level, to category 1. Tapping that level's back row
        // returns to the root.
        main.onBackPressed();
        assertEquals(1, App.currentCategory);
        tapRow(list, 0);
        assertEquals(root, rows(list));

        // History's children skip 33, a main category; from 33 the back row leads to the root.
        tapRow(list, 2);
        assertEquals(Arrays.asList(back, "تاریخ ایران"), rows(list));
        main.onBackPressed();
        tapRow(list, 4);
        // Root row 4 shows the tafsir subcategory and a book filed directly under it.
        assertEquals(Arrays.asList(back, "تفسیر", "تفسیر نمونه"), rows(list));
        tapRow(list, 1);
        assertEquals(Arrays.asList(back, "تفسیر المیزان"), rows(list));
        main.onBackPressed();
        // Back from the tafsir subcategory lands on its parent, 33. A second back reaches 0, the
        // root.
        assertEquals(33, App.currentCategory);
        main.onBackPressed();
        assertEquals(0, App.currentCategory);
        assertEquals(root, rows(list));
    }

    @Test
    public void favouritesListReloadsFiltersAndShowsEmptyState() {
        // The controller is kept so the test can pause and resume the activity.
        ActivityController<MainActivity> controller = AppHost.start();
        main = controller.get();
        View tab = tab(2);
        // The two favourites appear in this order.
        assertEquals(Arrays.asList("بوف کور", "تفسیر نمونه"), rows(list(tab)));
        ((EditText) tab.findViewById(R.id.edt_search)).setText("بوف");
        AppHost.idle();
        assertEquals(Arrays.asList("بوف کور"), rows(list(tab)));
        tapRow(list(tab), 0);
        assertEquals(1, openedBookId());
        // Back from the book page, the search still filters the list.
        controller.pause().resume();
        // The resume reloads the list, and the search text still filters it.
        assertEquals(Arrays.asList("بوف کور"), rows(list(tab)));

        DatabaseAdapter db = AppHost.db();
        db.updateFavorite(1, 0);
        db.updateFavorite(5, 0);
        // Switching away and back makes tab 2 reload from the database. With no favourites left,
        // the empty panel replaces the list.
        tab(0);
        tab = tab(2);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.lnempty).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.lnlist).getVisibility());
        db.updateFavorite(5, 1);
        tab(0);
        // Once one favourite exists again, the search field shows again.
        assertEquals(View.VISIBLE, tab(2).findViewById(R.id.edt_search).getVisibility());
    }

    @Test
    public void downloadsShowEmptyStateThenRebuildFromFilesAndDropMissingFiles() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        main = controller.get();
        View tab = tab(3);
        // With nothing in the downloads folder, the tab opens on its empty panel.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.lnempty).getVisibility());

        // Files in the downloads folder: two books of booksTable and one unknown file.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // One PDF is copied under three names. Only the names matter, because each name is matched
        // against a book's file name.
        for (String name : new String[]{"book2.pdf", "book4.pdf", "other.pdf"})
            Files.copy(Path.of("stubs/mirror/a/books/book4.pdf"), new File(downloads, name).toPath());
        tab(0);
        tab = tab(3);
        // other.pdf matches no book, so only the two known books are listed.
        assertEquals(Arrays.asList("جنایت و مکافات", "تاریخ بیهقی"), rows(list(tab)));
        assertEquals(View.GONE, tab.findViewById(R.id.lnempty).getVisibility());
        EditText search = tab.findViewById(R.id.edt_search);
        search.setText("جنایت");
        // The list is reloaded on resume with the search text still applied.
        controller.pause().resume();
        assertEquals(Arrays.asList("جنایت و مکافات"), rows(list(tab)));
        // The search is cleared so that row 1 is the second downloaded book.
        search.setText("");

        // A downloaded book whose file is gone leaves the list when it is opened.
        new File(downloads, "book4.pdf").delete();
        tapRow(list(tab), 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        // The intent carries openedFrom 4, and the book page receives it.
        assertEquals(4, open.getIntExtra("openedFrom", 0));
        // When the book page is built with that intent, it finds the file gone. It shows the
        // auto-delete toast and removes the row from the downloaded table.
        Robolectric.buildActivity(BookDetailActivity.class, open).setup();
        assertEquals(main.getString(R.string.deleted_automatically), ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.db().getBookByIdFromDownloaded(4));
        tab(0);
        // After reloading, only the book whose file remains is listed.
        assertEquals(Arrays.asList("جنایت و مکافات"), rows(list(tab(3))));
    }

    @Test
    public void queriesThatNoScreenUsesWorkOnTheShippedDatabase() throws Exception {
        AppHost.start();
        DatabaseAdapter db = AppHost.db();
        // A name search with no match returns null, not an empty list.
        assertEquals(1, db.getBooksByname("Owl").size());
        assertNull(db.getBooksByname("nothing like this"));
        assertEquals(2, db.getBooksByWriterTranslator("داستایفسکی").size());
        assertEquals(1, db.getBooksByWriterTranslator("آرام").size());
        List<databaseObject_books> faved = db.getFavedBooks();
        assertEquals(5, faved.get(0).getId());
        assertEquals(2, faved.size());
        assertTrue(db.getTafsir(1).startsWith("بسم الله"));
        // An unknown id gives an empty tafsir string.
        assertEquals("", db.getTafsir(99));
        assertEquals("تاریخ", db.getcategoryname(3));

        // Books 8 and 2 are copied from the book table into the downloaded table.
        db.insertBookToDownloaded(db.getBookById(8));
        db.insertBookToDownloaded(db.getBookById(2));
        assertEquals(8, db.getBookByIdFromDownloaded(8).getId());
        assertEquals(2, db.getBookByFileNameFromDownloaded("book2.pdf").getId());
        // Book 5 was never inserted, so the file-name lookup finds nothing.
        assertNull(db.getBookByFileNameFromDownloaded("book5.pdf"));
        // With books 8 and 2 downloaded, the category query gives two rows: id 101 first, then the
        // Russian novels category.
        List<databaseObject_books> cats = db.getDownloadedcategory(0, 0);
        assertEquals(2, cats.size());
        assertEquals(101, cats.get(0).getId());
        assertEquals("رمان روسی", cats.get(1).getNamefa());

        // The same call of the second database, here a copy of books.db.
        File second = AppHost.app().getDatabasePath("books2.db");
        // Files.copy fails when the parent folder is missing, so the databases folder is made
        // first.
        second.getParentFile().mkdirs();
        Files.copy(AppHost.app().getAssets().open("books.db"), second.toPath());
        // The second adapter opens books2.db. Only book 2 is inserted there, so only the Russian
        // novels category comes back.
        DatabaseAdapter2 db2 = new DatabaseAdapter2(AppHost.app()).open();
        db2.insertBookToDownloaded(db2.getBookById(2));
        cats = db2.getDownloadedcategory(0, 0);
        assertEquals(1, cats.size());
        assertEquals("رمان روسی", cats.get(0).getNamefa());
    }
}
