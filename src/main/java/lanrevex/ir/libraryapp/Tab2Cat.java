/*
 * Shows the library as a browsable tree. At the root it lists the main categories; inside a
 * category it lists a back row, then the subcategories, then the books filed there. The current
 * node is App.currentCategory, a decimal id whose children are its id times ten plus 1 to 9.
 * Clicks on folder rows and on the back row change that id and call Load_Data, which queries
 * DatabaseAdapter and installs a fresh customAdapter, while clicks on book rows open
 * BookDetailActivity. Scroll position is saved on pause and restored on resume, and a separate
 * position is kept for returning to the root.
 */
package lanrevex.ir.libraryapp;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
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

public class Tab2Cat extends Fragment {

    RecyclerView mRecyclerView;
    List<databaseObject_books> cats;
    List<databaseObject_books> books;
    /**
     * Set in onCreateView to the most recently created fragment, so instance() returns null until
     * a view has been created.
     */
    private static Tab2Cat instance = null;
    public static final Tab2Cat instance() {
        return instance;
    }
    TextView tvsug;
    /**
     * First fully visible row index recorded when leaving the root for a folder, so that returning
     * to the root can scroll back to it.
     */
    int lastFirstVisiblePosition;
    /**
     * Adapter currently shown; the click listener reads rows through its bookList, so positions
     * match what is on screen.
     */
    customAdapter ca;
    /**
     * Moves one level up by dropping the last decimal digit; an id ending in 0 loses an extra
     * digit first, e.g. 23 becomes 2 while 20 becomes 2 and then 0.
     */
    public void backToParentFolder() {
        if(App.currentCategory%10==0)
            App.currentCategory=App.currentCategory/10;
        App.currentCategory=App.currentCategory/10;
        Load_Data();
    }
    public void onDirectoryBack() {
        // An id listed as "@id@" in MainActivity.mainCat is a top-level category, so its parent is
        // the root 0 whatever its digits; other ids go up the same way as backToParentFolder.
        if(MainActivity.mainCat.indexOf("@"+String.valueOf(App.currentCategory)+"@")>=0)
            App.currentCategory=0;
        else {
            if(App.currentCategory%10==0)
                App.currentCategory=App.currentCategory/10;
            App.currentCategory=App.currentCategory/10;
        }
        Load_Data();
        // The saved root position is applied only when the back step lands on the root, after
        // Load_Data has installed the root list.
        if(App.currentCategory==0)
            ((LinearLayoutManager)mRecyclerView.getLayoutManager()).scrollToPosition(lastFirstVisiblePosition);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootview = inflater.inflate(R.layout.tab2cat, container, false);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        instance = this;
        mRecyclerView = rootview.findViewById(R.id.listAll);
        tvsug = rootview.findViewById(R.id.tvsug);
        tvsug.setTypeface(App.instance().typface);
        DividerItemDecoration itemDecor = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(itemDecor);
        // Kept in the llm field so that onPause and onResume can read and restore the scroll
        // position.
        llm=new LinearLayoutManager(MainActivity.instance());
        llm.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(llm);

        mRecyclerView.addOnItemTouchListener(
                new RecyclerItemListener(getActivity(), mRecyclerView, new RecyclerItemListener.RecyclerTouchListener() {
                    @Override
                    public void onClickItem(View v, int position) {

                        // Row type 0 is a book, 3 the back row and 1 a folder; rows of any other
                        // type do nothing when clicked.
                        if(ca.bookList.get(position).getType()==0){
                        Intent otherIntent=new Intent(getActivity(), BookDetailActivity.class);
                        otherIntent.putExtra("id",ca.bookList.get(position).getId());
                        // Tab3Fav passes 3 for the same extra, so the detail screen can tell the
                        // two tabs apart.
                        otherIntent.putExtra("openedFrom",2);
                        startActivity(otherIntent);}
                        else if(ca.bookList.get(position).getType()==3){
                            onDirectoryBack();
                        }
                        else if( ca.bookList.get(position).getType()==1){
                            // Captured only when leaving the root, so moving between deeper
                            // folders does not overwrite it.
                            if(App.currentCategory==0)
                             lastFirstVisiblePosition = ((LinearLayoutManager )mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                            // A folder row's id is the category id itself, which becomes the new
                            // current node.
                            App.currentCategory=ca.bookList.get(position).getId();
                            Load_Data();
                        }
                    }
                    @Override
                    public void onLongClickItem(View v, int position) {
                    }
                })
        );
        Load_Data();
        return rootview;
    }

    public void Load_Data()
    {
        DatabaseAdapter databaseAdapter = new DatabaseAdapter(MainActivity.instance());
        // createDatabase runs before open on every load, and the adapter is closed again once all
        // lists are read.
        databaseAdapter.createDatabase();
        databaseAdapter.open();

        //load book category and give them to recyclerView
        if(App.currentCategory==0){
            cats=databaseAdapter.getMaincategory();}
        else {
            // Children of category c have ids c*10+1 to c*10+9, e.g. category 4 queries 41 to 49.
            cats = databaseAdapter.getcategory(App.currentCategory*10+1,App.currentCategory*10+9);
            // A row with no data but type 3 is put at index 0; it renders as the back entry and
            // triggers onDirectoryBack when clicked.
            databaseObject_books temp = new databaseObject_books();
            temp.setType(3);
            cats.add(0, temp);
        }
        if(App.currentCategory!=0) {
            // Books filed directly in the current category follow its subcategories; the root
            // shows categories only.
            books = databaseAdapter.getBooksByCategory(App.currentCategory);
            if (books.size() > 0)
                cats.addAll(books);
        }
        databaseAdapter.close();
       ca = new customAdapter(cats);
        mRecyclerView.setAdapter(ca);
    }
    /**
     * Static, so the saved scroll state outlives this fragment instance; -1 means nothing has been
     * saved yet.
     */
    public static int index=-1;
    public static int top = -1 ;
    LinearLayoutManager llm;
    @Override
    public void onPause() {
        super.onPause();
        index = llm.findFirstVisibleItemPosition();
        View v = mRecyclerView.getChildAt(0);
        // Offset of the first visible child from the padded top edge, e.g. a child at 40 px with 8
        // px of padding gives 32; with no children it is 0.
        top = (v == null) ? 0 : (v.getTop() - mRecyclerView.getPaddingTop());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reattaches the last loaded list, then scrolls to the saved row with the same pixel
        // offset.
        mRecyclerView.setAdapter(ca);
        if(index!=-1)
            llm.scrollToPositionWithOffset(index, top);
    }

    /**
     * Renders category, book and back rows from one list; bookList is public because the click
     * listener resolves positions through it.
     */
    public class customAdapter extends RecyclerView.Adapter<customAdapter.MyViewHolder> {
        public List<databaseObject_books> bookList;

        public customAdapter(List<databaseObject_books> bookList) {
            this.bookList = bookList;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView tv_desc, tv_detail, tv_bookname;
            public ImageView iv_icon;
            public LinearLayout lnmain;

            /**
             * Text sizes come from App.basic_fontSize, with the two detail lines two units smaller
             * than the name.
             */
            public MyViewHolder(View view) {
                super(view);
                tv_desc = view.findViewById(R.id.tv_desc);
                tv_desc.setTextSize(App.basic_fontSize-2);
                tv_detail = view.findViewById(R.id.tv_detail);
                tv_detail.setTextSize(App.basic_fontSize-2);
                tv_bookname = view.findViewById(R.id.tv_bookname);
                iv_icon = view.findViewById(R.id.iv_icon);
                lnmain=view.findViewById(R.id.lnmain);
                tv_bookname.setTypeface(App.instance().typface);
                tv_bookname.setTextSize(App.basic_fontSize);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_category, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            databaseObject_books temp = bookList.get(position);
            String desc;
            if(temp.getType()!=3){
                // The text "empty" marks a missing field; when getNamefa is blank or "empty",
                // getNameEn is shown instead.
                if(!TextUtils.isEmpty(String.valueOf(temp.getNamefa())) && !String.valueOf(temp.getNamefa()).equalsIgnoreCase("empty"))
                    holder.tv_bookname.setText(String.valueOf(temp.getNamefa()));
                else
                    holder.tv_bookname.setText(String.valueOf(temp.getNameEn()));}
            else{
                holder.tv_bookname.setText(getString(R.string.backspace));
            }
            // Holders are recycled, so each type branch sets the icon and the visibility of both
            // detail lines again.
            if (temp.getType() == 0) {
                holder.iv_icon.setBackgroundResource(R.drawable.book);
                if(App.show_detail) {
                    holder.tv_detail.setVisibility(View.VISIBLE);
                    holder.tv_desc.setVisibility(View.VISIBLE);
                    String writer = String.valueOf(temp.getWriter());
                    String translator = String.valueOf(temp.getTranslator());
                    desc = String.valueOf(temp.getDescription());
                    String s = "";
                    // With both writer and translator present both are shown; with only a writer,
                    // just the writer; if the writer is "empty" the line stays blank even when a
                    // translator exists.
                    if (!writer.equalsIgnoreCase("empty") && !translator.equalsIgnoreCase("empty"))
                        s = getString(R.string.writer) + ":" + writer + ", " + getString(R.string.translator) + ":" + translator;
                    if (!writer.equalsIgnoreCase("empty") && translator.equalsIgnoreCase("empty"))
                        s = getString(R.string.writer) + ":" + writer;
                    holder.tv_detail.setText(s);
                    if (!desc.equalsIgnoreCase("empty")) {
                        // Texts over 100 characters are cut to 100 and get "..." appended; the cut
                        // happens before each run of three percent signs becomes a line break.
                        if(desc.length()>100)
                            holder.tv_desc.setText(getString(R.string.description) + " " + desc.substring(0,100).replaceAll("%{3}", "\n") + "...");
                        else
                            holder.tv_desc.setText(getString(R.string.description) + " " + desc.replaceAll("%{3}", "\n"));
                    }else
                        holder.tv_desc.setVisibility(View.GONE);
                }
                else{
                    holder.tv_detail.setVisibility(View.GONE);
                    holder.tv_desc.setVisibility(View.GONE);
                }
            } else if (temp.getType() == 1) {
                holder.iv_icon.setBackgroundResource(R.drawable.folder);
                holder.tv_detail.setVisibility(View.GONE);
                holder.tv_desc.setVisibility(View.GONE);
            }else if (temp.getType() == 3) {
                holder.iv_icon.setBackgroundResource(R.drawable.backspace);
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
         * Swaps in another list without building a new adapter and redraws every row.
         */
        public void filterList(ArrayList<databaseObject_books> filteredList) {
            bookList = filteredList;
            notifyDataSetChanged();
        }
    }
}
