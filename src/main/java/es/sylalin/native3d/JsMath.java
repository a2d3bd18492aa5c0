/*
 * Reproduces JavaScript number coercions and Math builtins on Java doubles. parseInt and
 * parseFloat read a leading numeric prefix after skipping JS whitespace, while number accepts only
 * a whole trimmed literal and hands the checked text to parseFloat. round, hypot and
 * sameOrBothUndef give JS-style results for NaN, infinities and zero. The trigonometric wrappers
 * delegate to StrictMath, whose results are reproducible across platforms. All members are static
 * and keep no state.
 */
package es.sylalin.native3d;

/**
 * Replicación de los builtins ECMAScript y operadores de coerción:
 * parseInt/parseFloat/Number()/+s, round, hypot y las transcendentes.
 *
 * Las transcendentes delegan en {@code StrictMath}.
 */
final class JsMath {
    private JsMath() {}

    // --- parseInt / parseFloat ---

    /** True for the whitespace JS skips (StrWhiteSpace = WhiteSpace+LineTerm). */
    static boolean isJsSpace(char c) {
        // Covers tab, vertical tab, form feed, no-break space, byte order mark, line and paragraph
        // separators and the Unicode space separators; any other char ends the skip.
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == 0x0B || c == 0x0C
                || c == 0xA0 || c == 0xFEFF || c == 0x1680 || (c >= 0x2000 && c <= 0x200A)
                || c == 0x2028 || c == 0x2029 || c == 0x202F || c == 0x205F || c == 0x3000;
    }

    private static int skipSpace(String byteString, int position) {
        // Returns the first non-space index, or the length when the rest is all whitespace.
        while (position < byteString.length() && isJsSpace(byteString.charAt(position))) {
            position++;
        }
        return position;
    }

    /** parseInt(byteString, radix): skips a 0x prefix for radix 16, JS semantics. */
    static double parseInt(String byteString, int radix) {
        if (byteString == null) {
            return Double.NaN;
        }
        int position = skipSpace(byteString, 0);
        boolean negative = false;
        // The sign is consumed before the hex prefix, so "-0x1A" with radix 16 gives -26.
        if (position < byteString.length() && (byteString.charAt(position) == '+' || byteString.charAt(position) == '-')) {
            negative = byteString.charAt(position) == '-';
            position++;
        }
        int effectiveRadix = radix;
        // The prefix is skipped only for radix 16; with radix 10, "0x1A" stops at 'x' and gives 0.
        if (effectiveRadix == 16 && position + 1 < byteString.length() && byteString.charAt(position) == '0'
                && (byteString.charAt(position + 1) == 'x' || byteString.charAt(position + 1) == 'X')) {
            position += 2;
        }
        double value = 0;
        int digits = 0;
        while (position < byteString.length()) {
            int digit = Character.digit(byteString.charAt(position), effectiveRadix);
            // Character.digit also accepts non-ASCII digits such as full-width ones, and the 0x7F
            // test rejects them. For example, "12a" in radix 10 gives 12.
            if (digit < 0 || byteString.charAt(position) > 0x7F) {
                break;
            }
            // Accumulating in a double avoids long overflow; very long inputs lose precision
            // instead of wrapping.
            value = value * effectiveRadix + digit;
            digits++;
            position++;
        }
        // Inputs such as "", "-" or a bare "0x" with radix 16 read no digits and give NaN.
        if (digits == 0) {
            return Double.NaN;
        }
        return negative ? -value : value;
    }

