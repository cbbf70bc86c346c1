/*
 * Opens the settings screen from the clock's first menu item and checks that it lists the theme,
 * position and time_separator preferences in that order. It then changes the theme and position
 * and returns to the clock with RESULT_CANCELED. The clock must apply them at once: a blue
 * background, bottom gravity and a cleared "bgimage". A second return with the settings untouched
 * must keep a newly stored path and the same main view.
 */
package jp.garlevio.anitopi.kandroid.kanji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends ClockTest {
	private static IntentForResult openSettings(KanjiClockActivity clock) {
		return openMenuItem(clock, 0, R.string.menu_item0, SettingsActivity.class);
	}

	@Test
	public void settingsChosenFromTheMenuAreAppliedOnReturn() {
		KanjiClockActivity clock = startClock();
		IntentForResult started = openSettings(clock);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
		ListAdapter shown = settings.getListView().getAdapter();
		assertEquals(3, shown.getCount());
		String[] keys = {"theme", "position", "time_separator"};
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], ((Preference) shown.getItem(i)).getKey());
		}
		((ListPreference) settings.findPreference("theme")).setValue("Blue");
		((ListPreference) settings.findPreference("position")).setValue("Bottom");
		// A stored wallpaper path that the applied theme is expected to clear to an empty string.
		preferences().edit().putString("bgimage", "/sdcard/old.jpg").commit();
		// A preference screen returns no result, so the clock must apply the settings whatever the
		// result code.
		shadowOf(clock).receiveResult(started.intent, Activity.RESULT_CANCELED, null);

		assertEquals(0xFF000030, background(clock));
		assertEquals("", preferences().getString("bgimage", null));
		LinearLayout mainView = clock.findViewById(R.id.mainView);
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, mainView.getGravity());

		preferences().edit().putString("bgimage", "/sdcard/new.jpg").commit();
		started = openSettings(clock);
		shadowOf(clock).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		// assertSame checks that the second return reuses the existing main view rather than
		// replacing it.
		assertSame(mainView, clock.findViewById(R.id.mainView));
		assertEquals("/sdcard/new.jpg", preferences().getString("bgimage", null));
	}
}
