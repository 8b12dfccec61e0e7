/*
 * Holds attribute id arrays, each with named positions into it, all as static final fields set
 * once in the static initializer below. A reader takes an array and reads one slot through an
 * index constant whose name starts with that array's name. The constant's value equals the number
 * after INDEX, and it is valid only for that one array. Each array's first element is the id
 * written in hex in its name, its length is the number after that, and every array is in ascending
 * order. No field has an initializer at its declaration, so none is a compile-time constant and
 * none can be a switch case label.
 */
package resources;

// Attribute id arrays are named after their first attribute id (hex) and their length;
// index constants are named after the array they index into and the index itself.
public final class StyleableAttrs {
    /**
     * Index constants are declared and set in an order that interleaves arrays, so to find every
     * named slot of one array, search by the prefix before _INDEX. Worked example:
     * ATTRS_7F040034_6_INDEX_3 is 3, and ATTRS_7F040034_6[3] is 2130968839. The same id sits at
     * slot 13 of ATTRS_7F040034_29, so a constant read against any array other than the one it
     * names gives a different slot.
     */
    public static final int ATTRS_7F040034_6_INDEX_3;
    /**
     * Of the 125 slots in ATTRS_01010057_125, only 0, 1, 84 and 114 through 124 get constants
     * here, so any other slot needs a literal index. Slot 124 is the last valid one, because
     * positions run from 0 to length minus one; an index of 125 would throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final int ATTRS_01010057_125_INDEX_116;
    public static final int ATTRS_01010002_23_INDEX_3;
    public static final int ATTRS_010100B2_5_INDEX_2;
    /**
     * ATTRS_01010000_5 has named slots 0 and 4 only, its first and last. With the array set at the
     * end of the static block, slot 0 reads 16842752 and slot 4 reads 2130969121.
     */
    public static final int ATTRS_01010000_5_INDEX_4;
    public static final int ATTRS_7F040034_6_INDEX_4;
    public static final int ATTRS_01010057_125_INDEX_117;
    public static final int ATTRS_01010002_23_INDEX_4;
    public static final int ATTRS_010100B2_5_INDEX_3;
    public static final int ATTRS_7F040034_6_INDEX_5;
    public static final int ATTRS_01010057_125_INDEX_118;
    public static final int ATTRS_01010002_23_INDEX_5;
    public static final int ATTRS_010100B2_5_INDEX_4;
    /**
     * ATTRS_010100D4_3 gets a constant for each of its three slots, 0 through 2. The same holds
     * for ATTRS_010100D0_3, ATTRS_01010107_4, ATTRS_01010142_4, ATTRS_010100F2_8 and
     * ATTRS_7F04002B_8, so for these arrays every in-range position has a name.
     */
    public static final int ATTRS_010100D4_3_INDEX_0;
    public static final int ATTRS_01010057_125_INDEX_119;
    public static final int ATTRS_01010002_23_INDEX_6;
    public static final int ATTRS_010100D4_3_INDEX_1;
    public static final int ATTRS_010100F2_8_INDEX_0;
    public static final int ATTRS_01010057_125_INDEX_120;
    public static final int ATTRS_01010002_23_INDEX_7;
    /**
     * ATTRS_01010095_16 has a constant for all 16 slots. Its last four ids also occur in
     * ATTRS_01010034_21, but at other positions: 2130968824 is slot 12 here and slot 15 there, and
     * 2130969119 is slot 15 here and slot 20 there.
     */
    public static final int ATTRS_01010095_16_INDEX_0;
    public static final int ATTRS_010100D4_3_INDEX_2;
    public static final int ATTRS_010100F2_8_INDEX_1;
    public static final int ATTRS_01010057_125_INDEX_121;
    public static final int ATTRS_01010002_23_INDEX_8;
    public static final int ATTRS_01010095_16_INDEX_1;
    public static final int ATTRS_010100F2_8_INDEX_2;
    public static final int ATTRS_01010057_125_INDEX_122;
    public static final int ATTRS_01010002_23_INDEX_9;
    public static final int ATTRS_01010095_16_INDEX_2;
    /**
     * ATTRS_010100D0_3 and ATTRS_010100F2_8 share the id 16842994, which is slot 1 of the first
     * and slot 0 of the second. So ATTRS_010100D0_3_INDEX_1 and ATTRS_010100F2_8_INDEX_0 read the
     * same value, each from its own array.
     */
    public static final int ATTRS_010100D0_3_INDEX_0;
    public static final int ATTRS_010100F2_8_INDEX_3;
    public static final int ATTRS_01010057_125_INDEX_123;
    public static final int ATTRS_01010002_23_INDEX_10;
    public static final int ATTRS_01010095_16_INDEX_3;
    public static final int ATTRS_010100D0_3_INDEX_1;
    public static final int ATTRS_010100F2_8_INDEX_4;
    public static final int ATTRS_01010057_125_INDEX_124;
    public static final int ATTRS_01010002_23_INDEX_11;
    public static final int ATTRS_01010095_16_INDEX_4;
    public static final int ATTRS_010100D0_3_INDEX_2;
    public static final int ATTRS_010100F2_8_INDEX_5;
    public static final int ATTRS_01010002_23_INDEX_12;
    public static final int ATTRS_01010095_16_INDEX_5;
    public static final int ATTRS_010100F2_8_INDEX_6;
    /**
     * The one-element arrays ATTRS_7F040027_1, ATTRS_010100B3_1 and ATTRS_0101013F_1 have only
     * index 0, and each of their constants is 0.
     */
    public static final int ATTRS_7F040027_1_INDEX_0;
    public static final int ATTRS_01010002_23_INDEX_13;
    public static final int ATTRS_01010095_16_INDEX_6;
    public static final int ATTRS_010100F2_8_INDEX_7;
    public static final int ATTRS_01010002_23_INDEX_14;
    public static final int ATTRS_01010095_16_INDEX_7;
    public static final int ATTRS_01010107_4_INDEX_0;
    public static final int ATTRS_01010002_23_INDEX_15;
    public static final int ATTRS_01010095_16_INDEX_8;
    /**
     * ATTRS_01010119_4 has named slots 1, 2 and 3, but none for slot 0, which holds 16843033, the
     * id in the array's name.
     */
    public static final int ATTRS_01010119_4_INDEX_1;
    public static final int ATTRS_01010107_4_INDEX_1;
    public static final int ATTRS_01010002_23_INDEX_16;
    public static final int ATTRS_01010095_16_INDEX_9;
    public static final int ATTRS_01010119_4_INDEX_2;
    public static final int ATTRS_01010107_4_INDEX_2;
    public static final int ATTRS_01010002_23_INDEX_17;
    public static final int ATTRS_01010095_16_INDEX_10;
    public static final int ATTRS_01010119_4_INDEX_3;
    public static final int ATTRS_01010107_4_INDEX_3;
    public static final int ATTRS_01010002_23_INDEX_18;
    public static final int ATTRS_01010095_16_INDEX_11;
    public static final int ATTRS_01010002_23_INDEX_19;
    public static final int ATTRS_01010095_16_INDEX_12;
    public static final int ATTRS_01010142_4_INDEX_0;
    public static final int ATTRS_7F04002B_8_INDEX_0;
    public static final int ATTRS_01010002_23_INDEX_20;
    public static final int ATTRS_01010095_16_INDEX_13;
    public static final int ATTRS_01010142_4_INDEX_1;
    public static final int ATTRS_7F04002B_8_INDEX_1;
    public static final int ATTRS_01010002_23_INDEX_21;
    public static final int ATTRS_01010095_16_INDEX_14;
    public static final int ATTRS_01010142_4_INDEX_2;
    public static final int ATTRS_7F04002B_8_INDEX_2;
    public static final int ATTRS_01010002_23_INDEX_22;
    public static final int ATTRS_01010095_16_INDEX_15;
    public static final int ATTRS_01010142_4_INDEX_3;
    public static final int ATTRS_7F04002B_8_INDEX_3;
    public static final int ATTRS_7F04002B_8_INDEX_4;
    /**
     * ATTRS_010100AE_9 has named slots 1, 5, 7 and 8 only. With the array below, they read
     * 16843052, 16843056, 2130969003 and 2130969056.
     */
    public static final int ATTRS_010100AE_9_INDEX_1;
    /**
     * ATTRS_010100AF_30 has a constant for every slot from 0 to 29 except 1. It starts with the
     * same id, 16842927, as ATTRS_010100AF_9, so only the length in the name tells the two arrays
     * and their index constants apart. The same holds for ATTRS_7F040034_6 and _29,
     * ATTRS_01010034_7 and _21, and ATTRS_010100B3_1 and _4.
     */
    public static final int ATTRS_010100AF_30_INDEX_0;
    public static final int ATTRS_01010034_7_INDEX_0;
    public static final int ATTRS_7F04002B_8_INDEX_5;
    public static final int ATTRS_010100AE_9_INDEX_5;
    public static final int ATTRS_010100AF_30_INDEX_2;
    public static final int ATTRS_01010034_7_INDEX_1;
    public static final int ATTRS_7F04002B_8_INDEX_6;
    public static final int ATTRS_010100AE_9_INDEX_7;
    public static final int ATTRS_010100AF_30_INDEX_3;
    public static final int ATTRS_01010034_7_INDEX_2;
    public static final int ATTRS_7F04002B_8_INDEX_7;
    public static final int ATTRS_010100AE_9_INDEX_8;
    public static final int ATTRS_010100AF_30_INDEX_4;
    public static final int ATTRS_01010034_7_INDEX_3;
    public static final int ATTRS_010100AF_30_INDEX_5;
    public static final int ATTRS_01010034_7_INDEX_4;
    /**
     * ATTRS_010100AF_9 and ATTRS_010100AF_30 agree at slot 0 but not at slot 1, which is 16842948
     * in the first and 16843072 in the second. An index constant from one therefore reads a
     * different id when applied to the other.
     */
    public static final int ATTRS_010100AF_9_INDEX_0;
    /**
     * ATTRS_01010176_3 names slots 0 and 2 but not slot 1. Slot 2 holds 2130968983.
     */
    public static final int ATTRS_01010176_3_INDEX_0;
    public static final int ATTRS_010100AF_30_INDEX_6;
    /**
     * ATTRS_7F040034_29 names 18 of its 29 slots: 0 to 3, 7, 9, 10, 12 to 15, 17, 20, 22 and 25 to
     * 28. Slots such as 4 or 11 exist in the array but have no constant.
     */
    public static final int ATTRS_7F040034_29_INDEX_0;
    public static final int ATTRS_01010034_7_INDEX_5;
    public static final int ATTRS_010100AF_9_INDEX_1;
    public static final int ATTRS_01010176_3_INDEX_2;
    public static final int ATTRS_010100AF_30_INDEX_7;
    public static final int ATTRS_7F040034_29_INDEX_1;
    public static final int ATTRS_01010034_7_INDEX_6;
    public static final int ATTRS_010100AF_9_INDEX_2;
    public static final int ATTRS_010100AF_30_INDEX_8;
    public static final int ATTRS_7F040034_29_INDEX_2;
    public static final int ATTRS_010100AF_9_INDEX_3;
    /**
     * ATTRS_7F040198_2 and ATTRS_010102AC_2 each name both of their two slots. Their ids,
     * 2130968984 and 2130968987, and 16843436 and 16843437, appear in no other array here.
     */
    public static final int ATTRS_7F040198_2_INDEX_0;
    public static final int ATTRS_010100AF_30_INDEX_9;
    public static final int ATTRS_7F040034_29_INDEX_3;
    /**
     * ATTRS_01010034_21 names slots 1 to 14, 17 and 18. Slot 0, which holds 16842804, the id in
     * its name, has no constant, and neither do slots 15, 16, 19 and 20.
     */
    public static final int ATTRS_01010034_21_INDEX_1;
    public static final int ATTRS_010100AF_9_INDEX_4;
    public static final int ATTRS_7F040198_2_INDEX_1;
    public static final int ATTRS_010100AF_30_INDEX_10;
    public static final int ATTRS_7F040034_29_INDEX_7;
    public static final int ATTRS_01010034_21_INDEX_2;
    public static final int ATTRS_010100AF_9_INDEX_5;
    public static final int ATTRS_010100AF_30_INDEX_11;
    public static final int ATTRS_7F040034_29_INDEX_9;
    public static final int ATTRS_01010034_21_INDEX_3;
    public static final int ATTRS_010100AF_9_INDEX_6;
    public static final int ATTRS_010100DA_17_INDEX_0;
    public static final int ATTRS_010100AF_30_INDEX_12;
    public static final int ATTRS_7F040034_29_INDEX_10;
    public static final int ATTRS_01010034_21_INDEX_4;
    public static final int ATTRS_010100AF_9_INDEX_7;
    public static final int ATTRS_010100DA_17_INDEX_1;
    public static final int ATTRS_010100AF_30_INDEX_13;
    public static final int ATTRS_7F040034_29_INDEX_12;
    public static final int ATTRS_01010034_21_INDEX_5;
    public static final int ATTRS_010100AF_9_INDEX_8;
    public static final int ATTRS_010100DA_17_INDEX_2;
    public static final int ATTRS_010100AF_30_INDEX_14;
    public static final int ATTRS_7F040034_29_INDEX_13;
    public static final int ATTRS_01010034_21_INDEX_6;
    public static final int ATTRS_010100DA_17_INDEX_3;
    public static final int ATTRS_010100AF_30_INDEX_15;
    public static final int ATTRS_7F040034_29_INDEX_14;
    public static final int ATTRS_01010034_21_INDEX_7;
    /**
     * ATTRS_010100B3_4 names slots 0 and 3 only, which hold 16842931 and 16843137. Its slot 0 is
     * also the single element of ATTRS_010100B3_1.
     */
    public static final int ATTRS_010100B3_4_INDEX_0;
    public static final int ATTRS_010100DA_17_INDEX_4;
    public static final int ATTRS_010100AF_30_INDEX_16;
    public static final int ATTRS_7F040034_29_INDEX_15;
    public static final int ATTRS_01010034_21_INDEX_8;
    public static final int ATTRS_010100B3_4_INDEX_3;
    public static final int ATTRS_010100DA_17_INDEX_5;
    public static final int ATTRS_010100AF_30_INDEX_17;
    public static final int ATTRS_7F040034_29_INDEX_17;
    public static final int ATTRS_01010034_21_INDEX_9;
    public static final int ATTRS_010100DA_17_INDEX_6;
    public static final int ATTRS_010100AF_30_INDEX_18;
    public static final int ATTRS_7F040034_29_INDEX_20;
    public static final int ATTRS_01010034_21_INDEX_10;
    public static final int ATTRS_010102AC_2_INDEX_0;
    public static final int ATTRS_010100DA_17_INDEX_7;
    public static final int ATTRS_010100AF_30_INDEX_19;
    public static final int ATTRS_7F040034_29_INDEX_22;
    public static final int ATTRS_01010034_21_INDEX_11;
    public static final int ATTRS_010102AC_2_INDEX_1;
    public static final int ATTRS_010100DA_17_INDEX_8;
    public static final int ATTRS_010100AF_30_INDEX_20;
    public static final int ATTRS_7F040034_29_INDEX_25;
    public static final int ATTRS_01010034_21_INDEX_12;
    public static final int ATTRS_010100DA_17_INDEX_9;
    public static final int ATTRS_010100AF_30_INDEX_21;
    public static final int ATTRS_7F040034_29_INDEX_26;
    public static final int ATTRS_01010034_21_INDEX_13;
    /**
     * ATTRS_0101000E_6 names all six slots. Five of its ids also appear in ATTRS_01010002_23, but
     * later: 16842766 is slot 0 here and slot 1 there, and 16843231 is slot 4 here and slot 6
     * there. Its slot 5, 16843232, is absent from that array.
     */
    public static final int ATTRS_0101000E_6_INDEX_0;
    public static final int ATTRS_010100DA_17_INDEX_10;
    public static final int ATTRS_010100AF_30_INDEX_22;
    public static final int ATTRS_7F040034_29_INDEX_27;
    public static final int ATTRS_01010034_21_INDEX_14;
    public static final int ATTRS_0101000E_6_INDEX_1;
    public static final int ATTRS_010100DA_17_INDEX_11;
    public static final int ATTRS_010100AF_30_INDEX_23;
    public static final int ATTRS_7F040034_29_INDEX_28;
    public static final int ATTRS_01010034_21_INDEX_17;
    public static final int ATTRS_0101000E_6_INDEX_2;
    public static final int ATTRS_010100DA_17_INDEX_12;
    public static final int ATTRS_010100AF_30_INDEX_24;
    public static final int ATTRS_01010034_21_INDEX_18;
    public static final int ATTRS_0101000E_6_INDEX_3;
    public static final int ATTRS_010100DA_17_INDEX_13;
    public static final int ATTRS_010100AF_30_INDEX_25;
    public static final int ATTRS_010100B3_1_INDEX_0;
    public static final int ATTRS_0101000E_6_INDEX_4;
    public static final int ATTRS_010100DA_17_INDEX_14;
    public static final int ATTRS_010100AF_30_INDEX_26;
    public static final int ATTRS_01010057_125_INDEX_0;
    public static final int ATTRS_0101000E_6_INDEX_5;
    public static final int ATTRS_010100DA_17_INDEX_15;
    public static final int ATTRS_010100AF_30_INDEX_27;
    public static final int ATTRS_0101013F_1_INDEX_0;
    public static final int ATTRS_01010057_125_INDEX_1;
    public static final int ATTRS_010100DA_17_INDEX_16;
    public static final int ATTRS_010100AF_30_INDEX_28;
    public static final int ATTRS_01010057_125_INDEX_84;
    public static final int ATTRS_01010002_23_INDEX_0;
    public static final int ATTRS_010100AF_30_INDEX_29;
    public static final int ATTRS_7F040034_6_INDEX_0;
    public static final int ATTRS_01010057_125_INDEX_114;
    public static final int ATTRS_01010002_23_INDEX_1;
    public static final int ATTRS_010100B2_5_INDEX_0;
    public static final int ATTRS_7F040034_6_INDEX_2;
    public static final int ATTRS_01010057_125_INDEX_115;
    public static final int ATTRS_01010002_23_INDEX_2;
    public static final int ATTRS_010100B2_5_INDEX_1;
    public static final int ATTRS_01010000_5_INDEX_0;
    /**
     * Array fields are final, which fixes only the reference. The one array object created in the
     * static block is shared by every reader, so a change to an element would be seen everywhere
     * the array is read.
     */
    public static final int[] ATTRS_7F040034_29;
    public static final int[] ATTRS_010100B3_1;
    public static final int[] ATTRS_0101013F_1;
    public static final int[] ATTRS_7F040034_6;
    public static final int[] ATTRS_010100F2_8;
    public static final int[] ATTRS_01010119_4;
    public static final int[] ATTRS_01010142_4;
    public static final int[] ATTRS_01010034_7;
    public static final int[] ATTRS_01010034_21;
    public static final int[] ATTRS_01010057_125;
    public static final int[] ATTRS_7F040027_1;
    public static final int[] ATTRS_01010107_4;
    public static final int[] ATTRS_7F04002B_8;
    public static final int[] ATTRS_010100AF_9;
    public static final int[] ATTRS_010100B3_4;
    public static final int[] ATTRS_010102AC_2;
    public static final int[] ATTRS_0101000E_6;
    public static final int[] ATTRS_01010002_23;
    public static final int[] ATTRS_010100AE_9;
    public static final int[] ATTRS_01010176_3;
    public static final int[] ATTRS_7F040198_2;
    public static final int[] ATTRS_010100DA_17;
    public static final int[] ATTRS_010100B2_5;
    public static final int[] ATTRS_01010095_16;
    public static final int[] ATTRS_010100AF_30;
    public static final int[] ATTRS_01010000_5;
    public static final int[] ATTRS_010100D4_3;
    public static final int[] ATTRS_010100D0_3;

