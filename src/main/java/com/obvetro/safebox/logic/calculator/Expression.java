package com.obvetro.safebox.logic.calculator;

/**
 * Evaluates a calculator formula over the keys 0-9 . + - × ÷ %. × and ÷ bind tighter than + and -,
 * a minus may stand before any operand (also repeated, "5--3" is 8) and % divides the number
 * before it by 100. A formula that stops where an operand is due ("5+") gives an error result
 * with an empty text, anything else that does not parse or a division by zero gives "error".
 */
public class Expression {
    private final String formula;
    private int pos;

    public Expression(String formula) {
        this.formula = formula;
    }

    public Result value() {
        pos = 0;
        try {
            double v = sum();
            if (pos < formula.length()) {
                return new Result(1);
            }
            return new Result(new Complex(v));
        } catch (IncompleteException e) {
            return new Result(1).setAnswer("");
        } catch (NumberFormatException e) {
            return new Result(1);
        }
    }

    private double sum() {
        double v = product();
        while (pos < formula.length()) {
            char c = formula.charAt(pos);
            if (c == '+') {
                pos++;
                v += product();
            } else if (c == '-') {
                pos++;
                v -= product();
            } else {
                break;
            }
        }
        return v;
    }

    private double product() {
        double v = operand();
        while (pos < formula.length()) {
            char c = formula.charAt(pos);
            if (c == '×') {
                pos++;
                v *= operand();
            } else if (c == '÷') {
                pos++;
                v /= operand();
            } else {
                break;
            }
        }
        return v;
    }

    private double operand() {
        if (pos >= formula.length()) {
            throw new IncompleteException();
        }
        if (formula.charAt(pos) == '-') {
            pos++;
            return -operand();
        }
        int start = pos;
        while (pos < formula.length() && isNumberChar(formula.charAt(pos))) {
            pos++;
        }
        String number = formula.substring(start, pos);
        if (number.equals(".") && pos >= formula.length()) {
            throw new IncompleteException();
        }
        double v = Double.parseDouble(number);
        while (pos < formula.length() && formula.charAt(pos) == '%') {
            pos++;
            v /= 100;
        }
        return v;
    }

    private static boolean isNumberChar(char c) {
        return c >= '0' && c <= '9' || c == '.';
    }

    private static class IncompleteException extends RuntimeException {
    }
}
