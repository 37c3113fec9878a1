/*
 * Tests the reader activity against an HttpServer on loopback that serves the feed at foksuk.php
 * and GIFs from a map, logging every requested name in order. Each test first fills feed and gifs,
 * then start() builds the activity, points its data folder at a temporary one, runs setup and
 * waits through FokSukReaderLaunch.load until loading is over. The screen target sizes in
 * FSStripje are static, so serve() zeroes them before each test. Stopping the server before
 * start() stands for being offline.
 */
package nl.fennonix.foksukreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.Menu;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, against a feed served on loopback, its data folder a temporary one. */
@RunWith(RobolectricTestRunner.class)
public class FokSukReaderTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static final String WIDE = "fokkeensukke_2026_12_14.gif"; // 640x200, wider than the screen
	static final String SMALL = "fokkeensukke_2026_12_15.gif"; // 300x120, fits the screen

	HttpServer server;
	String base;
	String feed = "";
	Map<String, byte[]> gifs = new HashMap<>();
	List<String> requests = new ArrayList<>();
	String intern;
	ActivityController<FokSukReader> controller;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The leading slash is cut so the name matches the keys of gifs and the names the
			// tests expect in requests.
			String name = exchange.getRequestURI().getPath().substring(1);
			requests.add(name);
			byte[] body = name.equals("foksuk.php") ? feed.getBytes("UTF-8") : gifs.get(name);
			// A name not in gifs gets 404 with length -1, meaning no body; items such as weg.gif
			// rely on this.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
			exchange.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort() + "/";
		// The app reads its feed address from this property, so it is cleared in stop() to keep it
		// from reaching other tests.
		System.setProperty("foksuk.feed", base + "foksuk.php");
		gifs.put(WIDE, Files.readAllBytes(Paths.get("stubs/feed", WIDE)));
		gifs.put(SMALL, Files.readAllBytes(Paths.get("stubs/feed", SMALL)));
		// The trailing slash matters because the tests build file paths as intern + name.
		intern = tmp.newFolder("intern").getPath() + "/";
		// a new process: the screen size is not known yet
		FSStripje.TARGET_WIDTH = 0;
		FSStripje.TARGET_HEIGHT = 0;
	}

	@After
	public void stop() {
		server.stop(0);
		System.clearProperty("foksuk.feed");
	}

	/**
	 * The description holds an img tag in CDATA whose src is the strip's absolute URL on this
	 * server.
	 */
	String item(String title, String name) {
		return "<item><title>" + title + "</title><description><![CDATA[<img src=\"" + base + name
				+ "\" alt=\"strip\" />]]></description></item>";
	}

	/**
	 * Replaces the whole served body; with no items the channel is empty and the app finds no
	 * strips.
	 */
	void feed(String... items) {
		feed = "<?xml version=\"1.0\"?><rss><channel>" + String.join("", items) + "</channel></rss>";
	}

	FokSukReader start() throws Exception {
		controller = Robolectric.buildActivity(FokSukReader.class);
		// The folder must be set on the unstarted activity, before setup runs onCreate, or the app
		// would use its own data folder.
		controller.get().intern = intern;
		return FokSukReaderLaunch.load(controller.setup().get());
	}

	List<String> titles(FokSukReader fsr) {
		List<String> titles = new ArrayList<>();
		for (FSStripje s : fsr.strips) titles.add(s.getTitle());
		return titles;
	}

	@Test
	public void startWithoutFeedKeepsTheCover() throws Exception {
		// With no feed to read, the gallery keeps its single cover image, 240 wide.
		server.stop(0);
		FokSukReader fsr = start();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Fokke en Sukke komen er aan ...", shadowOf(dialog).getTitle().toString());
		assertFalse(dialog.isShowing());
		// A fresh layout pass is needed before the gallery has a selected view to inspect.
		fsr.fsg.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, fsr.fsg.getCount());
		ImageView cover = (ImageView) fsr.fsg.getSelectedView();
		assertEquals(240, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void feedGivesTheStripsFittedToTheScreen() throws Exception {
		// Of these five items only the two served GIFs become strips: one has no image, and the
		// others get 404.
		feed(item("Maandag", WIDE), item("Formulier", "formcartoon_10105_0fb3c7013bc70b3304017291d6b022eb99f1efea.jpg"),
				"<item><title>Geen plaatje</title><description>tekst</description></item>", item("Weg", "weg.gif"),
				item("Dinsdag", SMALL));
		controller = Robolectric.buildActivity(FokSukReader.class);
		controller.get().intern = intern;
		// the strips come before the gallery's first layout
		FokSukReader fsr = FokSukReaderLaunch.load(controller.create().get());
		assertEquals(List.of("Maandag", "Dinsdag"), titles(fsr));
		assertTrue(new File(intern + WIDE).exists() && new File(intern + SMALL).exists());
		// the screen is 320 wide: 640x200 is sampled at 2, 300x120 fits as it is
		assertEquals(320, fsr.strips.get(0).loadBitmap().getWidth());
		// The wide strip sampled at 2 gives 640/2 by 200/2, that is 320 by 100.
		assertEquals(100, fsr.strips.get(0).loadBitmap().getHeight());
		assertEquals(300, fsr.strips.get(1).loadBitmap().getWidth());
		// Only once the activity is visible does the gallery lay out and take the two strips as
		// its items.
		controller.start().resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, fsr.fsg.getCount());
	}

	@Test
	public void cachedStripsAreReusedAndStaleGifsDeleted() throws Exception {
		// WIDE is cached before start, so only the feed and SMALL are fetched; oud.gif is not in
		// the feed and is deleted, while the non-GIF file is left alone.
		Files.write(Paths.get(intern, WIDE), gifs.get(WIDE));
		Files.write(Paths.get(intern, "oud.gif"), gifs.get(WIDE));
		Files.write(Paths.get(intern, "notities.txt"), new byte[] {1});
		feed(item("Maandag", WIDE), item("Dinsdag", SMALL));
		FokSukReader fsr = start();
		assertEquals(List.of("foksuk.php", SMALL), requests);
		assertFalse(new File(intern + "oud.gif").exists());
		assertTrue(new File(intern + "notities.txt").exists());
		// A strip read from the cache is still sampled to fit the 320-wide screen.
		assertEquals(320, fsr.strips.get(0).loadBitmap().getWidth());
	}

	@Test
	public void offlineShowsTheSavedFeedFromTheCache() throws Exception {
		// The first start saves the feed and both GIFs; the second runs with the server stopped
		// and must rebuild the strips from that saved copy.
		feed(item("Maandag", WIDE), item("Dinsdag", SMALL));
		start();
		server.stop(0);
		FokSukReader fsr = start();
		assertEquals(List.of("Maandag", "Dinsdag"), titles(fsr));
		assertEquals(2, fsr.fsg.getCount());
		assertEquals(300, fsr.strips.get(1).loadBitmap().getWidth());
	}

	@Test
	public void roomyWritableCardIsUsed() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File card = Environment.getExternalStorageDirectory();
		// 1281 free blocks of 4096 bytes are 5,246,976 bytes, just above 5 MiB, so the card
		// qualifies.
		ShadowStatFs.registerStats(card, 4000, 1281, 1281); // 4 KiB blocks: just over 5 MiB
		feed(item("Maandag", WIDE));
		FokSukReader fsr = start();
		// The app's storage becomes a fokkeensukke folder on the card, with a trailing slash.
		assertEquals(card + "/fokkeensukke/", fsr.storage);
		assertTrue(new File(card, "fokkeensukke/" + WIDE).exists());
	}

	@Test
	public void otherwiseInternIsUsed() {
		File card = Environment.getExternalStorageDirectory();
		ShadowStatFs.registerStats(card, 4000, 1281, 1281);
		// With no storage state set, the card counts as removed.
		assertFalse("removed", FokSukReader.isSDgrootGenoeg());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse("read-only", FokSukReader.isSDgrootGenoeg());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 1280 blocks of 4096 bytes are 5,242,880 bytes, exactly 5 MiB, and that is not enough:
		// the card must have more.
		ShadowStatFs.registerStats(card, 4000, 1280, 1280); // 5 MiB exactly
		assertFalse("too small", FokSukReader.isSDgrootGenoeg());
	}

	@Test
	public void dialogLabelIsTheFileNameCut() throws Exception {
		server.stop(0);
		FokSukReader fsr = start();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The handler takes its message from flnm: a short name is shown whole, while the
		// 33-character name is cut to its first 25 characters followed by "...".
		fsr.flnm = "kort.gif";
		fsr.progressHandler.sendEmptyMessage(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("kort.gif", shadowOf(dialog).getMessage().toString());
		fsr.flnm = "fokkeensukke_2026_12_14_groot.gif";
		fsr.progressHandler.sendEmptyMessage(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("fokkeensukke_2026_12_14_g...", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void overShowsTheCredits() throws Exception {
		feed(item("Maandag", WIDE));
		FokSukReader fsr = start();
		// Item 0 is Over and item 1 is Delen, the order the clicks below rely on.
		Menu menu = new RoboMenu(fsr);
		assertTrue(fsr.onCreateOptionsMenu(menu));
		assertEquals("Over...", menu.getItem(0).getTitle());
		assertEquals("Delen...", menu.getItem(1).getTitle());
		assertTrue(shadowOf(fsr).clickMenuItem(0));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("\u00a9 Reid, Geleijnse en van Tol"));
	}

	@Test
	public void delenSharesTheSelectedStrip() throws Exception {
		// The feed is still empty here, so no strip is selected and Delen starts no activity.
		FokSukReader fsr = start(); // no strips in the feed: nothing to share
		shadowOf(fsr).clickMenuItem(1);
		assertNull(shadowOf(fsr).getNextStartedActivity());
		feed(item("Maandag", WIDE), item("Dinsdag", SMALL));
		fsr = start();
		shadowOf(fsr).clickMenuItem(1);
		Intent chooser = shadowOf(fsr).getNextStartedActivity();
		// Delen wraps an ACTION_SEND of the selected strip's GIF, as a file URI in the data
		// folder, in a chooser.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/gif", share.getType());
		assertEquals(Uri.parse("file://" + intern + WIDE), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Maandag", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Maandag", share.getStringExtra(Intent.EXTRA_TITLE));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Fokke en Sukke"));
		// Selecting the second item makes Delen share Dinsdag instead.
		fsr.fsg.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(fsr).clickMenuItem(1);
		share = shadowOf(fsr).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse("file://" + intern + SMALL), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Dinsdag", share.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void browsingFillsTheScreenAndKeepsTwoAround() throws Exception {
		// The four names share SMALL's bytes, so each strip fits the screen without sampling.
		for (String name : new String[] {"a.gif", "b.gif", "c.gif", "d.gif"}) gifs.put(name, gifs.get(SMALL));
		feed(item("A", "a.gif"), item("B", "b.gif"), item("C", "c.gif"), item("D", "d.gif"));
		FokSukReader fsr = start();
		Bitmap first = fsr.strips.get(0).loadBitmap(), second = fsr.strips.get(1).loadBitmap();
		fsr.fsg.setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		ImageView view = (ImageView) fsr.fsg.getSelectedView();
		// The selected view takes the full display size, centers the image to fit, and has a white
		// background.
		assertEquals(fsr.getResources().getDisplayMetrics().widthPixels, view.getLayoutParams().width);
		assertEquals(fsr.getResources().getDisplayMetrics().heightPixels, view.getLayoutParams().height);
		assertEquals(ImageView.ScaleType.FIT_CENTER, view.getScaleType());
		assertEquals(Color.WHITE, ((ColorDrawable) view.getBackground()).getColor());
		assertSame(fsr.strips.get(3).loadBitmap(), ((BitmapDrawable) view.getDrawable()).getBitmap());
		// showing 3 keeps 1 to 5 loaded and drops 0, which is decoded anew when asked for
		assertSame(second, fsr.strips.get(1).loadBitmap());
		// Strip 0 is outside the window kept around index 3, so asking for it decodes a new
		// bitmap.
		assertNotSame(first, fsr.strips.get(0).loadBitmap());
	}

	@Test
	public void leavingEndsTheProcess() throws Exception {
		server.stop(0);
		start();
		// Destroying the activity also kills the app's own process, which the shadow records.
		controller.destroy();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