    static {
        // Every blank final above must be assigned exactly once in this block, or the class does
        // not compile. The block runs once, when the class is first initialized, for example on
        // the first read of any field. Index constants come first and arrays last, and no
        // assignment reads another field, so reordering these lines changes no value.
        ATTRS_7F040034_6_INDEX_3 = 3;
        ATTRS_01010057_125_INDEX_116 = 116;
        ATTRS_01010002_23_INDEX_3 = 3;
        ATTRS_010100B2_5_INDEX_2 = 2;
        ATTRS_01010000_5_INDEX_4 = 4;
        ATTRS_7F040034_6_INDEX_4 = 4;
        ATTRS_01010057_125_INDEX_117 = 117;
        ATTRS_01010002_23_INDEX_4 = 4;
        ATTRS_010100B2_5_INDEX_3 = 3;
        ATTRS_7F040034_6_INDEX_5 = 5;
        ATTRS_01010057_125_INDEX_118 = 118;
        ATTRS_01010002_23_INDEX_5 = 5;
        ATTRS_010100B2_5_INDEX_4 = 4;
        ATTRS_010100D4_3_INDEX_0 = 0;
        ATTRS_01010057_125_INDEX_119 = 119;
        ATTRS_01010002_23_INDEX_6 = 6;
        ATTRS_010100D4_3_INDEX_1 = 1;
        ATTRS_010100F2_8_INDEX_0 = 0;
        ATTRS_01010057_125_INDEX_120 = 120;
        ATTRS_01010002_23_INDEX_7 = 7;
        ATTRS_01010095_16_INDEX_0 = 0;
        ATTRS_010100D4_3_INDEX_2 = 2;
        ATTRS_010100F2_8_INDEX_1 = 1;
        ATTRS_01010057_125_INDEX_121 = 121;
        ATTRS_01010002_23_INDEX_8 = 8;
        ATTRS_01010095_16_INDEX_1 = 1;
        ATTRS_010100F2_8_INDEX_2 = 2;
        ATTRS_01010057_125_INDEX_122 = 122;
        ATTRS_01010002_23_INDEX_9 = 9;
        ATTRS_01010095_16_INDEX_2 = 2;
        ATTRS_010100D0_3_INDEX_0 = 0;
        ATTRS_010100F2_8_INDEX_3 = 3;
        ATTRS_01010057_125_INDEX_123 = 123;
        ATTRS_01010002_23_INDEX_10 = 10;
        ATTRS_01010095_16_INDEX_3 = 3;
        ATTRS_010100D0_3_INDEX_1 = 1;
        ATTRS_010100F2_8_INDEX_4 = 4;
        ATTRS_01010057_125_INDEX_124 = 124;
        ATTRS_01010002_23_INDEX_11 = 11;
        ATTRS_01010095_16_INDEX_4 = 4;
        ATTRS_010100D0_3_INDEX_2 = 2;
        ATTRS_010100F2_8_INDEX_5 = 5;
        ATTRS_01010002_23_INDEX_12 = 12;
        ATTRS_01010095_16_INDEX_5 = 5;
        ATTRS_010100F2_8_INDEX_6 = 6;
        ATTRS_7F040027_1_INDEX_0 = 0;
        ATTRS_01010002_23_INDEX_13 = 13;
        ATTRS_01010095_16_INDEX_6 = 6;
        ATTRS_010100F2_8_INDEX_7 = 7;
        ATTRS_01010002_23_INDEX_14 = 14;
        ATTRS_01010095_16_INDEX_7 = 7;
        ATTRS_01010107_4_INDEX_0 = 0;
        ATTRS_01010002_23_INDEX_15 = 15;
        ATTRS_01010095_16_INDEX_8 = 8;
        ATTRS_01010119_4_INDEX_1 = 1;
        ATTRS_01010107_4_INDEX_1 = 1;
        ATTRS_01010002_23_INDEX_16 = 16;
        ATTRS_01010095_16_INDEX_9 = 9;
        ATTRS_01010119_4_INDEX_2 = 2;
        ATTRS_01010107_4_INDEX_2 = 2;
        ATTRS_01010002_23_INDEX_17 = 17;
        ATTRS_01010095_16_INDEX_10 = 10;
        ATTRS_01010119_4_INDEX_3 = 3;
        ATTRS_01010107_4_INDEX_3 = 3;
        ATTRS_01010002_23_INDEX_18 = 18;
        ATTRS_01010095_16_INDEX_11 = 11;
        ATTRS_01010002_23_INDEX_19 = 19;
        ATTRS_01010095_16_INDEX_12 = 12;
        ATTRS_01010142_4_INDEX_0 = 0;
        ATTRS_7F04002B_8_INDEX_0 = 0;
        ATTRS_01010002_23_INDEX_20 = 20;
        ATTRS_01010095_16_INDEX_13 = 13;
        ATTRS_01010142_4_INDEX_1 = 1;
        ATTRS_7F04002B_8_INDEX_1 = 1;
        ATTRS_01010002_23_INDEX_21 = 21;
        ATTRS_01010095_16_INDEX_14 = 14;
        ATTRS_01010142_4_INDEX_2 = 2;
        ATTRS_7F04002B_8_INDEX_2 = 2;
        ATTRS_01010002_23_INDEX_22 = 22;
        ATTRS_01010095_16_INDEX_15 = 15;
        ATTRS_01010142_4_INDEX_3 = 3;
        ATTRS_7F04002B_8_INDEX_3 = 3;
        ATTRS_7F04002B_8_INDEX_4 = 4;
        ATTRS_010100AE_9_INDEX_1 = 1;
        ATTRS_010100AF_30_INDEX_0 = 0;
        ATTRS_01010034_7_INDEX_0 = 0;
        ATTRS_7F04002B_8_INDEX_5 = 5;
        ATTRS_010100AE_9_INDEX_5 = 5;
        ATTRS_010100AF_30_INDEX_2 = 2;
        ATTRS_01010034_7_INDEX_1 = 1;
        ATTRS_7F04002B_8_INDEX_6 = 6;
        ATTRS_010100AE_9_INDEX_7 = 7;
        ATTRS_010100AF_30_INDEX_3 = 3;
        ATTRS_01010034_7_INDEX_2 = 2;
        ATTRS_7F04002B_8_INDEX_7 = 7;
        ATTRS_010100AE_9_INDEX_8 = 8;
        ATTRS_010100AF_30_INDEX_4 = 4;
        ATTRS_01010034_7_INDEX_3 = 3;
        ATTRS_010100AF_30_INDEX_5 = 5;
        ATTRS_01010034_7_INDEX_4 = 4;
        ATTRS_010100AF_9_INDEX_0 = 0;
        ATTRS_01010176_3_INDEX_0 = 0;
        ATTRS_010100AF_30_INDEX_6 = 6;
        ATTRS_7F040034_29_INDEX_0 = 0;
        ATTRS_01010034_7_INDEX_5 = 5;
        ATTRS_010100AF_9_INDEX_1 = 1;
        ATTRS_01010176_3_INDEX_2 = 2;
        ATTRS_010100AF_30_INDEX_7 = 7;
        ATTRS_7F040034_29_INDEX_1 = 1;
        ATTRS_01010034_7_INDEX_6 = 6;
        ATTRS_010100AF_9_INDEX_2 = 2;
        ATTRS_010100AF_30_INDEX_8 = 8;
        ATTRS_7F040034_29_INDEX_2 = 2;
        ATTRS_010100AF_9_INDEX_3 = 3;
        ATTRS_7F040198_2_INDEX_0 = 0;
        ATTRS_010100AF_30_INDEX_9 = 9;
        ATTRS_7F040034_29_INDEX_3 = 3;
        ATTRS_01010034_21_INDEX_1 = 1;
        ATTRS_010100AF_9_INDEX_4 = 4;
        ATTRS_7F040198_2_INDEX_1 = 1;
        ATTRS_010100AF_30_INDEX_10 = 10;
        ATTRS_7F040034_29_INDEX_7 = 7;
        ATTRS_01010034_21_INDEX_2 = 2;
        ATTRS_010100AF_9_INDEX_5 = 5;
        ATTRS_010100AF_30_INDEX_11 = 11;
        ATTRS_7F040034_29_INDEX_9 = 9;
        ATTRS_01010034_21_INDEX_3 = 3;
        ATTRS_010100AF_9_INDEX_6 = 6;
        ATTRS_010100DA_17_INDEX_0 = 0;
        ATTRS_010100AF_30_INDEX_12 = 12;
        ATTRS_7F040034_29_INDEX_10 = 10;
        ATTRS_01010034_21_INDEX_4 = 4;
        ATTRS_010100AF_9_INDEX_7 = 7;
        ATTRS_010100DA_17_INDEX_1 = 1;
        ATTRS_010100AF_30_INDEX_13 = 13;
        ATTRS_7F040034_29_INDEX_12 = 12;
        ATTRS_01010034_21_INDEX_5 = 5;
        ATTRS_010100AF_9_INDEX_8 = 8;
        ATTRS_010100DA_17_INDEX_2 = 2;
        ATTRS_010100AF_30_INDEX_14 = 14;
        ATTRS_7F040034_29_INDEX_13 = 13;
        ATTRS_01010034_21_INDEX_6 = 6;
        ATTRS_010100DA_17_INDEX_3 = 3;
        ATTRS_010100AF_30_INDEX_15 = 15;
        ATTRS_7F040034_29_INDEX_14 = 14;
        ATTRS_01010034_21_INDEX_7 = 7;
        ATTRS_010100B3_4_INDEX_0 = 0;
        ATTRS_010100DA_17_INDEX_4 = 4;
        ATTRS_010100AF_30_INDEX_16 = 16;
        ATTRS_7F040034_29_INDEX_15 = 15;
        ATTRS_01010034_21_INDEX_8 = 8;
        ATTRS_010100B3_4_INDEX_3 = 3;
        ATTRS_010100DA_17_INDEX_5 = 5;
        ATTRS_010100AF_30_INDEX_17 = 17;
        ATTRS_7F040034_29_INDEX_17 = 17;
        ATTRS_01010034_21_INDEX_9 = 9;
        ATTRS_010100DA_17_INDEX_6 = 6;
        ATTRS_010100AF_30_INDEX_18 = 18;
        ATTRS_7F040034_29_INDEX_20 = 20;
        ATTRS_01010034_21_INDEX_10 = 10;
        ATTRS_010102AC_2_INDEX_0 = 0;
        ATTRS_010100DA_17_INDEX_7 = 7;
        ATTRS_010100AF_30_INDEX_19 = 19;
        ATTRS_7F040034_29_INDEX_22 = 22;
        ATTRS_01010034_21_INDEX_11 = 11;
        ATTRS_010102AC_2_INDEX_1 = 1;
        ATTRS_010100DA_17_INDEX_8 = 8;
        ATTRS_010100AF_30_INDEX_20 = 20;
        ATTRS_7F040034_29_INDEX_25 = 25;
        ATTRS_01010034_21_INDEX_12 = 12;
        ATTRS_010100DA_17_INDEX_9 = 9;
        ATTRS_010100AF_30_INDEX_21 = 21;
        ATTRS_7F040034_29_INDEX_26 = 26;
        ATTRS_01010034_21_INDEX_13 = 13;
        ATTRS_0101000E_6_INDEX_0 = 0;
        ATTRS_010100DA_17_INDEX_10 = 10;
        ATTRS_010100AF_30_INDEX_22 = 22;
        ATTRS_7F040034_29_INDEX_27 = 27;
        ATTRS_01010034_21_INDEX_14 = 14;
        ATTRS_0101000E_6_INDEX_1 = 1;
        ATTRS_010100DA_17_INDEX_11 = 11;
        ATTRS_010100AF_30_INDEX_23 = 23;
        ATTRS_7F040034_29_INDEX_28 = 28;
        ATTRS_01010034_21_INDEX_17 = 17;
        ATTRS_0101000E_6_INDEX_2 = 2;
        ATTRS_010100DA_17_INDEX_12 = 12;
        ATTRS_010100AF_30_INDEX_24 = 24;
        ATTRS_01010034_21_INDEX_18 = 18;
        ATTRS_0101000E_6_INDEX_3 = 3;
        ATTRS_010100DA_17_INDEX_13 = 13;
        ATTRS_010100AF_30_INDEX_25 = 25;
        ATTRS_010100B3_1_INDEX_0 = 0;
        ATTRS_0101000E_6_INDEX_4 = 4;
        ATTRS_010100DA_17_INDEX_14 = 14;
        ATTRS_010100AF_30_INDEX_26 = 26;
        ATTRS_01010057_125_INDEX_0 = 0;
        ATTRS_0101000E_6_INDEX_5 = 5;
        ATTRS_010100DA_17_INDEX_15 = 15;
        ATTRS_010100AF_30_INDEX_27 = 27;
        ATTRS_0101013F_1_INDEX_0 = 0;
        ATTRS_01010057_125_INDEX_1 = 1;
        ATTRS_010100DA_17_INDEX_16 = 16;
        ATTRS_010100AF_30_INDEX_28 = 28;
        ATTRS_01010057_125_INDEX_84 = 84;
        ATTRS_01010002_23_INDEX_0 = 0;
        ATTRS_010100AF_30_INDEX_29 = 29;
        ATTRS_7F040034_6_INDEX_0 = 0;
        ATTRS_01010057_125_INDEX_114 = 114;
        ATTRS_01010002_23_INDEX_1 = 1;
        ATTRS_010100B2_5_INDEX_0 = 0;
        ATTRS_7F040034_6_INDEX_2 = 2;
        ATTRS_01010057_125_INDEX_115 = 115;
        ATTRS_01010002_23_INDEX_2 = 2;
        ATTRS_010100B2_5_INDEX_1 = 1;
        ATTRS_01010000_5_INDEX_0 = 0;
        // 2130968628 is hexadecimal 7F040034, the first part of the name, and the four lines hold
        // 8, 8, 8 and 5 ids, giving the 29. Each array keeps its ids in ascending order. An id
        // inserted in the middle shifts every later slot, so the index constants from that slot
        // onward, and the length in the array's name, must change with it.
        ATTRS_7F040034_29 = new int[]{2130968628, 2130968629, 2130968630, 2130968745, 2130968746, 2130968747, 2130968748, 2130968749,
                2130968750, 2130968764, 2130968773, 2130968774, 2130968793, 2130968839, 2130968844, 2130968849,
                2130968850, 2130968852, 2130968862, 2130968872, 2130968963, 2130968978, 2130969001, 2130969005,
                2130969006, 2130969058, 2130969061, 2130969135, 2130969145};
        // ATTRS_010100B3_1 holds only 16842931, which is also slot 0 of ATTRS_010100B3_4 below.
        ATTRS_010100B3_1 = new int[]{16842931};
        ATTRS_0101013F_1 = new int[]{16843071};
        // ATTRS_7F040034_6 is not the first six ids of ATTRS_7F040034_29. The two match at slots 0
        // and 1, but slot 2 here is 2130968709, which the longer array lacks, and 2130968839 is
        // slot 3 here but slot 13 there.
        ATTRS_7F040034_6 = new int[]{2130968628, 2130968629, 2130968709, 2130968839, 2130969061, 2130969145};
        ATTRS_010100F2_8 = new int[]{16842994, 2130968664, 2130968665, 2130968952, 2130968953, 2130968974, 2130969033, 2130969034};
        ATTRS_01010119_4 = new int[]{16843033, 2130969044, 2130969133, 2130969134};
        ATTRS_01010142_4 = new int[]{16843074, 2130969130, 2130969131, 2130969132};
        ATTRS_01010034_7 = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
        // ATTRS_01010034_21 and ATTRS_01010034_7 above both start with 16842804 and share no id
        // after it. The 21 ids sit on three lines of 8, 8 and 5.
        ATTRS_01010034_21 = new int[]{16842804, 2130968623, 2130968624, 2130968625, 2130968626, 2130968627, 2130968778, 2130968779,
                2130968780, 2130968781, 2130968783, 2130968784, 2130968785, 2130968786, 2130968821, 2130968824,
                2130968832, 2130968880, 2130968946, 2130969093, 2130969119};
        // The 125 ids sit on 16 lines, 15 of 8 and one of 5. Slot 84, named by
        // ATTRS_01010057_125_INDEX_84, is 2130968988, the fifth id of the eleventh line. Slots 114
        // to 124 are the last eleven ids, from 2130969159 to 2130969170.
        ATTRS_01010057_125 = new int[]{16842839, 16842926, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582,
                2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968591,
                2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599,
                2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607,
                2130968610, 2130968611, 2130968612, 2130968613, 2130968614, 2130968622, 2130968643, 2130968657,
                2130968658, 2130968659, 2130968660, 2130968661, 2130968666, 2130968667, 2130968678, 2130968683,
                2130968715, 2130968716, 2130968717, 2130968718, 2130968719, 2130968720, 2130968721, 2130968722,
                2130968723, 2130968725, 2130968757, 2130968770, 2130968771, 2130968772, 2130968775, 2130968777,
                2130968788, 2130968789, 2130968790, 2130968791, 2130968792, 2130968849, 2130968861, 2130968948,
                2130968949, 2130968950, 2130968951, 2130968954, 2130968955, 2130968956, 2130968957, 2130968958,
                2130968959, 2130968960, 2130968961, 2130968962, 2130968988, 2130968989, 2130968990, 2130969000,
                2130969002, 2130969009, 2130969011, 2130969012, 2130969013, 2130969025, 2130969026, 2130969027,
                2130969028, 2130969041, 2130969042, 2130969065, 2130969104, 2130969105, 2130969106, 2130969107,
                2130969109, 2130969110, 2130969111, 2130969112, 2130969115, 2130969116, 2130969147, 2130969148,
                2130969149, 2130969150, 2130969159, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165,
                2130969166, 2130969167, 2130969168, 2130969169, 2130969170};
        ATTRS_7F040027_1 = new int[]{2130968615};
        // 16843015 is hexadecimal 01010107, matching the array's name.
        ATTRS_01010107_4 = new int[]{16843015, 2130968662, 2130968668, 2130968669};
        ATTRS_7F04002B_8 = new int[]{2130968619, 2130968620, 2130968633, 2130968714, 2130968782, 2130968835, 2130969040, 2130969122};
        ATTRS_010100AF_9 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968774, 2130968776, 2130968970, 2130969030};
        ATTRS_010100B3_4 = new int[]{16842931, 16842996, 16842997, 16843137};
        ATTRS_010102AC_2 = new int[]{16843436, 16843437};
        ATTRS_0101000E_6 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
        // The 23 ids sit on lines of 9, 9 and 5, and every slot from 0 to 22 has a constant.
        ATTRS_01010002_23 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
                16843235, 16843236, 16843237, 16843375, 2130968590, 2130968608, 2130968609, 2130968617, 2130968744,
                2130968858, 2130968859, 2130968981, 2130969029, 2130969151};
        ATTRS_010100AE_9 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969003, 2130969056};
        ATTRS_01010176_3 = new int[]{16843126, 16843465, 2130968983};
        ATTRS_7F040198_2 = new int[]{2130968984, 2130968987};
        // The 17 ids sit on lines of 8, 8 and 1, and all 17 slots are named. The first id,
        // 16842970, is also slot 1 of ATTRS_01010000_5 below.
        ATTRS_010100DA_17 = new int[]{16842970, 16843039, 16843296, 16843364, 2130968702, 2130968740, 2130968768, 2130968836,
                2130968860, 2130968882, 2130969007, 2130969008, 2130969023, 2130969024, 2130969057, 2130969062,
                2130969160};
        ATTRS_010100B2_5 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969001};
        ATTRS_01010095_16 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
                16843108, 16843692, 16844165, 2130968824, 2130968832, 2130969093, 2130969119};
        // The 30 ids sit on lines of 8, 8, 8 and 6. Slot 1, which holds 16843072, is the only slot
        // without a constant.
        ATTRS_010100AF_30 = new int[]{16842927, 16843072, 2130968663, 2130968710, 2130968711, 2130968745, 2130968746, 2130968747,
                2130968748, 2130968749, 2130968750, 2130968963, 2130968964, 2130968968, 2130968971, 2130968976,
                2130968977, 2130969001, 2130969058, 2130969059, 2130969060, 2130969135, 2130969137, 2130969138,
                2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144};
        ATTRS_01010000_5 = new int[]{16842752, 16842970, 2130968985, 2130968986, 2130969121};
        ATTRS_010100D4_3 = new int[]{16842964, 2130968631, 2130968632};
        // This is the last assignment, so after it class initialization is complete. Under the
        // Java rules for class initialization, another thread reading a field meanwhile waits
        // until this point.
        ATTRS_010100D0_3 = new int[]{16842960, 16842994, 16842995};
    }
}
