/*
 * Enumerates a fixed set of 18 by 12 pixel icons, each stored as a Base64 string packing two bits
 * per pixel, and turns them into Android bitmaps. encode supplies the packed data. toBitmap
 * decodes it into a grid of DisplayColor values, then paints every non-WHITE pixel into a new
 * ARGB_8888 bitmap. The sized overload scales that result through DisplayBitmapHelper.
 */
package com.ralrevio.common.display;

import android.graphics.Bitmap;
import android.util.Base64;

public enum DisplayIcon {

    BATTERY, CLOCK, HEART, HILL, LAP, LIGHTNING, MAP_ARROW, MOUNTAIN, MUSIC, //
    PEDAL, QUESTION_MARK, SPEEDO, THERMOSTAT, UP_ARROW, WORKOUT, EXCLIMATION, NONE;

    public static final int ICON_WIDTH = 18;

    public static final int ICON_HEIGHT = 12;

    /** Base64 encoded icon, two bits per pixel */
    public String encode() {
        // Every constant has its own case, so the default branch is reached only if a constant is
        // added without a matching string.
        switch (this) {
            case BATTERY:
                return "////////////AwAAwD/////A8///zzz////M8///zzz////M8///DzwAAAD8////////////";

            case CLOCK:
                return "/w8A//8PAAD/P8A/wP/ADz/wA//wDzz8D//Dw/8APzzw/8DAD/z/A/8D/AP8/wAA8P//APD/";

            case HEART:
                return "P8AP8P8AMAD8AwAAAD8AAADwAwAAAP8AAAD8PwAA8P8PAMD//wMA////APz//z/w////z///";

            case HILL:
                return "//////////8/////P/D//z8A////8PD//8AP///A//D/wP8P/8P///AD//8PA////wAAAAAA";

            case LAP:
                return "/z//////w///DwDw/z8AAAzwAwDwADz8w//Dwz//Pzz8///Dw///PzwAAADADwAAAP//////";

            case LIGHTNING:
                return "//8P////P/z////w////A////w/8//8/APz//z8A/P//P/D////A////D////z/8////8P//";

            case MAP_ARROW:
                return "////8P///wD///8A/P//AMD//wMA//8DAPD/DwDA////A/z////w////D//////8////////";

            case MOUNTAIN:
                return "/////////w////8/wP///zD8/8MPD/8DAPzwD//wP/zw///Dw////wD///8PAAAAAPD/////";

            case MUSIC:
                return "////////AADw/w8AAP//8P/w/w//D///8P/w/w//D///8A/w/wAPAP8A8AP/P/D/////////";

            case PEDAL:
                return "//8A////8A///8P/8/8///z8//PDz/8/D/z8/zPw8///ww///w8D/////P//PwD8////////";

            case QUESTION_MARK:
                return "VVVVVVVV/19VVX/VX1X1V/1VVVXVX1VV1V9VVVV/VVVV9VVVVVVVVVVV/VdVVdV/VVVVVVVV";

            case SPEEDO:
                return "////////A/z//wD/8//D/w//D/8/PD/8/8DD8P8D/wD/D/wP8D/A/wD/D/8P////////////";

            case THERMOSTAT:
                return "/w/8////DPz//8/8////wP///w/A////wP///w/8////wP///wPw//8PAPz//wDA//8/AP//";

            case UP_ARROW:
                return "/z/A//8/AMD//8Aw8P8DDw/8D//wD///D//////w////D//////w////D//////w////D///";

            case WORKOUT:
                return "//////8/APD/P/z/8P/wADz8wwMADz8PAMDz8wAAPD88APDwDw/Aw//D/w///wMA////////";

            case EXCLIMATION:
                return "////////APD/PwAPwP8A8ADwAwAPADwA8ADAAwAPADwAAADADwAPAP8D8AD8/wMA/P//////";

            case NONE:
                return "////////////////////////////////////////////////////////////////////////";

            default:
                throw new AssertionError("Unexpected enum constant " + this);
        }
    }

    // Each pixel is a two bit DisplayColor code; WHITE pixels are left unset
    public Bitmap toBitmap() {
        final String encoding = encode();

        final byte[] bytes = Base64.decode(encoding, Base64.DEFAULT);
        // A null or empty decode yields a null bitmap, which the sized overload passes on;
        // otherwise the array must hold at least 54 bytes (18 * 12 pixels * 2 bits / 8), or the
        // indexing below throws.
        if (bytes == null || bytes.length == 0)
            return null;

        final DisplayColor[][] source = new DisplayColor[ICON_WIDTH][ICON_HEIGHT];
        for (int y = 0; y < ICON_HEIGHT; y++) {
            for (int x = 0; x < ICON_WIDTH; x++) {
                // i is the pixel's bit offset, with pixels running row by row at two bits each:
                // for x = 5, y = 1, i = (5 * 2) + (1 * 18 * 2) = 46, so the pixel sits in byte 46
                // >> 3 = 5 at bit 46 & 7 = 6.
                int i = (x * 2) + (y * ICON_WIDTH * 2);
                // Because i is always even, the two bits never straddle a byte, and the int mask
                // also drops the sign extension of negative bytes; shifting back gives a code from
                // 0 to 3, lowest bits first.
                int offset = bytes[i >> 3] & (3 << (i & 7));
                int code = offset >> (i & 7);
                DisplayColor c = DisplayColor.fromCode(code);
                source[x][y] = c;
            }
        }

        // The grid is indexed [x][y], so this loop walks it column by column; WHITE pixels are
        // skipped and keep the new bitmap's initial value.
        Bitmap bitmap = Bitmap.createBitmap(ICON_WIDTH, ICON_HEIGHT, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < ICON_WIDTH; x++) {
            for (int y = 0; y < ICON_HEIGHT; y++) {
                DisplayColor c = source[x][y];
                if (c != DisplayColor.WHITE)
                    bitmap.setPixel(x, y, c.getAndroidColorCode());
            }
        }

        return bitmap;
    }

    public Bitmap toBitmap(int width, int height) {
        final Bitmap bitmap = toBitmap();
        // A null from the unscaled decode is returned as is rather than handed to the resize
        // helper.
        if (bitmap == null)
            return null;

        return DisplayBitmapHelper.resize(bitmap, width, height);
    }
}
