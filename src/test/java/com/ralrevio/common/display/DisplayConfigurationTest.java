package com.ralrevio.common.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisplayConfigurationTest {

    private static final String JSON = "{'pages': ["
            + "{'key': 'Main', 'elements': [{'type': 'rect', 'key': 'box', 'frame': [0, 0, 128, 20]}]},"
            + "{'key': 'Nav', 'hidden': true, 'soundKey': 'chime', 'elements': [{'type': 'group', 'key': 'Directions',"
            + "  'elements': [{'type': 'string', 'key': 'distance-to-turn', 'frame': [0, 20, 128, 16],"
            + "                'font': 'large', 'bold': true, 'align': 'center', 'value': '12'},"
            + "               {'type': 'string', 'frame': [0, 40, 64, 16], 'value': 'Hi'}]}]}],"
            + "'sounds': [{'key': 'chime', 'value': 'A4 100'}],"
            + "'strings': [{'key': 'systemStringApplicationName', 'constant': true, 'value': 'MV'}]}";

    @Test
    public void readsPagesElementsAndBytes() throws Exception {
        DisplayConfiguration cfg = DisplayConfiguration.fromJson(JSON);

        assertEquals(2, cfg.getPages().size());
        assertEquals(1, cfg.getVisiblePages().size());
        assertEquals("Nav", cfg.getPage(1).getKey());
        assertNull(cfg.getPage(2));
        assertEquals(0, cfg.getDisplaySound("chime").getBinaryKey());

        // Group children are found by "group.key", and carry their position in the page as key.
        List<DisplayElement> found = cfg.getPage(1).findElementsWithUpdateKey("Directions.distance-to-turn");
        assertEquals(1, found.size());
        assertEquals(0, found.get(0).getBinaryKey());

        byte[] expected = {
                3,                                          // version
                0, 2,                                       // pages section, 2 pages
                1, 0, 0, 1, 1, 0,                           // page 0: visible, 1 element, no sound (system 0)
                3, 0, 0, 0, 0, (byte) 128, 20, 0, 1,        // rect: black stroke, no fill
                1, 1, 1, 2, 0, 0,                           // page 1: hidden, 2 elements, sound 0 of the config
                4, 0, 0, 0, 20, (byte) 128, 16, 1, (byte) 0x82, 0, 18, 0, 2, '1', '2',  // centred large bold string
                4, (byte) 0xFF, 0, 0, 40, 64, 16, 0, 0, 0, 0, 0, 2, 'H', 'i',           // constant string
                1, 1,                                       // sounds section
                8, 8, 0, 0, 0, 1, 0, (byte) 0xB8, 1, 100, 0, // one tone: 440 Hz for 100
                2, 1,                                       // strings section
                7, 6, 0, 1, (byte) 0xF2, 0, 2, 'M', 'V',    // system string: application name
        };
        assertArrayEquals(expected, cfg.binaryRepresentationForVersion(3));

        // What RFLKT_Helper sends for a new value, and for the pages it may show.
        ((DisplayElementString) found.get(0)).setValue("7");
        assertArrayEquals(new byte[] { 0, DisplayUpdateType.VALUE_UINT8.getCode(), 7 },
                found.get(0).updateDataForProperty(DisplayUpdateType.VALUE).toByteArray());
        cfg.setPageHidden(1, false);
        assertEquals(2, cfg.getVisiblePages().size());
    }
}
