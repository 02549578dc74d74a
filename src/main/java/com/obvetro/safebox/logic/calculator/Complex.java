package com.obvetro.safebox.logic.calculator;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * A calculator value. A NaN or infinite part makes it an error value (err 1), shown as "error";
 * a text set with setAnswer is shown instead of the number.
 */
public class Complex {
    private final double re;
    private final double im;
    public int err;
    private String answer;

    public Complex(double re) {
        this(re, 0.0d);
    }

    public Complex(double re, double im) {
        this.re = re;
        this.im = im;
        err = Double.isNaN(re) || Double.isInfinite(re) || Double.isNaN(im) || Double.isInfinite(im) ? 1 : 0;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    @Override
    public String toString() {
        if (answer != null) {
            return answer;
        }
        if (err != 0) {
            return "error";
        }
        // Only error values are made with an imaginary part (NaN): a number shows its real part.
        return format(re);
    }

    /**
     * Plain decimal rounded to Result.maxPrecision significant digits, so that 0.1+0.2 shows 0.3:
     * no exponent and no trailing zeros, which the calculator can parse again.
     */
    private static String format(double d) {
        return new BigDecimal(d).round(new MathContext(Result.maxPrecision)).stripTrailingZeros().toPlainString();
    }
}
