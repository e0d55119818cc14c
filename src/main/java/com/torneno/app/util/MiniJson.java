package com.torneno.app.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 极简 JSON：解析 / 序列化 + 带默认值的取值工具。零外部依赖。
 *
 * <ul>
 *   <li>整数解析为 {@link Long}，其余数字为 {@link Double}；数组为 {@code List<Object>}；
 *       对象为保持插入顺序的 {@link LinkedHashMap}。</li>
 *   <li>格式错误抛 {@link IllegalArgumentException}（RuntimeException），由调用方捕获。</li>
 *   <li>取值工具：键缺失或类型不符时返回默认值。</li>
 * </ul>
 */
public final class MiniJson {

    private MiniJson() {}

    // ---------------------------------------------------------------- 解析

    /** 解析一个 JSON 对象（顶层必须是对象）。 */
    public static Map<String, Object> parseObject(String text) {
        if (text == null) throw new IllegalArgumentException("JSON 为 null");
        Parser p = new Parser(text);
        p.skipWs();
        if (p.peek() != '{') throw p.error("顶层必须是对象");
        Map<String, Object> m = p.readObject();
        p.skipWs();
        if (p.pos < text.length()) throw p.error("对象之后有多余字符");
        return m;
    }

    private static final class Parser {
        final String s;
        int pos;

        Parser(String s) { this.s = s; }

        IllegalArgumentException error(String msg) {
            return new IllegalArgumentException("JSON 格式错误（位置 " + pos + "）：" + msg);
        }

        char peek() {
            if (pos >= s.length()) throw error("意外结束");
            return s.charAt(pos);
        }

        void skipWs() {
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c != ' ' && c != '\t' && c != '\n' && c != '\r') break;
                pos++;
            }
        }

        void expect(char c) {
            if (peek() != c) throw error("应为 '" + c + "'");
            pos++;
        }

        Object readValue() {
            skipWs();
            char c = peek();
            switch (c) {
                case '{': return readObject();
                case '[': return readArray();
                case '"': return readString();
                case 't': return readWord("true", Boolean.TRUE);
                case 'f': return readWord("false", Boolean.FALSE);
                case 'n': return readWord("null", null);
                default:
                    if (c == '-' || (c >= '0' && c <= '9')) return readNumber();
                    throw error("非法字符 '" + c + "'");
            }
        }

        Map<String, Object> readObject() {
            Map<String, Object> m = new LinkedHashMap<>();
            expect('{');
            skipWs();
            if (peek() == '}') { pos++; return m; }
            while (true) {
                skipWs();
                if (peek() != '"') throw error("键必须是字符串");
                String k = readString();
                skipWs();
                expect(':');
                m.put(k, readValue());
                skipWs();
                char c = peek();
                pos++;
                if (c == '}') return m;
                if (c != ',') throw error("对象中应为 ',' 或 '}'");
            }
        }

        List<Object> readArray() {
            List<Object> l = new ArrayList<>();
            expect('[');
            skipWs();
            if (peek() == ']') { pos++; return l; }
            while (true) {
                l.add(readValue());
                skipWs();
                char c = peek();
                pos++;
                if (c == ']') return l;
                if (c != ',') throw error("数组中应为 ',' 或 ']'");
            }
        }

        String readString() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = peek();
                pos++;
                if (c == '"') return sb.toString();
                if (c < 0x20) throw error("字符串中有未转义的控制字符");
                if (c != '\\') { sb.append(c); continue; }
                char e = peek();
                pos++;
                switch (e) {
                    case '"': sb.append('"'); break;
                    case '\\': sb.append('\\'); break;
                    case '/': sb.append('/'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u': {
                        if (pos + 4 > s.length()) throw error("\\u 转义不完整");
                        int v = 0;
                        for (int i = 0; i < 4; i++) {
                            int d = Character.digit(s.charAt(pos + i), 16);
                            if (d < 0) throw error("\\u 转义含非十六进制字符");
                            v = (v << 4) | d;
                        }
                        pos += 4;
                        sb.append((char) v);
                        break;
                    }
                    default: throw error("未知转义 \\" + e);
                }
            }
        }

        Object readWord(String word, Object value) {
            if (!s.startsWith(word, pos)) throw error("应为 " + word);
            pos += word.length();
            return value;
        }

        Object readNumber() {
            int start = pos;
            if (s.charAt(pos) == '-') pos++;
            boolean decimal = false;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c >= '0' && c <= '9') { pos++; continue; }
                if (c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-') { decimal = true; pos++; continue; }
                break;
            }
            String num = s.substring(start, pos);
            try {
                if (!decimal) {
                    try {
                        return Long.parseLong(num);
                    } catch (NumberFormatException overflow) {
                        // 超出 long 范围的整数按浮点数处理
                    }
                }
                return Double.parseDouble(num);
            } catch (NumberFormatException e) {
                throw error("非法数字 " + num);
            }
        }
    }

    // ---------------------------------------------------------------- 序列化

    /** 序列化：Map / 集合 / 数组 / 字符串 / 布尔 / 数字 / null。 */
    public static String stringify(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof String) {
            quote(sb, (String) v);
        } else if (v instanceof Boolean) {
            sb.append(v.toString());
        } else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            // NaN / 无穷大不是合法 JSON
            sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : Double.toString(d));
        } else if (v instanceof Number) {
            sb.append(((Number) v).longValue());
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object o : (Collection<?>) v) {
                if (!first) sb.append(',');
                first = false;
                write(sb, o);
            }
            sb.append(']');
        } else if (v.getClass().isArray()) {
            sb.append('[');
            int n = Array.getLength(v);
            for (int i = 0; i < n; i++) {
                if (i > 0) sb.append(',');
                write(sb, Array.get(v, i));
            }
            sb.append(']');
        } else {
            quote(sb, v.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    // ---------------------------------------------------------------- 构造

    /** 键值对交替传入，返回可继续 put 的有序 Map。 */
    public static Map<String, Object> obj(Object... kv) {
        if (kv.length % 2 != 0) throw new IllegalArgumentException("键值必须成对");
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    // ---------------------------------------------------------------- 取值（缺失或类型不符 → 默认值）

    public static String str(Map<String, Object> m, String key, String def) {
        Object v = m == null ? null : m.get(key);
        return v instanceof String ? (String) v : def;
    }

    public static boolean bool(Map<String, Object> m, String key, boolean def) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    public static int integer(Map<String, Object> m, String key, int def) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    public static long lng(Map<String, Object> m, String key, long def) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Number ? ((Number) v).longValue() : def;
    }

    public static double dbl(Map<String, Object> m, String key, double def) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : def;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> map(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> list(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof List ? (List<Object>) v : null;
    }

    /** 字符串数组；非数组返回 null，数组中的非字符串元素跳过。 */
    public static String[] strArray(Map<String, Object> m, String key) {
        List<Object> l = list(m, key);
        if (l == null) return null;
        List<String> out = new ArrayList<>();
        for (Object o : l) if (o instanceof String) out.add((String) o);
        return out.toArray(new String[0]);
    }
}
