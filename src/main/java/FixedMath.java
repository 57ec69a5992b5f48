/**
 * Fixed-point mathematics functions and operations. Additionally, important
 * statistical functions such as <code>randomInt</code> are provided.
 */
public final class FixedMath {
	/**
	 * Constants are 16.16 fixed point: 1.0 is 65536, so FIXED_PI is pi times 65536, rounded.
	 */
	public static final int FIXED_PI = (int)Math.round(
		3.14159265358979 * 65536);

	public static final int FIXED_TWO_PI = (int)Math.round(
		2 * 3.14159265358979 * 65536);

	public static final int FIXED_HALF_PI = (int)Math.round(
		3.14159265358979 / 2 * 65536);

	static {
		// Result unused.
		Math.round(178145.31790989198);
	}

	// Correction for the rounding error of FIXED_TWO_PI, applied once per
	// 64 periods in sin.
	private static final int PI_ERROR = (int)Math.round(
		(402.1238596594935 - ((FIXED_TWO_PI << 6) / 65536.0)) * 65536);

	/**
	 * Converts an integer to fixed-point. The integer is shifted by 16,
	 * or left hand sixteen times (e.g. 0x00000001 -> 0x00010000).
	 * 
	 * @param n integer to convert
	 * @return fixed point
	 */
	public static final int toFixed(final int n) {
		// Values outside -32768..32767 lose their high bits.
		return n << 16;
	}

	// Similar to toFixed(), converts back to (truncated) Integer
	private static int toInteger(final int n) {
		// The arithmetic shift rounds toward negative infinity, so -1.5 (-98304) gives -2.
		return n >> 16;
	}

	/**
	 * Converts a (guaranteed-to-be-fixed-point) int to a string having a
	 * given decimal length.
	 */
	public static final String toDecimalString(final int n, final int decimals)
	{
		StringBuffer str = new StringBuffer();
		if (n < 0)
			str.append('-');
		str.append(Math.abs(n) >>> 16);
		// Multiplying the 16-bit fraction by 10 moves the next digit into the integer bits. For
		// 1.5 (0x18000) and 2 decimals, 0x8000 * 10 gives digit 5 with no remainder, then a
		// padding 0: "1.50".
		int rem = (Math.abs(n) & 0xFFFF) * 10;
		// With no decimals only the integer part is returned, without a point.
		if(decimals <= 0)
			return str.toString();

		str.append('.');
		for(int i = 0; i < decimals; ++i) {
			if(rem == 0) {
				str.append('0');
				continue;
			}
			str.append(
				(char)('0' + toInteger(rem) % 10));
			rem = (rem & 0xFFFF) * 10;	
		}
		return str.toString(); 
	}

	/**
	 * Counts set bits by summing neighbouring 1-, 2-, 4-, 8- and 16-bit fields in place. The masks
	 * drop bits shifted in from the sign, so bitCount(-1) is 32.
	 */
	public static int bitCount(int i) {
		i = (i & 0x55555555) + ((i >> 1) & 0x55555555);
		i = (i & 0x33333333) + ((i >> 2) & 0x33333333);
		i = (i & 0x0F0F0F0F) + ((i >> 4) & 0x0F0F0F0F);
		i = (i & 0x00FF00FF) + ((i >> 8) & 0x00FF00FF);
		i = (i & 0x0000FFFF) + ((i >> 16) & 0x0000FFFF);
		return i;
	}

	/**
	 * Returns the sign of <code>x</code>.
	 * 
	 * @param x integer
	 * @return if x > 0, 1; if x = 0, 0; if x < 0, -1
	 */
	public static final int sign(final int x) {
		return x > 0 ? 1 : x < 0 ? -1 : 0;
	}

	/**
	 * Returns the absolute value of <code>x</code>.
	 * 
	 * @param x integer
	 * @return the absolute value of x
	 */
	public static final int abs(final int x) {
		// Integer.MIN_VALUE has no positive counterpart and is returned unchanged.
		return x >= 0 ? x : -x;
	}

	/**
	 * Multiplies two fixed-point numbers together.
	 * 
	 * @param nA first value
	 * @param nB second value
	 * @return fixed-point value multiplied by <code>nB</code>
	 */
	public static final int multiplyFixed(final int nA, final int nB) {
		// Widen to long so the intermediate product does not overflow.
		return (int)(((long)nA * (long)nB) >> 16);
	}

	/**
	 * Multiplies two 64-bit fixed-point numbers together.
	 * 
	 * @param nA first value
	 * @param nB second value
	 * @return fixed-point value multiplied by <code>nB</code>
	 * @see multiplyFixed(int, int)
	 */
	public static final long multiplyFixed(final long nA, final long nB) {
		// No wider type is used, so nA * nB itself must fit in a long.
		return ((nA * nB) >> 16);
	}

