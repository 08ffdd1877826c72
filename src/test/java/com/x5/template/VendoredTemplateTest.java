/*
 * Renders the card template from the classpath themes folder and a SnippetError, checking each
 * output text.
 */
package com.x5.template;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.StringWriter;

import org.junit.Test;

public class VendoredTemplateTest {
    @Test
    public void filtersAndSnippetsTakeEffectWhenATemplateIsRendered() throws Exception {
        Chunk card = new Theme(new File(getClass().getResource("/themes").toURI()).getPath(), null).makeChunk("card");
        card.set("name", "Anna");
        card.set("items", new String[] {"bell", "pump", "lock"});
        // trim() lets leading or trailing whitespace pass; 4 is the length of Anna and 3 the
        // three-element array.
        assertEquals("Anna has 4 letters and 3 items; <b>Anna</b>", card.toString().trim());

        StringWriter out = new StringWriter();
        new SnippetError("[missing]").render(out, null, "card", 0);
        assertEquals("[missing]", out.toString());
    }
}
