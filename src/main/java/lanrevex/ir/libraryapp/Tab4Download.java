/*
 * Lists the books that the local database records as downloaded and lets the user narrow the list
 * by typing in a search box. Each time the tab resumes, it reloads that list through
 * DatabaseAdapter and builds a new customAdapter. When no records exist, it scans the App.SavePath
 * directory and records every file whose name matches a book in the book table. The static index
 * and top fields carry the scroll position from onPause to the next onResume. Tapping a row opens
 * BookDetailActivity for the tapped book.
 */
package lanrevex.ir.libraryapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lanrevex.ir.libraryapp.utils.DatabaseAdapter;
import lanrevex.ir.libraryapp.utils.RecyclerItemListener;
import lanrevex.ir.libraryapp.utils.databaseObject_books;

public class Tab4Download extends Fragment {

    EditText edt_search;
    RecyclerView mRecyclerView;
    customAdapter ca;
    LinearLayout lnlist, lnempty;
    TextView tv1, tv2, tvsug;
    List<databaseObject_books> books;
    /**
     * Listing of the App.SavePath directory; it is refreshed only when the database holds no
     * downloaded books, and searchForFiles reads it.
     */
    File[] files = null;
    LinearLayoutManager llm;
    /**
     * Static, so one saved scroll position is shared by every instance of this fragment; -1 means
     * nothing has been saved yet, and onResume then skips restoring.
     */
    public static int index = -1;
    public static int top = -1;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Once the activity exists, the keyboard is dismissed for this view's window, so the
        // search box does not open with the keyboard showing.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View result = inflater.inflate(R.layout.tab4download, container, false);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        tvsug = result.findViewById(R.id.tvsug);
        tvsug.setTypeface(App.instance().typface);

        lnlist = result.findViewById(R.id.lnlist);
        lnempty = result.findViewById(R.id.lnempty);
        tv1 = result.findViewById(R.id.tv1);
        tv1.setTypeface(App.instance().typface);
        tv2 = result.findViewById(R.id.tv2);
        tv2.setTypeface(App.instance().typface);

        edt_search = result.findViewById(R.id.edt_search);
        edt_search.setTypeface(App.instance().typface);

