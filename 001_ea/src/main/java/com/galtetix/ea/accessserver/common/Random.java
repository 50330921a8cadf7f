/*
 * Lagged additive generator over a table of 31 longs. The table is filled from the seed by a
 * linear congruential step, and 310 outputs are then discarded. Each output adds the entry at rptr
 * into the entry at fptr; the two pointers stay 3 apart modulo 31.
 */
package com.galtetix.ea.accessserver.common;

public class Random {

    private static int DEG = 31;
    private static int SEP = 3;

    private int fptr = 0;
    private int rptr = 0;

    private long[] randomTable = new long[DEG];

    public Random(int seed) {

        fptr = 0;
        rptr = 0;

        srandom(seed);
    }

    public void srandom(int seed) {

        randomTable[0] = seed;

        for (int i = 1; i < DEG; i++) {
            randomTable[i] = 1103515245 * randomTable[i - 1] + 12345;
        }

        fptr = SEP;

        rptr = 0;

        for (int i = 0; i < 10 * DEG; i++) {
            random();
        }

    }

    public long random() {
        long i = 0;

        randomTable[fptr] += randomTable[rptr];

        // Drops bit 0 and keeps the next 31 bits, so results range from 0 to 0x7fffffff and are
        // never negative.
        i = ((randomTable[fptr] >> 1) & 0x7fffffff);

        if (++fptr >= DEG) {
            fptr = 0;
            ++rptr;
        } else if (++rptr >= DEG) {
            rptr = 0;
        }

        return i;
    }

}
