package n4;

import java.io.IOException;
import java.util.List;

/**
 * Static facade with no state. Every method hands its arguments unchanged to the same-named method
 * of q_2, s_2, p_2, o_2, h_2 or i_2 and returns its result. Null, empty and range handling are
 * therefore decided by those targets, not here.
 */
public final class g_2 extends s_2 {
    public static String A0(String $this$substringAfter, char delimiter, String missingDelimiterValue, int i, Object obj) {
        // The trailing int and Object arguments are passed through as given. Keep the argument
        // order identical to the target's signature.
        return q_2.A0($this$substringAfter, delimiter, missingDelimiterValue, i, obj);
    }

    public static String B0(String $this$substringAfter, String delimiter, String missingDelimiterValue, int i, Object obj) {
        return q_2.B0($this$substringAfter, delimiter, missingDelimiterValue, i, obj);
    }

    public static boolean D(CharSequence charSequence, char c, boolean flag, int i, Object obj) {
        return q_2.D(charSequence, c, flag, i, obj);
    }

    public static String D0(String $this$substringBefore, char delimiter, String missingDelimiterValue, int i, Object obj) {
        return q_2.D0($this$substringBefore, delimiter, missingDelimiterValue, i, obj);
    }

    public static boolean E(CharSequence charSequence, CharSequence charSequence2, boolean flag, int i, Object obj) {
        return q_2.E(charSequence, charSequence2, flag, i, obj);
    }

    public static CharSequence E0(CharSequence charSequence) {
        return q_2.E0(charSequence);
    }

    /**
     * Forwards to the superclass s_2 by name. Unlike the others, this call does not cross into an
     * unrelated class.
     */
    public static String F0(String $this$dropLast, int n) {
        return s_2.F0($this$dropLast, n);
    }

    public static boolean H(CharSequence charSequence, char c, boolean flag, int i, Object obj) {
        return q_2.H(charSequence, c, flag, i, obj);
    }

    public static int Q(CharSequence charSequence, char c, int startIndex, boolean flag, int i, Object obj) {
        return q_2.Q(charSequence, c, startIndex, flag, i, obj);
    }

    public static int R(CharSequence charSequence, String str, int startIndex, boolean flag, int i, Object obj) {
        return q_2.R(charSequence, str, startIndex, flag, i, obj);
    }

    public static int V(CharSequence charSequence, char c, int startIndex, boolean flag, int i, Object obj) {
        return q_2.V(charSequence, c, startIndex, flag, i, obj);
    }

    public static int W(CharSequence charSequence, String str, int startIndex, boolean flag, int i, Object obj) {
        return q_2.W(charSequence, str, startIndex, flag, i, obj);
    }

    /**
     * Declares IOException because writing to an Appendable can throw it. Callers must handle it
     * even for in-memory builders.
     */
    public static void a(Appendable $this$appendElement, Object obj, e4.l_2 transform) throws IOException {
        h_2.a($this$appendElement, obj, transform);
    }

    public static String e(String string, String str, int i, Object obj) {
        return i_2.e(string, str, i, obj);
    }

    /**
     * The return type is boxed, so callers must check for null before unboxing.
     */
    public static Integer f(String $this$toIntOrNull) {
        return o_2.f($this$toIntOrNull);
    }

    public static String f0(String $this$removeSuffix, CharSequence suffix) {
        return q_2.f0($this$removeSuffix, suffix);
    }

    public static String g0(String $this$removePrefix, CharSequence prefix) {
        return q_2.g0($this$removePrefix, prefix);
    }

    /**
     * Boxed Long: check for null before unboxing.
     */
    public static Long h(String $this$toLongOrNull) {
        return o_2.h($this$toLongOrNull);
    }

    public static String j(char[] $this$concatToString) {
        return p_2.j($this$concatToString);
    }

    public static String k(char[] $this$concatToString, int start, int end) {
        return p_2.k($this$concatToString, start, end);
    }

    public static List k0(CharSequence charSequence, char[] chars, boolean flag, int n, int i, Object obj) {
        return q_2.k0(charSequence, chars, flag, n, i, obj);
    }

    /**
     * Takes ignoreCase directly. m is the variant that also carries the int and Object
     * pass-through pair.
     */
    public static boolean l(String str, String prefix, boolean ignoreCase) {
        return p_2.l(str, prefix, ignoreCase);
    }

    public static boolean m(String str, String prefix, boolean flag, int i, Object obj) {
        return p_2.m(str, prefix, flag, i, obj);
    }

    public static boolean n(String str, String suffix, boolean ignoreCase) {
        return p_2.n(str, suffix, ignoreCase);
    }

    public static boolean o(CharSequence $this$isNullOrBlank) {
        return p_2.o($this$isNullOrBlank);
    }

    public static boolean p0(CharSequence charSequence, char c, boolean flag, int i, Object obj) {
        return q_2.p0(charSequence, c, flag, i, obj);
    }

    public static boolean q(String str, int thisOffset, String other, int otherOffset, int length, boolean flag, int i, Object obj) {
        return p_2.q(str, thisOffset, other, otherOffset, length, flag, i, obj);
    }

    public static String r(CharSequence charSequence, int length) {
        return p_2.r(charSequence, length);
    }

    public static String u(String str, char oldChar, char newChar, boolean flag, int i, Object obj) {
        return p_2.u(str, oldChar, newChar, flag, i, obj);
    }

    public static String u0(String $this$substringAfterLast, char delimiter, String missingDelimiterValue, int i, Object obj) {
        return q_2.u0($this$substringAfterLast, delimiter, missingDelimiterValue, i, obj);
    }

    public static String v(String str, String oldValue, String newValue, boolean flag, int i, Object obj) {
        return p_2.v(str, oldValue, newValue, flag, i, obj);
    }

    public static String v0(String str, String oldValue, String replacement, int i, Object obj) {
        return q_2.v0(str, oldValue, replacement, i, obj);
    }

    public static boolean w(String str, String prefix, int startIndex, boolean ignoreCase) {
        return p_2.w(str, prefix, startIndex, ignoreCase);
    }

    public static String w0(String $this$substringAfter, char delimiter, String missingDelimiterValue) {
        return q_2.w0($this$substringAfter, delimiter, missingDelimiterValue);
    }

    public static boolean x(String str, String other, boolean flag) {
        return p_2.x(str, other, flag);
    }

    public static String x0(String $this$substringBeforeLast, char delimiter, String missingDelimiterValue, int i, Object obj) {
        return q_2.x0($this$substringBeforeLast, delimiter, missingDelimiterValue, i, obj);
    }

    public static boolean y(String str, String prefix, int startIndex, boolean flag, int i, Object obj) {
        return p_2.y(str, prefix, startIndex, flag, i, obj);
    }

    public static boolean z(String str, String other, boolean flag, int i, Object obj) {
        return p_2.z(str, other, flag, i, obj);
    }
}
