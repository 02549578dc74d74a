/*
 * Carries one calculator outcome: a complex value plus an error code, where any positive code is
 * fatal. Static fields hold the number base and digit precisions, which every result shares.
 */
package com.obvetro.safebox.logic.calculator;

public class Result {
	public static int precision = 10;
	public static int base = 10;
	public static int maxPrecision = 15;// 最大允许精度

	public Complex val = new Complex(0.0d);

	private int err;

	public Result(int err) {
		this.val = new Complex(Double.NaN, Double.NaN);
		this.err = err;
	}

	public Result(Complex val) {
		this.val = val;
		this.err = val.err;
	}

	public Result setAnswer(String answer) {
		this.val.setAnswer(answer);
		return this;
	}

	public Result append(String answer) {
		return this;
	}

	public Result setVal(Complex val) {
		this.val = val;
		return this;
	}

	public static void setBase(int b) {
		base = b;
		// Precision scales with the base. Base 10 gives floor(35 × 0.301) = 10 and floor(52 ×
		// 0.301) = 15, the defaults. Base 2 gives 35 and 52, and base 16 gives 8 and 13.
		precision = (int) Math.floor(35 * Math.log(2) / Math.log(b));
		maxPrecision = (int) Math.floor(52 * Math.log(2) / Math.log(b));
	}

	public boolean isFatalError() {
		return this.err > 0;
	}

	public int getError() {
		return err;
	}

}