	/**
	 * Divides two fixed-point integers together.
	 * 
	 * @param nA first value
	 * @param nB second value
	 * @return fixed-point value divide by <code>nB</code>
	 */
	public static final int divideFixed(final int nA, final int nB) {
		// Widen to long so the shifted dividend does not overflow.
		return (int)((((long)nA) << 16) / (long)nB);
	}

	/**
	 * Divides two 64-bit fixed-point numbers together.
	 * 
	 * @param nA first value
	 * @param nB second value
	 * @return fixed-point value divide by <code>nB</code>
	 * @see divideFixed(int, int)
	 */
	public static final long divideFixed(final long nA, final long nB) {
		// nA must fit in 47 bits for the shift to keep its value. An nB of 0 throws
		// ArithmeticException.
		return (nA << 16) / nB;	
	}

	/**
	 * Multiplies and divides a number by two other numbers by order of
	 * their appearance in the argument.
	 * <pre>
	 * FixedMath.multiplyDivide(50, 100, 1000)   // returns 5
	 * FixedMath.multiplyDivide(50, 100, 10000)  // returns 0
	 * </pre>
	 * <b>Warning:</b> This is not the same as doing
	 * <code>FixedMath.multiplyFixed(a, b / c)</code>;
	 * 
	 * @param nA first value
	 * @param nB second value
	 * @param nC value divisor
	 * @return nA multiplied by nB and divided by nC
	 */
	public static final int multiplyDivide(final int nA, final int nB,
		final int nC)
	{
		// Widening nB makes the whole product a long. The quotient truncates toward zero, and an
		// nC of 0 throws ArithmeticException.
		return (int)((nA * (long)nB) / nC);
	}

	/**
	 * Multiplies and divides a number by two other numbers by order of
	 * their appearance in the argument. 64-bit version.
	 * 
	 * @param nA first value
	 * @param nB second value
	 * @param nC value divisor
	 * @return nA multiplied by nB and divided by nC
	 * @see multiplyDivide(int, int, int)
	 */
	public static final long multiplyDivide(final long nA, final long nB,
		final long nC)
	{
		return (nA * nB) / nC;
	}

	/**
	 * Returns the square root of a fixed-point integer.
	 * 
	 * @param i fixed-point integer to compute square root of
	 * @return fixed-point representation of sq. root of i
	 * @exception ArithmeticException thrown if <code>i</code> is negative
	 */
	public static int sqrt(int i) {
		if(i < 0) {
			throw new ArithmeticException("NaN");
		}
		if(i == 0 || i == 0x00010000) { // |i| = 0 or 1
			return i;
		}

		// Inversion is skipped for 1 to 6 units of 1/65536: for i = 1, 1 / i would be 2^32, which
		// wraps in an int.
		boolean inverted = false; // remember if abs(i) < 1 BEFORE modifications
		// To improve the convergence speed if |i| < 1, the following equation
		// is used: sqrt(|i|) = 1 / sqrt(1 / |i|)
		if((i < 0x00010000) && (i > 6)) { // 0 < i < 1
			inverted = true;
			i = divideFixed(0x00010000, i);
		}

		// loopingPoint is the number of iterations; for i > 1 it is the
		// number of 2-bit right-shifts needed to reach zero.
		int loopingPoint = 16;
		// Example: 4.0 (2^18) needs 10 shifts to reach zero, so the loop below runs 9 Newton
		// steps.
		if(i > 0x00010000) {
			loopingPoint = 0;
			int ii = i;
			while(ii > 0) {
				ii >>= 2;
				++loopingPoint;
			}
		}

		// The estimate starts from half of i, e.g. 2.0 for 4.0. The added unit keeps the first
		// divideFixed from dividing by zero.
		int s = i >> 1;
		s = s + 1; // add 1 so the estimate is never zero
	
		// Newton's iteration: s = (s + i / s) / 2.
		for(int step = 1; step < loopingPoint; ++step) {
			s = (s + divideFixed(i, s)) >> 1;
		}
		if(inverted) { // re-invert results for abs(i)
			// sqrt(0.25) is computed as 1 / sqrt(4.0) = 1 / 2.0 = 0.5.
			return divideFixed(0x00010000, s);
		}
		return s;
	}

