/*
 * Hosts the tab pager and keeps process-wide static state that other screens read and write.
 * onCreate stores the activity in instance, builds a new tab fragment for each pager position and
 * starts the looping sound once per App. onResume restarts paused sound and, when changed is set,
 * reloads the all-books and category tabs through their static instances. Back on the category tab
 * climbs out of a category before it leaves the screen.
 */
package lanrevex.ir.libraryapp;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The launcher: four tabs (all books, categories, favourites, downloads) in a ViewPager, and the
 * options menu to the settings and about screens.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set on every onCreate and never cleared, so it points at the latest MainActivity even after
     * that one is destroyed, and is null before the first.
     */
    private static MainActivity instance;
    public static boolean fulladddisplayed = false;
    public static String Full_lib = "interstitial-full-lib";
    /** Today's date: the settings key under which the day's download count is kept. */
    public static String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    /** The ids that DatabaseAdapter.getMaincategory selects, each between two '@'. */
    public static String mainCat = "@1@2@3@4@5@6@7@8@9@10@20@30@33@40@50@60@70@80@90@100@";
    /** Set when the settings screen is left, so the lists reload with the new settings. */
    public static boolean changed = false;
    ViewPager viewPager;

    public static final MainActivity instance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        // The order must match getItem's switch; index 1 is the category tab that onBackPressed
        // checks.
        final int[] titles = {R.string.tab_all, R.string.tab_cat, R.string.tab_fav, R.string.tab_download};
        viewPager = findViewById(R.id.viewpager);
        // A limit of three with four pages keeps every tab fragment alive, so the tabs that
        // onResume reloads are not torn down when the user is two pages away.
        viewPager.setOffscreenPageLimit(titles.length - 1);
        // Only the shown tab reaches RESUMED and the others stay STARTED; AppHost.showTab finds
        // the visible tab by that.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: return new Tab1All();
                    case 1: return new Tab2Cat();
                    case 2: return new Tab3Fav();
                    // Position 3 and anything beyond lands here; getCount keeps the pager to four
                    // pages.
                    default: return new Tab4Download();
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        // The player lives on App, not on the activity, so a recreated activity finds it and
        // neither makes a second one nor restarts it; playsound defaults to on.
        if (App.instance().music == null) {
            App.instance().music = MediaPlayer.create(this, R.raw.music);
            App.instance().music.setLooping(true);
            if (App.instance().settings.getBoolean("playsound", true))
                App.instance().music.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (App.pausedMusic && App.instance().music != null) {
            App.instance().music.start();
            // Cleared after starting, so a later resume without a new pause leaves the sound
            // alone.
            App.pausedMusic = false;
        }
        if (changed) {
            // Reset before reloading, so one settings change causes one reload.
            changed = false;
            Tab1All.instance().LoadData();
            Tab2Cat.instance().Load_Data();
        }
    }

    @Override
    public void onBackPressed() {
        if (viewPager.getCurrentItem() == 1 && App.currentCategory != 0)
            Tab2Cat.instance().onDirectoryBack();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, settingActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_about) {
            startActivity(new Intent(this, about.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
