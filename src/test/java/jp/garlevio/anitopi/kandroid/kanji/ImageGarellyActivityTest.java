/*
 * Exercises the image gallery and wallpaper flow under Robolectric with real image files on disk.
 * The first test points external storage at a temporary folder, opens the gallery from the clock's
 * menu and waits for its progress dialog to close. It then checks that the grid lists exactly the
 * image files, that a cell's thumbnail fits within 75px, and that tapping a cell returns its path.
 * The other tests hand a path back to the clock as an activity result and check scaling,
 * persistence under "bgimage" and restart, and the fallback for an undecodable file.
 */
package jp.garlevio.anitopi.kandroid.kanji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Display;
import android.widget.GridView;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageGarellyActivityTest extends ClockTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes a blank image whose format is the text after the last dot, so "photo.jpg" is encoded
	 * as "jpg". mkdirs creates nested folders such as DCIM/Camera first. Returns getPath() because
	 * the gallery's listing is compared against that exact string.
	 */
	private static String image(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		String name = file.getName();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB),
				name.substring(name.lastIndexOf('.') + 1), file);
		return file.getPath();
	}

	/**
	 * Polls for up to 500 rounds of 10ms, about 5s, and idles the main looper on every round so
	 * that results posted from background work can run and change the condition.
	 */
	private static void awaitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("not done within 5s", done.getAsBoolean());
	}

	private static ShadowActivity.IntentForResult openGallery(KanjiClockActivity clock) {
		return openMenuItem(clock, 1, R.string.menu_item1, ImageGarellyActivity.class);
	}

	@Test
	public void galleryListsTheImagesOnExternalStorageAndReturnsTheTappedOne() throws Exception {
		File root = folder.newFolder("sdcard");
		// The gallery scans only this temporary root, so the listing contains just the files
		// created below.
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		String photo = image(new File(root, "DCIM/Camera/photo.jpg"), 300, 150);
		List<String> images = Arrays.asList(photo, image(new File(root, "Pictures/shot.png"), 40, 40),
				image(new File(root, "Pictures/old/anim.gif"), 20, 10));
		// This file sits beside the images but is not an image, so it must not show up in the
		// grid.
		Files.write(new File(root, "Pictures/notes.txt").toPath(), "not an image".getBytes());

		ShadowActivity.IntentForResult started = openGallery(startClock());
		ImageGarellyActivity gallery = Robolectric.buildActivity(ImageGarellyActivity.class, started.intent)
				.setup().get();
		// Captured right after setup, while the scan is still running; its closing marks the end
		// of the scan.
		Dialog progress = ShadowDialog.getLatestDialog();
		awaitUntil(() -> !progress.isShowing());
		GridView grid = gallery.findViewById(R.id.image_grid);
		List<String> listed = new ArrayList<>();
		for (int i = 0; i < grid.getCount(); i++) {
			listed.add((String) grid.getItemAtPosition(i));
		}
		// The set comparison ignores order, and the size check on the next line catches duplicate
		// entries.
		assertEquals(new HashSet<>(images), new HashSet<>(listed));
		assertEquals(images.size(), listed.size());

		int position = listed.indexOf(photo);
		// A null convertView makes the adapter create a new ImageView and start loading it, so the
		// drawable only appears after background work.
		ImageView cell = (ImageView) grid.getAdapter().getView(position, null, grid);
		awaitUntil(() -> cell.getDrawable() != null);
		Bitmap thumbnail = ((BitmapDrawable) cell.getDrawable()).getBitmap();
		// The 300x150 source must shrink to fit in 75 by 75 without collapsing to zero width.
		assertTrue(thumbnail.getWidth() + "x" + thumbnail.getHeight(),
				thumbnail.getWidth() <= 75 && thumbnail.getHeight() <= 75 && thumbnail.getWidth() > 0);

		// The clock reads the tapped path from the result intent's IMAGE_PATH extra, which the
		// next assertions check.
		grid.performItemClick(cell, position, position);
		assertTrue(gallery.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		assertEquals(photo, shadowOf(gallery).getResultIntent().getCharSequenceExtra("IMAGE_PATH").toString());
	}

	private static Intent picked(String path) {
		return new Intent().putExtra("IMAGE_PATH", (CharSequence) path);
	}

	/**
	 * Throws ClassCastException if the background is still a colour rather than a bitmap.
	 */
	private static Bitmap wallpaper(KanjiClockActivity clock) {
		return ((BitmapDrawable) clock.findViewById(R.id.mainView).getBackground()).getBitmap();
	}

	@Test
	public void pickedImageBecomesTheWallpaperAndStaysOnTheNextStart() throws Exception {
		String photo = image(folder.newFile("photo.jpg"), 1000, 500);
		KanjiClockActivity clock = startClock();
		// Delivers the result straight to the clock as if the gallery had returned, without
		// running the gallery.
		shadowOf(clock).receiveResult(openGallery(clock).intent, Activity.RESULT_OK, picked(photo));

		Display display = clock.getWindowManager().getDefaultDisplay();
		assertEquals(display.getWidth(), wallpaper(clock).getWidth());
		assertEquals(display.getHeight(), wallpaper(clock).getHeight());
		// The path is stored so that a later start can rebuild the wallpaper.
		assertEquals(photo, preferences().getString("bgimage", null));

		// A fresh clock must load the stored path and scale it to the display again.
		Bitmap restored = wallpaper(startClock());
		assertEquals(display.getWidth(), restored.getWidth());
		assertEquals(display.getHeight(), restored.getHeight());
	}

	@Test
	public void fileThatCannotBeDecodedKeepsThePreviousBackground() throws Exception {
		File broken = folder.newFile("broken.jpg");
		Files.write(broken.toPath(), "not an image".getBytes());
		KanjiClockActivity clock = startClock();
		Drawable before = clock.findViewById(R.id.mainView).getBackground();
		shadowOf(clock).receiveResult(openGallery(clock).intent, Activity.RESULT_OK, picked(broken.getPath()));
		// assertSame requires the very same drawable object, so any replacement fails even if it
		// looks alike.
		assertSame(before, clock.findViewById(R.id.mainView).getBackground());
	}

	@Test
	public void fitKeepsTheAspectRatio() {
		Bitmap wide = Bitmap.createBitmap(1000, 500, Bitmap.Config.RGB_565);
		// The expected point scales both sides by 480/1000: 1000x500 becomes 480x240, which fits
		// the 480x800 box with the width as the limit.
		assertEquals(new Point(480, 240), KanjiClockActivity.calculateFitImage(wide, 480, 800, null));
	}
}