	/**
	 * Returns the square root of a 64-bit fixed-point integer.
	 * 
	 * @param i fixed-point integer to compute square root of
	 * @return fixed-point representation of sq. root of i
	 * @exception ArithmeticException thrown if <code>i</code> is negative
	 * @see sqrt(int)
	 */
	public static long sqrt(long i) {
		if(i < 0) {
			throw new ArithmeticException("NaN");
		}
		if(i == 0 || i == 0x00010000) { // |i| = 0 or 1
			return i;
		}

		boolean inverted = false; // remember if abs(i) < 1 BEFORE modifications
		// To improve the convergence speed if |i| < 1, the following equation
		// is used: sqrt(|i|) = 1 / sqrt(1 / |i|)
		if((i < 0x00010000) && (i > 6)) { // 0 < i < 1
			inverted = true;
			i = divideFixed(0x00010000, i);
		}

		// loopingPoint is the number of iterations; for i > 1 it is the
		// number of 2-bit right-shifts needed to reach zero.
		int loopingPoint = 16;
		if(i > 0x00010000) {
			loopingPoint = 0;
			long ii = i;
			while(ii > 0) {
				ii >>= 2;
				++loopingPoint;
			}
		}

		long s = i >> 1;
		s = s + 1; // add 1 so the estimate is never zero
	
		// Newton's iteration: s = (s + i / s) / 2.
		for(int step = 1; step < loopingPoint; ++step) {
			s = (s + divideFixed(i, s)) >> 1;
		}
		if(inverted) { // re-invert results for abs(i)
			return divideFixed(0x00010000, s);
		}
		return s;
	}
	
	/**
	 * Returns an approximation of a sine trigonometric function.
	 * 
	 * @param d in radians (fixed-point integer)
	 * @return sine of input
	 */
	public static int sin(int d) {
		// Reduce d to a single period, correcting the rounding error of
		// FIXED_TWO_PI for large inputs.
		int pVal = FIXED_TWO_PI;
		int tempD;
		// The division truncates toward zero, so d keeps its sign and ends within one period of 0.
		// The next step folds it into -pi..pi.
		if(abs((tempD = d / FIXED_TWO_PI)) >= 64) {
			d -= (tempD * pVal) + ((tempD >> 6) * PI_ERROR);
		} else {
			d -= tempD * FIXED_TWO_PI;
		}
		if(d > FIXED_PI) {
			d -= FIXED_TWO_PI;
		} else if(d < -FIXED_PI) {
			d += FIXED_TWO_PI;
		}
		// Mirror into <-HALF_PI, HALF_PI>.
		if(d > FIXED_HALF_PI) {
			// sin(pi - d) equals sin(d), so the series only has to cover -pi/2..pi/2.
			d = FIXED_PI - d;
		} else if(d < -FIXED_HALF_PI) {
			d = -FIXED_PI - d;
		}

		// Taylor series in Horner form; the coefficients 1/9!, 1/7!, 1/5!,
		// 1/3! and 1 are in 8.24 fixed point, so the result is shifted back
		// to 16.16 at the end.
		final int x2 = multiplyFixed(d, d);
		int r = multiplyFixed(46, x2);
		r = multiplyFixed(r - 3328, x2);
		r = multiplyFixed(r + 139810, x2);
		r = multiplyFixed(r - 2796202, x2);
		r = multiplyFixed(r + 16777216, d);
		return r >> 8;
	}
	
	/**
	 * Returns approximation of a cosine trigonometric function.
	 * This simply translates the graph by HALF_PI and uses sin.
	 * 
	 * @param d in radians (fixed-point integer)
	 * @return cosine of input
	 */
	public static int cos(final int d) {
		if(d < 0) {
			// Subtracting a whole period leaves the angle unchanged and keeps FIXED_HALF_PI - d
			// from overflowing when d is near Integer.MIN_VALUE.
			return sin(FIXED_HALF_PI - FIXED_TWO_PI - d);
		}
		return sin(FIXED_HALF_PI - d);
	}
	
	/**
	 * Returns the arcsine of a value.
	 * 
	 * @param d fixed-point ratio in the range <-1, 1>
	 * @return angle (fixed-point integer)
	 */
	private static int asin(final int d) {
		if(abs(d) > 0x00010000) {
			throw new ArithmeticException("NaN"); // NaN
		}
		// Exact +-1.0 is answered here because 1 - d^2 would be 0 and the division below would
		// divide by zero.
		if(d == 0x00010000) {
			return FIXED_HALF_PI;
		} else if(d == -0x00010000) {
			return -FIXED_HALF_PI;
		}
		// asin(d) = atan(d / sqrt(1 - d^2))
		int temp = sqrt(0x00010000
			- multiplyFixed(d, d));
		return atan(divideFixed(d, temp));
	}
	
