package com.obvetro.safebox;

import static org.junit.Assert.assertEquals;

import com.obvetro.safebox.logic.calculator.Expression;
import com.obvetro.safebox.logic.calculator.Result;

import org.junit.Test;

/** The calculator disguise's arithmetic: results, and the errors its display tells apart. */
public class CalculatorTest {

    private static String value(String formula) {
        Result result = new Expression(formula).value();
        return result.getError() + ":" + result.val;
    }

    @Test
    public void computesAsAPocketCalculator() {
        assertEquals("0:24", value("12+3×4"));
        assertEquals("0:9.5", value("10-2÷4"));
        assertEquals("0:8", value("5--3"));
        assertEquals("0:-6", value("-3×2"));
        assertEquals("0:1", value("50%×2"));
        assertEquals("0:0.3", value("0.1+0.2"));
        assertEquals("0:0.333333333333333", value("1÷3"));
    }

    @Test
    public void errorsAreShownOrLeftUnshown() {
        // Shown as the error text.
        assertEquals("1:error", value("5÷0"));
        assertEquals("1:error", value("1..2+1"));
        assertEquals("1:error", value("×2"));
        // Still being typed: the last result stays on the display.
        assertEquals("1:", value("5+"));
        assertEquals("1:", value("3×-"));
    }
}
