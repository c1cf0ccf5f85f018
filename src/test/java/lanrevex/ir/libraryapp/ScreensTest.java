/*
 * Robolectric tests of the settings, about and message screens and of the background music. The
 * settings screen is built from the intent that a main-menu click starts. Each box writes both the
 * stored preference and the matching App static field, and once the main screen resumes its list
 * uses the new font size and detail setting. The message screen reads its title, text and link
 * extras, plus optional icon, banner and button extras, each shown only when given. The music
 * tests check that the UI_HIDDEN memory trim pauses playback and that a book page or a resumed
 * main screen starts it again.
 */
package lanrevex.ir.libraryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1500dp")
public class ScreensTest {

    /**
     * Clicks a menu item on the main activity and returns the intent that the click started.
     */
    private static Intent menu(ActivityController<MainActivity> main, int item) {
        shadowOf(main.get()).clickMenuItem(item);
        return shadowOf(main.get()).getNextStartedActivity();
    }

    private static boolean checked(settingActivity s, int id) {
        return ((CheckBox) s.findViewById(id)).isChecked();
    }

    private static float size(View row, int id) {
        return ((TextView) row.findViewById(id)).getTextSize();
    }

    @Test
    public void settingsAreStoredMirroredAndRefreshTheLists() {
        ActivityController<MainActivity> main = AppHost.start();
        Intent open = menu(main, R.id.action_settings);
        // The main screen is paused while settings show, so its later resume acts as a return from
        // settings.
        main.pause();
        ActivityController<settingActivity> screen = Robolectric.buildActivity(settingActivity.class, open).setup();
        settingActivity s = screen.get();
        // The medium font box is ticked by default.
        assertTrue(checked(s, R.id.chmedium));

        s.findViewById(R.id.chbig).performClick();
        // Big font stores 22 and mirrors it in App.basic_fontSize. At this configuration's default
        // density, 22 sp is 22 px, which getTextSize reports.
        assertEquals(22, App.instance().settings.getInt(App.SETTING_FONT_SIZE, 0));
        assertEquals(22, App.basic_fontSize);
        assertEquals(22f, ((TextView) s.findViewById(R.id.tv1)).getTextSize(), 0.01);
        s.findViewById(R.id.chsmall).performClick();
        // Tapping these labels toggles their boxes. Afterwards, show detail and toolbar hiding are
        // on and writer search is off.
        s.findViewById(R.id.tv4).performClick();
        s.findViewById(R.id.tv_searchinwriterstoo).performClick();
        s.findViewById(R.id.tv_click).performClick();
        assertTrue(App.show_detail && App.hidetoolbal && !App.searchWriterAndTranslator);
        assertTrue(App.instance().settings.getBoolean(App.SETTING_SHOW_DETAIL, false));
        assertTrue(App.instance().settings.getBoolean(App.SETTING_HIDE_TOOLBAR, false));
        assertFalse(App.instance().settings.getBoolean(App.SETTING_SEARCH_WRITER_TRANSLATOR, true));

        screen.pause().stop().destroy();
        // On resume the first all-books row uses the small size, 14 px, and shows its detail line.
        main.resume();
        AppHost.idle();
        View row = ((androidx.recyclerview.widget.RecyclerView) Tab1All.instance().getView().findViewById(R.id.listAll)).getChildAt(0);
        assertEquals(14f, size(row, R.id.tv_bookname), 0.01);
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_detail).getVisibility());
    }

    @Test
    public void fontBoxesKeepExactlyOneTickedAndEverySettingSurvivesARestart() {
        ActivityController<MainActivity> main = AppHost.start();
        Intent open = menu(main, R.id.action_settings);
        settingActivity s = Robolectric.buildActivity(settingActivity.class, open).setup().get();
        // Clicking the box that is already ticked leaves it ticked.
        s.findViewById(R.id.chmedium).performClick();
        assertTrue(checked(s, R.id.chmedium));
        s.findViewById(R.id.chbig).performClick();
        assertTrue(checked(s, R.id.chbig) && !checked(s, R.id.chmedium) && !checked(s, R.id.chsmall));
        s.findViewById(R.id.tv4).performClick();
        s.findViewById(R.id.tv_click).performClick();
        s.findViewById(R.id.tv_searchinwriterstoo).performClick();

        // onCreate reloads every setting from the preferences, and a new settings screen shows the
        // same ticks.
        AppHost.app().onCreate();
        s = Robolectric.buildActivity(settingActivity.class, open).setup().get();
        assertTrue(checked(s, R.id.chbig) && !checked(s, R.id.chmedium) && !checked(s, R.id.chsmall));
        assertTrue(checked(s, R.id.chshow_book_detail) && checked(s, R.id.ch_hidetoolbar));
        assertFalse(checked(s, R.id.ch_searchInWriterTrans));
        assertEquals(22, App.basic_fontSize);
    }

    @Test
    public void aboutShowsItsTextsAndOpensTheMailChooser() {
        ActivityController<MainActivity> main = AppHost.start();
        // The about screen is built from the intent that the about menu item started.
        about a = Robolectric.buildActivity(about.class, menu(main, R.id.action_about)).setup().get();
        TextView tv1 = a.findViewById(R.id.tv1);
        // The first text starts with the about description and a line break, in the app's shared
        // typeface.
        assertTrue(tv1.getText().toString().startsWith(a.getString(R.string.about_desc) + "\n"));
        assertSame(App.instance().typface, tv1.getTypeface());
        assertEquals(a.getString(R.string.priv2), ((TextView) a.findViewById(R.id.tv_email)).getText().toString());
        // The fourth child of the text's parent is the mail button. It starts a chooser that wraps
        // a mailto intent.
        View button = ((android.view.ViewGroup) tv1.getParent()).getChildAt(3);
        button.performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("contact@library.example", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void messageScreenWithoutItsOptionalParts() {
        // A fresh process: the message screen is the first screen and the main screen never ran.
        Intent intent = new Intent(AppHost.app(), dialog.class)
                .putExtra("titr", "عنوان").putExtra("matn", "متن پیام").putExtra("link", "http://127.0.0.1/news");
        dialog d = Robolectric.buildActivity(dialog.class, intent).setup().get();
        assertEquals("عنوان", ((TextView) d.findViewById(R.id.tv_titr)).getText().toString());
        assertEquals("متن پیام", ((TextView) d.findViewById(R.id.tv_matn)).getText().toString());
        for (int id : new int[]{R.id.ivicon, R.id.ivbanner, R.id.btn})
            assertEquals(View.GONE, d.findViewById(id).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.avii).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.tv_loading).getVisibility());
        // The memory trim comes before any main screen has run, and it must still return without
        // error.
        AppHost.app().onTrimMemory(Application.TRIM_MEMORY_UI_HIDDEN);
        ((View) d.findViewById(R.id.tv_titr).getParent()).performClick();
        Intent link = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals("http://127.0.0.1/news", link.getDataString());
    }

    @Test
    public void messageScreenLoadsIconAndBannerThenHidesTheSpinner() throws Exception {
        // useMirror gives the base URL that the image and link extras are built from.
        String mirror = AppHost.useMirror();
        AppHost.start();
        Intent intent = new Intent(AppHost.app(), dialog.class)
                .putExtra("titr", "عنوان").putExtra("matn", "متن").putExtra("link", mirror + "/a/books/")
                .putExtra("icon", mirror + "/a/books/images/book1.png").putExtra("banner", mirror + "/b/books/images/book2.png")
                .putExtra("btnText", "دیدن");
        dialog d = Robolectric.buildActivity(dialog.class, intent).setup().get();
        // The spinner shows while the icon and banner load. Once both have loaded, the spinner and
        // loading text are hidden and hided is 2.
        assertEquals(View.VISIBLE, d.findViewById(R.id.avii).getVisibility());
        AppHost.waitFor(() -> d.findViewById(R.id.avii).getVisibility() == View.GONE);
        assertEquals(View.GONE, d.findViewById(R.id.tv_loading).getVisibility());
        assertEquals(2, d.hided);
        TextView button = d.findViewById(R.id.btn);
        assertEquals("دیدن", button.getText().toString());
        button.performClick();
        assertEquals(mirror + "/a/books/", shadowOf(AppHost.app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void musicPlaysPausesWhenHiddenAndResumesOnABookPage() {
        ActivityController<MainActivity> main = AppHost.start();
        assertTrue(App.instance().music.isPlaying());
        assertTrue(App.instance().music.isLooping());
        // The UI_HIDDEN trim pauses the music. Opening a book page starts it again and clears
        // pausedMusic.
        AppHost.app().onTrimMemory(Application.TRIM_MEMORY_UI_HIDDEN);
        assertFalse(App.instance().music.isPlaying());
        AppHost.openBook(main.get(), 0);
        assertTrue(App.instance().music.isPlaying());
        assertFalse(App.pausedMusic);
        // A trim while the main screen is paused is undone when the main screen resumes.
        main.pause();
        AppHost.app().onTrimMemory(Application.TRIM_MEMORY_UI_HIDDEN);
        main.resume();
        assertTrue(App.instance().music.isPlaying());
    }

    @Test
    public void musicStaysSilentWhenTurnedOff() {
        // With "playsound" stored as false before start, the music never starts.
        AppHost.app().getSharedPreferences("UserInfo", 0).edit().putBoolean("playsound", false).commit();
        AppHost.start();
        assertFalse(App.instance().music.isPlaying());
    }
}
