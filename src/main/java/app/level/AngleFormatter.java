package app.level;

import android.content.Context;

import com.rennenia.bubblelevel.R;

/**
 * Formats angle values into various display units.
 */
public class AngleFormatter {
    /**
     * The strings come from the first context only; later getInstance calls ignore their argument.
     */
    private static AngleFormatter instance;
    private static String degreeSuffix = "";
    private static String infinitySymbol = "";

    private AngleFormatter(Context context) {
        degreeSuffix = context.getString(R.string.deg) ;
        infinitySymbol = context.getString(R.string.inf) ;
    }

    public static AngleFormatter getInstance(Context ctx) {
        if (instance == null) {
            instance = new AngleFormatter(ctx);
        }
        return instance;
    }

    /**
     * Formats the given angle value into a string based on the selected unit.
     * Supports standard degrees, decimal degrees, and slope percentages.
     *
     * @param angle    The angle value in degrees.
     * @param selected The unit to use for formatting.
     * @return A formatted string representation of the angle.
     */
    public String format(float angle, AngleUnit selected) {
        switch (selected) {
            case PERCENT: {
                // 45° gives tan 1, so it shows "100%". Beyond about ±84.3° (tan ±10) the magnitude
                // reaches 1000 and shows infinity instead.
                int percent = Math.round((float) Math.tan(Math.toRadians(angle)) * 100f);
                if (percent < 1000 && percent > -1000)
                    return percent + "%";
                else
                    return (percent > 0 ? "" : "-") + infinitySymbol;
            }
            case DEGREE_DEC: {
                String prefix = "";
                // The int cast truncates toward zero, so -0.5 becomes "0"; the next line restores
                // the sign for (-1, -0.1).
                prefix += (int) angle;
                if (angle < -0.1 && angle > -1)
                    prefix = "-" + prefix;
                // 12.34 gives 123 % 10 = 3, so "12.3". For -12.34 the remainder is -3, and abs
                // makes it 3.
                String end = "" + Math.abs((int) (angle * 10) % 10);
                return prefix + "." + end + degreeSuffix;
            }
            case PERCENT_DEC: {
                float percent = (float) Math.tan(Math.toRadians(angle)) * 100f;
                if (percent > 1000) {
                    return infinitySymbol;
                } else if (percent < -1000)
                    return "-" + infinitySymbol;
                else {
                    String prefix = "";
                    prefix += (int) percent;
                    if (percent < -0.1 && percent > -1)
                        prefix = "-" + prefix;
                    String end = "" + Math.abs((int) (percent * 10 % 10));
                    return prefix + "." + end + "%";
                }
            }

            case DEGREE:
                // Values in (-1, 0) print "0"; otherwise -0.6 would round to "-1".
                return (angle > -1 && angle < 0 ? "0" : "" + Math.round(angle)) + degreeSuffix;
        }
        // Reached only if no case matched; a null unit throws at the switch instead.
        return "0";
    }


}
