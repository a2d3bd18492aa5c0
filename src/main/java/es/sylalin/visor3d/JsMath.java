package es.sylalin.visor3d;

/**
 * JavaScript number-coercion helpers: parseInt, parseFloat, Number() and a few
 * Math functions with JS semantics.
 */
final class JsMath {

    private JsMath() {}

    /**
     * JS whitespace characters (WhiteSpace + LineTerminator of the `StrWhiteSpace` grammar).
     * Unlike {@link Character#isWhitespace}, this includes the no-break spaces
     * (U+00A0 and U+FEFF) and excludes U+001C-U+001F.
     */
    static boolean isJsSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\u000B' || c == '\f'
               || c == '\u00A0' || c == 0xFEFF || c == '\u1680' || (c >= 0x2000 && c <= 0x200A)
               || c == 0x2028 || c == 0x2029 || c == 0x202F || c == 0x205F || c == 0x3000;
    }

    private static int skipSpace(String s, int i) {
        while (i < s.length() && isJsSpace(s.charAt(i))) i++;
        return i;
    }

    /**
     * JS `parseInt(s, radix)`: skips leading JS whitespace, an optional sign and an `0x`
     * prefix when radix is 16, then reads digits until the first invalid one and returns
     * `NaN` when there is none. Characters beyond U+007F never count as digits.
     */
    static double parseInt(String s, int radix) {
        if (s == null) return Double.NaN;
        int i = skipSpace(s, 0);
        boolean negative = false;
        if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
            negative = s.charAt(i) == '-';
            i++;
        }
        if (radix == 16 && i + 1 < s.length() && s.charAt(i) == '0' && (s.charAt(i + 1) == 'x' || s.charAt(i + 1) == 'X')) i += 2;
        double v = 0;
        int digits = 0;
        while (i < s.length()) {
            int d = Character.digit(s.charAt(i), radix);
            if (d < 0 || s.charAt(i) > 127) break;
            v = v * radix + d;
            digits++;
            i++;
        }
        if (digits == 0) return Double.NaN;
        return negative ? -v : v;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * JS `parseFloat(s)`: skips leading JS whitespace and parses the longest decimal
     * prefix — optionally signed integer and fraction digits (so `.5` and `5.` parse) and
     * an optional exponent, or `Infinity` — returning `NaN` when there is none.
     */
    static double parseFloat(String s) {
        if (s == null) return Double.NaN;
        int i = skipSpace(s, 0);
        boolean signed = i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-');
        int j = signed ? i + 1 : i;
        if (s.startsWith("Infinity", j)) return s.charAt(i) == '-' ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
        int digits = 0;
        while (j < s.length() && isDigit(s.charAt(j))) {
            j++;
            digits++;
        }
        if (j < s.length() && s.charAt(j) == '.') {
            j++;
            while (j < s.length() && isDigit(s.charAt(j))) {
                j++;
                digits++;
            }
        }
        if (digits == 0) return Double.NaN;
        if (j + 1 < s.length() && (s.charAt(j) == 'e' || s.charAt(j) == 'E')) {
            int k = s.charAt(j + 1) == '+' || s.charAt(j + 1) == '-' ? j + 2 : j + 1;
            int exponentDigits = 0;
            while (k < s.length() && isDigit(s.charAt(k))) {
                k++;
                exponentDigits++;
            }
            if (exponentDigits > 0) j = k;
        }
        String prefix = s.substring(i, j);
        if (prefix.endsWith(".")) prefix += "0";
        if (prefix.startsWith(".") || prefix.startsWith("+.") || prefix.startsWith("-.")) prefix = prefix.replaceFirst("\\.", "0.");
        return Double.parseDouble(prefix);
    }

    /**
     * JS `Number(s)`: JS-trimmed `StrWhiteSpace`, decimal (leading and trailing dots,
     * exponents), hex, and `Infinity`. Leading plus signs are accepted, and everything
     * else JS would reject coerces to `NaN`; an empty string gives 0.
     */
    static double number(String s) {
        if (s == null) return Double.NaN;
        int lo = 0, hi = s.length();
        while (lo < hi && isJsSpace(s.charAt(lo))) lo++;
        while (hi > lo && isJsSpace(s.charAt(hi - 1))) hi--;
        String v = s.substring(lo, hi);
        if (v.isEmpty()) return 0;
        if (v.equals("Infinity") || v.equals("+Infinity")) return Double.POSITIVE_INFINITY;
        if (v.equals("-Infinity")) return Double.NEGATIVE_INFINITY;
        if (v.length() > 2 && v.charAt(0) == '0' && (v.charAt(1) == 'x' || v.charAt(1) == 'X')) {
            try {
                if (!v.substring(2).matches("[0-9a-fA-F]+")) return Double.NaN;
                return new java.math.BigInteger(v.substring(2), 16).doubleValue();
            } catch (NumberFormatException e) {
                return Double.NaN;
            }
        }
        // JS decimal grammar: at least one digit around an optional dot.
        if (!v.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")) return Double.NaN;
        return parseFloat(v); // same numeric grammar, so the prefix parse takes the whole string
    }

    /**
     * JS Math.round() for finite values (ties toward +∞); NaN and infinities pass through.
     */
    static double round(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) return v; // (-0.5..0)+0.5 is +0, a -0 input loses its sign
        if (Math.abs(v) >= 0x1p52) return v; // already an integer; Math.round would clamp to the long range
        return Math.round(v);
    }

    /**
     * Hypotenuse scaled by the larger magnitude, summing the normalized squares
     * with Kahan compensation.
     */
    static double hypot(double a, double b) {
        double ha = Math.abs(a), hb = Math.abs(b);
        if (Double.isInfinite(ha) || Double.isInfinite(hb)) return Double.POSITIVE_INFINITY;
        if (Double.isNaN(ha) || Double.isNaN(hb)) return Double.NaN;
        double m = Math.max(ha, hb);
        if (m == 0) return 0;
        double sum = 0, compensation = 0;
        double na = ha / m;
        double summand = na * na - compensation;
        double preliminary = sum + summand;
        compensation = preliminary - sum - summand;
        sum = preliminary;
        double nb = hb / m;
        return Math.sqrt(sum + (nb * nb - compensation)) * m;
    }

    static double cos(double x) {
        return StrictMath.cos(x);
    }

    static double sin(double x) {
        return StrictMath.sin(x);
    }

    static double asin(double x) {
        return StrictMath.asin(x);
    }

    /**
     * true when both arguments are NaN or numerically equal (+0 and -0 count as equal).
     */
    static boolean sameOrBothUndef(double a, double b) {
        return (Double.isNaN(a) && Double.isNaN(b)) || a == b;
    }
}
