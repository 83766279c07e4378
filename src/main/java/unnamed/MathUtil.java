/*
 * Integer helpers: absolute value, bounded random draws, halving and doubling by shifts, degree
 * conversion and point distance in FixedMath form, a segment crossing test with rounded integer
 * results, and an inclusive point-in-rectangle test. The random draw keeps its last value in
 * shared static state.
 */
package unnamed;

import java.util.Random;

public final class MathUtil
{
    private static Random random = new Random();
    private static int lastRandom;
    
    public static int abs(int n)
    {
        return n >= 0 ? n : -n;
    }
    
    public static int randomBetween(int a, int b)
    {
        do
        {
            // The remainder of nextInt() by b + 1 keeps the sign of nextInt, so it ranges from -b
            // to b; draws below a are redrawn, leaving a result in a..b. For a = 2 and b = 5, only
            // remainders 2 to 5 are accepted.
            lastRandom = random.nextInt() % (b + 1);
        }
        while (lastRandom < a);
        
        return lastRandom;
    }
    
    public static int halve(int n)
    {
        // The arithmetic shift rounds toward negative infinity: halve(3) is 1, halve(-3) is -2.
        return n >> 1;
    }
    
    public static int doubleValue(int n)
    {
        return n << 1;
    }
    
    public static int toRadians(int degree)
    {
        int result;
        // The degree count goes into FixedMath form, is multiplied by the fixed constant 12868 and
        // divided by 180 there, so the result stays a FixedMath value, not a plain int.
        result = FixedMath.multiply(FixedMath.fromInt(degree), 12868);
        result = FixedMath.divide(result, FixedMath.fromInt(180));
        
        return result;
    }
    
    public static int[] intersectLines(int line1[], int line2[])
    {
        // Each array holds x1, y1, x2, y2 of a segment.
        int a1x = line1[0],
            a1y = line1[1],
            a2x = line1[2],
            a2y = line1[3];
        
        int b1x = line2[0],
            b1y = line2[1],
            b2x = line2[2],
            b2y = line2[3];
        
        int result[] = new int[2];
        
        int a,b,c,d,e,p,q,r,den,x,y,offset;
        
        // a*x + b*y + c is zero on line1, and d and e evaluate it at line2's ends. For line1
        // (0,0)-(10,0), a = 0, b = -10, c = 0, so (5,3) gives -30 and (5,-3) gives 30: opposite
        // signs, so the segments may cross.
        a = a2y - a1y;
        b = a1x - a2x;
        c = a2x * a1y - a1x * a2y;
        d = a * b1x + b * b1y + c; // distancia b1x b1y
        e = a * b2x + b * b2y + c; // distancia b2x b2y
        
        // Both ends strictly on one side means no crossing; a zero means an end touches the line,
        // which still counts.
        if (d != 0 && e != 0 && sameSign(d, e))
        {
            return null;
        }
        
        p = b2y - b1y;
        q = b1x - b2x;
        r = b2x * b1y - b1x * b2y;
        d = p * a1x + q * a1y + r; // distancia a1x a1y
        e = p * a2x + q * a2y + r; // distancia a2x a2y
        
        if (d != 0 && e != 0 && sameSign(d, e))
        {
            return null;
        }
        
        // A zero denominator means the lines are parallel; after passing both side tests, line1's
        // first point is returned.
        if ((den = a * q - p * b) == 0)
        {
            result[0] = a1x;
            result[1] = a1y;
            
            return result;
        }
        
        // half the denominator, used to round the division to nearest
        offset = den < 0 ? -den / 2 : den / 2;
        
        // The half-denominator offset goes in the numerator's direction, so the truncating
        // division rounds: 7 over 2 gives (7 + 1) / 2 = 4, where plain division gives 3.
        if ((d = b * r - q * c) < 0)
            x = (d - offset) / den;
        else
            x = (d + offset) / den;
        
        if ((e = p * c - a * r) < 0)
            y = (e - offset) / den;
        else
            y = (e + offset) / den;
        
        result[0] = x;
        result[1] = y;
        
        return result;
    }
    
    private static boolean sameSign(int a, int b)
    {
        // Compared by sign, not by product: the product overflows for large coordinates.
        return a == 0 || b == 0 || (a < 0) == (b < 0);
    }
    
    /**
     * Takes x, y arrays: for (0,0) and (3,4) the differences 3 and 4 are squared and summed to 25,
     * then square-rooted and turned back to an int.
     */
    public static int distance(int a[], int b[])
    {
        int x1, y1;
        
        x1 = FixedMath.fromInt(MathUtil.abs(a[0] - b[0]));
        y1 = FixedMath.fromInt(MathUtil.abs(a[1] - b[1]));
        
        return FixedMath.toInt(FixedMath.sqrt(FixedMath.add(FixedMath.pow(x1, FixedMath.fromInt(2)), FixedMath.pow(y1, FixedMath.fromInt(2)))));
    }
    
    /**
     * rect is x, y, width, height, and both edges count: x = rect[0] + rect[2] is inside.
     */
    public static boolean contains(int pos[], int rect[])
    {
        if (pos[0] >= rect[0] && pos[0] <= (rect[0] + rect[2]))
        {
            if (pos[1] >= rect[1] && pos[1] <= (rect[1] + rect[3]))
            {
                return true;
            }
        }
        
        return false;
    }
}
