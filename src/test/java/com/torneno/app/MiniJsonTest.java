package com.torneno.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.torneno.app.util.MiniJson;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MiniJsonTest {

    @Test
    public void escapesAndNonAsciiRoundTrip() {
        String tricky = "引号\" 反斜杠\\ 换行\n 制表\t 控制\u0001 表情\uD83D\uDE00";
        String json = MiniJson.stringify(MiniJson.obj("s", tricky));
        assertEquals("{\"s\":\"引号\\\" 反斜杠\\\\ 换行\\n 制表\\t 控制\\u0001 表情\uD83D\uDE00\"}", json);
        assertEquals(tricky, MiniJson.str(MiniJson.parseObject(json), "s", null));
        assertEquals("é/€", MiniJson.str(MiniJson.parseObject("{\"s\":\"\\u00e9\\/\\u20AC\"}"), "s", null));
    }

    @Test
    public void nestingKeepsOrderAndKinds() {
        Map<String, Object> m = MiniJson.parseObject(
                " {\"b\":{\"x\":[1,2.5,\"s\",true,null,{\"y\":[]}]},\"a\":false} ");
        assertEquals(Arrays.asList("b", "a"), Arrays.asList(m.keySet().toArray()));
        List<Object> l = MiniJson.list(MiniJson.map(m, "b"), "x");
        assertEquals(1L, l.get(0));
        assertEquals(2.5, l.get(1));
        assertNull(l.get(4));
        assertEquals("{\"b\":{\"x\":[1,2.5,\"s\",true,null,{\"y\":[]}]},\"a\":false}", MiniJson.stringify(m));
        assertEquals("[\"cast\",\"input\"]", MiniJson.stringify(new String[]{"cast", "input"}));
    }

    @Test
    public void integersAreLongsDecimalsAreDoublesAndGettersFallBack() {
        Map<String, Object> m = MiniJson.parseObject(
                "{\"i\":-42,\"big\":12345678901,\"d\":1.0,\"e\":1e3,\"s\":\"7\",\"arr\":[\"a\",1]}");
        assertEquals(-42L, m.get("i"));
        assertEquals(12345678901L, MiniJson.lng(m, "big", 0));
        assertEquals(1.0, m.get("d"));
        assertEquals(1000.0, MiniJson.dbl(m, "e", 0), 0);
        assertEquals(1, MiniJson.integer(m, "d", 9));
        assertEquals(9, MiniJson.integer(m, "s", 9));
        assertEquals("x", MiniJson.str(m, "i", "x"));
        assertEquals(true, MiniJson.bool(m, "missing", true));
        assertNull(MiniJson.map(m, "arr"));
        assertNull(MiniJson.list(null, "arr"));
        assertNull(MiniJson.strArray(m, "s"));
        assertArrayEquals(new String[]{"a"}, MiniJson.strArray(m, "arr"));
        assertEquals("{\"n\":3,\"f\":0.5}", MiniJson.stringify(MiniJson.obj("n", 3, "f", 0.5)));
    }

    @Test
    public void malformedInputThrows() {
        for (String bad : new String[]{"", "[1]", "{", "{\"a\":}", "{\"a\":1,}", "{a:1}", "{\"a\":1} x",
                "{\"a\":tru}", "{\"a\":\"\\x\"}", "{\"a\":\"\\u12\"}", "{\"a\":-}", "{\"a\":\"line\nbreak\"}"}) {
            try {
                MiniJson.parseObject(bad);
                fail("accepted " + bad);
            } catch (RuntimeException expected) {
                // every caller catches RuntimeException
            }
        }
    }
}
