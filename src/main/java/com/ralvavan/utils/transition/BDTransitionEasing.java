/*
 * Maps an easing code and a time to a value. Time is normalised to p = t / d, shaped by a linear,
 * quadratic or cubic curve, then scaled to run from b at p = 0 to b + c at p = 1.
 */
package com.ralvavan.utils.transition;

/**
 * Easing equations over time t from 0 to d, going from b to b + c.
 */
public class BDTransitionEasing {

    public static final int LINEAR = 0;
    public static final int QUAD_IN = 1;
    public static final int QUAD_OUT = 2;
    public static final int QUAD_IN_OUT = 3;
    public static final int CUBIC_IN = 4;
    public static final int CUBIC_OUT = 5;
    public static final int CUBIC_IN_OUT = 6;

    /**
     * An unknown code is linear.
     */
    public static float getEquationResultforCode(int code, float t, float b, float c, float d) {
        // A d of 0 makes p infinite or NaN under float division.
        float p = t / d;
        switch (code) {
            case QUAD_IN:
                return c * p * p + b;
            case QUAD_OUT:
                // Quad out: p = 0.5 gives b + 0.75c.
                return -c * p * (p - 2) + b;
            case QUAD_IN_OUT:
                // The two halves meet at p = 0.5, both giving b + c/2; p = 0.25 gives b + 0.125c.
                return p < 0.5f ? 2 * c * p * p + b : -c / 2 * ((2 * p - 1) * (2 * p - 3) - 1) + b;
            case CUBIC_IN:
                return c * p * p * p + b;
            case CUBIC_OUT:
                p -= 1;
                return c * (p * p * p + 1) + b;
            case CUBIC_IN_OUT:
                // Doubling p splits the curve into halves. For p = 0.75: p becomes 1.5, then -0.5,
                // giving b + c/2*(-0.125 + 2) = b + 0.9375c.
                p *= 2;
                if (p < 1) {
                    return c / 2 * p * p * p + b;
                }
                p -= 2;
                return c / 2 * (p * p * p + 2) + b;
            default:
                return c * p + b;
        }
    }
}
