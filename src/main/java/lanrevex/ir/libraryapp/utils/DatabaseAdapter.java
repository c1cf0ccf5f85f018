/*
 * Wraps an SQLite database of books and categories behind typed read and write calls for the rest
 * of the app. A caller builds the adapter, then calls createDatabase and then open. Open leaves
 * one SQLiteDatabase handle in mDb, and every query, update, insert and delete method here uses
 * that handle; close releases it through the helper. Read methods run a query, walk the cursor and
 * copy each row's columns into databaseObject_books instances, which hold books and also, with
 * type 1, categories. The query and delete methods catch every exception and return whatever they
 * had built, so their failures show up as empty lists, null or empty strings; updateFavorite and
 * insertBookToDownloaded have no catch and let database errors reach the caller.
 */
package lanrevex.ir.libraryapp.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lanrevex.ir.libraryapp.App;
import lanrevex.ir.libraryapp.MainActivity;

public class DatabaseAdapter {
    /**
     * Log tag used when creating or opening the database fails.
     */
    protected static final String TAG = "DataAdapter";

    private final Context mContext;
    /**
     * Helper that creates and opens the database file; built once in the constructor and reused by
     * createDatabase, open and close.
     */
    private DataBaseHelper mDbHelper;
    /**
     * Handle that every data method uses. It stays null until open succeeds, so calling any data
     * method first fails: the try-wrapped methods swallow the NullPointerException and return
     * their default, while updateFavorite and insertBookToDownloaded throw it.
     */
    private SQLiteDatabase mDb;

    /**
     * Only builds the helper; no database is touched until createDatabase and open are called.
     */
    public DatabaseAdapter(Context context) {
        this.mContext = context;
        mDbHelper = new DataBaseHelper(mContext);
    }

    /**
     * Asks the helper to create the database and returns this so it can be chained with open. An
     * IOException is logged and rethrown as an Error, which is not an Exception subclass, so a
     * caller's catch (Exception) will not stop it.
     */
    public DatabaseAdapter createDatabase() throws SQLException {
        try {
            mDbHelper.createDataBase();
        } catch (IOException mIOException) {
            Log.e(TAG, mIOException.toString() + "  UnableToCreateDatabase");
            throw new Error("UnableToCreateDatabase");
        }
        return this;
    }

    /**
     * Runs the helper's openDataBase, closes the helper, and then stores the handle returned by
     * getReadableDatabase in mDb, so mDb is always the handle taken after that close. A
     * SQLException from any of the three steps is logged with the "open >>" prefix and rethrown
     * unchanged, leaving mDb as it was before the call.
     */
    public DatabaseAdapter open() throws SQLException {
        try {
            mDbHelper.openDataBase();
            mDbHelper.close();
            mDb = mDbHelper.getReadableDatabase();
        } catch (SQLException mSQLException) {
            Log.e(TAG, "open >>" + mSQLException.toString());
            throw mSQLException;
        }
        return this;
    }

    /**
     * Closes through the helper rather than through mDb; the mDb field is not cleared, so it still
     * holds the handle taken by the last open.
     */
    public void close() {
        mDbHelper.close();
    }

    /**
     * Removes the row with this id from downloadedBooks only; booksTable is left as it is. Because
     * id is an int, the concatenated statement only ever gains digits and an optional minus sign.
     * Any failure is swallowed.
     */
    public void delete_Book_From_Downloaded_ById(int id) {
        try {
            mDb.execSQL("delete from downloadedBooks where id=" + id);
        } catch (Exception ex) {
        }
    }

    /**
     * Deletes the id from booksTable first and then from downloadedBooks, as two separate
     * statements with no transaction. If the first statement throws, the second never runs; if the
     * second throws, the first delete stays done.
     */
    public void delete_Book_ById(int id) {
        try {
            mDb.execSQL("delete from booksTable where id=" + id);
            mDb.execSQL("delete from downloadedBooks where id=" + id);
        } catch (Exception ex) {

        }
    }

    /**
     * Writes the same favorite value into both tables, so the flag matches whichever table the
     * book is later read from. An id missing from either table updates zero rows there without
     * error. Passing 1 makes the book appear in getFavedBooks and getFavoriteBooks, which match
     * favorite = 1 only.
     */
    public void updateFavorite(int id, int newVal) {
        ContentValues cv = new ContentValues();
        cv.put("favorite", newVal);
        mDb.update("booksTable", cv, "id  = ?", new String[]{String.valueOf(id)});
        mDb.update("downloadedBooks", cv, "id  = ?", new String[]{String.valueOf(id)});
    }


