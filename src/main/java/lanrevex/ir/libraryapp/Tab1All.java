/*
 * Shows every book read through DatabaseAdapter in a RecyclerView, filtered live by the search
 * box, and opens BookDetailActivity with the tapped book's id. The books field keeps the full
 * list, while the adapter's bookList holds either the full list or the latest filter result.
 * Scroll position is kept in static index and top, saved in onPause and restored in onResume.
 * onCreateView publishes the fragment through the static instance.
 */
package lanrevex.ir.libraryapp;

import android.content.Context;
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

import java.util.ArrayList;
import java.util.List;

import lanrevex.ir.libraryapp.utils.DatabaseAdapter;
import lanrevex.ir.libraryapp.utils.RecyclerItemListener;
import lanrevex.ir.libraryapp.utils.databaseObject_books;

public class Tab1All extends Fragment {
    LinearLayout ivclearr;
    TextView tvsug;
    /**
     * Set in onCreateView and returned by instance(); it stays null until the first view is
     * created.
     */
    private static Tab1All instance;
    RecyclerView mRecyclerView;
    customAdapter ca;
    LinearLayoutManager llm;
    EditText edt_search;
    /**
     * -1 means no saved scroll position. The fields are static, so a recreated fragment in the
     * same process restores the old position.
     */
    public static int index = -1;
    public static int top = -1;
    /**
     * Full unfiltered list; filter() always starts from it, so narrowing and widening the search
     * both work.
     */
    List<databaseObject_books> books;

