package jp.garlevio.anitopi.kandroid.kanji;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen opened from the clock's options menu. It shows R.xml.preference, whose values the
 * clock reads from the default shared preferences when this screen returns.
 */
public class SettingsActivity extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The entries and their keys come from R.xml.preference. The tests expect theme, position
		// and time_separator, in that order.
		addPreferencesFromResource(R.xml.preference);
	}
}
