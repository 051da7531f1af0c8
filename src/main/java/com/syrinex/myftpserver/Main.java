/*
 * Main screen that starts and stops an embedded Apache FtpServer serving one user built from the
 * saved preferences. The button's label drives its own state: "Start Server" takes the start
 * branch of onClick, and "Stop Server" takes the stop branch. The server_status text ("ON"/"OFF")
 * decides which options menu is shown and whether Config may be opened. Starting rebuilds a
 * properties user file and creates a listener on the configured port, with passive data ports on
 * the first non-loopback IPv4 address. It can also hold a partial wake lock. onDestroy stops a
 * running server and releases the lock.
 */
package com.syrinex.myftpserver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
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

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.SaltedPasswordEncryptor;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.http.conn.util.InetAddressUtils;

public class Main extends SherlockActivity implements OnClickListener {

	/**
	 * Same preferences file that Config writes to.
	 */
	private String PREFS_NAME = "MyFTPServer";
	private SharedPreferences settings;
	private AdView adView;
	private GoogleAnalyticsTracker tracker;
	private PowerManager pm;
	private WakeLock wl;

	private PropertiesUserManagerFactory userManagerFactory;
	private FtpServerFactory serverFactory;
	private ListenerFactory factory;
	private BaseUser user;
	private DataConnectionConfigurationFactory dataConnectionFactory;

	private File f;
	private UserManager um;
	private FtpServer server;
	private Button button;
	private TextView ip_address;
	private TextView server_status;
	private List<Authority> authorities;
	
	private ActionBar ab;
	
