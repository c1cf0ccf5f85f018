/*
 * Shows a message screen built from intent extras: a title, body text and link, plus an optional
 * button label, icon URL and banner URL. Picasso loads the images asynchronously, and a spinner
 * with loading text stays visible until every requested image has either loaded or failed.
 * imagecount and hided track this. clicked and clickedall both open the link in a viewing app,
 * started through the application context.
 */
package lanrevex.ir.libraryapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

public class dialog extends AppCompatActivity {
    AVLoadingIndicatorView avi;
    boolean hasIcon=false;
    String iconpath="";
    boolean hasBanner=false;
    String bannerpath="";
    boolean hasBtn =false;
    String btnText ,titr, matn, link;
    TextView tv_loading;
    /**
     * Number of images requested, from 0 to 2; each image callback uses it to decide whether it
     * can hide the spinner on its own.
     */
    int imagecount=0;
    /**
     * Counts finished loads, whether they succeeded or failed, when both images were requested;
     * the spinner is hidden when it reaches 2.
     */
    int hided=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, which is why the title bar
        // is removed first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog);
        tv_loading = findViewById(R.id.tv_loading) ;
        avi = findViewById(R.id.avii);
        // Each optional part is turned on only when its extra key is present.
        if(getIntent().hasExtra("btnText")) {
             btnText = getIntent().getExtras().getString("btnText");
            hasBtn=true;
        }
        if(getIntent().hasExtra("icon")) {
            iconpath = getIntent().getExtras().getString("icon");
            hasIcon=true;
            imagecount++;
        }
        if(getIntent().hasExtra("banner")) {
            bannerpath = getIntent().getExtras().getString("banner");
            hasBanner=true;
            imagecount++;
        }
        // With no images to load, no callback runs to hide the spinner and the loading text.
        if(imagecount==0) {
            avi.hide();
            tv_loading.setVisibility(View.GONE);
        }

         // These three are read without a hasExtra check; a missing key yields null.
         titr = getIntent().getExtras().getString("titr");
        matn = getIntent().getExtras().getString("matn");
         link = getIntent().getExtras().getString("link");

        ImageView ivIcon = findViewById(R.id.ivicon);
        if(hasIcon){
            // Success and error take the same path, so a failed image still ends the loading
            // state. With a single image the spinner is hidden at once. With two images, the first
            // load to finish raises hided to 1 and the second raises it to 2 and hides the
            // spinner. For example, an icon that fails and a banner that loads still clear the
            // spinner.
            Picasso.get().load(iconpath).into(ivIcon, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    if(imagecount==1) {
                        avi.hide();
                        tv_loading.setVisibility(View.GONE);
                    }
                    else if(imagecount==2){
                        hided++;
                        if(hided==2) {
                            avi.hide();
                            tv_loading.setVisibility(View.GONE);
                        }
                    }
                }
                @Override
                public void onError(Exception e) {
                    if(imagecount==1) {
                        avi.hide();
                        tv_loading.setVisibility(View.GONE);
                    }
                    else if(imagecount==2){
                        hided++;
                        if(hided==2) {
                            avi.hide();
                            tv_loading.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
        else {
            // With no icon extra, the image view is removed from the layout instead of staying
            // empty.
            ivIcon.setVisibility(View.GONE);
        }
        ImageView ivBanner = findViewById(R.id.ivbanner);
        if(hasBanner){
            // The banner follows the same counting rule as the icon, so the two loads may finish
            // in either order.
            Picasso.get().load(bannerpath).into(ivBanner, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    if(imagecount==1) {
                        avi.hide();
                        tv_loading.setVisibility(View.GONE);
                    }
                    else if(imagecount==2){
                        hided++;
                        if(hided==2) {
                            avi.hide();
                            tv_loading.setVisibility(View.GONE);
                        }
                    }
                }
                @Override
                public void onError(Exception e) {
                    if(imagecount==1) {
                        avi.hide();
                        tv_loading.setVisibility(View.GONE);
                    }
                    else if(imagecount==2){
                        hided++;
                        if(hided==2) {
                            avi.hide();
                            tv_loading.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
        else {
            ivBanner.setVisibility(View.GONE);
        }

        Button btn = findViewById(R.id.btn);
        if(hasBtn){
            btn.setText(btnText);
        }
        else{
            // Without a btnText extra the button is removed.
            btn.setVisibility(View.GONE);
        }

        TextView tv_titr = findViewById(R.id.tv_titr);
        TextView tv_matn = findViewById(R.id.tv_matn);


        tv_titr.setText(titr);
        tv_matn.setText(matn);

        }
    /**
     * Opens link with ACTION_VIEW. Starting an activity from the application context, which is not
     * an activity, needs FLAG_ACTIVITY_NEW_TASK. A null or unusable link, or a missing handler,
     * throws an exception that is ignored here.
     */
    public void clicked(View v){
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.applicationContext.startActivity(i);
        }
        catch (Exception e){
        }
    }

    /**
     * Does exactly the same as clicked, under a separate name.
     */
    public void clickedall(View v){
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.applicationContext.startActivity(i);
        }
        catch (Exception e){
        }
    }

}
