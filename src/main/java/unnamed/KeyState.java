/*
 * Keeps the set of held keys as bits in one static int, updated by pressKey and releaseKey, and
 * folds digit keys onto the same negative codes.
 */
package unnamed;

public final class KeyState {

    public static int keyFlags;

    /**
     * Setting a bit that is already set changes nothing, so repeated presses leave keyFlags as it
     * was.
     */
    public static void pressKey(int keyCode) {
        keyFlags |= keyMask(keyCode);
    }

    /**
     * Clears only this key's bit; keys with no mapping clear nothing.
     */
    public static void releaseKey(int keyCode) {
        keyFlags &= ~keyMask(keyCode);
    }

    // Maps a game action or digit key to its bit in keyFlags.
    private static int keyMask(int keyCode) {
        switch(keyCode) {
            // Each negative code shares its bit with one digit key, so releasing either one clears
            // the bit even while the other is still held.
            case -1: case '2': return 0x01;
            case -2: case '8': return 0x02;
            case -3: case '4': return 0x04;
            case -4: case '6': return 0x08;
            case -5: case '5': return 0x10;
            default:           return 0x00;
        }
    }

    /**
     * Maps each digit alias to its negative code and returns the other listed keys unchanged;
     * unlisted keys give 0.
     */
    public static int normalizeKeyCode(int raw) {
        switch(raw) {
            case -1: case '2': return -1;
            case -2: case '8': return -2;
            case -3: case '4': return -3;
            case -4: case '6': return -4;
            case -5: case '5': return -5;
            case -6: case '*': return -6;
            case -7:           return -7;
            case '#':          return '#';
            case '1':          return '1';
            case '3':          return '3';
            case '7':          return '7';
            case '9':          return '9';
            default:           return 0;
        }
    }

}
