// Stand-in for the integration library: text templates. A placeholder is ${name.key.key...}: name is a context
// entry, each key a map key or list index below it; a missing value gives empty text. parse throws
// IllegalArgumentException for a placeholder without its closing brace, an empty one, or one whose name the
// context does not hold.
package kd.bos.isc.util.format;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Format {
    private final List<Object> parts;

    private Format(List<Object> parts) {
        this.parts = parts;
    }

    public static Format parse(String template, Map<String, Object> ctx) {
        List<Object> parts = new ArrayList<>();
        int pos = 0;
        while (pos < template.length()) {
            int start = template.indexOf("${", pos);
            if (start < 0) {
                parts.add(template.substring(pos));
                break;
            }
            int end = template.indexOf('}', start);
            if (end < 0) {
                throw new IllegalArgumentException("placeholder not closed at " + start + ": " + template);
            }
            String[] path = template.substring(start + 2, end).trim().split("\\.", -1);
            if (path[0].isEmpty() || !ctx.containsKey(path[0])) {
                throw new IllegalArgumentException("unknown placeholder at " + start + ": " + template);
            }
            parts.add(template.substring(pos, start));
            parts.add(path);
            pos = end + 1;
        }
        return new Format(parts);
    }

    public String translate(Map<String, Object> ctx) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            if (part instanceof String) {
                sb.append(part);
                continue;
            }
            Object value = null;
            String[] path = (String[]) part;
            for (int i = 0; i < path.length; i++) {
                value = i == 0 ? ctx.get(path[0]) : child(value, path[i]);
            }
            sb.append(value == null ? "" : value);
        }
        return sb.toString();
    }

    private static Object child(Object value, String key) {
        if (value instanceof Map) {
            return ((Map<?, ?>) value).get(key);
        }
        if (value instanceof List && key.matches("\\d+")) {
            List<?> list = (List<?>) value;
            int index = Integer.parseInt(key);
            return index < list.size() ? list.get(index) : null;
        }
        return null;
    }
}
