/*
 * Reads and writes the app's book data in a SQLite database through one SQLiteDatabase handle,
 * mDb, which is set only by open(). The constructor just builds the DataBaseHelper2, so open()
 * must be called before any other method. Read methods copy rows of booksTable, downloadedBooks,
 * categoryTable or tafsir column by column into databaseObject_books objects. updateFavorite,
 * insertBookToDownloaded and delete_Book_From_Downloaded_ById change rows. Most methods catch
 * every exception. The readers then return whatever they hold at that point: an empty or partial
 * list, null, or an empty string.
 */
package lanrevex.ir.libraryapp.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DatabaseAdapter2
{
    /**
     * Tag under which open() logs a failed SQLException before rethrowing it.
     */
    protected static final String TAG = "DataAdapter2";

    /**
     * Kept only to build mDbHelper in the constructor; no other method reads it.
     */
    private final Context mContext;

    /**
     * Handle for every query and write. It stays null until open() succeeds. Before that,
     * updateFavorite and insertBookToDownloaded, which have no try block, throw a
     * NullPointerException. The other methods catch it and return their empty result.
     */
    private SQLiteDatabase mDb;

    /**
     * Helper that supplies mDb in open() and is closed by close().
     */
    private DataBaseHelper2 mDbHelper;


    /**
     * Only creates the helper; no database access happens until open() is called.
     */
    public DatabaseAdapter2(Context context) {
        this.mContext = context;
        mDbHelper = new DataBaseHelper2(mContext);
    }

    /**
     * Calls openDataBase on the helper, closes the helper, and then takes mDb from
     * getReadableDatabase. A SQLException from any of these steps is logged under TAG and rethrown
     * before mDb is assigned, so mDb keeps its earlier value. Returns this, so the call can be
     * chained right after the constructor.
     */
    public DatabaseAdapter2 open() throws SQLException {
        try {
            mDbHelper.openDataBase();
            mDbHelper.close();
            mDb = mDbHelper.getReadableDatabase();
        }
        catch (SQLException mSQLException) {
            Log.e(TAG, "open >>" + mSQLException.toString());
            throw mSQLException;
        }

        return this;
    }

    /**
     * Closes the helper only; mDb is not cleared and still references the handle from the last
     * open().
     */
    public void close() {
        mDbHelper.close();
    }

    public void delete_Book_From_Downloaded_ById(int id){
        try {
            // The id is placed straight into the SQL text. Any exception is dropped, so the caller
            // cannot tell a removed row from a failed statement. An id with no row simply deletes
            // nothing.
            mDb.execSQL("delete from downloadedBooks where id="+id);
        }catch (Exception e){}
    }

    /**
     * Writes the same favorite value to the row with this id in both booksTable and
     * downloadedBooks, so both copies of a book agree. If either table has no such row, that
     * update changes nothing and raises no error. Exceptions here are not caught and reach the
     * caller.
     */
    public void updateFavorite(int id , int favorite){

        ContentValues values = new ContentValues();
        values.put("favorite",favorite);

        mDb.update("booksTable", values, "id  = ?", new String[]{String.valueOf(id)});
        mDb.update("downloadedBooks", values, "id  = ?", new String[]{String.valueOf(id)});


    }
    /**
     * Copies every stored field of book into a new downloadedBooks row. The book's own id is kept,
     * so updateFavorite, getBookByIdFromDownloaded and delete_Book_From_Downloaded_ById can find
     * the row by the same id used in booksTable. The type field is not stored. Returns the row ID
     * given by SQLiteDatabase.insert, or -1 if the insert fails.
     */
    public long insertBookToDownloaded(databaseObject_books book){
        ContentValues values = new ContentValues();
        values.put("category",book.getCategory());
        values.put("id",book.getId());
        values.put("namefa",book.getNamefa());
        values.put("nameEn",book.getNameEn());
        values.put("writer",book.getWriter());
        values.put("translator",book.getTranslator());
        values.put("description",book.getDescription());
        values.put("favorite",book.getFavorite());
        values.put("filename",book.getFilename());
        values.put("link1",book.getLink1());
        values.put("image",book.getImage());

        return mDb.insert("downloadedBooks",null, values);
    }

    /**
     * Returns the categories of the downloaded books, each with type set to 1. The from and to
     * arguments are not read. On any exception, the entries built so far are returned.
     */
    public List<databaseObject_books> getDownloadedcategory(int from ,int to){

        List<databaseObject_books> list = new ArrayList<>();
        try {

            // The subquery limits the result to categories that at least one downloaded book
            // points to. A category value in downloadedBooks with no matching catId in
            // categoryTable yields no entry.
            Cursor cursor = mDb.rawQuery("SELECT * FROM categoryTable WHERE catId IN (SELECT DISTINCT(category) FROM downloadedBooks) order by catId asc", null);
            if(cursor.moveToFirst()){
                do {
                    databaseObject_books category = new databaseObject_books();
                    category.setId(cursor.getInt(cursor.getColumnIndex("catId")));
                    category.setNamefa(cursor.getString(cursor.getColumnIndex("catname")));
                    // Book rows built in this class never set type, so they keep 0; type 1 is the
                    // one field that differs on these category entries.
                    category.setType(1);
                    list.add(category);
                }while (cursor.moveToNext());
            }
            cursor.close();
        }catch (Exception e){}
        return list;
    }

    /**
     * Both bounds are inclusive. For example, from=3 and to=5 returns the catIds 3, 4 and 5 in
     * ascending order, and from greater than to gives an empty list. Each entry holds catId in id
     * and catname in namefa, the same layout as getDownloadedcategory. On any exception the
     * entries built so far are returned.
     */
    public List<databaseObject_books> getcategory(int from ,int to){

        List<databaseObject_books> list = new ArrayList<>();
        try {

            Cursor cursor = mDb.rawQuery("select * from categoryTable where catId >= "+from+" and catId <= "+to+" order by catId asc" , null);
            if(cursor.moveToFirst()){
                do {
                    databaseObject_books category = new databaseObject_books();
                    category.setId(cursor.getInt(cursor.getColumnIndex("catId")));
                    category.setNamefa(cursor.getString(cursor.getColumnIndex("catname")));
                    category.setType(1);
                    list.add(category);
                }while (cursor.moveToNext());
            }
            cursor.close();
        }catch (Exception e){}
        return list;
    }

    public databaseObject_books getBookByFileNameFromBookTable(String filename){

        databaseObject_books book=null;
        try {
            // Returns null when no row has this filename. One object is reused for every matching
            // row, and rows arrive in descending id order. So the values left are those of the
            // lowest id. For example, rows with ids 9 and 4 that share a filename give back the
            // book with id 4.
            Cursor cursor = mDb.rawQuery("select * from booksTable where filename = ? order by id desc" , new String[]{filename});
            if(cursor.moveToFirst()){
                book = new databaseObject_books();
                do {
                    book.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    book.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")));
                    book.setCategory(cursor.getInt(cursor.getColumnIndex("category")));
                    book.setNamefa(cursor.getString(cursor.getColumnIndex("namefa")));
                    book.setNameEn(cursor.getString(cursor.getColumnIndex("nameEn")));
                    book.setWriter(cursor.getString(cursor.getColumnIndex("writer")));
                    book.setTranslator(cursor.getString(cursor.getColumnIndex("translator")));
                    book.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                    book.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
                    book.setLink1(cursor.getString(cursor.getColumnIndex("link1")));
                    book.setImage(cursor.getString(cursor.getColumnIndex("image")));
                }while (cursor.moveToNext());
            }
            cursor.close();
        }catch (Exception e){}
        return book;
    }
    /**
     * Same lookup and same lowest-id result as getBookByFileNameFromBookTable, but against
     * downloadedBooks; null when nothing matches or any exception occurs.
     */
    public databaseObject_books getBookByFileNameFromDownloaded(String filename){

        databaseObject_books book=null;
        try {
            Cursor cursor = mDb.rawQuery("select * from downloadedBooks where filename = ? order by id desc" , new String[]{filename});
            if(cursor.moveToFirst()){
                book = new databaseObject_books();
                do {
                    book.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    book.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")));
                    book.setCategory(cursor.getInt(cursor.getColumnIndex("category")));
                    book.setNamefa(cursor.getString(cursor.getColumnIndex("namefa")));
                    book.setNameEn(cursor.getString(cursor.getColumnIndex("nameEn")));
                    book.setWriter(cursor.getString(cursor.getColumnIndex("writer")));
                    book.setTranslator(cursor.getString(cursor.getColumnIndex("translator")));
                    book.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                    book.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
                    book.setLink1(cursor.getString(cursor.getColumnIndex("link1")));
                    book.setImage(cursor.getString(cursor.getColumnIndex("image")));
                }while (cursor.moveToNext());
            }
            cursor.close();
        }catch (Exception e){}
        return book;
    }

    public databaseObject_books getBookById(int id){

        databaseObject_books book=null;
        try {
            // Every matched row has this id, so the order clause does not change which id is
            // returned. If there are several rows, the other fields come from the last row the
            // cursor yields. Returns null when the id is absent.
            Cursor cursor = mDb.rawQuery("select * from booksTable where id = "+id+" order by id desc" , null);
            if(cursor.moveToFirst()){
                book = new databaseObject_books();
                do {
                    book.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    book.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")));
                    book.setCategory(cursor.getInt(cursor.getColumnIndex("category")));
                    book.setNamefa(cursor.getString(cursor.getColumnIndex("namefa")));
                    book.setNameEn(cursor.getString(cursor.getColumnIndex("nameEn")));
                    book.setWriter(cursor.getString(cursor.getColumnIndex("writer")));
                    book.setTranslator(cursor.getString(cursor.getColumnIndex("translator")));
                    book.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                    book.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
                    book.setLink1(cursor.getString(cursor.getColumnIndex("link1")));
                    book.setImage(cursor.getString(cursor.getColumnIndex("image")));
                }while (cursor.moveToNext());
            }
            cursor.close();
        }catch (Exception e){}
        return book;
    }
    public databaseObject_books getBookByIdFromDownloaded(int id){

        databaseObject_books book=null;
        try {
            // Mirrors getBookById on downloadedBooks. It returns null for a book never stored by
            // insertBookToDownloaded or one since removed by delete_Book_From_Downloaded_ById.
            Cursor cursor = mDb.rawQuery("select * from downloadedBooks where id = "+id+" order by id desc" , null);
            if(cursor.moveToFirst()){
                book = new databaseObject_books();
                do {
                    book.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    book.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")));
                    book.setCategory(cursor.getInt(cursor.getColumnIndex("category")));
                    book.setNamefa(cursor.getString(cursor.getColumnIndex("namefa")));
                    book.setNameEn(cursor.getString(cursor.getColumnIndex("nameEn")));
                    book.setWriter(cursor.getString(cursor.getColumnIndex("writer")));
                    book.setTranslator(cursor.getString(cursor.getColumnIndex("translator")));
                    book.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                    book.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
                    book.setLink1(cursor.getString(cursor.getColumnIndex("link1")));
                    book.setImage(cursor.getString(cursor.getColumnIndex("image")));
                }while (cursor.moveToNext());
            }
            cursor.close();
        }catch (Exception e){}
        return book;
    }
    public List<databaseObject_books> getDownloadedBooks(){

        List<databaseObject_books> list = new ArrayList<>();
        try {
            // Lists all downloaded books in ascending id order. The list is empty when the table
            // is empty, and holds only the earlier rows if a column read throws partway through.
            Cursor cursor = mDb.rawQuery("select * from downloadedBooks order by id asc" , null);

            if(cursor.moveToFirst()){
                do {
                    databaseObject_books book = new databaseObject_books();
                    book.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    book.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")));
                    book.setCategory(cursor.getInt(cursor.getColumnIndex("category")));
                    book.setNamefa(cursor.getString(cursor.getColumnIndex("namefa")));
                    book.setNameEn(cursor.getString(cursor.getColumnIndex("nameEn")));
                    book.setWriter(cursor.getString(cursor.getColumnIndex("writer")));
                    book.setTranslator(cursor.getString(cursor.getColumnIndex("translator")));
                    book.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                    book.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
                    book.setLink1(cursor.getString(cursor.getColumnIndex("link1")));
                    book.setImage(cursor.getString(cursor.getColumnIndex("image")));
                    list.add(book);
                }while (cursor.moveToNext());
            }
            cursor.close();
        }catch (Exception e){}
        return list;
    }
    public List<databaseObject_books> getBooks(){

        List<databaseObject_books> list = new ArrayList<>();
        try {
            // Lists every booksTable row with the highest id first. On an exception it returns the
            // rows read before it.
            Cursor cursor = mDb.rawQuery("select * from booksTable order by id desc" , null);

            if(cursor.moveToFirst()){
                do {
                    databaseObject_books book = new databaseObject_books();
                    book.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    book.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")));
                    book.setCategory(cursor.getInt(cursor.getColumnIndex("category")));
                    book.setNamefa(cursor.getString(cursor.getColumnIndex("namefa")));
                    book.setNameEn(cursor.getString(cursor.getColumnIndex("nameEn")));
                    book.setWriter(cursor.getString(cursor.getColumnIndex("writer")));
                    book.setTranslator(cursor.getString(cursor.getColumnIndex("translator")));
                    book.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                    book.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
                    book.setLink1(cursor.getString(cursor.getColumnIndex("link1")));
                    book.setImage(cursor.getString(cursor.getColumnIndex("image")));
                    list.add(book);
                }while (cursor.moveToNext());
            }
            cursor.close();
        }catch (Exception e){}
        return list;
    }
    public List<databaseObject_books> getFavoriteBooks(){

        List<databaseObject_books> list = new ArrayList<>();
        try {
            // Only rows whose favorite is exactly 1 are returned; a value such as 0, 2 or -1 is
            // left out. Results are in ascending id order.
            Cursor cursor = mDb.rawQuery("select * from booksTable where favorite = 1 order by id asc" , null);

            if(cursor.moveToFirst()){
                do {
                    databaseObject_books book = new databaseObject_books();
                    book.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    book.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")));
                    book.setCategory(cursor.getInt(cursor.getColumnIndex("category")));
                    book.setNamefa(cursor.getString(cursor.getColumnIndex("namefa")));
                    book.setNameEn(cursor.getString(cursor.getColumnIndex("nameEn")));
                    book.setWriter(cursor.getString(cursor.getColumnIndex("writer")));
                    book.setTranslator(cursor.getString(cursor.getColumnIndex("translator")));
                    book.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                    book.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
                    book.setLink1(cursor.getString(cursor.getColumnIndex("link1")));
                    book.setImage(cursor.getString(cursor.getColumnIndex("image")));
                    list.add(book);
                }while (cursor.moveToNext());
            }
            cursor.close();
        }catch (Exception e){}
        return list;
    }
    public List<databaseObject_books> getBooksByCategory(int category){

        List<databaseObject_books> list = new ArrayList<>();
        try {
            // The category number is placed into the SQL text. Results are in ascending id order,
            // and an unknown category gives an empty list.
            Cursor cursor = mDb.rawQuery("select * from booksTable where category = "+category+" order by id asc" , null);

            if(cursor.moveToFirst()){
                do {
                    databaseObject_books book = new databaseObject_books();
                    book.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    book.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")));
                    book.setCategory(cursor.getInt(cursor.getColumnIndex("category")));
                    book.setNamefa(cursor.getString(cursor.getColumnIndex("namefa")));
                    book.setNameEn(cursor.getString(cursor.getColumnIndex("nameEn")));
                    book.setWriter(cursor.getString(cursor.getColumnIndex("writer")));
                    book.setTranslator(cursor.getString(cursor.getColumnIndex("translator")));
                    book.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                    book.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
                    book.setLink1(cursor.getString(cursor.getColumnIndex("link1")));
                    book.setImage(cursor.getString(cursor.getColumnIndex("image")));
                    list.add(book);
                }while (cursor.moveToNext());
            }
            cursor.close();
        }catch (Exception e){}
        return list;
    }

    /**
     * Unlike the other list readers, this returns null rather than an empty list when nothing
     * matches, because the list is created only when the first row is read. Callers must check for
     * null.
     */
    public List<databaseObject_books> getBooksByname(String query){

        List<databaseObject_books> list = null;
        try {
            // The query is wrapped as %query%, so "ab" matches any namefa or nameEn that contains
            // ab anywhere. SQLite LIKE ignores ASCII case, and a % or _ inside query acts as a
            // wildcard. A null query becomes the text %null% through string concatenation.
            String pattern = "%"+query+"%";
            Cursor cursor = mDb.rawQuery("select * from booksTable where namefa like ? or nameEn like ? order by id desc" , new String[]{pattern, pattern});

            if(cursor.moveToFirst()){
                list = new ArrayList<>();
                do {
                    databaseObject_books book = new databaseObject_books();
                    book.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    book.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")));
                    book.setCategory(cursor.getInt(cursor.getColumnIndex("category")));
                    book.setNamefa(cursor.getString(cursor.getColumnIndex("namefa")));
                    book.setNameEn(cursor.getString(cursor.getColumnIndex("nameEn")));
                    book.setWriter(cursor.getString(cursor.getColumnIndex("writer")));
                    book.setTranslator(cursor.getString(cursor.getColumnIndex("translator")));
                    book.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                    book.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
                    book.setLink1(cursor.getString(cursor.getColumnIndex("link1")));
                    book.setImage(cursor.getString(cursor.getColumnIndex("image")));
                    list.add(book);
                }while (cursor.moveToNext());
            }
            cursor.close();
        }catch (Exception e){}
        return list;
    }

    /**
     * Same pattern rules and null-on-no-match result as getBooksByname, but matched against writer
     * or translator. Rows come highest id first.
     */
    public List<databaseObject_books> getBooksByWriterTranslator(String query){

        List<databaseObject_books> list = null;
        try {
            String pattern = "%"+query+"%";
            Cursor cursor = mDb.rawQuery("select * from booksTable where writer like ? or translator like ? order by id desc" , new String[]{pattern, pattern});

            if(cursor.moveToFirst()){
                list = new ArrayList<>();
                do {
                    databaseObject_books book = new databaseObject_books();
                    book.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    book.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")));
                    book.setCategory(cursor.getInt(cursor.getColumnIndex("category")));
                    book.setNamefa(cursor.getString(cursor.getColumnIndex("namefa")));
                    book.setNameEn(cursor.getString(cursor.getColumnIndex("nameEn")));
                    book.setWriter(cursor.getString(cursor.getColumnIndex("writer")));
                    book.setTranslator(cursor.getString(cursor.getColumnIndex("translator")));
                    book.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                    book.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
                    book.setLink1(cursor.getString(cursor.getColumnIndex("link1")));
                    book.setImage(cursor.getString(cursor.getColumnIndex("image")));
                    list.add(book);
                }while (cursor.moveToNext());
            }
            cursor.close();
        }catch (Exception e){}
        return list;
    }

    /**
     * Returns the tafsir column of the row with this id. Only the first row is read. The result is
     * an empty string when no row exists or the query throws.
     */
    public String getTafsir(int id){
        String tafsir="";
        try {

            Cursor cursor = mDb.rawQuery("select * from tafsir where id = "+id+" order by id asc", null);
            if(cursor.moveToFirst()) {
                tafsir = cursor.getString(cursor.getColumnIndex("tafsir"));
            }
            cursor.close();
        }catch (Exception e){}
        return tafsir;
    }
}
