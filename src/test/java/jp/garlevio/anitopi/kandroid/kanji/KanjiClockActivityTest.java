/*
 * Checks the clock's main screen through Robolectric: that the launcher resolves to it, that one
 * tick shows the current minute, second, date and weekday, and that the current hour and AM or PM
 * are highlighted. Further tests read the theme, position and separator settings from the default
 * preferences before each start. The launcher test ends by destroying the clock and checking that
 * no further tick is posted.
 */
package jp.garlevio.anitopi.kandroid.kanji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KanjiClockActivityTest extends ClockTest {
	/**
	 * Indexed by a single decimal digit, 0 through 9.
	 */
	private static final String[] NUMBERS = {"零", "壱", "弐", "参", "四", "伍", "六", "七", "八", "九"};
	/**
	 * Indexed by Calendar.MONTH, which runs from 0 for January to 11.
	 */
	private static final String[] MONTHS = {"睦月.", "如月.", "弥生.", "卯月.", "皐月.", "水無月", "文月.", "葉月.", "長月.", "神無月", "霜月.", "師走."};

	/**
	 * Works for 0 to 99 only; 37 becomes NUMBERS[3] + NUMBERS[7].
	 */
	static String twoDigits(int value) {
		return NUMBERS[value / 10] + NUMBERS[value % 10];
	}

	@Test
	public void launcherStartsTheClockWhichShowsTheCurrentTimeInKanji() throws Exception {
		// Restricted to this package, so exactly one launcher activity must match.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0);
		assertEquals(1, found.size());
		assertEquals(KanjiClockActivity.class.getName(), found.get(0).activityInfo.name);
		KanjiClockActivity clock = startClock(launcher.setClassName(
				found.get(0).activityInfo.packageName, found.get(0).activityInfo.name));

		// The tick runs inside idle(), so it read the clock between now and after.
		Calendar now;
		Calendar after;
		// Repeats until the second read before and after the tick agree, so the expected values
		// are the ones the tick displayed.
		do {
			awaitTick();
			now = Calendar.getInstance();
			shadowOf(Looper.getMainLooper()).idle();
			after = Calendar.getInstance();
		} while (now.get(Calendar.SECOND) != after.get(Calendar.SECOND));

		assertEquals(twoDigits(now.get(Calendar.MINUTE)), text(clock, R.id.min1) + text(clock, R.id.min2));
		assertEquals(twoDigits(now.get(Calendar.SECOND)), text(clock, R.id.sec1) + text(clock, R.id.sec2));
		int year = now.get(Calendar.YEAR);
		// The year is shown as a fixed prefix plus its last two digits; 2025 gives twoDigits(25).
		assertEquals(MONTHS[now.get(Calendar.MONTH)] + " " + twoDigits(now.get(Calendar.DATE)) + ". 弐零"
				+ twoDigits(year % 100), text(clock, R.id.date));
		// The weekday is the US English abbreviation plus a dot, such as "Mon.".
		assertEquals(new SimpleDateFormat("EEE", Locale.US).format(now.getTime()) + ".", text(clock, R.id.week));

		int bright = clock.getColor(R.color.text_color);
		int dim = clock.getColor(R.color.text_color_disable);
		// HOUR runs 0 to 11, and the test relies on the hour ids being consecutive from hour0.
		// (hour + 11) % 12 is the previous hour, so hour 0 checks hour11 is dim.
		int hour = now.get(Calendar.HOUR);
		assertEquals(bright, color(clock, R.id.hour0 + hour));
		assertEquals(dim, color(clock, R.id.hour0 + (hour + 11) % 12));
		boolean pm = now.get(Calendar.HOUR_OF_DAY) >= 12;
		assertEquals(pm ? dim : bright, color(clock, R.id.am));
		assertEquals(pm ? bright : dim, color(clock, R.id.pm));

		// After destroying and draining the looper, the 1.2s sleep gives a timer that kept running
		// time to post another tick, which would leave the looper busy.
		destroyClocks();
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1200);
		assertTrue("the timer ticks on after the clock is destroyed", shadowOf(Looper.getMainLooper()).isIdle());
	}

	@Test
	public void themeFromThePreferencesAndUnknownNamesKeepBlack() {
		// Committed before starting the clock, since the theme is read at start. The unknown name
		// "Purple" must fall back to the default background colour.
		preferences().edit().putString("theme", "Red").commit();
		assertEquals(0xFF300000, background(startClock()));
		preferences().edit().putString("theme", "Purple").commit();
		KanjiClockActivity clock = startClock();
		assertEquals(clock.getColor(R.color.background_color), background(clock));
	}

	@Test
	public void positionSetsTheGravityOfTheClock() {
		// Each position is combined with CENTER_HORIZONTAL in the expected gravity.
		String[] positions = {"Top", "Center", "Bottom"};
		int[] gravities = {Gravity.TOP, Gravity.CENTER_VERTICAL, Gravity.BOTTOM};
		for (int i = 0; i < positions.length; i++) {
			preferences().edit().putString("position", positions[i]).commit();
			KanjiClockActivity clock = startClock();
			LinearLayout mainView = clock.findViewById(R.id.mainView);
			assertEquals(positions[i], Gravity.CENTER_HORIZONTAL | gravities[i], mainView.getGravity());
		}
	}

	@Test
	public void separatorBlinksOnlyWhenTheSettingIsOn() throws Exception {
		// While on, consecutive ticks alternate the separator's visibility. After the setting is
		// turned off, it must stay VISIBLE on later ticks without restarting the clock.
		preferences().edit().putBoolean("time_separator", true).commit();
		KanjiClockActivity clock = startClock();
		View separator = clock.findViewById(R.id.separater);
		tick();
		int first = separator.getVisibility();
		tick();
		assertNotEquals(first, separator.getVisibility());

		preferences().edit().putBoolean("time_separator", false).commit();
		tick();
		assertEquals(View.VISIBLE, separator.getVisibility());
		tick();
		assertEquals(View.VISIBLE, separator.getVisibility());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int color(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getCurrentTextColor();
	}
}
