/*
 * Integer-only helpers: sign, bitwise square root, repeated-multiply power and a Cohen-Sutherland
 * style outcode whose OUT_ flags can be ORed and tested per side.
 */
package app.util;

public final class MathUtil {
    public static final int OUT_LEFT = 1;
    public static final int OUT_TOP = 2;
    public static final int OUT_RIGHT = 4;
    public static final int OUT_BOTTOM = 8;

    private MathUtil() {
    }

    public static int sign(int value) {
        if (value > 0)
            return 1;
        if (value < 0)
            return -1;
        return 0;
    }

    public static int sqrt(int value) {
        int mask, result=0;
        // Tries each bit from 15 down, keeping it only if the square stays within value; for 10 it
        // keeps 2, then 1, returning 3, and a negative value gives 0.
        mask = 0x8000;
        do {
            result ^= mask;
            if (result*result > value)
                result ^= mask;
        } while ((mask >>= 1) != 0);
        return result;
    }

    public static int power(int value, int power) {
        if (power == 0)
            return 1;

        int result = value;
        // power(3,3) is 3*3*3 = 27; a negative power returns value unchanged.
        while (--power > 0)
            result *= value;

        return result;
    }

    public static int outcode(int rx, int ry, int rw, int rh, int px, int py) {
        int code = 0;
        if (rw <= 0) // If width is 0 or less then they're both out
            code |= OUT_LEFT|OUT_RIGHT;
        else if (px < rx)
            code |= OUT_LEFT;
        else if (px > rx + rw)
            code |= OUT_RIGHT;

        if (rh <= 0) // If height is 0 or less then they're both out
            code |= OUT_TOP|OUT_BOTTOM;
        else if (py < ry)
            code |= OUT_TOP;
        else if (py > ry + rh)
            code |= OUT_BOTTOM;

        return code;
    }
}
