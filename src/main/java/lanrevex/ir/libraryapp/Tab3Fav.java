/*
 * Lists the books marked as favourite, with a search box that narrows the list by name. onResume
 * reloads the favourites from DatabaseAdapter each time the tab is shown, switches between the
 * list and an empty-state panel, builds a new customAdapter and applies the current search text
 * again through filter. Each edit of the search box also calls filter, which hands the matching
 * subset to the adapter's filterList. Clicking a row opens BookDetailActivity for that book, and
 * the scroll position is saved on pause and restored after the reload.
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

public class Tab3Fav extends Fragment {
    RecyclerView mRecyclerView;
    List<databaseObject_books> books;
    EditText edt_search;
    customAdapter ca;
    TextView tv1,tv2;
    LinearLayout lnlist,lnempty;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Hides any open soft keyboard once the fragment's view is attached to its activity.
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.tab3fav, container, false);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        lnlist=rootview.findViewById(R.id.lnlist);
        lnempty=rootview.findViewById(R.id.lnempty);
        TextView tvsug = rootview.findViewById(R.id.tvsug);
        tvsug.setTypeface(App.instance().typface);
        tv1=rootview.findViewById(R.id.tv1);tv1.setTypeface(App.instance().typface);
        tv2=rootview.findViewById(R.id.tv2);tv2.setTypeface(App.instance().typface);

        edt_search=rootview.findViewById(R.id.edt_search);
        edt_search.setTypeface(App.instance().typface);
        // Filtering runs after every change, deletions included, always against the full
        // favourites list in books.
        edt_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                filter(editable.toString());
            }
        });

        mRecyclerView = rootview.findViewById(R.id.listAll);
        DividerItemDecoration itemDecor = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(itemDecor);
        // Kept in the llm field so that onPause and onResume can read and restore the scroll
        // position.
        llm=new LinearLayoutManager(getActivity());
        llm.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(llm);

        mRecyclerView.addOnItemTouchListener(
                new RecyclerItemListener(getActivity(), mRecyclerView, new RecyclerItemListener.RecyclerTouchListener() {
                    @Override
                    public void onClickItem(View v, int position) {
                        // Positions are read through ca.bookList, which holds the filtered subset
                        // after a search, so the clicked row maps to the book on screen.
                        Intent otherIntent=new Intent(getActivity(), BookDetailActivity.class);
                        otherIntent.putExtra("id",ca.bookList.get(position).getId());
                        // The value is 3 here, whereas Tab2Cat passes 2.
                        otherIntent.putExtra("openedFrom",3);
                        startActivity(otherIntent);
                    }
                    @Override
                    public void onLongClickItem(View v, int position) {
                    }
                })
        );
        return rootview;
    }

    /**
     * Static scroll state, separate from Tab2Cat's own; -1 means no position has been saved yet.
     */
    public static int index=-1;
    public static int top=-1;
   LinearLayoutManager llm;
    @Override
    public void onPause() {
        super.onPause();
        index = llm.findFirstVisibleItemPosition();
        View v = mRecyclerView.getChildAt(0);
        // Offset of the first visible child from the padded top edge, e.g. a child at 40 px with 8
        // px of padding gives 32; 0 when the list has no children.
        top = (v == null) ? 0 : (v.getTop() - mRecyclerView.getPaddingTop());
    }
    @Override
    public void onResume() {
        super.onResume();
        //load favorite books and give them to recyclerView
        DatabaseAdapter databaseAdapter = new DatabaseAdapter(getActivity());
        databaseAdapter.createDatabase();
        databaseAdapter.open();
        // Read on every resume, so favourites added or removed elsewhere show up when the tab is
        // shown again.
        books = databaseAdapter.getFavoriteBooks();
        databaseAdapter.close();
        // With no favourites, the search box, the list and the empty-state panel are swapped.
        if(books.size()==0){
            edt_search.setVisibility(View.GONE);
            lnlist.setVisibility(View.GONE);
            lnempty.setVisibility(View.VISIBLE);
        }
        else{
            edt_search.setVisibility(View.VISIBLE);
            lnlist.setVisibility(View.VISIBLE);
            lnempty.setVisibility(View.GONE);
        }
        // A fresh adapter holds the full list, so the text still in the search box is applied
        // again.
        ca = new customAdapter(books);
        mRecyclerView.setAdapter(ca);
        filter(edt_search.getText().toString());
        // The search box's text size is applied here on every resume rather than once at creation.
        edt_search.setTextSize(App.basic_fontSize);
        // Applied after filtering, so the saved index refers to the filtered list as it now
        // stands.
        if(index!=-1)
            llm.scrollToPositionWithOffset(index, top);
    }

    /**
     * Keeps each favourite whose getNamefa text contains the search text, with case taken into
     * account; empty text matches every book, so clearing the box brings back the full list.
     */
    private void filter(String text) {
        ArrayList<databaseObject_books> filteredList = new ArrayList<>();
        // books stays null until the first onResume, so a text change before then has no effect.
        if(books==null)
            return;
        for (databaseObject_books item : books) {
            if (item.getNamefa().contains(text)) {
                filteredList.add(item);
            }
        }
        ca.filterList(filteredList);
    }

    /**
     * Renders the same book rows as the category tab, without an icon, using the row_bookfav
     * layout.
     */
    public class customAdapter extends RecyclerView.Adapter<customAdapter.MyViewHolder> {
        public List<databaseObject_books> bookList;

        public customAdapter(List<databaseObject_books> bookList) {
            this.bookList = bookList;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView  tv_detail, tv_desc, tv_bookname;
            public LinearLayout  lnmain;
            public MyViewHolder(View view) {
                super(view);
                tv_desc = view.findViewById(R.id.tv_desc);
                tv_desc.setTextSize(App.basic_fontSize-2);
                tv_detail = view.findViewById(R.id.tv_detail);
                tv_detail.setTextSize(App.basic_fontSize-2);
                tv_bookname = view.findViewById(R.id.tv_bookname);
                lnmain=view.findViewById(R.id.lnmain);
                tv_bookname.setTypeface(App.instance().typface);
                tv_bookname.setTextSize(App.basic_fontSize);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_bookfav, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            databaseObject_books temp = bookList.get(position);
            String desc;
            // The text "empty" marks a missing field; when getNamefa is blank or "empty",
            // getNameEn is shown instead.
            if(!TextUtils.isEmpty(String.valueOf(temp.getNamefa())) && !String.valueOf(temp.getNamefa()).equalsIgnoreCase("empty"))
                holder.tv_bookname.setText(String.valueOf(temp.getNamefa()));
            else
                holder.tv_bookname.setText(String.valueOf(temp.getNameEn()));
            if(App.show_detail) {
                holder.tv_detail.setVisibility(View.VISIBLE);
                holder.tv_desc.setVisibility(View.VISIBLE);
                String writer = String.valueOf(temp.getWriter());
                String translator = String.valueOf(temp.getTranslator());
                desc = String.valueOf(temp.getDescription());
                String s = "";
                // With both writer and translator present both are shown; with only a writer, just
                // the writer; if the writer is "empty" the line stays blank.
                if (!writer.equalsIgnoreCase("empty") && !translator.equalsIgnoreCase("empty"))
                    s = getString(R.string.writer) + ":" + writer + ", " + getString(R.string.translator) + ":" + translator;
                if (!writer.equalsIgnoreCase("empty") && translator.equalsIgnoreCase("empty"))
                    s = getString(R.string.writer) + ":" + writer;
                holder.tv_detail.setText(s);
                if (!desc.equalsIgnoreCase("empty")){
                    // Texts over 100 characters are cut to 100 and get "..."; runs of three
                    // percent signs then become line breaks.
                    if(desc.length()>100)
                        holder.tv_desc.setText(getString(R.string.description) + " " + desc.substring(0,100).replaceAll("%{3}", "\n") + "...");
                    else
                        holder.tv_desc.setText(getString(R.string.description) + " " + desc.replaceAll("%{3}", "\n"));
                }else
                    holder.tv_desc.setVisibility(View.GONE);
            }else{
                holder.tv_detail.setVisibility(View.GONE);
                holder.tv_desc.setVisibility(View.GONE);
            }
            // Odd positions are white and even ones light grey, giving alternating stripes.
            if(position%2==1){
                holder.lnmain.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
            }
            else{
                holder.lnmain.setBackgroundColor(Color.parseColor("#eeeeee"));
            }
        }


        @Override
        public int getItemCount() {
            return bookList.size();
        }

        /**
         * Replaces the shown list only; books keeps the full set, so each new filter starts from
         * all favourites.
         */
        public void filterList(ArrayList<databaseObject_books> filteredList) {
            bookList = filteredList;
            notifyDataSetChanged();
        }
    }
}
