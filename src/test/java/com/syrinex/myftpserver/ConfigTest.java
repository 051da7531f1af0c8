/*
 * Drives the Config activity under Robolectric as one chained scenario. It checks the defaults
 * shown on open, then that saving with an empty port shows a toast, keeps the screen open and
 * stores nothing. It then checks that a valid save finishes the activity and writes five
 * preference keys, and that both a fresh Config and a started Main use those values. The steps
 * depend on order: the preferences must still be empty when the valid save runs, and Main is
 * opened only after it.
 */
package com.syrinex.myftpserver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeMap;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * setup() runs create, start and resume, so the views are inflated and filled. Each call
	 * builds a new instance, which is why reopening after the save shows the stored values.
	 */
	private static Config open() {
		return Robolectric.buildActivity(Config.class).setup().get();
	}

	private static TextView field(Config config, int id) {
		return (TextView) config.findViewById(id);
	}

	// The five fields and the keep-awake box, as the screen shows them
	private static String shown(Config config) {
		return field(config, R.id.port).getText() + " " + field(config, R.id.directory).getText() + " "
				+ field(config, R.id.username).getText() + " " + field(config, R.id.password).getText() + " "
				+ ((CheckBox) config.findViewById(R.id.keep_awake)).isChecked();
	}

	@Test
	public void showsTheDefaultsRefusesABadPortAndSaveStoresWhatTheNextStartUses() throws Exception {
		File home = tmp.newFolder("home");
		// A marker file that proves, through the FTP listing at the end, that the saved home
		// directory is the one served.
		Files.write(new File(home, "mine.txt").toPath(), "mine".getBytes());
		Config config = open();
		String sd = Environment.getExternalStorageDirectory().getPath();
		assertEquals("Home Directory (default : " + sd + ")", field(config, R.id.directory_label).getText().toString());
		assertEquals("9090 " + sd + " myftpuser mypassword false", shown(config));
		// This is the same preferences file and mode that MainTest.save writes. getAll() being
		// empty proves that the failed save stored nothing at all.
		SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("MyFTPServer", Context.MODE_PRIVATE);
		// Asks the activity for its options menu as the window would, so any menu setup it does
		// runs before the click.
		config.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(config));
		// An empty port is the invalid case: it gives the "Invalid port" toast and no finish().
		field(config, R.id.port).setText("");
		assertTrue(shadowOf(config).clickMenuItem(R.id.menu_save));
		assertEquals("Invalid port", ShadowToast.getTextOfLatestToast());
		assertFalse(config.isFinishing());
		assertTrue(settings.getAll().isEmpty());

		field(config, R.id.port).setText("2150");
		field(config, R.id.directory).setText(home.getPath());
		field(config, R.id.username).setText("bob");
		field(config, R.id.password).setText("pw");
		((CheckBox) config.findViewById(R.id.keep_awake)).setChecked(true);
		assertTrue(shadowOf(config).clickMenuItem(R.id.menu_save));
		assertTrue(config.isFinishing());

		// The TreeMap sorts the keys, so the string doesn't depend on the map's iteration order;
		// the int and boolean values print as 2150 and true.
		assertEquals("{homeDirectory=" + home.getPath() + ", keep_awake=true, name=bob, password=pw, port=2150}",
				new TreeMap<>(settings.getAll()).toString());
		assertEquals("2150 " + home.getPath() + " bob pw true", shown(open()));

		// Logging in as bob/pw on 2150 and seeing mine.txt proves Main read every saved value; the
		// teardown closes the port again.
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		MainTest.tap(controller.get());
		FTPClient ftp = MainTest.login(2150, "bob", "pw");
		assertNotNull(ftp);
		assertTrue(Arrays.asList(ftp.listNames()).contains("mine.txt"));
		ftp.disconnect();
		controller.pause().stop().destroy();
	}
}
