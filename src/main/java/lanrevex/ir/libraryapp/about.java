/*
 * Shows the about screen: three joined description strings and a privacy text, all in the app
 * typeface with sizes based on App.basic_fontSize. The Up button behaves like Back, and the email
 * method opens a chooser for sending a message with a preset subject.
 */
package lanrevex.ir.libraryapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class about extends AppCompatActivity {
    TextView tv1, tv2;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up is treated as a back press, so it returns to whatever screen opened this one.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView tv_pr = findViewById(R.id.tv_email);
        tv_pr.setText(getString(R.string.priv2));

        tv1 = findViewById(R.id.tv1);
        tv2 = findViewById(R.id.tv2);
        tv1.setTypeface(App.instance().typface);
        tv2.setTypeface(App.instance().typface);
        // tv1 is one unit smaller and tv2 one unit larger than the base size.
        tv1.setTextSize(App.basic_fontSize - 1);
        tv2.setTextSize(App.basic_fontSize + 1);
        tv1.setText(getString(R.string.about_desc)+"\n"+getString(R.string.about_desc1)+"\n"+getString(R.string.about_desc2));


    }

    /**
     * Its public signature with a View argument fits an android:onClick handler. It builds a
     * mailto SENDTO intent with a subject and shows a chooser; any exception is ignored, so a
     * failure leaves the screen unchanged.
     */
    public void email(View v) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "contact@library.example", null));

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.about_iranoffline));

            startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
        } catch (Exception e) {
        }
    }

}
