package com.weldazo.android.molprime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;

import com.weldazo.android.mmdslib.datasheet.Store;
import com.weldazo.android.mmdslib.datasheet.Table;
import com.weldazo.android.mmdslib.layout2.Molecule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** "Share on the web" from a grid item's menu, against the local stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class ShareOnWebTest {
	private static final String PROPERTY = "molprime.sync.url";
	private Process stub;

	@After
	public void stopStub() throws Exception {
		System.clearProperty(PROPERTY);
		if (stub != null) {
			stub.destroy();
			stub.waitFor();
		}
	}

	@Test
	public void uploadGivesAnAddressWhosePageNamesTheCountsAndViewOpensIt() throws Exception {
		int port = freePort();
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SyncServiceStub.java", "" + port)
				.directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true)
				.redirectOutput(new File("target/ShareOnWebTest-stub.log")).start();
		awaitListening(port);
		System.setProperty(PROPERTY, "http://127.0.0.1:" + port + "/app");
		MolPrimeActivity a = AppDriver.startHome();
		Table sheet = Store.instance.getCurrent();
		Molecule m = sheet.getStructure(0, sheet.indexOfColumn("Molecule"));
		Dialog share = openShare(a, 0);
		Button upload = button(share, "Upload"), view = button(share, "View");
		assertFalse(view.isEnabled());

		upload.performClick();
		assertFalse(upload.isEnabled());
		awaitReply(share, view);
		assertTrue("View enabled after upload", view.isEnabled());
		assertFalse(upload.isEnabled());

		view.performClick();
		Intent i = AppDriver.nextStarted(a);
		assertNotNull("View starts an activity", i);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		String address = i.getDataString();
		assertTrue(address, address.matches("http://127\\.0\\.0\\.1:" + port + "/share\\?mol=[0-9a-f]+"));
		String page = fetch(address);
		String counts = m.numAtoms() + (m.numAtoms() == 1 ? " atom, " : " atoms, ") + m.numBonds() + (m.numBonds() == 1 ? " bond" : " bonds");
		assertTrue(page, page.contains(counts));
	}

	@Test
	public void withNothingListeningTheConnectionErrorShowsAndUploadIsEnabledAgain() throws Exception {
		System.setProperty(PROPERTY, "http://127.0.0.1:" + freePort() + "/app");
		MolPrimeActivity a = AppDriver.startHome();
		Dialog share = openShare(a, 0);
		Button upload = button(share, "Upload"), view = button(share, "View");

		upload.performClick();
		awaitReply(share, view);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("an error dialog shows", alert != null && alert != share && alert.isShowing());
		String message = shadowOf(alert).getMessage().toString();
		assertTrue(message, message.startsWith("Connection error: "));
		assertTrue("Upload enabled again", upload.isEnabled());
		assertFalse(view.isEnabled());
	}

	/** Opens the item's menu with a long press and presses "share on the web" (button 11). */
	private static Dialog openShare(MolPrimeActivity a, int row) {
		AppDriver.longPress(AppDriver.items(a).get(row));
		java.util.List<MoleculeMenu> menus = AppDriver.find(AppDriver.homePage(a), MoleculeMenu.class);
		assertEquals("one item menu is open", 1, menus.size());
		AppDriver.pressButton(menus.get(0), 11);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue("the share dialog shows", d != null && d.isShowing());
		return d;
	}

	private static Button button(Dialog d, String text) {
		for (Button b : AppDriver.find(d.getWindow().getDecorView(), Button.class))
			if (text.contentEquals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	/** Lets the background post run, idling the main thread until a reply reached the dialog (at most 10 s). */
	private static void awaitReply(Dialog share, Button view) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			AppDriver.idle();
			if (view.isEnabled() || ShadowDialog.getLatestDialog() != share)
				return;
		}
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private void awaitListening(int port) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			assertTrue("the stub exited", stub.isAlive());
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (java.io.IOException notYet) {
			}
		}
		throw new AssertionError("the stub does not listen on " + port);
	}

	private static String fetch(String address) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