    /** parseFloat(byteString): decimal prefix per the StrDecimalLiteral grammar. */
    static double parseFloat(String byteString) {
        if (byteString == null) {
            return Double.NaN;
        }
        int position = skipSpace(byteString, 0);
        int start = position;
        if (position < byteString.length() && (byteString.charAt(position) == '+' || byteString.charAt(position) == '-')) {
            position++;
        }
        // start still points at the sign, so "-Infinity" gives negative infinity and "+Infinity"
        // or "Infinity" positive.
        if (byteString.startsWith("Infinity", position)) {
            return byteString.charAt(start) == '-' ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
        }
        // This also counts fraction digits, so "." alone gives NaN while ".5" is accepted.
        int integerDigits = 0;
        while (position < byteString.length() && isDigit(byteString.charAt(position))) {
            position++;
            integerDigits++;
        }
        if (position < byteString.length() && byteString.charAt(position) == '.') {
            position++;
            while (position < byteString.length() && isDigit(byteString.charAt(position))) {
                position++;
                integerDigits++;
            }
        }
        if (integerDigits == 0) {
            return Double.NaN;
        }
        // The exponent is taken only when at least one digit follows, so "1e" and "1e+" both parse
        // as 1.
        if (position < byteString.length() && (byteString.charAt(position) == 'e' || byteString.charAt(position) == 'E')) {
            int exponentPosition = position + 1;
            if (exponentPosition < byteString.length() && (byteString.charAt(exponentPosition) == '+' || byteString.charAt(exponentPosition) == '-')) {
                exponentPosition++;
            }
            int exponentDigits = 0;
            while (exponentPosition < byteString.length() && isDigit(byteString.charAt(exponentPosition))) {
                exponentPosition++;
                exponentDigits++;
            }
            if (exponentDigits > 0) {
                position = exponentPosition;
            }
        }
        // Only the scanned prefix is parsed, so trailing text such as "3.5px" or a suffix like
        // "2d" never reaches Double.parseDouble.
        String prefix = byteString.substring(start, position);
        // A bare dot is padded, e.g. "5." becomes "5.0" and "-.5" becomes "-0.5".
        prefix = prefix.endsWith(".") ? prefix + "0" : prefix;
        prefix = prefix.startsWith(".") || prefix.startsWith("+.") || prefix.startsWith("-.")
                ? prefix.replaceFirst("\\.", "0.") : prefix;
        return Double.parseDouble(prefix);
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    // --- Number(byteString) and +byteString (the same StringNumericLiteral grammar) ---

    /** ToNumber(byteString): full numeric literal (not a prefix), trimmed per JS
     *  whitespace, empty = 0, any junk / extra tokens = NaN. No locale/no radix
     *  prefixes beyond 0x. */
    static double number(String byteString) {
        if (byteString == null) {
            return Double.NaN;
        }
        String text = byteString;
        int position = 0;
        int end = text.length();
        while (position < end && isJsSpace(text.charAt(position))) {
            position++;
        }
        while (end > position && isJsSpace(text.charAt(end - 1))) {
            end--;
        }
        text = text.substring(position, end);
        // Empty or all-whitespace input is 0, as in JS.
        if (text.isEmpty()) {
            return 0;
        }
        if (text.equals("Infinity") || text.equals("+Infinity")) {
            return Double.POSITIVE_INFINITY;
        }
        if (text.equals("-Infinity")) {
            return Double.NEGATIVE_INFINITY;
        }
        // A hex digit must follow the prefix. BigInteger takes any length, and a bad later char
        // such as in "0x1g" throws and gives NaN. A signed "-0x1" fails the regex below and gives
        // NaN.
        if (text.length() > 2 && text.charAt(0) == '0' && (text.charAt(1) == 'x' || text.charAt(1) == 'X')
                && Character.digit(text.charAt(2), 16) >= 0) {
            try {
                return new java.math.BigInteger(text.substring(2), 16).doubleValue();
            } catch (NumberFormatException exception) {
                return Double.NaN;
            }
        }
        // StrDecimalLiteral whole-string (no spaces inside)
        if (!text.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")) {
            return Double.NaN;
        }
        // The regex has already matched the whole text, so parseFloat consumes all of it: "1e5"
        // gives 100000, while "1e" or "1 2" have already returned NaN.
        return parseFloat(text);
    }

    // --- the operations ---

    /** Rounds finite values with Math.round; NaN, Infinity and values of 2^52 or more (already whole) pass through. */
    static double round(double x) {
        // Doubles of magnitude 2^52 or more have no fractional part. Below that, Math.round rounds
        // halves toward +Infinity, e.g. 2.5 gives 3 and -2.5 gives -2.
        if (Double.isNaN(x) || Double.isInfinite(x) || Math.abs(x) >= 0x1p52) {
            return x;
        }
        return Math.round(x); // returns a long, widened to double
    }

    /** Math.hypot with the JS special cases: any infinity gives +Infinity, else NaN
     *  propagates; computed scaled by the larger magnitude. */
    static double hypot(double x, double y) {
        double absX = Math.abs(x);
        double absY = Math.abs(y);
        // Infinity is checked before NaN, so hypot(Infinity, NaN) is +Infinity.
        if (Double.isInfinite(absX) || Double.isInfinite(absY)) {
            return Double.POSITIVE_INFINITY;
        }
        if (Double.isNaN(absX) || Double.isNaN(absY)) {
            return Double.NaN;
        }
        double larger = Math.max(absX, absY);
        if (larger == 0) {
            return 0;
        }
        // Dividing by the larger magnitude keeps the squared sum at most 2, which avoids overflow:
        // hypot(3e200, 4e200) gives 4e200 * sqrt(0.5625 + 1) = 5e200.
        double ratioX = absX / larger;
        double ratioY = absY / larger;
        return larger * Math.sqrt(ratioX * ratioX + ratioY * ratioY);
    }

    // --- transcendentals via StrictMath ---

    static double cos(double x) {
        return StrictMath.cos(x);
    }

    static double sin(double x) {
        return StrictMath.sin(x);
    }

    static double asin(double x) {
        return StrictMath.asin(x);
    }

    /** Identical values or both NaN. */
    static boolean sameOrBothUndef(double a, double b) {
        // a == b alone is false for NaN, hence the separate NaN test. 0.0 and -0.0 compare as the
        // same.
        return (Double.isNaN(a) && Double.isNaN(b)) || a == b;
    }
}