    /**
     * Copies all eleven fields of the book into a new downloadedBooks row, including its id.
     * getBookByIdFromDownloaded, delete_Book_ById and updateFavorite later match the row on that
     * id. Returns the new row id from SQLiteDatabase.insert, or -1 when the insert fails, for
     * example when a table constraint rejects the row.
     */
    public long insertBookToDownloaded(databaseObject_books _book) {
        ContentValues initialValues = new ContentValues();

        initialValues.put("category", _book.getCategory());
        initialValues.put("id", _book.getId());
        initialValues.put("namefa", _book.getNamefa());
        initialValues.put("nameEn", _book.getNameEn());
        initialValues.put("writer", _book.getWriter());
        initialValues.put("translator", _book.getTranslator());
        initialValues.put("description", _book.getDescription());
        initialValues.put("favorite", _book.getFavorite());
        initialValues.put("filename", _book.getFilename());
        initialValues.put("link1", _book.getLink1());
        initialValues.put("image", _book.getImage());

        return mDb.insert("downloadedBooks", null, initialValues);

    }

    /**
     * Lists the categories that have at least one downloaded book. The subquery collects the
     * distinct category values in downloadedBooks, and the outer query keeps the categoryTable
     * rows whose catId is among them, in ascending catId order. Each row becomes an object holding
     * catId as id, catname as namefa, and type 1.
     */
    public List<databaseObject_books> getDownloadedcategory(int from, int to) {
        databaseObject_books tempBook;
        List<databaseObject_books> list = new ArrayList<databaseObject_books>();
        try {
            Cursor mcur = mDb.rawQuery("SELECT * FROM categoryTable WHERE catId IN (SELECT DISTINCT(category) FROM downloadedBooks) order by catId asc", null);
            if (mcur.moveToFirst()) {
                do {
                    tempBook = new databaseObject_books();
                    tempBook.setId(mcur.getInt(mcur.getColumnIndex("catId")));
                    tempBook.setNamefa(mcur.getString(mcur.getColumnIndex("catname")));
                    tempBook.setType(1);
                    list.add(tempBook);
                } while (mcur.moveToNext());
            }
            mcur.close();
        } catch (Exception ex) {
        }
        return list;
    }

    /**
     * Returns the catname of the category with this catId. The loop overwrites catname on each
     * row, so if several rows share the id the last one in cursor order wins. With no match, or on
     * any error, the initial "" is returned.
     */
    public String getcategoryname(int catid) {
        String catname = "";
        try {
            Cursor mcur = mDb.rawQuery("select * from categoryTable where catId = " + catid + " order by catId asc", null);
            if (mcur.moveToFirst()) {
                do {
                    catname = mcur.getString(mcur.getColumnIndex("catname"));
                } while (mcur.moveToNext());
            }
            mcur.close();
        } catch (Exception ex) {
        }
        return catname;
    }

    public List<databaseObject_books> getcategory(int from, int to) {
        databaseObject_books tempBook;
        List<databaseObject_books> list = new ArrayList<databaseObject_books>();
        try {
            Cursor mcur = mDb.rawQuery("select * from categoryTable where catId >= " + from + " and catId <= " + to + " order by catId asc", null);
            // The continue inside this do-while jumps to the moveToNext condition, so a skipped
            // row still advances the cursor and the loop cannot repeat the same row.
            if (mcur.moveToFirst()) {
                do {
                    tempBook = new databaseObject_books();
                    tempBook.setId(mcur.getInt(mcur.getColumnIndex("catId")));
                    tempBook.setNamefa(mcur.getString(mcur.getColumnIndex("catname")));
                    tempBook.setType(1);
                    // main categories are listed separately
                    if (MainActivity.mainCat.indexOf("@" + tempBook.getId() + "@") >= 0)
                        continue;
                    list.add(tempBook);
                } while (mcur.moveToNext());
            }
            mcur.close();
        } catch (Exception ex) {
        }
        return list;
    }

