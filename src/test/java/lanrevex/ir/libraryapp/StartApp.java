/*
 * Starts the app under Robolectric with native graphics and prints what the main screen shows: the
 * title, each tab title with the current one marked, and the visible text of each list row, or the
 * empty panel's text. It then draws the window into target/main-screen.png. Before starting, it
 * probes the mirror URL with a one-second connect timeout, and only when that succeeds does it
 * point the settings at the mirror.
 */
package lanrevex.ir.libraryapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The start command (see README): launches the app in Robolectric, prints what the main screen
 * shows and writes target/main-screen.png. Not a test: surefire runs it only when named
 * (-Dtest=StartApp). -Dtab=N shows tab N (0 to 3); -Dmirror=URL points the settings at a running
 * mirror stand-in when it answers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String mirror = System.getProperty("mirror", "http://127.0.0.1:8000");
        try {
            // Any HTTP status counts as running. Only a failed connection or another exception
            // leaves the defaults.
            HttpURLConnection c = (HttpURLConnection) new URL(mirror + "/a/books/").openConnection();
            c.setConnectTimeout(1000);
            c.getResponseCode();
            AppHost.pointAt(mirror);
            System.out.println("mirror: " + mirror);
        } catch (Exception e) {
            System.out.println("mirror: not running at " + mirror + ", the settings keep their defaults");
        }
        MainActivity main = AppHost.start().get();
        // The "tab" property must be an integer, or parseInt throws.
        View tab = AppHost.showTab(main, Integer.parseInt(System.getProperty("tab", "0")));
        ViewPager pager = main.findViewById(R.id.viewpager);
        System.out.println("title: " + main.getTitle());
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            System.out.println((i == pager.getCurrentItem() ? "tab * " : "tab   ") + pager.getAdapter().getPageTitle(i));
        RecyclerView list = tab.findViewById(R.id.listAll);
        // When the list is hidden behind the empty panel, that panel's text is printed instead.
        if (list.isShown())
            for (int i = 0; i < list.getChildCount(); i++)
                System.out.println("row " + (i + 1) + ": " + texts(list.getChildAt(i)));
        else
            System.out.println("empty: " + texts(tab.findViewById(R.id.lnempty)));

        View decor = main.getWindow().getDecorView();
        // The bitmap matches the decor view, which is about 720 by 1280 px for 360 by 640 dp at
        // xhdpi.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/main-screen.png");
    }

    /**
     * Gathers visible text depth first. A hidden TextView gives "", empty parts are skipped, parts
     * are joined with " | " and line breaks become spaces. For example, children "A" and "B\nC"
     * give "A | B C".
     */
    private static String texts(View v) {
        if (v instanceof TextView)
            return v.isShown() ? ((TextView) v).getText().toString() : "";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty())
                    s.append(s.length() > 0 ? " | " : "").append(t.replace('\n', ' '));
            }
        return s.toString();
    }
}
