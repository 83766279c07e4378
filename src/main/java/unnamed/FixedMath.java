/*
 * Provides integer fixed-point arithmetic with 12 fractional bits, so 4096 stands for 1.0 and
 * fromInt(3) gives 12288. multiply and divide split or pre-shift their operands to keep
 * intermediate products within int range, and multiply throws when its result turns negative. sin
 * reads a quarter-wave table and reflects it into the other quadrants, and cos reuses sin. sqrt,
 * exp, ln and pow are built from these primitives. The class holds no mutable state and cannot be
 * instantiated.
 */
package unnamed;

public abstract class FixedMath {

	/**
	 * Sine values in the same fixed-point scale for the whole degrees 0 to 90 that sin produces;
	 * interpolateSine blends neighbouring entries.
	 */
	private final static int[] sineTable = { 0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781,
			851, 921, 990, 1060, 1128, 1197, 1265, 1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795,
			1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577, 2632, 2686,
			2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271, 3313, 3355, 3395,
			3434, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3849, 3872,
			3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086,
			4090, 4093, 4095, 4096 };

	private FixedMath() {
		//private constructor to prevent derived class creation
	}

	public static int fromInt(int value) {
		return value << 12;
	}

	/**
	 * The fraction is read as exactly four digits, padded or cut; when there is no dot, the
	 * default "-1" makes the fraction term zero. E.g. "1.5" gives 4096 + (5001 << 12) / 10000 =
	 * 6144. An empty string throws from charAt.
	 */
	public static int parseFixed(String text) {
		int negative = 0;
		if (text.charAt(0) == '-') negative = 1;
		String fraction = "-1";
		int dot = text.indexOf('.');
		if (dot >= 0) {
			fraction = text.substring(dot + 1, text.length());
			while (fraction.length() < 4) {
				fraction = fraction + "0";
			}
			if (fraction.length() > 4) fraction = fraction.substring(0, 4);
		} else dot = text.length();
		int result = (Integer.parseInt(text.substring(negative, dot)) << 12)
				+ ((Integer.parseInt(fraction) + 1 << 12) / 10000);
		if (negative == 1) result = -result;
		return result;
	}

	/**
	 * Rounds half away from zero: 6144 (1.5) gives 2 and -6144 gives -2.
	 */
	public static int toInt(int value) {
		int rounded;
		if (value >= 0) {
			rounded = value + 2048;
		} else {
			rounded = value - 2048;
		}
		// A negative value is shifted as its magnitude, since the shift rounds toward -infinity.
		return value >= 0 ? rounded >> 12 : -(-rounded >> 12);
	}

	/**
	 * A divisor of 1.0 returns the dividend, and a divisor with no fraction bits divides by its
	 * whole part. Otherwise larger dividends pick a shift that trades precision for range. E.g.
	 * divide(8192, 2048) = (8192 << 12) / 2048 = 16384, i.e. 2.0 / 0.5 = 4.0.
	 */
	public static int divide(int dividend, int divisor) {
		boolean negate = false;
		if (divisor == 4096) return dividend;
		if ((divisor & 4095) == 0) return dividend / (divisor >> 12);
		if (dividend < 0) {
			dividend = -dividend;
			negate = true;
		}
		if (divisor < 0) {
			divisor = -divisor;
			negate = !negate;
		}
		int shift = 0;
		if (dividend > 413695) shift = 3;
		if (dividend > 4100095) shift = 4;
		if (dividend > 8257535) shift = 6;
		if (dividend > 32833535) shift = 8;
		if (dividend > 132120575) shift = 10;
		if (shift > 0) {
			int round = 2 << shift - 1;
			dividend += round;
			divisor += round;
		}
		int result = (dividend << 12 - shift) / (divisor >> shift);
		if (negate) return -result;
		return result;
	}

	public static int multiply(int x, int y) {
		int negate = 0;
		if ((x & 4095) == 0) return (x >> 12) * y;
		if ((y & 4095) == 0) return x * (y >> 12);
		if (x < 0 && y > 0 || x > 0 && y < 0) negate = 1;
		if (x < 0) x = -x;
		if (y < 0) y = -y;
		// Large operands are pre-shifted before the mixed products, which drops their low bits.
		int shift = 0;
		if (x > 413695 || y > 413695) shift = 2;
		if (x > 4100095 || y > 4100095) shift = 4;
		if (x > 41025535 || y > 41025535) shift = 6;
		if (shift > 0) {
			int round = 2 << shift - 1;
			x += round;
			y += round;
		}
		// the mixed partial products are shifted down so they stay within int range
		int result = ((x >> 12) * (y >> 12) << 12)
				+ ((x & 4095) * (y & 4095) >> 12)
				+ (((x & -4096) >> shift) * ((y & 4095) >> shift) >> 12 - (shift << 1)) +
				(((x & 4095) >> shift) * ((y & -4096) >> shift) >> 12 - (shift << 1));
		// A negative sum means the product passed int range. For reference, 6144 × 6144 (1.5 ×
		// 1.5) adds up to 4096 + 1024 + 2048 + 2048 = 9216, i.e. 2.25.
		if (result < 0) throw new ArithmeticException("Overflow");
		if (negate != 0) return -result;
		return result;
	}

	public static int add(int x, int y) {
		return x + y;
	}

	public static int abs(int value) {
		if (value < 0) return -value;
		return value;
	}

	/**
	 * Runs Newton's method from (value + 1.0) / 2 for a fixed number of rounds with no convergence
	 * test; e.g. 16384 (4.0) starts at 10240, and the first round gives (10240 + 6553) >> 1 =
	 * 8396, heading to 8192.
	 */
	public static int sqrt(int value, int iterations) {
		if (value < 0) throw new ArithmeticException("Input Error");
		if (value == 0) return 0;
		int guess;
		guess = value + 4096 >> 1;
		for (int i = 0; i < iterations; i++)
			guess = guess + divide(value, guess) >> 1;
		if (guess < 0) throw new ArithmeticException("Overflow");
		return guess;
	}

