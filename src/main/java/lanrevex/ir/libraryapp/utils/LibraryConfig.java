/*
 * Fetches a JSON configuration document over HTTP on a new background thread and reports the
 * result on the main thread. The response body is read fully, then three optional fields are
 * pulled out: a list of numeric book ids, a numeric version and a list of string codes. Every
 * failure is routed to the same callback, from a bad status to a malformed element.
 */
package lanrevex.ir.libraryapp.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LibraryConfig {

    /**
     * Each call to load delivers exactly one of these two callbacks, and always on the main
     * looper, so implementations may touch UI directly.
     */
    public interface Listener {
        void onLoaded(List<Long> forbiddenBooks, double lastVersion, List<String> forbiddenRCodes);
        void onFailed(Exception e);
    }

    private static final String URL_JSON = "https://library-config.example/parslibrary/library.json";

    /**
     * Returns at once; the network work runs on a fresh thread per call, so overlapping calls each
     * fetch independently and each notify the listener passed to them.
     */
    public static void load(final Listener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(URL_JSON);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setRequestMethod("GET");
                    conn.setUseCaches(false);
                    int code = conn.getResponseCode();
                    // Any status other than 200 becomes an exception, so the caller sees it
                    // through onFailed rather than an empty result.
                    if (code != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + code);
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();
                    JSONObject json = new JSONObject(sb.toString());

                    final List<Long> forbiddenBooks = new ArrayList<Long>();
                    // A missing or non-array key gives null and leaves the list empty; a
                    // non-numeric element makes getLong throw and fails the whole load.
                    JSONArray books = json.optJSONArray("forbiddenBooks");
                    if (books != null) {
                        for (int i = 0; i < books.length(); i++) {
                            forbiddenBooks.add(books.getLong(i));
                        }
                    }
                    // An absent or non-numeric lastVersion yields 0 rather than an error.
                    final double lastVersion = json.optDouble("lastVersion", 0);

                    final List<String> forbiddenRCodes = new ArrayList<String>();
                    JSONArray rcodes = json.optJSONArray("forbiddenRCodes");
                    if (rcodes != null) {
                        for (int i = 0; i < rcodes.length(); i++) {
                            forbiddenRCodes.add(rcodes.getString(i));
                        }
                    }

                    // Results are posted rather than called directly so the listener runs on the
                    // UI thread, not on the worker.
                    main.post(new Runnable() {
                        @Override public void run() { listener.onLoaded(forbiddenBooks, lastVersion, forbiddenRCodes); }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override public void run() { listener.onFailed(e); }
                    });
                } finally {
                    // Runs after both the success and failure paths, releasing the connection
                    // whichever way the try block ended.
                    if (conn != null) conn.disconnect();
                }
            }
        }).start();
    }
}