    /**
     * Returns a fixed set of categories: catId 1 to 9 plus 10, 20, 30, 33, 40, 50, 60, 70, 80, 90
     * and 100, in ascending order, each built like the entries of getcategory. These ids are
     * written into the SQL and kept apart from the MainActivity.mainCat string that getcategory
     * checks, so changing one list does not change the other.
     */
    public List<databaseObject_books> getMaincategory() {
        databaseObject_books tempBook;
        List<databaseObject_books> list = new ArrayList<databaseObject_books>();
        try {
            Cursor mcur = mDb.rawQuery("select * from categoryTable where (catId >= 1 and catId <= 9) or catId = 10 or " +
                    "catId = 20 or " +
                    "catId = 30 or " +
                    "catId = 33 or " +
                    "catId = 40 or " +
                    "catId = 50 or " +
                    "catId = 60 or " +
                    "catId = 70 or " +
                    "catId = 80 or " +
                    "catId = 90 or " +
                    "catId = 100" +
                    " order by catId asc", null);
            if (mcur.moveToFirst()) {
                do {
                    tempBook = new databaseObject_books();
                    tempBook.setId(mcur.getInt(mcur.getColumnIndex("catId")));
                    tempBook.setNamefa(mcur.getString(mcur.getColumnIndex("catname")));
                    tempBook.setType(1);
                    list.add(tempBook);
                } while (mcur.moveToNext());
            }
            mcur.close();
        } catch (Exception ex) {
        }
        return list;
    }


    /**
     * Finds the booksTable row whose filename equals fileName, passed as a bound argument. Every
     * matching row is copied into the same object in turn, and rows arrive in descending id order,
     * so with duplicate filenames the result holds the row with the smallest id. Returns null when
     * nothing matches. If a column read throws, the object is returned partly filled, or mixing
     * two rows, rather than null.
     */
    public databaseObject_books getBookByFileNameFromBookTable(String fileName) {
        databaseObject_books tempBook = null;
        try {
            Cursor mcur = mDb.rawQuery("select * from booksTable where filename = ? order by id desc", new String[]{fileName});
            if (mcur.moveToFirst()) {
                tempBook = new databaseObject_books();
                try {
                    do {
                        tempBook.setId(mcur.getInt(mcur.getColumnIndex("id")));
                        tempBook.setFavorite(mcur.getInt(mcur.getColumnIndex("favorite")));
                        tempBook.setCategory(mcur.getInt(mcur.getColumnIndex("category")));
                        tempBook.setNamefa(mcur.getString(mcur.getColumnIndex("namefa")));
                        tempBook.setNameEn(mcur.getString(mcur.getColumnIndex("nameEn")));
                        tempBook.setWriter(mcur.getString(mcur.getColumnIndex("writer")));
                        tempBook.setTranslator(mcur.getString(mcur.getColumnIndex("translator")));
                        tempBook.setDescription(mcur.getString(mcur.getColumnIndex("description")));
                        tempBook.setFilename(mcur.getString(mcur.getColumnIndex("filename")));
                        tempBook.setLink1(mcur.getString(mcur.getColumnIndex("link1")));
                        tempBook.setImage(mcur.getString(mcur.getColumnIndex("image")));
                    } while (mcur.moveToNext());
                } catch (Exception ex) {

                }
            }
            mcur.close();
        } catch (Exception ex) {
        }
        return tempBook;

    }

    /**
     * Same lookup as getBookByFileNameFromBookTable but against downloadedBooks, with the same
     * rules: null when nothing matches, the smallest id among duplicate filenames, and a possibly
     * partial object if a column read fails.
     */
    public databaseObject_books getBookByFileNameFromDownloaded(String fileName) {
        databaseObject_books tempBook = null;
        try {
            Cursor mcur = mDb.rawQuery("select * from downloadedBooks where filename = ? order by id desc", new String[]{fileName});
            if (mcur.moveToFirst()) {
                tempBook = new databaseObject_books();
                try {
                    do {
                        tempBook.setId(mcur.getInt(mcur.getColumnIndex("id")));
                        tempBook.setFavorite(mcur.getInt(mcur.getColumnIndex("favorite")));
                        tempBook.setCategory(mcur.getInt(mcur.getColumnIndex("category")));
                        tempBook.setNamefa(mcur.getString(mcur.getColumnIndex("namefa")));
                        tempBook.setNameEn(mcur.getString(mcur.getColumnIndex("nameEn")));
                        tempBook.setWriter(mcur.getString(mcur.getColumnIndex("writer")));
                        tempBook.setTranslator(mcur.getString(mcur.getColumnIndex("translator")));
                        tempBook.setDescription(mcur.getString(mcur.getColumnIndex("description")));
                        tempBook.setFilename(mcur.getString(mcur.getColumnIndex("filename")));
                        tempBook.setLink1(mcur.getString(mcur.getColumnIndex("link1")));
                        tempBook.setImage(mcur.getString(mcur.getColumnIndex("image")));
                    } while (mcur.moveToNext());
                } catch (Exception ex) {

                }
            }
            mcur.close();
        } catch (Exception ex) {
        }
        return tempBook;

    }

