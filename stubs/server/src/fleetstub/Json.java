// Stand-in for the app's back end: the JSON text the stand-in server writes and reads (no library,
// so the server starts with the JDK alone). Maps, lists, Strings and Integers only.
package fleetstub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {
    private final String text;
    private int pos;

    private Json(String text) {
        this.text = text;
    }

    /** A Map as an object, a List as an array, a Number as a number, anything else as a string. */
    public static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(value, sb);
        return sb.toString();
    }

    private static void write(Object value, StringBuilder sb) {
        if (value instanceof Map) {
            sb.append('{');

            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ",");
                write(String.valueOf(entry.getKey()), sb);
                sb.append(':');
                write(entry.getValue(), sb);
            }

            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');

            for (Object item : (List<?>) value) {
                sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",");
                write(item, sb);
            }

            sb.append(']');
        } else if (value instanceof Number) {
            sb.append(value);
        } else {
            sb.append('"');

            for (char c : String.valueOf(value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }

            sb.append('"');
        }
    }

    /** Objects become LinkedHashMaps, arrays ArrayLists, numbers Integers, true/false/null Strings. */
    public static Object parse(String text) {
        Json json = new Json(text);
        Object value = json.value();
        json.skipSpace();

        if (json.pos != text.length()) {
            throw new IllegalArgumentException("trailing text at " + json.pos);
        }

        return value;
    }

    private Object value() {
        skipSpace();
        char c = text.charAt(pos);

        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            pos++;
            skipSpace();

            if (text.charAt(pos) == '}') {
                pos++;
                return map;
            }

            do {
                skipSpace();
                String key = string();
                skipSpace();
                expect(':');
                map.put(key, value());
                skipSpace();
            } while (text.charAt(pos++) == ',');

            if (text.charAt(pos - 1) != '}') {
                throw new IllegalArgumentException("expected } at " + (pos - 1));
            }

            return map;
        } else if (c == '[') {
            List<Object> list = new ArrayList<>();
            pos++;
            skipSpace();

            if (text.charAt(pos) == ']') {
                pos++;
                return list;
            }

            do {
                list.add(value());
                skipSpace();
            } while (text.charAt(pos++) == ',');

            if (text.charAt(pos - 1) != ']') {
                throw new IllegalArgumentException("expected ] at " + (pos - 1));
            }

            return list;
        } else if (c == '"') {
            return string();
        } else {
            int start = pos;

            while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) == -1) {
                pos++;
            }

            String literal = text.substring(start, pos);
            // Any bare word up to a delimiter is accepted and kept as a String. So 1.5, 1e3 and
            // true come back as text, and even an unquoted abc is accepted as text, where a
            // standard JSON parser gives a number or boolean or rejects the input. A digit run
            // beyond the int range makes Integer.valueOf throw NumberFormatException instead of
            // giving a larger number.
            return literal.matches("-?[0-9]+") ? (Object) Integer.valueOf(literal) : literal;
        }
    }

    private String string() {
        expect('"');
        StringBuilder sb = new StringBuilder();

        for (char c = text.charAt(pos++); c != '"'; c = text.charAt(pos++)) {
            if (c == '\\') {
                c = text.charAt(pos++);

                switch (c) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
                    default: sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    private void expect(char c) {
        if (text.charAt(pos++) != c) {
            throw new IllegalArgumentException("expected " + c + " at " + (pos - 1));
        }
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }
}