	/**
	 * Larger inputs get more rounds because the starting guess lies farther from the root.
	 */
	public static int sqrt(int value) {
		int iterations = 8;
		if (value > 409600) iterations = 12;
		if (value > 4096000) iterations = 16;
		return sqrt(value, iterations);
	}

	/**
	 * Angles wrap modulo 25736, which the degree formula maps to 360. degrees is angle * 10 / 714
	 * and tenths is the next decimal digit, which is skipped at the exact quarter points; e.g.
	 * 6434 gives 90 and reads sineTable[90].
	 */
	public static int sin(int angle) {
		for (; angle < 0; angle += 25736)
			;
		if (angle > 25736) angle %= 25736;
		int degrees = (angle * 10) / 714;
		int tenths = 0;
		if (angle != 0 && angle != 6434 && angle != 12868 && angle != 19302 && angle != 25736) tenths = ((angle * 100) / 714)
				- (degrees * 10);
		if (degrees <= 90) {
			return interpolateSine(degrees, tenths);
		}
		// The mirrored quadrants count the tenths down from the mirrored degree.
		if (degrees <= 180) {
			return interpolateSine(180 - degrees, -tenths);
		}
		if (degrees <= 270) {
			return -interpolateSine(degrees - 180, tenths);
		}
		return -interpolateSine(360 - degrees, -tenths);
	}

	/**
	 * Blends toward the next degree by tenths/10, dividing the gap by 10 first, so the result
	 * truncates. Negative tenths borrow from the degree below, e.g. (30, -3) becomes (29, 7).
	 */
	private static int interpolateSine(int degrees, int tenths) {
		if (tenths < 0) {
			return degrees == 0 ? -interpolateSine(0, -tenths) : interpolateSine(degrees - 1, 10 + tenths);
		}
		if (tenths > 0 && tenths < 10 && degrees < 90) {
			return sineTable[degrees] + (((sineTable[degrees + 1] - sineTable[degrees]) / 10) * tenths);
		}
		return sineTable[degrees];
	}

	/**
	 * Reads sine a quarter turn ahead as sin's degree formula counts it: 6435 maps to 90.
	 */
	public static int cos(int angle) {
		return sin(angle + 6435);
	}

	/**
	 * The whole part comes from powers, which covers 0 to 13, hence the overflow check. The
	 * fraction adds six Taylor terms that are multiplied in, and a negative input returns 1.0
	 * divided by the result for its magnitude.
	 */
	public static int exp(int value) {
		int whole = abs(value) >> 12;
		if (whole > 13) throw new ArithmeticException("Overflow");
		int result;
		int[] powers = { 4096, 11134, 30266, 82270, 223634, 607900, 1652444, 4491809, 12210004,
				33190232, 90220404, 245244484, 666643625, 1812125254 };
		result = powers[whole];
		int fraction;
		if ((fraction = abs(value) & 4095) > 0) {
			int series = 0;
			int term = 1 * 4096;
			int factorial = 1;
			for (int k = 0; k < 6; k++) {
				series += term / factorial;
				term = multiply(term, fraction);
				factorial *= (k + 1);
			}
			result = multiply(result, series);
		}
		if (value < 0) {
			return divide(1 * 4096, result);
		}
		return result;
	}

	public static int ln(int value) {
		if (value <= 0) throw new ArithmeticException("Input error");
		int result = 0;
		int previous = 0;
		int halvings = 0;
		// Scales value into 1.0..2.0, adding 2839 per halving and taking it off per doubling. The
		// series then runs on value - 1.0 for up to 10 terms.
		while (value > 8192) {
			value = value >> 1;
			halvings++;
		}
		while (value < 4096) {
			value = value << 1;
			halvings--;
		}
		result = halvings * 2839;
		int delta = value - 1 * 4096;
		for (int n = 1; n < 11; n++) {
			int power;
			if (previous == 0) power = delta;
			else power = multiply(previous, delta);
			// Stops early once the power underflows to zero.
			if (power == 0) break;
			int term;
			term = (n % 2 == 0 ? -1 : 1) * power / n;
			result += term;
			previous = power;
		}
		return result;
	}

	/**
	 * A base below 1.0 in magnitude with an exponent above 3.0 goes through exp(ln). Otherwise the
	 * whole part uses repeated multiplication and any fraction multiplies in exp(ln(base) ×
	 * fraction); ln throws for a base at or below zero. E.g. pow(8192, 12288) is powInt(8192, 3) =
	 * 32768, i.e. 8.0.
	 */
	public static int pow(int base, int exponent) {
		int negative = 0;
		int result = 0;
		if (exponent < 0) {
			negative = 1;
			exponent = -exponent;
		}
		if (abs(base) < 4096 && exponent > 12288) {
			result = exp(multiply(ln(base), exponent));
		} else {
			result = powInt(base, exponent >> 12);
			if ((exponent & 4095) != 0) result = multiply(result,
					exp(multiply(ln(base), exponent & 4095)));
		}
		if (negative != 0) result = divide(1 * 4096, result);
		return result;
	}

	/**
	 * Here exponent is a plain count; base 0 returns 0 even for a count of 0.
	 */
	private static int powInt(int base, int exponent) {
		int result = 1 * 4096;
		if (base == 0) return 0;
		for (int i = 0; i < exponent; i++)
			result = multiply(result, base);
		if (result < 0) throw new ArithmeticException("Overflow");
		return result;
	}
}
