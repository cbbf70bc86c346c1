package jp.garlevio.anitopi.kandroid.kanji;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts clocks and destroys them after each test, so that no clock's timer ticks into the next. */
abstract class ClockTest {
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
			controller.pause().stop().destroy();
		}
		clocks.clear();
	}

	/** Returns as soon as the clock's timer has posted its next tick, without running it. */
	static void awaitTick() throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		main.idle();
		for (int i = 0; i < 300 && main.isIdle(); i++) {
			Thread.sleep(10);
		}
		assertFalse("no tick within 3s", main.isIdle());
	}

	static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static int background(KanjiClockActivity clock) {
		return ((ColorDrawable) clock.findViewById(R.id.mainView).getBackground()).getColor();
	}
}
