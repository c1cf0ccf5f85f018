/*
 * Gives the app a SQLite database that ships prefilled as the asset books.db. The first time, when
 * no file exists there yet, createDataBase copies the asset into the app's databases folder.
 * openDataBase then opens that file and keeps the handle, and close releases it together with the
 * helper's own connection. The constructor fills in the static DB_PATH, so every method that
 * builds a path needs an instance to have been built first.
 */
package lanrevex.ir.libraryapp.utils;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataBaseHelper  extends SQLiteOpenHelper{ 
	 
    //The Android's default system path of your application database.
    private static String DB_PATH = "";
    private static String TAG = "DataBaseHelper";
 
    private static String DB_NAME = "books.db";
 
    private SQLiteDatabase mDataBase;
 
    private final Context mContext;
 
    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     */
    public DataBaseHelper(Context context)
    {
        super(context, DB_NAME, null, 1);
        // The folder where SQLiteOpenHelper keeps its files; the field is static, so the most
        // recently built helper sets it for all instances.
        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
        this.mContext = context;
    }	
 
    /**
     * Does nothing if the file already exists, so the copy happens only once and a newer asset
     * never replaces an existing file.
     */
    public void createDataBase() throws IOException {
        
        boolean mDataBaseExist = checkDataBase();
        if (!mDataBaseExist) {
            // Opening and closing through the helper creates an empty database file at the target
            // path, along with its folder, and copyDataBase then overwrites that file.
            this.getReadableDatabase();
            this.close();
            try 
            {
                copyDataBase();
                Log.e(TAG, "createDatabase database created");
            } 
            catch (IOException mIOException) 
            {
                // Copy failures are rethrown as an Error, which a caller's catch of IOException or
                // Exception will not catch.
                throw new Error("ErrorCopyingDataBase");
            }
        }
    }
 
    //Check that the database exists here: the databases folder of the app, DB_NAME
    private boolean checkDataBase() {
        File dbFile = new File(DB_PATH + DB_NAME);
        Boolean b=false;
        if(dbFile.exists())
        	b=true;
        return b;
    }
 

    /**
     * Copies any file to another in 1024-byte chunks until read reports no more bytes; dst is
     * created or truncated.
     */
    public void copy(File src,File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();

    }
    
    /**
     * Streams the asset into DB_PATH plus DB_NAME in 1024-byte chunks, overwriting the empty file
     * that createDataBase just made.
     */
    private void copyDataBase() throws IOException {
        //Open your local db as the input stream
        InputStream mInput = mContext.getAssets().open(DB_NAME);
        // Path to the just created empty db
        String outFileName = DB_PATH + DB_NAME;
        //Open the empty db as the output stream
        OutputStream mOutput = new FileOutputStream(outFileName);
        //transfer bytes from the inputfile to the outputfile
        byte[] mBuffer = new byte[1024];
        int mLength;
        while ((mLength = mInput.read(mBuffer))>0) {
            mOutput.write(mBuffer, 0, mLength);
        }
        //Close the streams
        mOutput.flush();
        mOutput.close();
        mInput.close();
    }
 
    public boolean openDataBase() throws SQLException {
    	boolean b=false;
        String mPath = DB_PATH + DB_NAME;
        // CREATE_IF_NECESSARY turns a missing file into a new empty database instead of an error,
        // so createDataBase must run first for the asset's tables to be present.
        mDataBase = SQLiteDatabase.openDatabase(mPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
        if(mDataBase!=null)
        	b=true;
        return b;
    }
 
    @Override
    public synchronized void close() {
        // mDataBase is null unless openDataBase ran.
        if(mDataBase != null)
            mDataBase.close();
        super.close();
    }
 
	/**
	 * Left empty because the schema comes from the copied asset, and the version stays 1.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int i, int ii){
	}
}
