package app.level;

/**
 * Common math utilities used by sensor-based activities.
 */
public abstract class SensorMath {

    // axis mapping matrix for the four combinations
    private static final int[][] axisMap = {{1, -1, 0, 1}, {-1, -1, 1, 0}, {-1, 1, 0, 1}, {1, 1, 1, 0}};

    /**
     * Remaps the x and y sensor values for the given rotation index;
     * the z value is copied unchanged.
     *
     * @param values the raw sensor values [x, y, z]
     * @param axis the rotation index (0-3)
     * @return a new array with remapped values [x, y, z]
     */
    public static float[] remapAxes(float[] values, int axis) {
        float[] out = new float[3];
        // Each row holds {signX, signY, sourceX, sourceY}. For example, axis 1 gives x = -y and y
        // = -x. An index outside 0 to 3 throws.
        int[] reamap = axisMap[axis];

        // convert from sensor coordinate system to app coordinate system
        out[0] = reamap[0] * values[reamap[2]];
        out[1] = reamap[1] * values[reamap[3]];
        out[2] = values[2];
        return out;
    }

    private static final float alpha = 0.5f;

    /**
     * Applies a simple low pass filter with a factor of 0.5 to smooth input values.
     *
     * @param input  The new sensor values to be filtered.
     * @param output The current output values that need to be updated.
     * @return The filtered values.
     */
    public static float[] lowPassFilter(float[] input, float[] output) {
        return lowPass(input, output, alpha);
    }

    /**
     * Moves each output value towards the input value by the given factor.
     * Returns the input itself when there is no previous output.
     */
    public static float[] lowPass(float[] input, float[] output, float alpha) {
        if (output == null) {
            // The caller's input array itself becomes the filter state, so later calls modify it
            // in place.
            return input;
        }

        for (int i = 0; i < input.length; i++) {
            // With alpha 0.5, an output of 2 and an input of 4 give 3. The output array must be at
            // least as long as the input.
            output[i] = output[i] + alpha * (input[i] - output[i]);
        }
        return output;
    }

    /**
     * Calculates the magnitude of a 3D vector.
     *
     * @param event The x, y and z components of the vector.
     * @return The magnitude of the 3D vector.
     */
    public static float magnitude(float[] event) {
        return (float) Math.sqrt(event[0] * event[0] + event[1] * event[1]
                + event[2] * event[2]);
    }

    /**
     * Calculates a moving average of the last 30 x and y values.
     *
     * @param x new x value.
     * @param y new y value.
     * @param sampleCounter number of samples stored so far.
     * @param arrx history of x values.
     * @param arry history of y values.
     * @return An array of the two averages in the order {x, y}; while fewer
     *         than 30 samples are stored, the given values unchanged.
     */
    public static float[] movingAverage(float x, float y, SampleCounter sampleCounter, float[] arrx, float[] arry) {
        // Both arrays must hold 30 values. Until 30 samples are stored, values are saved at index
        // count and returned unaveraged. After that the counter stays at 30.
        if (sampleCounter.getCount() >= 30) {
            float xTotal = x;
            float yTotal = y;
            // Shifts the window left by one; the total covers the new value plus the old entries 1
            // to 29, which makes 30 samples.
            for (int i = 1; i < 30; i++) {
                arrx[i - 1] = arrx[i];
                arry[i - 1] = arry[i];
                xTotal += arrx[i];
                yTotal += arry[i];

            }
            arrx[29] = x;
            arry[29] = y;
            // For example, 29 stored values of 1 plus a new value of 31 give a total of 60, and
            // the average is 2.
            x = xTotal / 30f;
            y = yTotal / 30f;

        } else {
            arrx[sampleCounter.getCount()] = x;
            arry[sampleCounter.getCount()] = y;
            sampleCounter.increment();
        }
        return new float[]{x, y};
    }

}