    public static final Tab1All instance() {
        return instance;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any soft keyboard once the fragment's view exists.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab1all, container, false);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        instance = this;
        edt_search = view.findViewById(R.id.edt_search);
        tvsug = view.findViewById(R.id.tvsug);
        tvsug.setTypeface(App.instance().typface);
        ivclearr = view.findViewById(R.id.ivclearr);
        ivclearr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher, and filter("") keeps every book because
                // contains("") is always true.
                edt_search.setText("");
            }
        });

        edt_search.setTypeface(App.instance().typface);
        edt_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters on every edit, using the whole current text.
                filter(s.toString());
            }
        });
        mRecyclerView = view.findViewById(R.id.listAll);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        llm = new LinearLayoutManager(MainActivity.instance());
        llm.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(llm);
        mRecyclerView.addOnItemTouchListener(new RecyclerItemListener(getActivity(), mRecyclerView, new RecyclerItemListener.RecyclerTouchListener() {
            @Override
            public void onClickItem(View v, int position) {
                Intent BookDetail = new Intent(getActivity(), BookDetailActivity.class);
                // position indexes the adapter's current, possibly filtered, list, so the id
                // matches the row that was tapped.
                BookDetail.putExtra("id", ca.bookList.get(position).getId());
                BookDetail.putExtra("openedFrom", 1);
                startActivity(BookDetail);
            }

            @Override
            public void onLongClickItem(View v, int position) {
            }
        }));
        LoadData();
        return view;
    }

    /**
     * Opens, reads and closes the database on each call. A fresh adapter then replaces the old
     * one, which drops any active filter.
     */
    public void LoadData() {
        DatabaseAdapter databaseAdapter = new DatabaseAdapter(MainActivity.instance());
        databaseAdapter.createDatabase();
        databaseAdapter.open();
        books = databaseAdapter.getBooks();
        databaseAdapter.close();
        ca = new customAdapter(books);
        mRecyclerView.setAdapter(ca);
    }

    @Override
    public void onPause() {
        super.onPause();
        // findFirstVisibleItemPosition returns -1 when no row is visible. top is measured from
        // inside the padding, so the restored row lands at the same pixel offset.
        index = llm.findFirstVisibleItemPosition();
        View v = mRecyclerView.getChildAt(0);
        top = (v == null) ? 0 : (v.getTop() - mRecyclerView.getPaddingTop());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting the search restores the full list through the watcher before the position is
        // restored.
        edt_search.setText("");
        // Reloads when details are on and the first row's description reads "empty"; an empty list
        // has no first row and is not reloaded.
        if (App.show_detail && !books.isEmpty() && books.get(0).getDescription().equalsIgnoreCase("empty"))
            LoadData();
        else {
            // Reattaching the adapter rebinds the rows, so font and detail settings changed
            // elsewhere take effect.
            mRecyclerView.setAdapter(ca);
            edt_search.setTextSize(App.basic_fontSize);
            if (index != -1)
                llm.scrollToPositionWithOffset(index, top);
        }
    }

    public class customAdapter extends RecyclerView.Adapter<customAdapter.MyViewHolder> {
        public List<databaseObject_books> bookList;

        public customAdapter(List<databaseObject_books> bookList) {
            this.bookList = bookList;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView tv_bookname, tv_detail, tv_desc;
            public LinearLayout lnmain;

            public MyViewHolder(View view) {
                super(view);
                tv_bookname = view.findViewById(R.id.tv_bookname);
                lnmain = view.findViewById(R.id.lnmain);
                tv_desc = view.findViewById(R.id.tv_desc);
                tv_detail = view.findViewById(R.id.tv_detail);
                tv_bookname.setTypeface(App.instance().typface);
                tv_desc.setTypeface(App.instance().typface);
                tv_detail.setTypeface(App.instance().typface);
                tv_bookname.setTextSize(App.basic_fontSize);
                // Writer and description lines use two points less than the base size.
                tv_detail.setTextSize(App.basic_fontSize - 2);
                tv_desc.setTextSize(App.basic_fontSize - 2);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_bookall, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            databaseObject_books book = bookList.get(position);

            // Uses getNamefa unless it is empty or the literal "empty" marker, in which case it
            // falls back to getNameEn.
            if (!TextUtils.isEmpty(String.valueOf(book.getNamefa())) && !String.valueOf(book.getNamefa()).equalsIgnoreCase("empty"))
                holder.tv_bookname.setText(String.valueOf(book.getNamefa()));
            else
                holder.tv_bookname.setText(String.valueOf(book.getNameEn()));

            if (App.show_detail) {
                holder.tv_detail.setVisibility(View.VISIBLE);
                holder.tv_desc.setVisibility(View.VISIBLE);
                String detail = "";
                String writer = "";
                String translator = "";
                String Description = "";
                writer = String.valueOf(book.getWriter());
                translator = String.valueOf(book.getTranslator());
                Description = String.valueOf(book.getDescription());
                // The writer line needs a writer: with a translator too it reads "writer:X,
                // translator:Y", without one only "writer:X". With no writer, the line is left
                // empty but still visible.
                if (!writer.equalsIgnoreCase("empty") && !translator.equalsIgnoreCase("empty"))
                    detail += getString(R.string.writer) + ":" + writer + ", " + getString(R.string.translator) + ":" + translator;
                if (!writer.equalsIgnoreCase("empty") && translator.equalsIgnoreCase("empty"))
                    detail += getString(R.string.writer) + ":" + writer;
                holder.tv_detail.setText(detail);
                if (!Description.equalsIgnoreCase("empty")) {
                    // Text is cut at 100 characters before each run of three '%' becomes a
                    // newline. A 150-character description shows its first 100 characters plus
                    // "...", and a "%%%" cut at the boundary stays as raw '%'.
                    if (Description.length() > 100)
                        detail = getString(R.string.description) + " " + Description.substring(0, 100).replaceAll("%{3}", "\n") + "...";
                    else
                        detail = getString(R.string.description) + " " + Description.replaceAll("%{3}", "\n");

                    holder.tv_desc.setText(detail);
                } else
                    holder.tv_desc.setVisibility(View.GONE);

            } else {
                holder.tv_detail.setVisibility(View.GONE);
                holder.tv_desc.setVisibility(View.GONE);
            }
            // Rows alternate colours: odd positions are white and even positions light grey.
            if (position % 2 == 1)
                holder.lnmain.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
            else
                holder.lnmain.setBackgroundColor(Color.parseColor("#eeeeee"));
        }

        @Override
        public int getItemCount() {
            return bookList.size();
        }

        /**
         * Replaces the shown list and rebinds every row; the full list in books is left untouched.
         */
        public void filterList(ArrayList<databaseObject_books> filteredList) {
            bookList = filteredList;
            notifyDataSetChanged();
        }
    }

    /**
     * Matching is a case-sensitive substring test. With App.searchWriterAndTranslator off, only
     * getNamefa is searched; with it on, the English name, writer and translator are searched too.
     * For example, "ab" matches "Kabir".
     */
    private void filter(String text) {
        ArrayList<databaseObject_books> filteredList = new ArrayList<>();
        for (databaseObject_books item : books) {
            if (!App.searchWriterAndTranslator) {
                if (item.getNamefa().contains(text))
                    filteredList.add(item);
            } else {
                if (item.getNamefa().contains(text) || item.getNameEn().contains(text) || item.getWriter().contains(text) || item.getTranslator().contains(text))
                    filteredList.add(item);
            }
        }
        ca.filterList(filteredList);
    }

}