    /**
     * Loads the booksTable row with this id into a new object, or returns null if no row has that
     * id. The int id is concatenated into the SQL and only ever adds digits and a sign. If several
     * rows shared the id, each one overwrites the object and the last one read is returned.
     */
    public databaseObject_books getBookById(int id) {
        databaseObject_books tempBook = null;
        try {
            Cursor mcur = mDb.rawQuery("select * from booksTable where id = " + id + " order by id desc", null);
            if (mcur.moveToFirst()) {
                tempBook = new databaseObject_books();
                try {
                    do {
                        tempBook.setId(mcur.getInt(mcur.getColumnIndex("id")));
                        tempBook.setFavorite(mcur.getInt(mcur.getColumnIndex("favorite")));
                        tempBook.setCategory(mcur.getInt(mcur.getColumnIndex("category")));
                        tempBook.setNamefa(mcur.getString(mcur.getColumnIndex("namefa")));
                        tempBook.setNameEn(mcur.getString(mcur.getColumnIndex("nameEn")));
                        tempBook.setWriter(mcur.getString(mcur.getColumnIndex("writer")));
                        tempBook.setTranslator(mcur.getString(mcur.getColumnIndex("translator")));
                        tempBook.setDescription(mcur.getString(mcur.getColumnIndex("description")));
                        tempBook.setFilename(mcur.getString(mcur.getColumnIndex("filename")));
                        tempBook.setLink1(mcur.getString(mcur.getColumnIndex("link1")));
                        tempBook.setImage(mcur.getString(mcur.getColumnIndex("image")));
                    } while (mcur.moveToNext());
                } catch (Exception ex) {

                }
            }
            mcur.close();
        } catch (Exception ex) {
        }
        return tempBook;

    }

    /**
     * Same as getBookById but reads downloadedBooks, so it returns null for a book that is in
     * booksTable but has not been added through insertBookToDownloaded.
     */
    public databaseObject_books getBookByIdFromDownloaded(int id) {
        databaseObject_books tempBook = null;
        try {
            Cursor mcur = mDb.rawQuery("select * from downloadedBooks where id = " + id + " order by id desc", null);
            if (mcur.moveToFirst()) {
                tempBook = new databaseObject_books();
                try {
                    do {
                        tempBook.setId(mcur.getInt(mcur.getColumnIndex("id")));
                        tempBook.setFavorite(mcur.getInt(mcur.getColumnIndex("favorite")));
                        tempBook.setCategory(mcur.getInt(mcur.getColumnIndex("category")));
                        tempBook.setNamefa(mcur.getString(mcur.getColumnIndex("namefa")));
                        tempBook.setNameEn(mcur.getString(mcur.getColumnIndex("nameEn")));
                        tempBook.setWriter(mcur.getString(mcur.getColumnIndex("writer")));
                        tempBook.setTranslator(mcur.getString(mcur.getColumnIndex("translator")));
                        tempBook.setDescription(mcur.getString(mcur.getColumnIndex("description")));
                        tempBook.setFilename(mcur.getString(mcur.getColumnIndex("filename")));
                        tempBook.setLink1(mcur.getString(mcur.getColumnIndex("link1")));
                        tempBook.setImage(mcur.getString(mcur.getColumnIndex("image")));
                    } while (mcur.moveToNext());
                } catch (Exception ex) {

                }
            }
            mcur.close();
        } catch (Exception ex) {
        }
        return tempBook;

    }

