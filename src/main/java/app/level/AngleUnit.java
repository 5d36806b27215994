package app.level;

/**
 * The units an angle is shown in, with the value each is stored under.
 */
public enum AngleUnit {
    DEGREE(0),
    PERCENT(1),
    DEGREE_DEC(2),
    PERCENT_DEC(3);

    private final int value;

    AngleUnit(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown value gives DEGREE.
     */
    public static AngleUnit fromValue(int value) {
        for (AngleUnit unit : values()) {
            if (unit.value == value)
                return unit;
        }
        return DEGREE;
    }

    /**
     * The unit after the given one; PERCENT_DEC wraps round to DEGREE.
     */
    public static AngleUnit next(AngleUnit unit) {
        return values()[(unit.ordinal() + 1) % values().length];
    }
}
