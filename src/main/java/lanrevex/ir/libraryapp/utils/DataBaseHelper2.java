/*
 * Wraps a second database file, books2.db, in the same databases folder as DataBaseHelper. It
 * keeps its own static DB_PATH and does no asset copy. openDataBase opens the file, creating an
 * empty one if it is missing, and close releases that handle together with the helper's.
 */
package lanrevex.ir.libraryapp.utils;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper2  extends SQLiteOpenHelper{ 
	 
    //The Android's default system path of your application database.
    private static String DB_PATH = "";
    private static String TAG = "DataBaseHelper";
 
    private static String DB_NAME = "books2.db";
 
    private SQLiteDatabase mDataBase;
 
    private final Context mContext;
 
    
    public DataBaseHelper2(Context context)
    {
        super(context, DB_NAME, null, 1);
        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
        this.mContext = context;
    }	
 
 
    public boolean openDataBase() throws SQLException {
    	boolean b=false;
        String mPath = DB_PATH + DB_NAME;
        // If books2.db does not exist yet, this creates it empty rather than failing.
        mDataBase = SQLiteDatabase.openDatabase(mPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
        if(mDataBase!=null)
        	b=true;
        return b;
    }
 
    @Override
    public synchronized void close() {
        if(mDataBase != null)
            mDataBase.close();
        super.close();
    }
 
	/**
	 * No schema is created here; both onCreate and onUpgrade are left empty.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int i, int ii){
	}
}