    /**
     * Returns every downloadedBooks row as a book, in ascending id order, with all columns copied
     * including the full description. An empty table gives an empty list, never null. An error
     * partway through returns the books read before it.
     */
    public List<databaseObject_books> getDownloadedBooks() {
        databaseObject_books tempBook;
        List<databaseObject_books> list = new ArrayList<databaseObject_books>();
        try {
            Cursor mcur = mDb.rawQuery("select * from downloadedBooks order by id asc", null);
            if (mcur.moveToFirst()) {
                do {
                    tempBook = new databaseObject_books();
                    tempBook.setId(mcur.getInt(mcur.getColumnIndex("id")));
                    tempBook.setFavorite(mcur.getInt(mcur.getColumnIndex("favorite")));
                    tempBook.setCategory(mcur.getInt(mcur.getColumnIndex("category")));
                    tempBook.setNamefa(mcur.getString(mcur.getColumnIndex("namefa")));
                    tempBook.setNameEn(mcur.getString(mcur.getColumnIndex("nameEn")));
                    tempBook.setWriter(mcur.getString(mcur.getColumnIndex("writer")));
                    tempBook.setTranslator(mcur.getString(mcur.getColumnIndex("translator")));
                    tempBook.setDescription(mcur.getString(mcur.getColumnIndex("description")));
                    tempBook.setFilename(mcur.getString(mcur.getColumnIndex("filename")));
                    tempBook.setLink1(mcur.getString(mcur.getColumnIndex("link1")));
                    tempBook.setImage(mcur.getString(mcur.getColumnIndex("image")));
                    list.add(tempBook);
                } while (mcur.moveToNext());
            }
            mcur.close();
        } catch (Exception ex) {
        }
        return list;
    }

    /**
     * Returns the booksTable books in descending id order. Every row is read, but only rows whose
     * category is not 9999 are added to the list.
     */
    public List<databaseObject_books> getBooks() {
        databaseObject_books tempBook;
        List<databaseObject_books> list = new ArrayList<databaseObject_books>();
        try {
            Cursor mcur = mDb.rawQuery("select * from booksTable order by id desc", null);
            if (mcur.moveToFirst()) {
                do {
                    tempBook = new databaseObject_books();
                    tempBook.setId(mcur.getInt(mcur.getColumnIndex("id")));
                    tempBook.setFavorite(mcur.getInt(mcur.getColumnIndex("favorite")));
                    tempBook.setCategory(mcur.getInt(mcur.getColumnIndex("category")));
                    tempBook.setNamefa(mcur.getString(mcur.getColumnIndex("namefa")));
                    tempBook.setNameEn(mcur.getString(mcur.getColumnIndex("nameEn")));
                    tempBook.setWriter(mcur.getString(mcur.getColumnIndex("writer")));
                    tempBook.setTranslator(mcur.getString(mcur.getColumnIndex("translator")));
                    // When App.show_detail is false, the description column is not read and the
                    // literal "empty" is stored instead. getBookById always reads the real column.
                    if (App.show_detail)
                        tempBook.setDescription(mcur.getString(mcur.getColumnIndex("description")));
                    else
                        tempBook.setDescription("empty");
                    tempBook.setFilename(mcur.getString(mcur.getColumnIndex("filename")));
                    tempBook.setLink1(mcur.getString(mcur.getColumnIndex("link1")));
                    tempBook.setImage(mcur.getString(mcur.getColumnIndex("image")));
                    // This check runs after all columns are read. Books in category 9999 are still
                    // returned by getBookById, getFavedBooks, getBooksByname and
                    // getBooksByCategory(9999), none of which filter them.
                    if (tempBook.getCategory() != 9999)
                        list.add(tempBook);
                } while (mcur.moveToNext());
            }
            mcur.close();
        } catch (Exception ex) {

        }
        return list;
    }

    /**
     * Lists the booksTable rows whose favorite equals 1, highest id first. Only the value 1
     * counts, so a book given any other non-zero value through updateFavorite is left out.
     */
    public List<databaseObject_books> getFavedBooks() {
        databaseObject_books tempBook;
        List<databaseObject_books> list = new ArrayList<databaseObject_books>();
        try {
            Cursor mcur = mDb.rawQuery("select * from booksTable where favorite = 1 order by id desc", null);
            if (mcur.moveToFirst()) {
                do {
                    tempBook = new databaseObject_books();
                    tempBook.setId(mcur.getInt(mcur.getColumnIndex("id")));
                    tempBook.setFavorite(mcur.getInt(mcur.getColumnIndex("favorite")));
                    tempBook.setCategory(mcur.getInt(mcur.getColumnIndex("category")));
                    tempBook.setNamefa(mcur.getString(mcur.getColumnIndex("namefa")));
                    tempBook.setNameEn(mcur.getString(mcur.getColumnIndex("nameEn")));
                    tempBook.setWriter(mcur.getString(mcur.getColumnIndex("writer")));
                    tempBook.setTranslator(mcur.getString(mcur.getColumnIndex("translator")));
                    tempBook.setDescription(mcur.getString(mcur.getColumnIndex("description")));
                    tempBook.setFilename(mcur.getString(mcur.getColumnIndex("filename")));
                    tempBook.setLink1(mcur.getString(mcur.getColumnIndex("link1")));
                    tempBook.setImage(mcur.getString(mcur.getColumnIndex("image")));
                    list.add(tempBook);
                } while (mcur.moveToNext());
            }
            mcur.close();
        } catch (Exception ex) {
        }
        return list;
    }

