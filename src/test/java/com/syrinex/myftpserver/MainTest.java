/*
 * Runs Main under Robolectric as a live FTP server on loopback and talks to it with Apache Commons
 * Net. Helpers write the "MyFTPServer" preferences, open the activity, tap its single start/stop
 * button and log in. Each test is given its own port (2121 to 2130, or the default 9090), so a
 * server left running by another test can't answer for it. open() stores the controller and the
 * @After method tears it down. In every test that saves settings, save comes before open.
 */
package com.syrinex.myftpserver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	// ******* Helpers ******* //
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by open(). Tests that destroy the activity themselves reset it to null so that destroy()
	 * doesn't run the lifecycle a second time.
	 */
	private ActivityController<Main> controller;

	@After
	public void destroy() {
		// Null when a test never opened Main or already destroyed it.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	// Saves the settings as Config does, with the temporary folder as home directory
	private void save(int port, String name, boolean keepAwake) {
		// commit() writes synchronously, so the values are in place before open(). The password is
		// always "secret" and the home directory is the temporary folder, so listings and uploads
		// land there.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyFTPServer", Context.MODE_PRIVATE).edit()
				.putInt("port", port).putString("name", name).putString("password", "secret")
				.putString("homeDirectory", tmp.getRoot().getPath()).putBoolean("keep_awake", keepAwake).commit();
	}

	private Main open() {
		controller = Robolectric.buildActivity(Main.class).setup();
		return controller.get();
	}

	private static String text(Main main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	// Status, button and address, as the screen shows them
	private static String screen(Main main) {
		// A stopped server reads "OFF Start Server N/A".
		return text(main, R.id.server_status) + " " + text(main, R.id.button) + " " + text(main, R.id.ip_address);
	}

	static void tap(Main main) {
		main.findViewById(R.id.button).performClick();
	}

	static FTPClient login(int port, String name, String password) throws IOException {
		FTPClient ftp = new FTPClient();
		ftp.connect("127.0.0.1", port);
		// A rejected login gives null instead of throwing, which lets a test assertNull on a wrong
		// password.
		return ftp.login(name, password) ? ftp : null;
	}

	private static boolean answers(int port) {
		// This is a bare TCP connect with no FTP exchange: it is true as soon as anything accepts
		// on the port, and try-with-resources closes the socket.
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	// The options menu as the window asks the activity for it
	private static RoboMenu menu(Main main) {
		// Returns the menu so a test can check which items the activity added for the current
		// state.
		RoboMenu menu = new RoboMenu(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}
	// ******* ******* ******* //

	@Test
	public void opensStoppedWithActionBarAndBanner() {
		Main main = open();
		assertEquals("OFF Start Server N/A", screen(main));
		assertEquals("My FTP Server", main.getSupportActionBar().getTitle());
		assertTrue(((RelativeLayout) main.findViewById(R.id.admob)).getChildAt(0) instanceof AdView);
	}

	@Test
	public void startServesTheSavedUserAndHomeDirectory() throws Exception {
		Files.write(tmp.newFile("hello.txt").toPath(), "hello".getBytes());
		save(2121, "alice", false);
		Main main = open();
		tap(main);
		assertEquals("ON Stop Server", text(main, R.id.server_status) + " " + text(main, R.id.button));
		Matcher address = Pattern.compile("ftp://([\\d.]+):2121").matcher(text(main, R.id.ip_address));
		assertTrue(text(main, R.id.ip_address), address.matches());
		InetAddress ip = InetAddress.getByName(address.group(1));
		assertFalse(ip.isLoopbackAddress());
		assertNotNull(NetworkInterface.getByInetAddress(ip));

		// A wrong password must be refused on the same server that then accepts the right one.
		assertNull(login(2121, "alice", "wrong"));
		FTPClient ftp = login(2121, "alice", "secret");
		assertTrue(Arrays.asList(ftp.listNames()).contains("hello.txt"));
		ByteArrayOutputStream download = new ByteArrayOutputStream();
		assertTrue(ftp.retrieveFile("hello.txt", download));
		assertEquals("hello", download.toString());
		// The upload is checked on disk at the end, which proves the server writes into the saved
		// home directory.
		assertTrue(ftp.storeFile("up.txt", new ByteArrayInputStream("uploaded".getBytes())));
		ftp.disconnect();
		assertEquals("uploaded", new String(Files.readAllBytes(new File(tmp.getRoot(), "up.txt").toPath())));
	}

	@Test
	public void startWithNothingSavedServesTheDefaults() throws Exception {
		// With nothing saved, the home directory is external storage, so a file placed there must
		// show up under 9090/myftpuser/mypassword.
		Files.write(new File(Environment.getExternalStorageDirectory(), "sd.txt").toPath(), "sd".getBytes());
		Main main = open();
		tap(main);
		assertTrue(text(main, R.id.ip_address).endsWith(":9090"));
		FTPClient ftp = login(9090, "myftpuser", "mypassword");
		assertTrue(Arrays.asList(ftp.listNames()).contains("sd.txt"));
		ftp.disconnect();
	}

	@Test
	public void stopServerOrDestroyingMainClosesThePort() {
		save(2122, "alice", false);
		Main main = open();
		tap(main);
		assertTrue(answers(2122));
		// The second tap stops the server. answers() being false proves the socket closed, not
		// just that the labels changed.
		tap(main);
		assertEquals("OFF Start Server N/A", screen(main));
		assertFalse(answers(2122));

		tap(main);
		assertTrue(answers(2122));
		// Destroying while running must also free the port; nulling the controller keeps @After
		// from destroying again.
		controller.pause().stop().destroy();
		controller = null;
		assertFalse(answers(2122));
	}

	@Test
	public void menuOpensConfigOnlyWhileTheServerIsOff() {
		save(2123, "alice", false);
		Main main = open();
		assertNotNull(menu(main).findItem(R.id.menu_config));
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_config));
		// getNextStartedActivity() takes the queued intent off the queue, so the later null means
		// no new activity was started.
		assertEquals(Config.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		tap(main);
		// The item is gone while running, yet clickMenuItem still delivers the selection, and Main
		// must answer with a toast and not start Config.
		assertNull(menu(main).findItem(R.id.menu_config));
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_config));
		assertEquals("You can't open config while server is running", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void keepAwakeHoldsAPartialWakeLockWhileTheServerRuns() {
		save(2124, "alice", true);
		Main main = open();
		tap(main);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// The flags are read by reflection because WakeLock has no getter; they must equal
		// PARTIAL_WAKE_LOCK.
		assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags"));
		tap(main);
		assertFalse(lock.isHeld());

		tap(main);
		// The third tap takes a new lock, so it is fetched again before the lifecycle checks.
		lock = ShadowPowerManager.getLatestWakeLock();
		// Pause and stop must leave the lock held while the server runs; only destroy releases it.
		controller.pause().stop();
		assertTrue(lock.isHeld());
		controller.destroy();
		controller = null;
		assertFalse(lock.isHeld());
	}

	@Test
	public void donateOpensThePayPalPage() {
		Main main = open();
		main.findViewById(R.id.donate).performClick();
		Intent donate = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, donate.getAction());
		assertTrue(donate.getDataString().startsWith("https://www.paypal.com/"));
	}

	// ******* Error paths ******* //
	@Test
	public void startOnATakenPortStaysOff() throws Exception {
		save(2125, "alice", false);
		// Binding 2125 first means the server cannot; the screen must stay OFF with N/A. The
		// socket is freed when the block ends.
		try (ServerSocket taken = new ServerSocket(2125)) {
			Main main = open();
			tap(main);
			assertEquals("OFF Start Server N/A", screen(main));
		}
	}

	@Test
	public void passivePortsFollowTheControlPort() throws Exception {
		save(2130, "alice", false);
		tap(open());
		FTPClient ftp = login(2130, "alice", "secret");
		// 227 is the passive-mode reply, whose text ends "(h1,h2,h3,h4,p1,p2)" with port =
		// p1*256+p2. For example, ",8,85)" gives 8*256+85 = 2133, inside 2131 to 2141, one to
		// eleven above the control port.
		assertEquals(227, ftp.pasv());
		Matcher reply = Pattern.compile(".*,(\\d+),(\\d+)\\).*").matcher(ftp.getReplyString().trim());
		assertTrue(ftp.getReplyString(), reply.matches());
		int port = Integer.parseInt(reply.group(1)) * 256 + Integer.parseInt(reply.group(2));
		assertTrue("passive port " + port, port >= 2131 && port <= 2141);
		ftp.disconnect();
	}
}