        edt_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit. An empty box matches every book, because contains("") is
                // true for any string.
                filter(editable.toString());
            }
        });

        mRecyclerView = result.findViewById(R.id.listAll);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        llm = new LinearLayoutManager(MainActivity.instance());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);

        mRecyclerView.addOnItemTouchListener(new RecyclerItemListener(getActivity(), mRecyclerView, new RecyclerItemListener.RecyclerTouchListener() {
            // position indexes ca.bookList, which holds the filtered rows after a search, so the
            // id comes from the row actually shown and not from the full books list.
            public void onClickItem(View v, final int position) {

                Intent myIntent = new Intent(getActivity(), BookDetailActivity.class);
                myIntent.putExtra("id", ca.bookList.get(position).getId());
                // The extra openedFrom is set to 4 to mark this tab as the screen that started the
                // detail activity.
                myIntent.putExtra("openedFrom", 4);
                startActivity(myIntent);
            }

            public void onLongClickItem(View v, int position) {

            }
        }));

        return result;
    }
    @Override
    public void onPause() {
        super.onPause();

        // Saves the first visible row and its pixel offset from the list's top padding. For
        // example, a row scrolled 30 px above the top with no padding gives top -30, so restoring
        // shows it cut off by the same amount.
        index = llm.findFirstVisibleItemPosition();
        View v = mRecyclerView.getChildAt(0);
        // No child exists when the list is empty, so the offset falls back to 0.
        top = (v == null) ? 0 : (v.getTop() - mRecyclerView.getPaddingTop());
    }
    @Override
    public void onResume() {
        super.onResume();
        // The database is opened and closed on every resume, so the list shows downloads recorded
        // while this tab was not visible.
        DatabaseAdapter databaseAdapter = new DatabaseAdapter(MainActivity.instance());
        databaseAdapter.createDatabase();
        databaseAdapter.open();
        books = databaseAdapter.getDownloadedBooks();
        databaseAdapter.close();

        edt_search.setTextSize(App.basic_fontSize);
        String secondPath = App.SavePath;
        File secondfile = new File(secondPath);
        // The directory is listed only when there are no recorded books; otherwise files keeps
        // whatever value it already had.
        if (secondfile.exists() && books.size() == 0)
            files = secondfile.listFiles();

        ca = new customAdapter(books);
        mRecyclerView.setAdapter(ca);
        // The new adapter holds the whole list, so the text still in the search box is applied
        // again.
        filter(edt_search.getText().toString());

        // There are three states. If there are no records but the directory has files, the empty
        // view shows while searchForFiles tries to rebuild the records. If records exist, the list
        // shows. Otherwise the empty view shows.
        if (books.size() == 0 && secondfile.exists() && (files != null && files.length > 0)) {
            edt_search.setVisibility(View.GONE);
            lnlist.setVisibility(View.GONE);
            lnempty.setVisibility(View.VISIBLE);
            searchForFiles();
        } else if (books.size() > 0) {
            edt_search.setVisibility(View.VISIBLE);
            lnlist.setVisibility(View.VISIBLE);
            lnempty.setVisibility(View.GONE);
        } else {
            lnlist.setVisibility(View.GONE);
            lnempty.setVisibility(View.VISIBLE);
            edt_search.setVisibility(View.GONE);
        }
        // Restores the position saved in onPause, using the row index together with its pixel
        // offset.
        if(index!=-1){
            llm.scrollToPositionWithOffset(index, top);
        

        }
    }

    /**
     * Always builds from the full books list, never from the rows currently shown, so deleting
     * characters widens the results again. Matching is a case-sensitive substring test on
     * getNamefa.
     */
    private void filter(String text) {
        ArrayList<databaseObject_books> filteredList = new ArrayList<>();

        for (databaseObject_books item : books) {
            if (item.getNamefa().contains(text)) {
                filteredList.add(item);
            }
        }

        // Only the adapter's list is swapped; books is left untouched for the next search.
        ca.filterList(filteredList);
    }

    /**
     * Looks up each file name from files in the book table and inserts every match into the
     * downloaded records, counting them in cc. It is called only after files has been checked to
     * be non-null and non-empty.
     */
    private void searchForFiles() {
        DatabaseAdapter databaseAdapter = new DatabaseAdapter(MainActivity.instance());
        databaseAdapter.createDatabase();
        databaseAdapter.open();
        int cc = 0;
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            databaseObject_books tmp = databaseAdapter.getBookByFileNameFromBookTable(name);
            if (tmp != null) {
                databaseAdapter.insertBookToDownloaded(tmp);
                cc++;
            }
        }
        if (cc > 0) {
            lnlist.setVisibility(View.VISIBLE);
            lnempty.setVisibility(View.GONE);
            edt_search.setVisibility(View.VISIBLE);
            // The list is reloaded from the database instead of using the matched objects, so it
            // has the same form as in onResume.
            books = databaseAdapter.getDownloadedBooks();
            ca = new customAdapter(books);
            mRecyclerView.setAdapter(ca);
        } else {
            edt_search.setVisibility(View.GONE);
            lnlist.setVisibility(View.GONE);
            lnempty.setVisibility(View.VISIBLE);
        }
        databaseAdapter.close();

    }
    /**
     * Shows bookList, which starts as the full list given to the constructor and is later replaced
     * through filterList.
     */
    public class customAdapter extends RecyclerView.Adapter<customAdapter.MyViewHolder>  {

        public class MyViewHolder extends RecyclerView.ViewHolder  {
            public TextView tv_bookname, tv_detail, tv_desc;
            public LinearLayout lnmain;

            public MyViewHolder(View view) {
                super(view);
                tv_desc = view.findViewById(R.id.tv_desc);
                // The detail and description lines are drawn 2 units smaller than the base font
                // size; the book name uses the base size.
                tv_desc.setTextSize(App.basic_fontSize -2);
                tv_detail = view.findViewById(R.id.tv_detail);
                tv_detail.setTextSize(App.basic_fontSize -2);
                tv_bookname = view.findViewById(R.id.tv_bookname);
                lnmain = view.findViewById(R.id.lnmain);
                tv_bookname.setTypeface(App.instance().typface);
                tv_bookname.setTextSize(App.basic_fontSize);
            }
        }

        public List<databaseObject_books> bookList;

        public customAdapter(List<databaseObject_books> bookList) {
            this.bookList = bookList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_download, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {

            final databaseObject_books book = bookList.get(position);

            // Shows getNamefa unless it is empty or is the literal "empty" in any case; in either
            // of those cases it falls back to getNameEn.
            if (!TextUtils.isEmpty(String.valueOf(book.getNamefa())) && !String.valueOf(book.getNamefa()).equalsIgnoreCase("empty"))
                holder.tv_bookname.setText(String.valueOf(book.getNamefa()));
            else
                holder.tv_bookname.setText(String.valueOf(book.getNameEn()));

            if (App.show_detail) {
                holder.tv_detail.setVisibility(View.VISIBLE);
                holder.tv_desc.setVisibility(View.VISIBLE);

                String writer = String.valueOf(book.getWriter());
                String translator = String.valueOf(book.getTranslator());
                String descp = String.valueOf(book.getDescription());
                String info = "";

                // With both writer and translator the line reads "writer:X, translator:Y", and
                // with only a writer it reads "writer:X". With no writer it stays empty even when
                // a translator exists.
                if (!writer.equalsIgnoreCase("empty") && !translator.equalsIgnoreCase("empty"))
                    info = getString(R.string.writer) + ":" + writer + ", " + getString(R.string.translator) + ":" + translator;
                if (!writer.equalsIgnoreCase("empty") && translator.equalsIgnoreCase("empty"))
                    info = getString(R.string.writer) + ":" + writer;

                holder.tv_detail.setText(info);


                // A description over 100 characters is cut to its first 100 characters, and "..."
                // is added. Every "%%%" then becomes a line break, so "a%%%b" shows as two lines.
                // Because the cut happens first, a "%%%" split at character 100 stays as percent
                // signs.
                if (!descp.equalsIgnoreCase("empty")) {
                    if (descp.length() > 100) {
                        holder.tv_desc.setText(getString(R.string.description) + " " + descp.substring(0, 100).replaceAll("%{3}", "\n") + "...");
                    } else {
                        holder.tv_desc.setText(getString(R.string.description) + " " + descp.replaceAll("%{3}", "\n"));
                    }
                } else {
                    // Holders are reused, but tv_desc is set visible again at the start of each
                    // detailed bind, so hiding it here affects only this row.
                    holder.tv_desc.setVisibility(View.GONE);
                }


            } else {
                holder.tv_detail.setVisibility(View.GONE);
                holder.tv_desc.setVisibility(View.GONE);
            }
            // Odd positions are white and even ones light gray. Positions count within the current
            // filtered list, so the striping restarts after each search.
            if (position % 2 == 1) {
                holder.lnmain.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
            } else {
                holder.lnmain.setBackgroundColor(Color.parseColor("#eeeeee"));
            }


        }

        @Override
        public int getItemCount() {
            return bookList.size();
        }

        /**
         * Replaces the list outright and redraws every row.
         */
        public void filterList(ArrayList<databaseObject_books> filteredList) {
            bookList = filteredList;
            notifyDataSetChanged();
        }

    }
}