    /**
     * Same favorite filter as getFavedBooks, but in ascending id order; ordering is the only
     * difference between the two.
     */
    public List<databaseObject_books> getFavoriteBooks() {
        databaseObject_books tempBook;
        List<databaseObject_books> list = new ArrayList<databaseObject_books>();
        try {
            Cursor mcur = mDb.rawQuery("select * from booksTable where favorite = 1 order by id asc", null);
            if (mcur.moveToFirst()) {
                do {
                    tempBook = new databaseObject_books();
                    tempBook.setId(mcur.getInt(mcur.getColumnIndex("id")));
                    tempBook.setFavorite(mcur.getInt(mcur.getColumnIndex("favorite")));
                    tempBook.setCategory(mcur.getInt(mcur.getColumnIndex("category")));
                    tempBook.setNamefa(mcur.getString(mcur.getColumnIndex("namefa")));
                    tempBook.setNameEn(mcur.getString(mcur.getColumnIndex("nameEn")));
                    tempBook.setWriter(mcur.getString(mcur.getColumnIndex("writer")));
                    tempBook.setTranslator(mcur.getString(mcur.getColumnIndex("translator")));
                    tempBook.setDescription(mcur.getString(mcur.getColumnIndex("description")));
                    tempBook.setFilename(mcur.getString(mcur.getColumnIndex("filename")));
                    tempBook.setLink1(mcur.getString(mcur.getColumnIndex("link1")));
                    tempBook.setImage(mcur.getString(mcur.getColumnIndex("image")));
                    list.add(tempBook);
                } while (mcur.moveToNext());
            }
            mcur.close();
        } catch (Exception ex) {
        }
        return list;
    }

    /**
     * Returns the books whose category equals the given value, in descending id order. Unlike
     * getBooks, it neither drops category 9999 nor depends on App.show_detail, so the full
     * description is always loaded.
     */
    public List<databaseObject_books> getBooksByCategory(int category) {
        databaseObject_books tempBook;
        List<databaseObject_books> list = new ArrayList<databaseObject_books>();
        try {
            Cursor mcur = mDb.rawQuery("select * from booksTable where category = " + category + " order by id desc", null);
            if (mcur.moveToFirst()) {
                do {
                    tempBook = new databaseObject_books();
                    tempBook.setId(mcur.getInt(mcur.getColumnIndex("id")));
                    tempBook.setFavorite(mcur.getInt(mcur.getColumnIndex("favorite")));
                    tempBook.setCategory(mcur.getInt(mcur.getColumnIndex("category")));
                    tempBook.setNamefa(mcur.getString(mcur.getColumnIndex("namefa")));
                    tempBook.setNameEn(mcur.getString(mcur.getColumnIndex("nameEn")));
                    tempBook.setWriter(mcur.getString(mcur.getColumnIndex("writer")));
                    tempBook.setTranslator(mcur.getString(mcur.getColumnIndex("translator")));
                    tempBook.setDescription(mcur.getString(mcur.getColumnIndex("description")));
                    tempBook.setFilename(mcur.getString(mcur.getColumnIndex("filename")));
                    tempBook.setLink1(mcur.getString(mcur.getColumnIndex("link1")));
                    tempBook.setImage(mcur.getString(mcur.getColumnIndex("image")));
                    list.add(tempBook);
                } while (mcur.moveToNext());
            }
            mcur.close();
        } catch (Exception ex) {
        }
        return list;
    }