	/**
	 * Return the arccosine of a fixed-point number. Simply returns
	 * <code>HALF_PI - asin(n)</code>.
	 * 
	 * @param n fixed-point ratio to compute arccosine of
	 * @return arccosine of ratio in radians
	 */
	public static int acos(final int n) {
		return (FIXED_HALF_PI - asin(n));
	}
	
	/**
	 * Returns the arctangent of a fixed-point integer.
	 * 
	 * @param n fixed-point value
	 * @return angle in radians (fixed-point integer)
	 */
	private static int atan(final int n) {
		boolean negate = false;
		boolean isBeyondRange = false;
		int d = n; // n to be processed
		if(n == 0) { // == 0 - nothing to find
			return 0x0;
		}
		if(n < 0) {
			negate = true;
			d = -n;
		}
		// For n above 1, atan(n) = pi/2 - atan(1/n), so the approximation only sees 0..1.
		if(d > 0x00010000) {
			isBeyondRange = true;
			d = divideFixed(0x00010000, d);
		}
		// Rational approximation (x + a x^3) / (1 + b x^2 + c x^4).
		int x2 = multiplyFixed(d, d);
		int x3 = multiplyFixed(x2, d);
		int x4 = multiplyFixed(x3, d);
		final int FIXED_0_43158 = 28284;
		final int FIXED_0_76443 = 50098;
		final int FIXED_0_05832 = 3822;
		int result = divideFixed(d + multiplyFixed(
			FIXED_0_43158, x3), 0x00010000 + multiplyFixed(
			FIXED_0_76443, x2) + multiplyFixed(FIXED_0_05832, x4));
		if(isBeyondRange) {
			result = FIXED_HALF_PI - result;
		}
		if(negate) {
			result = -result;
		}
		return result;
	}
	
	/**
	 * Returns the angle defined by the triangle composed of the triangle
	 * whose vertices are at (0, 0) and (x, y).
	 * 
	 * @param y y value
	 * @param x x value
	 * @return the angle theta in radians
	 */
	public static int atan2(final int y, final int x) {
		if(y == 0) { // on PI and TWO_PI axis
			if(x < 0) {
				return FIXED_PI;
			}
			return 0;
		} else if(x == 0) { // on HALF_PI and three_HALF_PI axis
			if(y < 0) {
				return -FIXED_HALF_PI;
			}
			return FIXED_HALF_PI;
		}
		// atan of |y / x| gives 0..pi/2. The branches below place it in its quadrant, so results
		// fall in -pi..pi.
		int a = atan(abs(divideFixed(y, x)));
		if((y > 0) && (x < 0)) { // quadrant II
			return (FIXED_PI - a);
		} else if((y < 0) && (x < 0)) { // quadrant III
			return (a - FIXED_PI);
		} else if((y < 0) && (x > 0)) { // quadrant IV
			return (-a);
		} else { // quadrant I
			return a;
		}
	}
	
	/**
	 * Returns a random integer between <code>lowerBound</code> and
	 * <code>upperBound</code>. Note also that both bounds are inclusive.
	 * <pre>
	 * int a = FixedMath.randomInt(500, 525);
	 * FixedMath.randomInt(0, 0) == 0
	 * </pre>
	 * 
	 * @param lowerBound minimum integer to ever return (must be lower)
	 * @param upperBound maximum integer to ever return (must be higher)
	 * @return an integer <i>n</i> such that <i>lowerBound</i> <= <i>n</i> <= upperBound
	 */
	public static final int randomInt(final int lowerBound, final int upperBound) {
		// Math.random() is below 1, so the product truncates to 0..(upper - lower): 500..525 gives
		// 26 possible values.
		final int n = lowerBound + ((int)(Math.random() * (upperBound - lowerBound + 1)));
		if(n > upperBound) {
			return upperBound;
		}
		return n;	
	}
	
	/**
	 * Determines a yes or no based on the percentage.
	 * <pre>
	 * FixedMath.chancePercent(65) // returns true 65% of the time
	 * FixedMath.chancePercent(50) // returns true 50% of the time
	 * FixedMath.chancePercent(0)  // will never return true
	 * </pre>
	 * 
	 * @param percentage how often the function returns true.
	 * @return <code>true</code> if percentage hit, otherwise <code>false</code>
	 */
	public static final boolean chancePercent(final int percentage) {
		// randomInt(1, 100) has 100 equal outcomes, so 100 or more always returns true and 0 or
		// less never does.
		if(FixedMath.randomInt(1, 100) <= percentage) {
			return true;
		}
		return false;
	}
}
