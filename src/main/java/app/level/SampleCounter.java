package app.level;

/**
 * Simple counter for the number of stored samples.
 */
public class SampleCounter {
    /**
     * Starts at 0 and only grows; nothing in this class resets it.
     */
    int count;

    public int getCount() {
        return count;
    }

    public void increment() {
        count += 1;
    }
}
