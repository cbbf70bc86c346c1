package jp.garlevio.anitopi.kandroid.kanji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

/** Starts clocks and destroys them after each test, so that no clock's timer ticks into the next. */
abstract class ClockTest {
	/**
	 * Every clock started by the current test. destroyClocks tears them all down.
	 */
	private final List<ActivityController<KanjiClockActivity>> clocks = new ArrayList<>();

	KanjiClockActivity startClock(Intent intent) {
		ActivityController<KanjiClockActivity> controller =
				Robolectric.buildActivity(KanjiClockActivity.class, intent).setup();
		clocks.add(controller);
		return controller.get();
	}

	KanjiClockActivity startClock() {
		return startClock(null);
	}

	@After
	public void destroyClocks() {
		for (ActivityController<KanjiClockActivity> controller : clocks) {
			// Runs the lifecycle in order through to destroy, so that the clock's timer stops and
			// posts nothing into the next test.
			controller.pause().stop().destroy();
		}
		clocks.clear();
	}

	/** Returns as soon as the clock's timer has posted its next tick, without running it. */
	static void awaitTick() throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Runs anything already posted first, so the loop below waits for a new post.
		main.idle();
		// Polls at most 300 times, 10 ms apart, which is about 3 s.
		for (int i = 0; i < 300 && main.isIdle(); i++) {
			Thread.sleep(10);
		}
		assertFalse("no tick within 3s", main.isIdle());
	}

	/** Waits for the clock's next tick and runs it. */
	static void tick() throws InterruptedException {
		awaitTick();
		// The tick found by awaitTick is still queued; this idle runs it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Selects the options menu's item, checks its title and the screen it starts, and returns that start. */
	static IntentForResult openMenuItem(KanjiClockActivity clock, int index, int title, Class<?> screen) {
		RoboMenu menu = new RoboMenu(clock);
		// The menu is filled by the clock itself, so index follows the clock's own item order.
		clock.onCreateOptionsMenu(menu);
		MenuItem item = menu.getItem(index);
		assertEquals(clock.getString(title), item.getTitle().toString());
		clock.onOptionsItemSelected(item);
		// The screen is started for a result, so tests can hand one back with receiveResult.
		IntentForResult started = shadowOf(clock).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		return started;
	}

	static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static int background(KanjiClockActivity clock) {
		// The cast holds only while the background is a plain colour and not an image wallpaper.
		return ((ColorDrawable) clock.findViewById(R.id.mainView).getBackground()).getColor();
	}
}
