/*
 * Feeds JSON strings to Parser.parse with a handler that records each completed map and the
 * property it was bound to. Like the model handlers, it returns a map's ID in place of any map
 * that has a Class. parse returns the structure passed to onParsingComplete, or a marker string
 * when that callback never ran. The test checks value types, nesting, entity replacement, trailing
 * text, and empty or cut-off input.
 */
package com.solrebex.models;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Parser's type rules that the models rest on (appdata B.2). */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {
    /**
     * Maps are kept in completion order, so inner maps come before the map that holds them.
     */
    private final List<Map<String, Object>> maps = new ArrayList<>();
    /**
     * This list runs parallel to maps: it holds the property each map was bound to in its parent,
     * or null at the top.
     */
    private final List<String> boundTo = new ArrayList<>();
    /**
     * Wrapping the result in an array tells "completed with null" apart from "never completed".
     */
    private Object[] result;

    /**
     * Only result is reset here; maps and boundTo keep growing across calls, so the indices used
     * below refer to the first parse.
     */
    private Object parse(String json) {
        result = null;
        Parser.parse(json, new Parser.StructureHandler() {
            public Object onMapComplete(Stack<Parser.State> path, Map<String, Object> map) {
                maps.add(map);
                boundTo.add(path.isEmpty() ? null : path.peek().getBoundToPropertyName());
                // as the handlers do: a completed entity stands in its parent as its ID
                return map.containsKey("Class") ? map.get("ID") : map;
            }

            public void onParsingComplete(Object structure) {
                result = new Object[] {structure};
            }
        });
        // The "not complete" marker means assertNull below proves that parsing completed with
        // null.
        return result == null ? "not complete" : result[0];
    }

    @Test
    public void typesNestingAndEntityReplacement() {
        // Worked through: the venue map completes first and becomes "201", so Places is ["201",
        // "202"]; Extra has no Class and stays a map; the top map has a Class, so parse returns
        // "101".
        Object top = parse("{\"Class\":\"Stay\",\"ID\":\"101\",\"Items\":3,\"Featured\":true,\"Rating\":4.5,"
                + "\"Tagline\":null,\"Places\":[{\"Class\":\"Venue\",\"ID\":\"201\"},\"202\"],\"Extra\":{\"a\":\"b\"}}");
        assertEquals("101", top);
        Map<String, Object> guide = maps.get(maps.size() - 1);
        assertEquals(Integer.valueOf(3), guide.get("Items"));
        assertEquals(Boolean.TRUE, guide.get("Featured"));
        // Whole numbers come back as Integer and decimals as Float.
        assertEquals(Float.valueOf(4.5f), guide.get("Rating"));
        assertTrue(guide.containsKey("Tagline") && guide.get("Tagline") == null);
        assertEquals(List.of("201", "202"), guide.get("Places"));
        assertEquals(Map.of("a", "b"), guide.get("Extra"));
        assertEquals("Places", boundTo.get(0)); // the venue, seen from inside the guide's Places
        assertEquals("Venue", maps.get(0).get("Class"));

        // Text after the closing bracket is ignored, and the array holds the two city IDs.
        assertEquals(List.of("1", "2"), parse("[{\"Class\":\"City\",\"ID\":\"1\"},{\"Class\":\"City\",\"ID\":\"2\"}] trailing"));
        assertNull(parse("")); // an empty body completes with nothing
        assertNull(parse(null));
        assertNull(parse("{\"Message\":")); // a cut-off body completes with nothing
    }
}
