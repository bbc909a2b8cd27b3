/*
 * Shared Random exposing next(bits) and drawing nextInt(n) uniformly: powers of two scale 31
 * random bits, and other n reject draws that fall in the final partial block of n values.
 */
package app.util;

import java.util.Random;

public class SafeRandom extends Random {
    public static final SafeRandom INSTANCE = new SafeRandom();

    private SafeRandom() {
    }

    public int nextBits(int bits) {
        return next(bits);
    }

    @Override
    public int nextInt(int n) {
        if ((n & (-n)) == n) // If n is a power of 2
            return (int)((n * (long)next(31)) >> 31);

        int bits, val;
        do {
            bits = next(31);
            val = bits % n;
        } while(bits - val + (n - 1) < 0);
        return val;
    }
}
