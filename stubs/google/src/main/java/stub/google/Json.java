/*
 * Part of the stand-in Google server (see GoogleStub): a small JSON reader and writer for the bodies the Google API
 * clients send and read (objects, arrays, strings, numbers, booleans, null).
 */
package stub.google;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String text;
    private int pos;

    private Json(String text) {
        this.text = text;
    }

    static Object parse(String text) {
        Json json = new Json(text);
        Object value = json.value();
        json.space();
        if (json.pos != text.length()) throw new IllegalArgumentException("Trailing characters at " + json.pos);
        return value;
    }

    private void space() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private char next() {
        space();
        if (pos >= text.length()) throw new IllegalArgumentException("Unexpected end of JSON");
        return text.charAt(pos);
    }

    private void expect(char c) {
        if (next() != c) throw new IllegalArgumentException("Expected '" + c + "' at " + pos);
        pos++;
    }

    private Object value() {
        char c = next();
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            pos++;
            if (next() == '}') { pos++; return map; }
            do {
                String key = string();
                expect(':');
                map.put(key, value());
            } while (comma());
            expect('}');
            return map;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            pos++;
            if (next() == ']') { pos++; return list; }
            do list.add(value()); while (comma());
            expect(']');
            return list;
        }
        if (c == '"') return string();
        for (String word : new String[] {"true", "false", "null"}) {
            if (text.startsWith(word, pos)) {
                pos += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = pos;
        while (pos < text.length() && "+-.eE0123456789".indexOf(text.charAt(pos)) >= 0) pos++;
        if (start == pos) throw new IllegalArgumentException("Unexpected '" + c + "' at " + pos);
        return Double.valueOf(text.substring(start, pos));
    }

    private boolean comma() {
        if (next() != ',') return false;
        pos++;
        return true;
    }

    private String string() {
        expect('"');
        StringBuilder s = new StringBuilder();
        for (char c; (c = text.charAt(pos++)) != '"';) {
            if (c == '\\') {
                c = text.charAt(pos++);
                switch (c) {
                case 'n': s.append('\n'); break;
                case 't': s.append('\t'); break;
                case 'r': s.append('\r'); break;
                case 'b': s.append('\b'); break;
                case 'f': s.append('\f'); break;
                case 'u': s.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
                default: s.append(c);
                }
            } else {
                s.append(c);
            }
        }
        return s.toString();
    }

    static String write(Object value) {
        StringBuilder s = new StringBuilder();
        write(value, s);
        return s.toString();
    }

    private static void write(Object value, StringBuilder s) {
        if (value instanceof Map) {
            s.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                s.append(sep);
                write(String.valueOf(e.getKey()), s);
                s.append(':');
                write(e.getValue(), s);
                sep = ",";
            }
            s.append('}');
        } else if (value instanceof List) {
            s.append('[');
            String sep = "";
            for (Object item : (List<?>) value) {
                s.append(sep);
                write(item, s);
                sep = ",";
            }
            s.append(']');
        } else if (value instanceof String) {
            s.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') s.append('\\').append(c);
                else if (c < 0x20) s.append(String.format("\\u%04x", (int) c));
                else s.append(c);
            }
            s.append('"');
        } else {
            s.append(value);
        }
    }
}
