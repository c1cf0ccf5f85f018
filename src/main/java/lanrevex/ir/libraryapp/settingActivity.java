/*
 * Shows the app's settings screen and keeps each control in step with both a stored preference and
 * a static field on App. onCreate binds the views, reads the font size and flags from App's
 * settings store into App's statics, and ticks the matching boxes. Only after that does it attach
 * the listeners, so restoring the screen writes nothing back. Each listener then stores its new
 * value through App's editor and updates the static at once, and leaving the screen sets
 * MainActivity.changed.
 */
package lanrevex.ir.libraryapp;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class settingActivity extends Activity{
	/**
	 * The three size boxes act as one radio group, where chsmall, chmedium and chbig stand for
	 * sizes 14, 18 and 22.
	 */
	CheckBox chbig,chsmall,chmedium;
	CheckBox chShowBookDetails,ch_searchInWriterTrans,ch_hidetoolbar;
	MediaPlayer clicked;
	int fontsize;
	TextView tv1,tv2,tv3,tv4,tv5,tv6,tv_etc,tv8,tv_fontsize,tv_searchinwriterstoo,tv_click,tv_pdf;
	/**
	 * Applies the current App.basic_fontSize to the labels; it is called after loading and after
	 * every size change, so text resizes immediately.
	 */
	private void updateFontSize(){
		tv_fontsize.setTextSize(App.basic_fontSize);
		tv1.setTextSize(App.basic_fontSize);
		tv2.setTextSize(App.basic_fontSize);
		tv3.setTextSize(App.basic_fontSize);
		tv_click.setTextSize(App.basic_fontSize);
		tv_pdf.setTextSize(App.basic_fontSize);
		tv4.setTextSize(App.basic_fontSize);
		tv5.setTextSize(App.basic_fontSize);
		tv6.setTextSize(App.basic_fontSize);
		tv_searchinwriterstoo.setTextSize(App.basic_fontSize);
		tv_etc.setTextSize(App.basic_fontSize);
	}
	/**
	 * Click handler taking a View: it flips the checkbox, and the flip fires that box's listener,
	 * which stores the value; autohide and seedetail work the same way for their boxes.
	 */
	public void searchwriter(View v){
		ch_searchInWriterTrans.setChecked(!ch_searchInWriterTrans.isChecked());
	}
	public void autohide(View v){
		ch_hidetoolbar.setChecked(!ch_hidetoolbar.isChecked());
	}
	public void seedetail(View v){
		chShowBookDetails.setChecked(!chShowBookDetails.isChecked());
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);
        tv_fontsize=findViewById(R.id.tv_fontsize);
        // Every label gets App's shared typeface here, before updateFontSize sets its size.
        tv_fontsize.setTypeface(App.instance().typface);
        tv_searchinwriterstoo=findViewById(R.id.tv_searchinwriterstoo);
        tv_searchinwriterstoo.setTypeface(App.instance().typface);
        tv_etc=findViewById(R.id.tv_etc);
        tv_etc.setTypeface(App.instance().typface);
        
        tv1=findViewById(R.id.tv1);
        tv1.setTypeface(App.instance().typface);
        tv5=findViewById(R.id.tv5);
        tv5.setTypeface(App.instance().typface);
        tv6=findViewById(R.id.tv6);
        tv6.setTypeface(App.instance().typface);
        tv2=findViewById(R.id.tv2);
        tv2.setTypeface(App.instance().typface);
        tv3=findViewById(R.id.tv3);
        tv3.setTypeface(App.instance().typface);
        tv4=findViewById(R.id.tv4);
        tv4.setTypeface(App.instance().typface);
        tv_click=findViewById(R.id.tv_click);
        tv_click.setTypeface(App.instance().typface);
        tv_pdf=findViewById(R.id.tv_click);
        tv_pdf.setTypeface(App.instance().typface);
        
        chmedium=findViewById(R.id.chmedium);
        chbig=findViewById(R.id.chbig);
        chsmall=findViewById(R.id.chsmall);
        chShowBookDetails=findViewById(R.id.chshow_book_detail);
        ch_searchInWriterTrans=findViewById(R.id.ch_searchInWriterTrans);
        ch_hidetoolbar=findViewById(R.id.ch_hidetoolbar);
		// Font size defaults to 18 when it was never stored; the other keys fall back to the value
		// already in App, so an unset key leaves that static unchanged.
		App.basic_fontSize=App.instance().settings.getInt(App.SETTING_FONT_SIZE,18);
		App.searchWriterAndTranslator=App.instance().settings.getBoolean(App.SETTING_SEARCH_WRITER_TRANSLATOR,App.searchWriterAndTranslator);
		App.show_detail=App.instance().settings.getBoolean(App.SETTING_SHOW_DETAIL,App.show_detail);
		App.show_update_dialog=App.instance().settings.getBoolean(App.SETTING_SHOW_UPDATE_DIALOG,App.show_update_dialog);
		updateFontSize();
		
		// A stored size other than 14, 18 or 22 ticks no box, and the group stays empty until the
		// user picks one.
		if(App.basic_fontSize==18)
			chmedium.setChecked(true);
		if(App.basic_fontSize==22)
			chbig.setChecked(true);
		if(App.basic_fontSize==14)
			chsmall.setChecked(true);
		
		
		// These ticks happen before any listener is attached, so they do not rewrite the
		// preferences.
		if(App.show_detail)
			chShowBookDetails.setChecked(true);
		if(App.searchWriterAndTranslator)
			ch_searchInWriterTrans.setChecked(true);
		if(App.hidetoolbal)
			ch_hidetoolbar.setChecked(true);
        
        // Worked example: ticking chbig stores 22 and then unticks chmedium, which fires
        // chmedium's listener with false; chbig is already ticked at that point, so chmedium does
        // not re-tick itself.
        chbig.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// If the user unticks the only ticked size box, the else branch ticks it again,
				// which re-enters this listener with true and stores the same size once more.
				if(isChecked){
					// The key is written and applied before the static changes, and the static is
					// what updateFontSize reads.
					App.instance().editor.putInt(App.SETTING_FONT_SIZE, 22);
					App.instance().editor.apply();
					App.basic_fontSize=22;
					chmedium.setChecked(false);
					chsmall.setChecked(false);
					updateFontSize();
				}else{
					// keep at least one font size selected
					if(!(chsmall.isChecked()||chmedium.isChecked()))
						chbig.setChecked(true);
				}
			}

        });
        
        // Same pattern as chbig with size 18; its else branch re-ticks chmedium only when neither
        // of the other boxes is ticked.
        chmedium.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					App.instance().editor.putInt(App.SETTING_FONT_SIZE, 18);
					App.instance().editor.apply();
					App.basic_fontSize=18;
					chbig.setChecked(false);
					chsmall.setChecked(false);
					updateFontSize();
				}else{
					if(!(chsmall.isChecked()||chbig.isChecked()))
						chmedium.setChecked(true);
				}
			}

        });
        
        // Same pattern with size 14.
        chsmall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					App.instance().editor.putInt(App.SETTING_FONT_SIZE, 14);
					App.instance().editor.apply();
					App.basic_fontSize=14;
					chbig.setChecked(false);
					chmedium.setChecked(false);
					updateFontSize();
				}else{
					if(!(chmedium.isChecked()||chbig.isChecked()))
						chsmall.setChecked(true);
				}
			}

        });
        
        
        // Each boolean toggle stores the box state under its key and mirrors it into App at once,
        // whether the change came from a tap on the box or from the matching click handler.
        chShowBookDetails.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				App.instance().editor.putBoolean(App.SETTING_SHOW_DETAIL,isChecked);
				App.instance().editor.apply();
				App.show_detail=isChecked;
			}
        });
        
        ch_searchInWriterTrans.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				App.instance().editor.putBoolean(App.SETTING_SEARCH_WRITER_TRANSLATOR,isChecked);
				App.instance().editor.apply();
				App.searchWriterAndTranslator=isChecked;
			}
        });
        
        
        ch_hidetoolbar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				App.instance().editor.putBoolean(App.SETTING_HIDE_TOOLBAR,isChecked);
				App.instance().editor.apply();
				App.hidetoolbal=isChecked;
			}
        });
        

    }
	
	@Override
	protected void onPause() {
	super.onPause();
	// Set on every pause, even when nothing was changed, so it only marks that the settings screen
	// was left.
	MainActivity.changed=true;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any menu items.
        return true;
    }
}
