/*
 * Maps single characters and key names to numeric key codes for remote keyboard input. Keys typed
 * without Shift go in keyCodes and characters that need Shift go in shiftedKeyCodes. allKeyCodes
 * merges the two for lookup. A shifted character shares its code with the unshifted key: "!" and
 * "1" both map to 49, and "A" and "a" both map to 65. A character needs Shift exactly when it is a
 * key of shiftedKeyCodes.
 */
package com.tencent.tcgsdk.core;

import java.util.HashMap;
import java.util.Map;

public final class KeyCodeMap {
    /**
     * This is the union of both tables. Shifted entries are added last and would win on a shared
     * key, but the two tables have no keys in common.
     */
    public static final HashMap<String, Integer> allKeyCodes;
    /**
     * Names longer than one character, such as "Enter" or "^5", can never match a lookup of a
     * single character. isSupportedText and per-character typing therefore use only the
     * single-character keys.
     */
    public static final HashMap<String, Integer> keyCodes;
    /**
     * Reverse table from code to name. Many codes have several names: 49 has "1" and "!", and 188
     * has ",", "<" and "^,". Which name is kept therefore depends on HashMap iteration order.
     */
    private static final HashMap<Integer, String> codeToKey;
    /**
     * Characters that must be typed with Shift held. Each maps to the code of its base key.
     */
    private static final HashMap<String, Integer> shiftedKeyCodes;