    /**
     * Searches namefa and nameEn for the text as a substring: name "ab" becomes the pattern
     * "%ab%", bound to both placeholders, so a book matches when either name contains it. SQLite
     * LIKE ignores case only for ASCII letters, and any % or _ in the input act as wildcards. Java
     * turns a null name into the text "null", giving "%null%".
     */
    public List<databaseObject_books> getBooksByname(String name) {
        databaseObject_books tempBook;
        List<databaseObject_books> list = null;
        try {
            Cursor mcur = mDb.rawQuery("select * from booksTable where namefa"
                    + " like ? or nameEn like ?"
                    + " order by id desc", new String[]{"%" + name + "%", "%" + name + "%"});
            if (mcur.moveToFirst()) {
                // The list is created only once the cursor has a first row, so no match, or a
                // query that throws, returns null instead of an empty list, unlike getBooks;
                // callers have to check for null.
                list = new ArrayList<databaseObject_books>();
                try {
                    do {
                        tempBook = new databaseObject_books();
                        tempBook.setId(mcur.getInt(mcur.getColumnIndex("id")));
                        tempBook.setFavorite(mcur.getInt(mcur.getColumnIndex("favorite")));
                        tempBook.setCategory(mcur.getInt(mcur.getColumnIndex("category")));
                        tempBook.setNamefa(mcur.getString(mcur.getColumnIndex("namefa")));
                        tempBook.setNameEn(mcur.getString(mcur.getColumnIndex("nameEn")));
                        tempBook.setWriter(mcur.getString(mcur.getColumnIndex("writer")));
                        tempBook.setTranslator(mcur.getString(mcur.getColumnIndex("translator")));
                        tempBook.setDescription(mcur.getString(mcur.getColumnIndex("description")));
                        tempBook.setFilename(mcur.getString(mcur.getColumnIndex("filename")));
                        tempBook.setLink1(mcur.getString(mcur.getColumnIndex("link1")));
                        tempBook.setImage(mcur.getString(mcur.getColumnIndex("image")));
                        list.add(tempBook);
                    } while (mcur.moveToNext());
                } catch (Exception ex) {
                }
            }
            mcur.close();
        } catch (Exception ex) {
        }
        return list;
    }

    /**
     * Uses the same substring pattern and the same null-when-empty rule as getBooksByname, applied
     * to the writer and translator columns, so a book matches when either person's name contains
     * the text.
     */
    public List<databaseObject_books> getBooksByWriterTranslator(String name) {
        databaseObject_books tempBook;
        List<databaseObject_books> list = null;
        try {
            Cursor mcur = mDb.rawQuery("select * from booksTable where writer"
                    + " like ? or translator like ?"
                    + " order by id desc", new String[]{"%" + name + "%", "%" + name + "%"});
            if (mcur.moveToFirst()) {
                list = new ArrayList<databaseObject_books>();
                try {
                    do {
                        tempBook = new databaseObject_books();
                        tempBook.setId(mcur.getInt(mcur.getColumnIndex("id")));
                        tempBook.setFavorite(mcur.getInt(mcur.getColumnIndex("favorite")));
                        tempBook.setCategory(mcur.getInt(mcur.getColumnIndex("category")));
                        tempBook.setNamefa(mcur.getString(mcur.getColumnIndex("namefa")));
                        tempBook.setNameEn(mcur.getString(mcur.getColumnIndex("nameEn")));
                        tempBook.setWriter(mcur.getString(mcur.getColumnIndex("writer")));
                        tempBook.setTranslator(mcur.getString(mcur.getColumnIndex("translator")));
                        tempBook.setDescription(mcur.getString(mcur.getColumnIndex("description")));
                        tempBook.setFilename(mcur.getString(mcur.getColumnIndex("filename")));
                        tempBook.setLink1(mcur.getString(mcur.getColumnIndex("link1")));
                        tempBook.setImage(mcur.getString(mcur.getColumnIndex("image")));
                        list.add(tempBook);
                    } while (mcur.moveToNext());
                } catch (Exception ex) {
                }
            }
            mcur.close();
        } catch (Exception ex) {
        }
        return list;
    }

    /**
     * Returns the tafsir column of the row with this id in the tafsir table. Only the first cursor
     * row is read; when there is none, or on error, the initial "" is returned.
     */
    public String getTafsir(int id) {
        String tafsir = "";
        try {
            Cursor mcur = mDb.rawQuery("select * from tafsir where id = " + id + " order by id asc", null);
            if (mcur.moveToFirst()) {
                tafsir = mcur.getString(mcur.getColumnIndex("tafsir"));
            }
            mcur.close();
        } catch (Exception ex) {
        }
        return tafsir;
    }
}
