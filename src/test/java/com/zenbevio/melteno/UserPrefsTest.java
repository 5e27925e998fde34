/*
 * Robolectric tests of UserPrefs: a daily integer that returns its default and then counts again
 * from zero once the local date changes, and doubles that come back exactly as stored. Each test
 * starts the Unity activity first, and the default time zone is put back after each test.
 */
package com.zenbevio.melteno;

import static org.junit.Assert.assertEquals;

import com.ixnotia.android.unity.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UserPrefsTest {
    /**
     * JUnit builds a new instance for each test, so this holds the zone from before that test
     * changed it, and restoreZone puts it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void start() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void dailyCounterStartsAgainOnANewDay() {
        // The same instant is on two different local days at UTC-12 and UTC+14.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
        // Nothing has been counted yet on this date, so the default 5 comes back; after adding 1
        // and 2 the count is 3, and the default 0 is not used.
        assertEquals(5, UserPrefs.getIntegerForKeyDaily("daily_counter", 5));
        UserPrefs.addIntegerForKeyDaily("daily_counter", 1);
        UserPrefs.addIntegerForKeyDaily("daily_counter", 2);
        assertEquals(3, UserPrefs.getIntegerForKeyDaily("daily_counter", 0));

        TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00"));
        assertEquals(0, UserPrefs.getIntegerForKeyDaily("daily_counter", 0));
        UserPrefs.addIntegerForKeyDaily("daily_counter", 1);
        assertEquals(1, UserPrefs.getIntegerForKeyDaily("daily_counter", 0));
    }

    @Test
    public void doublesKeepFullPrecision() {
        assertEquals(0.5, UserPrefs.getDoubleForKey("ad_revenue", 0.5), 0);
        // The millisecond timestamp is below 2^53, so a double holds it exactly and the cast back
        // to long equals it.
        UserPrefs.setDoubleForKey("device_activate_time", 1712345678901L);
        UserPrefs.setDoubleForKey("ad_revenue", 0.1 + 0.2);
        assertEquals(1712345678901L, (long) UserPrefs.getDoubleForKey("device_activate_time", 0));
        // A delta of 0 requires the exact double 0.30000000000000004, so any loss of precision
        // when storing fails the test.
        assertEquals(0.1 + 0.2, UserPrefs.getDoubleForKey("ad_revenue", 0), 0);
    }
}
