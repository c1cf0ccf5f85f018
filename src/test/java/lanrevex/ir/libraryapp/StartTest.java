/*
 * Starts the app's main activity under Robolectric and checks the launcher: the view pager offers
 * four pages, the first titled with the tab_all string, and that page's list shows nine books with
 * "The Little Prince" in its top row.
 */
package lanrevex.ir.libraryapp;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsFourTabsAndAllBooksOfTheDatabase() {
        MainActivity main = AppHost.start().get();
        ViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(main.getString(R.string.tab_all), pager.getAdapter().getPageTitle(0));
        RecyclerView list = Tab1All.instance().getView().findViewById(R.id.listAll);
        // books.db holds ten books, one of them in the hidden category 9999.
        assertEquals(9, list.getAdapter().getItemCount());
        // getChildAt(0) is the top laid-out row, so this needs the list already laid out, not only
        // its adapter filled.
        TextView first = list.getChildAt(0).findViewById(R.id.tv_bookname);
        assertEquals("The Little Prince", first.getText().toString());
    }
}
