/*
 * Exposes a fixed public array of four 32-character hexadecimal strings as a shared constant
 * table.
 */
package com.dranetec.android.tangocho;

public final class HashConstants {

    public static final String[] hashes = {
            "930FEE0D123CC32E06D5C82E38620DB9",
            "B99EA894F79677D0B93DA3E4C877E503",
            "38271AEEDF4C8EF1A382FA5841F7695B",
            "9F2BF722C11F4AC5E9B63A6DD753C1C6",
    };

}
