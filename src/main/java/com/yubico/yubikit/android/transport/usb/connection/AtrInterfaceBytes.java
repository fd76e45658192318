package com.yubico.yubikit.android.transport.usb.connection;

import androidx.annotation.Nullable;

/**
 * Interface characters TA, TB, TC and TD of an ATR for levels 1 to 4; characters that are absent
 * or cut off by a short ATR stay null.
 */
final class AtrInterfaceBytes {
    private static final int Y_TA = 0b0001;
    private static final int Y_TB = 0b0010;
    private static final int Y_TC = 0b0100;
    private static final int Y_TD = 0b1000;
    private static final int MAX_LEVEL = 4;

    // interface characters
    private final Byte[] taBytes = new Byte[MAX_LEVEL];
    private final Byte[] tbBytes = new Byte[MAX_LEVEL];
    private final Byte[] tcBytes = new Byte[MAX_LEVEL];
    // protocol is TD[level]
    private final Integer[] tdProtocol = new Integer[MAX_LEVEL];

    /**
     * Return the interface character TA[level], if set, or null.
     * The level is 1-based, i.e. TA1 has level 1.
     *
     * @param level level of the TA, 1-based.
     * @return the byte or null
     */
    @Nullable
    Byte ta(int level) {
        return byteAt(taBytes, level);
    }

    /**
     * Return the interface character TB[level], if set, or null.
     * The level is 1-based, i.e. TB1 has level 1.
     *
     * @param level level of the TB, 1-based.
     * @return the byte or null
     */
    @Nullable
    Byte tb(int level) {
        return byteAt(tbBytes, level);
    }

    /**
     * Return the interface character TC[level], if set, or null.
     * The level is 1-based, i.e. TC1 has level 1.
     *
     * @param level level of the TC, 1-based.
     * @return the byte or null
     */
    @Nullable
    Byte tc(int level) {
        return byteAt(tcBytes, level);
    }

    /**
     * Returns the low nibble of TD[level-1], so protocol(2) is TD1's protocol; levels outside 2..4
     * give null.
     */
    @Nullable
    Integer protocol(int level) {
        if (level >= 2 && level <= MAX_LEVEL) {
            return tdProtocol[level - 2];
        }
        return null;
    }


    /**
     * Maps the 1-based level to an array index; levels outside 1..4 give null rather than
     * throwing.
     */
    @Nullable
    private static Byte byteAt(Byte[] ifbytes, int level) {
        if (level >= 1 && level <= MAX_LEVEL) {
            return ifbytes[level - 1];
        }
        return null;
    }


    private AtrInterfaceBytes() {

    }

    /**
     * Parse an array of bytes and return an instance of AtrInterfaceBytes
     *
     * @param atr array of bytes
     * @return AtrInterfaceBytes
     */
    static AtrInterfaceBytes parse(byte[] atr) {
        AtrInterfaceBytes aib = new AtrInterfaceBytes();
        // A null or one-byte ATR has no T0, so every character stays null.
        if (atr == null || atr.length < 2) {
            return aib;
        }

        // Y1 is the high nibble of T0 (ATR[1]); interface bytes start after T0
        int tdLevel = 1;
        int tdInfo = (atr[1] & 0b11110000) >> 4;
        int pos = 2;

        // Stops when no TD follows, after level 4, or when the bytes run out.
        while (tdInfo != 0 && tdLevel <= MAX_LEVEL && pos < atr.length) {
            if ((tdInfo & Y_TA) != 0) {
                if (pos < atr.length) {
                    aib.taBytes[tdLevel - 1] = atr[pos];
                    pos++;
                }
            }
            if ((tdInfo & Y_TB) != 0) {
                if (pos < atr.length) {
                    aib.tbBytes[tdLevel - 1] = atr[pos];
                    pos++;
                }
            }
            if ((tdInfo & Y_TC) != 0) {
                if (pos < atr.length) {
                    aib.tcBytes[tdLevel - 1] = atr[pos];
                    pos++;
                }
            }
            if ((tdInfo & Y_TD) != 0) {
                if (pos < atr.length) {
                    // Example: TD1 = 0x81 stores protocol 1 and makes 0x8 the next Y, so only TD2
                    // follows.
                    aib.tdProtocol[tdLevel - 1] = atr[pos] & 0b1111;
                    tdInfo = (atr[pos] & 0b11110000) >> 4;
                    tdLevel++;
                    pos++;
                }
            } else {
                tdInfo = 0;
            }
        }
        return aib;
    }
}
