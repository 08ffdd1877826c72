/*
 * Lists the display sections, each carrying a byte code from 0 to 4.
 */
package com.ralrevio.common.display;

enum DisplaySection {

    WF_DISPLAY_SECTION_PAGES(0),
    WF_DISPLAY_SECTION_SOUNDS(1),
    WF_DISPLAY_SECTION_STRINGS(2),
    WF_DISPLAY_SECTION_BUTTONS(3),
    WF_DISPLAY_SECTION_BITMAPS(4),

    ;

    // VARS
    // VARS
    // VARS

    private final byte code;

    DisplaySection(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }
}