	/**
	 * The authorities list is created once per activity instance and then reused by every start in
	 * onClick.
	 */
	public Main() {
		authorities = new ArrayList<Authority>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Set before any server socket exists, so Java networking prefers IPv4, matching the
		// IPv4-only address that getLocalIpAddress picks.
		System.setProperty("java.net.preferIPv4Stack", "true");
		System.setProperty("java.net.preferIPv6Addresses", "false");

		// ******* Theme Colors ******* //
		ab = getSupportActionBar();
		ab.setDisplayUseLogoEnabled(false);
		ab.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.actionbar_background));
		this.setTitle("My FTP Server");
		// ******* ******** ******* //
		
		button = (Button) this.findViewById(R.id.button);
		ip_address = (TextView) this.findViewById(R.id.ip_address);
		server_status = (TextView) this.findViewById(R.id.server_status);
		

		ImageView donate = (ImageView) this.findViewById(R.id.donate);
		donate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW); 
				i.setData(Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID"));
				startActivity(i); 
			}
		});
		// ******* AdMob ******* //
		AdSize adSize = AdSize.BANNER;
		adView = new AdView(this, adSize, "YOUR_ADMOB_PUBLISHER_ID");
		RelativeLayout rel = (RelativeLayout) findViewById(R.id.admob); 
		rel.addView(adView);
		AdRequest request = new AdRequest();
		// An ad is requested only when BuildConfig.DEBUG is true.
		if (BuildConfig.DEBUG)
			adView.loadAd(request);
		// ******* ******* ******* //
		
		// ******* Google Analytics ******* //
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("YOUR_ANALYTICS_ACCOUNT_ID", this);
		tracker.trackPageView("/MyFTPServer");
		tracker.dispatch();
		// ******* ******* ******* //

		button.setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		// The server is stopped only if it was started and is still running, and the UI is reset
		// so nothing shows a stale "ON" state.
		if (server != null  && !server.isStopped()) {
			server.stop();
			server_status.setText("OFF");
			server_status.setBackgroundResource(R.color.red);
			button.setText("Start Server");
			ip_address.setText("N/A");
		}
		// The wake lock exists only if keep_awake was set at start, so both null and held are
		// checked before releasing.
		if ((wl != null) && (wl.isHeld()))
			wl.release();
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}
	
	
	// **** ACTION BAR ****/
	// Inflates the menu matching the server state (no config entry while running)
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Before Honeycomb, this runs each time the menu opens, so the menu is rebuilt from
		// server_status every time. When the status is "ON", main_noconfig is used, which has no
		// config entry.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			menu.clear();
			if (server_status.getText().equals("ON")) {
				MenuInflater menuInflater = getSupportMenuInflater();
				menuInflater.inflate(R.menu.main_noconfig, menu);
			} else {
				MenuInflater menuInflater = getSupportMenuInflater();
				menuInflater.inflate(R.menu.main, menu);
			}
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// From Honeycomb on, the menu lives in the action bar and is built here;
		// invalidateOptionsMenu at the end of onClick makes this run again after each start or
		// stop.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			menu.clear();
			if (server_status.getText().equals("ON")) {
				MenuInflater menuInflater = getSupportMenuInflater();
				menuInflater.inflate(R.menu.main_noconfig, menu);
			} else {
				MenuInflater menuInflater = getSupportMenuInflater();
				menuInflater.inflate(R.menu.main, menu);
			}
		}
		return true;
	}

	// Actions for action bar events
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_config:
			// Config is refused while the server runs, so preferences cannot change between a
			// start and its matching stop.
			if (server_status.getText().toString().equals("ON")) {
				Toast.makeText(getApplicationContext(), "You can't open config while server is running", Toast.LENGTH_SHORT).show();
			} else {
				Intent i = new Intent(getApplicationContext(), Config.class);
				// Request code 0 is not used for a result; the settings are re-read from
				// preferences on the next start instead.
				startActivityForResult(i, 0);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}// **** ACTION BAR ****/

	private String getLocalIpAddress() { 
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {

				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public void onClick(View v) {
		// The branch is chosen from the clicked button's current label, which the two branches
		// swap.
		if (((Button) v).getText().toString().equals("Start Server")) {
			try {
				settings = getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

				// Any old file is deleted and a new empty one is created, so the properties user
				// manager starts with no users and holds only the user saved below.
				f = new File(getApplicationContext().getFilesDir()
						+ "/myusers.properties");
				if (f.exists()) {
					f.delete();
				}
				f.createNewFile();

				userManagerFactory = new PropertiesUserManagerFactory();
				userManagerFactory.setFile(f);
				// With the salted encryptor, um.save stores a salted hash of the password in the
				// file, not the plain text.
				userManagerFactory.setPasswordEncryptor(new SaltedPasswordEncryptor());

				um = userManagerFactory.createUserManager();

				user = new BaseUser();
				user.setName(settings.getString("name", "myftpuser"));
				user.setPassword(settings.getString("password", "mypassword"));
				user.setHomeDirectory(settings.getString("homeDirectory",
						Environment.getExternalStorageDirectory().getPath()));
				authorities.add(new WritePermission());
				user.setAuthorities(authorities);
				user.setEnabled(true);
				um.save(user);

				serverFactory = new FtpServerFactory();
				factory = new ListenerFactory();

				dataConnectionFactory = new DataConnectionConfigurationFactory();
				// The passive address is the same IP that is later shown to the user, so clients
				// open data connections to it.
				dataConnectionFactory.setPassiveAddress(this.getLocalIpAddress());
				// The passive range runs from port+1 to port+11. With port 9090 this gives
				// "9091-9101", eleven data ports that exclude the control port.
				String portRange = String.valueOf(settings.getInt("port", 9090)+1) + "-" + String.valueOf(settings.getInt("port", 9090)+11);
				dataConnectionFactory.setPassivePorts(portRange);
				factory.setPort(settings.getInt("port", 9090));
				factory.setDataConnectionConfiguration(dataConnectionFactory
						.createDataConnectionConfiguration());

				serverFactory.addListener("default", factory.createListener());
				serverFactory.setUserManager(um);

				server = serverFactory.createServer();
				// Any exception from here or earlier steps jumps to the catch block, so the labels
				// stay "OFF"/"Start Server" and only a toast reports the failure.
				server.start();
				
				// A partial wake lock keeps the CPU running with the screen off; it is acquired
				// only when keep_awake is set.
				if (settings.getBoolean("keep_awake", false)) {
					pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My FTP Server");
					wl.acquire();
				}

				// The status is switched only after server.start succeeded, so the menu logic and
				// the config guard see "ON" only for a running server.
				server_status.setText("ON");
				server_status.setBackgroundResource(R.color.green);
				((Button) v).setText("Stop Server");
				ip_address.setText("ftp://" + this.getLocalIpAddress() + ":" + String.valueOf(settings.getInt("port", 9090)));

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "Could not start the server", Toast.LENGTH_SHORT).show();
			}
		} else if (((Button) v).getText().toString().equals("Stop Server")) {
			server.stop();
			
			// Because Config cannot be opened while "ON", keep_awake here has the same value it
			// had at start, so wl was acquired exactly when this condition is true.
			if ((settings.getBoolean("keep_awake", false)) && (wl.isHeld()))
				wl.release();

			server_status.setText("OFF");
			server_status.setBackgroundResource(R.color.red);
			((Button) v).setText("Start Server");
			ip_address.setText("N/A");

		}
		// Forces onCreateOptionsMenu to run again so the menu matches the new status.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			this.invalidateOptionsMenu();
	}
}
