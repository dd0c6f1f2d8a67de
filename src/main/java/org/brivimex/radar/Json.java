/*
 * Turns maps, lists, strings and other values into JSON text, either compact or indented two
 * spaces per level, and pulls single string fields back out of JSON text with a regex instead of a
 * parser. write and pretty share one recursive writer that differs only in whether an indent
 * string is passed, and summary and message both decode through field.
 */
package org.brivimex.radar;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Json {
    private static final Pattern ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");

    static String write(Object v) { StringBuilder sb = new StringBuilder(); write(sb, v, null); return sb.toString(); }
    static String pretty(Object v) { StringBuilder sb = new StringBuilder(); write(sb, v, ""); return sb.toString(); }
    static String summary(String body) { String s = field(body, "summary"); return s == null ? "" : s; }
    /**
     * Without a message field this falls back to the body cut to 200 characters, so a
     * 250-character body gives its first 200.
     */
    static String message(String body) { String s = field(body, "message"); return s != null ? s : body.length() > 200 ? body.substring(0, 200) : body; }

    private static void write(StringBuilder sb, Object v, String indent) {
        if (v instanceof String s) { quote(sb, s); return; }
        // Other values go out through toString, so numbers and booleans stay bare and null prints
        // as null.
        if (!(v instanceof Map<?, ?> || v instanceof List<?>)) { sb.append(v); return; }
        boolean map = v instanceof Map<?, ?>;
        Collection<?> items = map ? ((Map<?, ?>) v).entrySet() : (List<?>) v;
        String inner = indent == null ? null : indent + "  ", nl = indent == null ? "" : "\n" + inner, sep = "";
        sb.append(map ? '{' : '[');
        for (Object item : items) {
            sb.append(sep).append(nl); sep = ",";
            if (map) { Map.Entry<?, ?> e = (Map.Entry<?, ?>) item; quote(sb, String.valueOf(e.getKey())); sb.append(inner == null ? ":" : ": "); item = e.getValue(); }
            write(sb, item, inner);
        }
        // Empty collections close on the same line, so pretty still gives {} or [].
        sb.append(indent == null || items.isEmpty() ? "" : "\n" + indent).append(map ? '}' : ']');
    }
    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (char c : s.toCharArray()) if (c == '"' || c == '\\') sb.append('\\').append(c); else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c)); else sb.append(c);
        sb.append('"');
    }
    private static String field(String body, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\u[0-9a-fA-F]{4}|\\\\[^u])*)\"").matcher(body);
        return m.find() ? ESCAPE.matcher(m.group(1)).replaceAll(r -> { String e = r.group(1); int i = "btnfr".indexOf(e); return Matcher.quoteReplacement(e.length() > 1 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16)) : i >= 0 ? "\b\t\n\f\r".substring(i, i + 1) : e); }) : null;
    }
}
