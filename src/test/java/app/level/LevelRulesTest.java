/*
 * Checks level helpers: decimal-degree formatting, axis remapping by screen rotation, smoothing,
 * and the one-hour length of temporary premium read from shared preferences.
 */
package app.level;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class LevelRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void decimalDegreesKeepTheSignAndTruncate() {
        AngleFormatter f = AngleFormatter.getInstance(ctx);
        // The expected strings keep one decimal by cutting rather than rounding: -12.34 gives
        // -12.3, and -0.05 becomes 0.0 with no minus sign.
        assertEquals("-12.3°", f.format(-12.34f, AngleUnit.DEGREE_DEC));
        assertEquals("-0.5°", f.format(-0.5f, AngleUnit.DEGREE_DEC));
        assertEquals("0.0°", f.format(-0.05f, AngleUnit.DEGREE_DEC));
    }

    @Test
    public void sensorValuesFollowScreenRotationAndAreSmoothed() {
        float[] v = {1, 2, 9};
        assertArrayEquals(new float[]{1, -2, 9}, SensorMath.remapAxes(v, 0), 0);
        assertArrayEquals(new float[]{-2, -1, 9}, SensorMath.remapAxes(v, 1), 0);
        assertArrayEquals(new float[]{-1, 2, 9}, SensorMath.remapAxes(v, 2), 0);
        assertArrayEquals(new float[]{2, 1, 9}, SensorMath.remapAxes(v, 3), 0);
        // With these inputs the filter returns their midpoint, 3.
        assertArrayEquals(new float[]{3}, SensorMath.lowPassFilter(new float[]{4}, new float[]{2}), 0);
        SampleCounter n = new SampleCounter();
        float[] xs = new float[30], ys = new float[30];
        for (int i = 0; i < 30; i++)
            assertArrayEquals(new float[]{1, -1}, SensorMath.movingAverage(1, -1, n, xs, ys), 0);
        // After thirty samples of (1, -1), a sample of (31, -31) moves the average to (2, -2),
        // which fits a 30-sample window: (29·1 + 31)/30 = 2.
        assertArrayEquals(new float[]{2, -2}, SensorMath.movingAverage(31, -31, n, xs, ys), 1e-5f);
    }

    @Test
    public void temporaryPremiumLastsOneHour() {
        long now = System.currentTimeMillis();
        assertFalse(PremiumUtils.isTemporaryPremium(ctx));
        // 3,590,000 ms ago is 10 s short of an hour, so premium still holds; 3,610,000 ms is 10 s
        // past it, so premium has ended.
        AppPrefs.getPreferences(ctx).edit().putLong("temporary_premium_start_time", now - 3_590_000).apply();
        assertTrue(PremiumUtils.isTemporaryPremium(ctx));
        AppPrefs.getPreferences(ctx).edit().putLong("temporary_premium_start_time", now - 3_610_000).apply();
        assertFalse(PremiumUtils.isTemporaryPremium(ctx));
    }
}