    static {
        keyCodes = new HashMap<>();

        keyCodes.put("0", 48);
        keyCodes.put("1", 49);
        keyCodes.put("2", 50);
        keyCodes.put("3", 51);
        keyCodes.put("4", 52);
        keyCodes.put("5", 53);
        keyCodes.put("6", 54);
        keyCodes.put("7", 55);
        keyCodes.put("8", 56);
        keyCodes.put("9", 57);
        keyCodes.put("a", 65);
        keyCodes.put("b", 66);
        keyCodes.put("c", 67);
        keyCodes.put("d", 68);
        keyCodes.put("e", 69);
        keyCodes.put("f", 70);
        keyCodes.put("g", 71);
        keyCodes.put("h", 72);
        keyCodes.put("i", 73);
        keyCodes.put("j", 74);
        keyCodes.put("k", 75);
        keyCodes.put("l", 76);
        keyCodes.put("m", 77);
        keyCodes.put("n", 78);
        keyCodes.put("o", 79);
        keyCodes.put("p", 80);
        keyCodes.put("q", 81);
        keyCodes.put("r", 82);
        keyCodes.put("s", 83);
        keyCodes.put("t", 84);
        keyCodes.put("u", 85);
        keyCodes.put("v", 86);
        keyCodes.put("w", 87);
        keyCodes.put("x", 88);
        keyCodes.put("y", 89);
        keyCodes.put("z", 90);
        keyCodes.put("=", 187);
        keyCodes.put(",", 188);
        keyCodes.put("-", 189);
        keyCodes.put(".", 190);
        keyCodes.put("/", 191);
        keyCodes.put("`", 192);
        keyCodes.put("[", 219);
        keyCodes.put("\\", 220);
        keyCodes.put("]", 221);
        keyCodes.put("'", 222);
        // Arrow keys are single arrow characters, so they can appear in typed text and pass
        // isSupportedText.
        keyCodes.put("↑", 38);
        keyCodes.put("↓", 40);
        keyCodes.put("←", 37);
        keyCodes.put("→", 39);
        keyCodes.put("Ctrl", 17);
        keyCodes.put("Alt", 18);
        keyCodes.put("Win", 91);
        keyCodes.put("NumLock", 144);
        keyCodes.put("Tab", 9);
        keyCodes.put("CapsLock", 20);
        keyCodes.put("Shift", 16);
        keyCodes.put("Enter", 13);
        keyCodes.put("BackSpace", 8);
        keyCodes.put("Insert", 45);
        keyCodes.put("Delete", 46);
        keyCodes.put("PageUp", 33);
        keyCodes.put("PageDown", 34);
        keyCodes.put("End", 35);
        keyCodes.put("Home", 36);
        keyCodes.put("PrintScreen", 44);
        keyCodes.put("ScrollLock", 145);
        keyCodes.put("PauseBreak", 19);
        keyCodes.put("Space", 32);
        keyCodes.put("Esc", 27);
        keyCodes.put("F1", 112);
        keyCodes.put("F2", 113);
        keyCodes.put("F3", 114);
        keyCodes.put("F4", 115);
        keyCodes.put("F5", 116);
        keyCodes.put("F6", 117);
        keyCodes.put("F7", 118);
        keyCodes.put("F8", 119);
        keyCodes.put("F9", 120);
        keyCodes.put("F10", 121);
        keyCodes.put("F11", 122);
        keyCodes.put("F12", 123);
        keyCodes.put("^0", 96);
        keyCodes.put("^1", 97);
        keyCodes.put("^2", 98);
        keyCodes.put("^3", 99);
        keyCodes.put("^4", 100);
        keyCodes.put("^5", 101);
        keyCodes.put("^6", 102);
        keyCodes.put("^7", 103);
        keyCodes.put("^8", 104);
        keyCodes.put("^9", 105);
        keyCodes.put("^.", 110);
        keyCodes.put("^+", 107);
        keyCodes.put("^/", 111);
        keyCodes.put("^*", 106);
        keyCodes.put("^-", 109);
        keyCodes.put("^Enter", 108);
        // This entry has the same code, 188, as ",".
        keyCodes.put("^,", 188);
        shiftedKeyCodes = new HashMap<>();

        shiftedKeyCodes.put(")", 48);
        shiftedKeyCodes.put("!", 49);
        shiftedKeyCodes.put("@", 50);
        shiftedKeyCodes.put("#", 51);
        shiftedKeyCodes.put("$", 52);
        shiftedKeyCodes.put("%", 53);
        shiftedKeyCodes.put("^", 54);
        shiftedKeyCodes.put("&", 55);
        shiftedKeyCodes.put("*", 56);
        shiftedKeyCodes.put("(", 57);
        shiftedKeyCodes.put("A", 65);
        shiftedKeyCodes.put("B", 66);
        shiftedKeyCodes.put("C", 67);
        shiftedKeyCodes.put("D", 68);
        shiftedKeyCodes.put("E", 69);
        shiftedKeyCodes.put("F", 70);
        shiftedKeyCodes.put("G", 71);
        shiftedKeyCodes.put("H", 72);
        shiftedKeyCodes.put("I", 73);
        shiftedKeyCodes.put("J", 74);
        shiftedKeyCodes.put("K", 75);
        shiftedKeyCodes.put("L", 76);
        shiftedKeyCodes.put("M", 77);
        shiftedKeyCodes.put("N", 78);
        shiftedKeyCodes.put("O", 79);
        shiftedKeyCodes.put("P", 80);
        shiftedKeyCodes.put("Q", 81);
        shiftedKeyCodes.put("R", 82);
        shiftedKeyCodes.put("S", 83);
        shiftedKeyCodes.put("T", 84);
        shiftedKeyCodes.put("U", 85);
        shiftedKeyCodes.put("V", 86);
        shiftedKeyCodes.put("W", 87);
        shiftedKeyCodes.put("X", 88);
        shiftedKeyCodes.put("Y", 89);
        shiftedKeyCodes.put("Z", 90);
        shiftedKeyCodes.put("+", 187);
        shiftedKeyCodes.put("<", 188);
        shiftedKeyCodes.put("_", 189);
        shiftedKeyCodes.put(">", 190);
        shiftedKeyCodes.put("?", 191);
        shiftedKeyCodes.put("~", 192);
        shiftedKeyCodes.put("{", 219);
        shiftedKeyCodes.put("|", 220);
        shiftedKeyCodes.put("}", 221);
        shiftedKeyCodes.put("\"", 222);
        // allKeyCodes is built only after both tables are filled, so it holds every entry of each.
        allKeyCodes = new HashMap<>();
        allKeyCodes.putAll(keyCodes);
        allKeyCodes.putAll(shiftedKeyCodes);
        codeToKey = new HashMap<>();
        // A later name overwrites an earlier one for the same code, so each code keeps one name.
        for (Map.Entry<String, Integer> entry : allKeyCodes.entrySet()) {
            codeToKey.put(entry.getValue(), entry.getKey());
        }
    }

    /**
     * Matches the exact string. "A" gives true, "a" gives false, and a string of several
     * characters such as "AB" gives false.
     */
    public static boolean isShiftChar(String str) {
        return shiftedKeyCodes.containsKey(str);
    }

    /**
     * Tests each char on its own. "Ab!" passes, "é" fails, and an empty string passes because the
     * loop never runs. A name such as "Tab" passes as 'T', 'a', 'b', and a character made of a
     * surrogate pair fails. A null string throws.
     */
    public static boolean isSupportedText(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (!allKeyCodes.containsKey(String.valueOf(str.charAt(i)))) {
                return false;
            }
        }
        return true;
    }
}
