/*
 * Settings screen for the FTP server: it loads the stored preferences into editable fields and
 * writes them back when the save action is chosen. onCreate reads each key from the "MyFTPServer"
 * preferences file, using the same defaults that Main uses when it starts the server. Saving
 * parses the port first. Non-numeric port text shows a toast, writes nothing and keeps the screen
 * open. Valid input is committed and the activity finishes, returning to Main, which reads these
 * keys again on its next start.
 */
package com.syrinex.myftpserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class Config extends SherlockActivity {
	
	/**
	 * Must match Main's PREFS_NAME, because both activities read and write the same preferences
	 * file.
	 */
	private String PREFS_NAME = "MyFTPServer";
	private SharedPreferences settings;
	private AdView adView;
	private GoogleAnalyticsTracker tracker;
	private EditText port;
	private EditText homeDirectory;
	private EditText username;
	private EditText password;
	private TextView directory_label;
	private CheckBox keep_awake;
	
	private ActionBar ab;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config);
		settings = getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// ******* Theme Colors ******* //
		ab = getSupportActionBar();
		ab.setDisplayUseLogoEnabled(false);
		ab.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.actionbar_background));
		this.setTitle("Configuration");
		// ******* ******** ******* //
		
		// ******* AdMob ******* //
		AdSize adSize = AdSize.BANNER;
		// The banner is always attached to the layout, but an ad is requested only when
		// BuildConfig.DEBUG is true; with DEBUG declared false, no request is made.
		adView = new AdView(this, adSize, "YOUR_ADMOB_PUBLISHER_ID");
		RelativeLayout rel = (RelativeLayout) findViewById(R.id.admob); 
		rel.addView(adView);
		AdRequest request = new AdRequest();
		if (BuildConfig.DEBUG)
			adView.loadAd(request);
		// ******* ******* ******* //
		
		// ******* Google Analytics ******* //
		tracker = GoogleAnalyticsTracker.getInstance();
		// Starts the tracker, queues a page view for this screen, then dispatch sends the queued
		// hit right away instead of waiting.
		tracker.start("YOUR_ANALYTICS_ACCOUNT_ID", this);
		tracker.trackPageView("/MyFTPServer_config");
		tracker.dispatch();
		// ******* ******* ******* //
		
		directory_label = (TextView) this.findViewById(R.id.directory_label);
		// The label shows the external storage path, which is also the fallback value for
		// homeDirectory here and in Main.
		directory_label.setText("Home Directory (default : " + Environment.getExternalStorageDirectory().getPath()+")");

		port = (EditText) this.findViewById(R.id.port);
		homeDirectory = (EditText) this.findViewById(R.id.directory);
		username = (EditText) this.findViewById(R.id.username);
		password = (EditText) this.findViewById(R.id.password);
		keep_awake = (CheckBox) this.findViewById(R.id.keep_awake);
		
		// These defaults (9090, external storage, "myftpuser", "mypassword", false) match the ones
		// Main uses, so an untouched form shows exactly what the server would run with.
		port.setText(String.valueOf(settings.getInt("port", 9090)));
		homeDirectory.setText(settings.getString("homeDirectory", Environment.getExternalStorageDirectory().getPath()));
		username.setText(settings.getString("name", "myftpuser"));
		password.setText(settings.getString("password", "mypassword"));
		keep_awake.setChecked(settings.getBoolean("keep_awake", false));
		
	}

	@Override
	public void onDestroy() {
		// Releases the ad view created in onCreate before the activity goes away.
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}
	
	// **** ACTION BAR ****/
	// Inflates the config menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.config, menu);
		return super.onCreateOptionsMenu(menu);
	}

	// Actions for action bar events
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_save:
            // The editor only buffers changes; nothing reaches the preferences file until commit.
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("name", username.getText().toString());
            editor.putString("password", password.getText().toString());
            editor.putString("homeDirectory", homeDirectory.getText().toString());
            // The port is parsed before anything is committed. For text such as "abc" or an empty
            // field, NumberFormatException shows a toast and returns without commit, so every put
            // above is discarded and the user stays on the form.
            try {
                editor.putInt("port", Integer.parseInt(port.getText().toString()));
            } catch (NumberFormatException e) {
                Toast.makeText(getApplicationContext(), "Invalid port", Toast.LENGTH_SHORT).show();
                return true;
            }
            editor.putBoolean("keep_awake", keep_awake.isChecked());
            // commit writes synchronously, so the new values are already stored when finish
            // returns control to Main.
            editor.commit();
            finish();
            return true;
        default:
               return super.onOptionsItemSelected(item);
		}
	}// **** ACTION BAR ****/

}
