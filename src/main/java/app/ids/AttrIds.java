/*
 * Holds two kinds of fixed data: int constants that are zero-based positions, and int arrays of
 * ids, each listed in strictly increasing order. Nothing here runs, checks or pairs anything, so
 * which array a position belongs to is decided only by the code that uses both. The constants are
 * fixed when compiled, and the arrays are built once when the class is initialized. Inserting,
 * removing or reordering an entry in an array shifts the position of every later entry, so every
 * constant used with that array has to be renumbered in the same change.
 */
package app.ids;

/**
 * Styleable attribute id arrays, and the index constants used to read values out of them.
 */
public final class AttrIds {
    /**
     * Every int field here is a compile-time constant, so the number is copied into any class that
     * reads it when that class is compiled; after a value changes here, those classes must be
     * recompiled too, or they keep the old number. Each value is a zero-based position: 27 selects
     * the 28th entry, which exists only in an array of at least 28 ids, such as the 29-entry
     * attrsGroupA.
     */
    public static final int attrA0 = 27;
    public static final int attrA1 = 3;
    /**
     * attrA1 and attrA2 are both 3, and many other names share a number the same way. That is no
     * clash, because a position selects an entry only within the array it is applied to: position
     * 3 is 2130968776 in attrsGroupA but 2130968944 in attrsGroupE.
     */
    public static final int attrA2 = 3;
    public static final int attrA4 = 0;
    public static final int attrA5 = 38;
    public static final int attrB0 = 28;
    public static final int attrB1 = 4;
    public static final int attrB2 = 4;
    public static final int attrB3 = 0;
    public static final int attrB4 = 1;
    public static final int attrB5 = 39;
    public static final int attrC0 = 29;
    public static final int attrC1 = 5;
    public static final int attrC2 = 5;
    public static final int attrC3 = 1;
    public static final int attrC4 = 2;
    public static final int attrC5 = 40;
    /**
     * The names with no digit after the letter also count from 0. As with every constant here,
     * nothing in this class checks that a position is below the length of the array it is meant
     * for, so a wrong pairing only shows up where the value is read.
     */
    public static final int attrD = 0;
    public static final int attrD0 = 30;
    public static final int attrD1 = 6;
    public static final int attrD2 = 6;
    public static final int attrD3 = 2;
    public static final int attrD4 = 3;
    public static final int attrD5 = 41;
    public static final int attrE = 1;
    public static final int attrE0 = 31;
    public static final int attrE1 = 7;
    public static final int attrE2 = 7;
    public static final int attrE3 = 3;
    public static final int attrE4 = 4;
    public static final int attrE5 = 42;
    public static final int attrF = 2;
    public static final int attrF0 = 32;
    public static final int attrF1 = 8;
    public static final int attrF2 = 8;
    public static final int attrF3 = 4;
    public static final int attrF4 = 5;
    /**
     * attrE5 is 42 and attrF5 is 45, so the constants need not cover every position. An entry that
     * no name here selects still counts when working out the positions of the entries after it.
     */
    public static final int attrF5 = 45;
    public static final int attrG = 3;
    public static final int attrG0 = 33;
    public static final int attrG1 = 9;
    public static final int attrG3 = 5;
    public static final int attrG4 = 6;
    public static final int attrG5 = 46;
    public static final int attrH = 4;
    public static final int attrH0 = 34;
    public static final int attrH1 = 10;
    public static final int attrH2 = 0;
    public static final int attrH3 = 6;
    public static final int attrH4 = 7;
    public static final int attrH5 = 47;
    public static final int attrI0 = 35;
    public static final int attrI1 = 11;
    public static final int attrI2 = 1;
    public static final int attrI3 = 7;
    public static final int attrI4 = 8;
    public static final int attrI5 = 48;
    public static final int attrJ0 = 37;
    public static final int attrJ1 = 14;
    public static final int attrJ2 = 2;
    public static final int attrJ3 = 8;
    public static final int attrJ4 = 9;
    /**
     * 49 is the largest position among these constants, and only an array of at least 50 ids has
     * it; attrsGroupN4 has exactly 50 ids, so 49 would be its last entry.
     */
    public static final int attrJ5 = 49;
    public static final int attrK0 = 38;
    public static final int attrK1 = 15;
    public static final int attrK2 = 3;
    public static final int attrK3 = 9;
    public static final int attrK4 = 10;
    /**
     * Position 0 is the first entry of any non-empty array. It is out of range only for a
     * zero-length array such as emptyIds, which has no valid position at all.
     */
    public static final int attrL = 0;
    public static final int attrL0 = 39;
    public static final int attrL2 = 4;
    public static final int attrL4 = 12;
    public static final int attrL5 = 0;
    public static final int attrM = 1;
    public static final int attrM1 = 0;
    public static final int attrM2 = 5;
    public static final int attrM4 = 14;
    public static final int attrM5 = 1;
    public static final int attrN = 2;
    /**
     * The declarations are grouped by name, not by value: attrN0 is 0 while attrM4, two
     * declarations earlier, is 14. Reading the list from top to bottom therefore does not give
     * positions in sequence.
     */
    public static final int attrN0 = 0;
    public static final int attrN2 = 6;
    public static final int attrN3 = 0;
    public static final int attrN5 = 2;
    public static final int attrO = 3;
    public static final int attrO0 = 1;
    public static final int attrO1 = 0;
    public static final int attrO2 = 7;
    public static final int attrO3 = 1;
    public static final int attrO4 = 0;
    public static final int attrP = 4;
    public static final int attrP0 = 2;
    public static final int attrP1 = 1;
    public static final int attrP2 = 8;
    public static final int attrP3 = 2;
    public static final int attrP4 = 1;
    public static final int attrQ = 5;
    public static final int attrQ0 = 3;
    public static final int attrQ2 = 9;
    public static final int attrQ3 = 3;
    public static final int attrQ4 = 2;
    public static final int attrR = 6;
    public static final int attrR0 = 4;
    public static final int attrR3 = 4;
    public static final int attrR4 = 3;
    public static final int attrS = 7;
    public static final int attrS0 = 5;
    public static final int attrS2 = 0;
    public static final int attrS3 = 5;
    public static final int attrS4 = 4;
    public static final int attrT = 8;
    public static final int attrT1 = 0;
    public static final int attrT2 = 1;
    public static final int attrT4 = 5;
    public static final int attrU = 9;
    public static final int attrU0 = 0;
    public static final int attrU1 = 1;
    public static final int attrU2 = 2;
    public static final int attrU4 = 6;
    public static final int attrV0 = 1;
    public static final int attrV1 = 2;
    public static final int attrV2 = 3;
    public static final int attrV4 = 7;
    public static final int attrW0 = 2;
    public static final int attrW2 = 4;
    public static final int attrW4 = 8;
    public static final int attrX = 3;
    public static final int attrX0 = 3;
    public static final int attrX2 = 8;
    public static final int attrX4 = 9;
    public static final int attrY0 = 4;
    public static final int attrY2 = 9;
    public static final int attrY4 = 10;
    public static final int attrZ = 0;
    public static final int attrZ0 = 5;
    public static final int attrZ4 = 11;
    /**
     * The attrLow names use numbers independently of the upper-case ones: attrLowA0 is 1 while
     * attrA0 is 27. Nothing ties a constant's value to any other constant with a similar name.
     */
    public static final int attrLowA0 = 1;
    public static final int attrLowA1 = 6;
    public static final int attrLowA3 = 0;
    public static final int attrLowA4 = 0;
    public static final int attrLowA5 = 12;
    public static final int attrLowB0 = 2;
    public static final int attrLowB1 = 7;
    public static final int attrLowB3 = 1;
    public static final int attrLowB4 = 1;
    public static final int attrLowB5 = 13;
    public static final int attrLowC0 = 3;
    public static final int attrLowC1 = 8;
    public static final int attrLowC4 = 2;
    public static final int attrLowC5 = 14;
    public static final int attrLowD0 = 4;
    public static final int attrLowD1 = 9;
    public static final int attrLowD3 = 0;
    public static final int attrLowD4 = 3;
    public static final int attrLowD5 = 15;
    public static final int attrLowE0 = 5;
    public static final int attrLowE1 = 10;
    public static final int attrLowE2 = 0;
    public static final int attrLowE4 = 4;
    public static final int attrLowE5 = 16;
    public static final int attrLowF0 = 6;
    public static final int attrLowF1 = 11;
    public static final int attrLowF2 = 1;
    public static final int attrLowF3 = 0;
    public static final int attrLowF4 = 5;
    public static final int attrLowF5 = 17;
    public static final int attrLowG0 = 7;
    public static final int attrLowG1 = 12;
    public static final int attrLowG2 = 2;
    public static final int attrLowG3 = 1;
    public static final int attrLowG4 = 6;
    public static final int attrLowG5 = 18;
    public static final int attrLowH0 = 8;
    public static final int attrLowH1 = 13;
    public static final int attrLowH2 = 3;
    public static final int attrLowH4 = 7;
    public static final int attrLowH5 = 19;
    public static final int attrLowI0 = 9;
    public static final int attrLowI1 = 14;
    public static final int attrLowI2 = 4;
    public static final int attrLowI3 = 0;
    public static final int attrLowI4 = 8;
    public static final int attrLowI5 = 20;
    public static final int attrLowJ0 = 10;
    public static final int attrLowJ1 = 15;
    public static final int attrLowJ2 = 5;
    public static final int attrLowJ3 = 1;
    public static final int attrLowJ4 = 9;
    public static final int attrLowJ5 = 21;
    public static final int attrLowK0 = 11;
    public static final int attrLowK2 = 6;
    public static final int attrLowK4 = 10;
    public static final int attrLowK5 = 22;
    /**
     * Like attrL, attrLowL is 0 and attrLowM is 1, so two names can select the same place in two
     * different arrays and still stand for different ids.
     */
    public static final int attrLowL = 0;
    public static final int attrLowL0 = 12;
    public static final int attrLowL1 = 0;
    public static final int attrLowL2 = 7;
    public static final int attrLowL3 = 0;
    public static final int attrLowL4 = 11;
    public static final int attrLowL5 = 23;
    public static final int attrLowM = 1;
    public static final int attrLowM0 = 13;
    public static final int attrLowM1 = 1;
    public static final int attrLowM2 = 8;
    public static final int attrLowM3 = 1;
    public static final int attrLowM4 = 12;
    public static final int attrLowM5 = 24;
    public static final int attrLowN = 2;
    public static final int attrLowN0 = 14;
    public static final int attrLowN2 = 9;
    public static final int attrLowN3 = 2;
    public static final int attrLowN4 = 13;
    public static final int attrLowN5 = 25;
    public static final int attrLowO = 3;
    public static final int attrLowO0 = 15;
    public static final int attrLowO2 = 10;
    public static final int attrLowO4 = 14;
    public static final int attrLowO5 = 26;
    public static final int attrLowP = 4;
    public static final int attrLowP0 = 16;
    public static final int attrLowP2 = 11;
    public static final int attrLowP4 = 15;
    public static final int attrLowP5 = 27;
    public static final int attrLowQ = 5;
    public static final int attrLowQ0 = 17;
    public static final int attrLowQ2 = 12;
    public static final int attrLowQ4 = 16;
    public static final int attrLowQ5 = 28;
    public static final int attrLowR = 6;
    public static final int attrLowR0 = 18;
    public static final int attrLowR2 = 13;
    public static final int attrLowR4 = 17;
    public static final int attrLowR5 = 29;
    public static final int attrLowS = 7;
    public static final int attrLowS0 = 19;
    public static final int attrLowS2 = 14;
    public static final int attrLowS4 = 18;
    public static final int attrLowS5 = 30;
    public static final int attrLowT0 = 20;
    public static final int attrLowT2 = 15;
    public static final int attrLowT4 = 19;
    public static final int attrLowT5 = 31;
    public static final int attrLowU0 = 21;
    public static final int attrLowU1 = 0;
    public static final int attrLowU2 = 18;
    public static final int attrLowU4 = 20;
    public static final int attrLowU5 = 32;
    public static final int attrLowV = 0;
    public static final int attrLowV0 = 22;
    public static final int attrLowV1 = 1;
    public static final int attrLowV2 = 19;
    public static final int attrLowV4 = 21;
    public static final int attrLowV5 = 33;
    public static final int attrLowW = 1;
    public static final int attrLowW0 = 23;
    public static final int attrLowW4 = 22;
    public static final int attrLowW5 = 34;
    public static final int attrLowX0 = 24;
    public static final int attrLowX1 = 0;
    public static final int attrLowX4 = 23;
    public static final int attrLowX5 = 35;
    public static final int attrLowY0 = 25;
    public static final int attrLowY1 = 1;
    public static final int attrLowY2 = 1;
    public static final int attrLowY3 = 0;
    public static final int attrLowY4 = 24;
    public static final int attrLowY5 = 36;
    public static final int attrLowZ0 = 26;
    public static final int attrLowZ1 = 2;
    public static final int attrLowZ2 = 2;
    /**
     * To add a constant, count the target entry's zero-based place in its array exactly as the
     * array is written in this class. For example, 2130968871 is at position 12 in attrsGroupA but
     * at position 1 in attrsGroupI2.
     */
    public static final int attrLowZ5 = 37;
    /**
     * Every array here lists its ids in strictly increasing order with no repeats inside one
     * array, and positions count along that order. final fixes only the field's reference, not the
     * entries. Every reader gets this same array object, so a write to one entry would be seen by
     * every later reader. Unlike the int constants, the arrays are not copied into other classes
     * when those are compiled.
     */
    public static final int[] attrsGroupA = {2130968632, 2130968639, 2130968640, 2130968776, 2130968777, 2130968778, 2130968779, 2130968780, 2130968781, 2130968839, 2130968848, 2130968849, 2130968871, 2130968944, 2130968950, 2130968956, 2130968957, 2130968959, 2130968971, 2130968984, 2130969103, 2130969165, 2130969187, 2130969191, 2130969192, 2130969275, 2130969278, 2130969350, 2130969361};
    /**
     * A one-entry array has only position 0. Its id, 16842931, also opens attrsGroupQ1 and
     * attrsGroupZ1, at position 0 in both.
     */
    public static final int[] attrsBorder = {16842931};
    /**
     * 16843071 also sits at position 0 of attrsGroupW, because it is the smallest id in that
     * array.
     */
    public static final int[] attrsFlag = {16843071};
    /**
     * A zero-length array: its length is 0, no position is valid in it, and every read of the
     * field yields this same object rather than a fresh array.
     */
    public static final int[] emptyIds = new int[0];
    public static final int[] attrsGroupE = {2130968632, 2130968639, 2130968743, 2130968944, 2130969278, 2130969361};
    public static final int[] attrsGroupF = {2130968890, 2130968972};
    /**
     * Several arrays mix ids from two numeric ranges, smaller ones below 16,850,000 and larger
     * ones above 2,130,960,000. Because of the increasing order, the smaller ones always come
     * first: here 16842994 takes position 0 and 2130968682 takes position 1.
     */
    public static final int[] attrsGroupG = {16842994, 2130968682, 2130968683, 2130969091, 2130969092, 2130969162, 2130969242, 2130969244};
    public static final int[] attrsGroupH = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] attrsGroupI = {16842960, 16843161};
    public static final int[] attrsGroupJ = {16843161, 16843849, 16843850, 16843851};
    /**
     * Three lower-range ids fill positions 0 to 2, so the first larger id, 2130968871, is at
     * position 3. Inserting one more lower-range id would move it to 4.
     */
    public static final int[] attrsGroupK = {16842964, 16843919, 16844096, 2130968871, 2130968891, 2130969081, 2130969082, 2130969269};
    public static final int[] attrsGroupT = {2130969263, 2130969264, 2130969266, 2130969267};
    public static final int[] attrsGroupU = {2130969078, 2130969079};
    public static final int[] attrsGroupX = {16843033, 2130969255, 2130969348, 2130969349};
    public static final int[] attrsGroupY = {16843074, 2130969345, 2130969346, 2130969347};
    public static final int[] attrsGroupZ = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    /**
     * Neighbouring entries need not be consecutive numbers: 2130968859 is followed by 2130968861.
     * A position therefore cannot be worked out from an id's value, only by counting entries.
     */
    public static final int[] attrsGroupAA = {16842804, 2130968627, 2130968628, 2130968629, 2130968630, 2130968631, 2130968856, 2130968857, 2130968858, 2130968859, 2130968861, 2130968862, 2130968863, 2130968864, 2130968917, 2130968922, 2130968931, 2130969004, 2130969083, 2130969310, 2130969337};
    /**
     * The longest array here, with over a hundred entries. A position near its end is easiest to
     * check by counting back from its last id, 2130969402, which sits at the array's length minus
     * one.
     */
    public static final int[] attrsGroupAB = {16842839, 16842926, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968611, 2130968612, 2130968613, 2130968614, 2130968615, 2130968626, 2130968660, 2130968675, 2130968676, 2130968677, 2130968678, 2130968679, 2130968685, 2130968686, 2130968706, 2130968713, 2130968749, 2130968750, 2130968751, 2130968752, 2130968753, 2130968754, 2130968755, 2130968762, 2130968763, 2130968770, 2130968788, 2130968845, 2130968846, 2130968847, 2130968853, 2130968855, 2130968866, 2130968867, 2130968868, 2130968869, 2130968870, 2130968956, 2130968970, 2130969087, 2130969088, 2130969089, 2130969090, 2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969176, 2130969177, 2130969178, 2130969186, 2130969188, 2130969196, 2130969199, 2130969200, 2130969201, 2130969223, 2130969224, 2130969225, 2130969226, 2130969252, 2130969253, 2130969282, 2130969321, 2130969323, 2130969324, 2130969325, 2130969327, 2130969328, 2130969329, 2130969330, 2130969333, 2130969334, 2130969363, 2130969364, 2130969365, 2130969366, 2130969385, 2130969393, 2130969394, 2130969395, 2130969396, 2130969397, 2130969398, 2130969399, 2130969400, 2130969401, 2130969402};
    public static final int[] attrsGroupAC = {2130968633, 2130968643, 2130968645, 2130969129, 2130969168};
    /**
     * The same id can appear in many arrays at different positions. 2130968871 is position 1 here,
     * 12 in attrsGroupA and 3 in attrsGroupK, so a position found in one array cannot be carried
     * over to another that shares the id.
     */
    public static final int[] attrsGroupI2 = {2130968641, 2130968871, 2130968901, 2130968902, 2130968903, 2130968904, 2130968905, 2130968951};
    public static final int[] attrsGroupJ2 = {2130968641, 2130968871, 2130968976, 2130968979, 2130968981, 2130968982, 2130968985, 2130968997, 2130968998, 2130968999, 2130969003, 2130969133};
    public static final int[] attrsGroupK2 = {16843840, 2130968641, 2130968651, 2130968652, 2130968653, 2130968654, 2130968656, 2130968657, 2130968658, 2130969229, 2130969232};
    public static final int[] attrsGroupV = {2130968618};
    public static final int[] attrsGroupW = {16843071, 16843072, 2130968696, 2130968697, 2130968698, 2130968700, 2130968701, 2130968702, 2130968782, 2130968783, 2130968784, 2130968785, 2130968786};
    /**
     * Six lower-range ids take positions 0 to 5, so the first larger id, 2130968709, is at
     * position 6.
     */
    public static final int[] attrsGroupY2 = {16842804, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968709, 2130968710, 2130968712, 2130968714, 2130968715, 2130968716, 2130968718, 2130968719, 2130968720, 2130968721, 2130968722, 2130968723, 2130968724, 2130968729, 2130968730, 2130968731, 2130968733, 2130968736, 2130968737, 2130968738, 2130968739, 2130968740, 2130968741, 2130968742, 2130968883, 2130968949, 2130968960, 2130968964, 2130969204, 2130969229, 2130969232, 2130969240, 2130969335, 2130969338};
    public static final int[] attrsGroupM0 = {2130968708, 2130968725, 2130968726, 2130968727, 2130969245, 2130969246};
    public static final int[] attrsGroupT0 = {2130968746, 2130968747, 2130968787, 2130968892, 2130968893, 2130968894, 2130968895, 2130968896, 2130968897, 2130968898, 2130969218, 2130969220, 2130969270, 2130969350, 2130969351, 2130969362};
    public static final int[] attrsGroupK1 = {2130969015, 2130969016};
    public static final int[] attrsGroupN1 = {16843173, 16843551, 16844359, 2130968619, 2130969002};
    public static final int[] attrsGroupO1 = {16843015, 2130968680, 2130968687, 2130968688};
    public static final int[] attrsGroupP1 = {2130969001, 2130969268};
    public static final int[] attrsGroupQ1 = {16842931, 2130969012, 2130969013, 2130969014, 2130969058, 2130969070, 2130969071};
    public static final int[] attrsGroupR1 = {2130968624, 2130968625, 2130968646, 2130968748, 2130968860, 2130968940, 2130969251, 2130969341};
    public static final int[] attrsGroupS1 = {2130968871, 2130968899, 2130968949, 2130969240, 2130969243};
    public static final int[] attrsGroupT1 = {2130968649, 2130968650};
    /**
     * 2130969229 and 2130969232 appear together in this array and in several others, such as
     * attrsGroupY2, attrsGroupD2 and attrsGroupN4. Their positions differ per array: here they are
     * at 12 and 13, in attrsGroupE3 at 0 and 1.
     */
    public static final int[] attrsGroupW1 = {2130968641, 2130968642, 2130968659, 2130968871, 2130968883, 2130968906, 2130968907, 2130968949, 2130968958, 2130969130, 2130969190, 2130969204, 2130969229, 2130969232, 2130969240, 2130969382};
    public static final int[] attrsGroupL1 = {2130968649};
    public static final int[] attrsGroupN2 = {2130968993, 2130969085};
    public static final int[] attrsGroupQ2 = {2130968923, 2130968924, 2130968925, 2130968926, 2130968927, 2130968928, 2130968929};
    public static final int[] attrsGroupR2 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968921, 2130968930, 2130968931, 2130968932, 2130969372};
    public static final int[] attrsGroupS2 = {16843017, 16843264, 2130968939};
    public static final int[] attrsGroupW2 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] attrsGroupX2 = {16843173, 16844052};
    public static final int[] attrsGroupY3 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968849, 2130968854, 2130969132, 2130969239};
    public static final int[] attrsGroupZ1 = {16842931, 16842996, 16842997, 16843137};
    public static final int[] attrsGroupA2 = {16843436, 16843437};
    public static final int[] attrsGroupB2 = {2130968634, 2130968635, 2130968636, 2130968637};
    public static final int[] attrsGroupC2 = {2130969107, 2130969108, 2130969109, 2130969110, 2130969111};
    public static final int[] attrsGroupD2 = {16843191, 16843192, 16843193, 16843194, 16843237, 2130968641, 2130968642, 2130968795, 2130968871, 2130968959, 2130968961, 2130968962, 2130968963, 2130968965, 2130968966, 2130969204, 2130969229, 2130969232, 2130969271, 2130969272};
    public static final int[] attrsGroupW3 = {2130968707, 2130969246};
    /**
     * 2130969405, the largest id in any array here, is about 16.5 million below Integer.MAX_VALUE,
     * so every id fits in an int as a positive value.
     */
    public static final int[] attrsGroupX3 = {16843277, 2130968840, 2130968841, 2130968842, 2130968843, 2130969198, 2130969403, 2130969404, 2130969405};
    public static final int[] attrsGroupG2 = {16843191, 16843192, 16843193, 16843194, 2130968977, 2130968986, 2130968987, 2130968994, 2130968995, 2130968999};
    public static final int[] attrsGroupR3 = {16843237, 2130968699, 2130968709, 2130968711, 2130969204, 2130969229, 2130969232, 2130969265, 2130969271, 2130969272};
    public static final int[] attrsGroupZ2 = {2130968687, 2130969383};
    /**
     * attrsGroupC3 and attrsGroupX5 hold the same single id, 2130969383, but they are two separate
     * array objects, so a write to one would not show in the other. attrsGroupZ2 holds the same id
     * at position 1, after 2130968687.
     */
    public static final int[] attrsGroupC3 = {2130969383};
    public static final int[] attrsGroupE3 = {2130969229, 2130969232};
    public static final int[] attrsGroupH3 = {16844159, 2130969083};
    public static final int[] attrsGroupK3 = {16842804, 16844159, 2130969083};
    public static final int[] attrsGroupO3 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    /**
     * Thirteen lower-range ids fill positions 0 to 12, so the first larger id, 2130968590, is at
     * position 13.
     */
    public static final int[] attrsGroupP3 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968590, 2130968608, 2130968610, 2130968620, 2130968775, 2130968965, 2130968966, 2130969169, 2130969235, 2130969367};
    public static final int[] attrsGroupQ3 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969189, 2130969273};
    public static final int[] attrsGroupR4 = {16842964, 16842973, 16843039, 2130968871, 2130968943, 2130968976, 2130968978, 2130968980, 2130968981, 2130968982, 2130968983, 2130968986, 2130968987, 2130968988, 2130968989, 2130968990, 2130968991, 2130968992, 2130968996, 2130968999, 2130969133};
    public static final int[] attrsGroupS3 = {16843126, 16843465, 2130969170};
    public static final int[] attrsGroupT3 = {2130969262};
    public static final int[] attrsGroupU3 = {2130969171, 2130969174};
    public static final int[] attrsGroupV3 = {16842948, 16842987, 16842993, 2130968911, 2130968912, 2130968913, 2130968914, 2130968915, 2130969010, 2130969203, 2130969250, 2130969256};
    public static final int[] attrsGroupW4 = {2130968973};
    public static final int[] attrsGroupX4 = {2130968655};
    public static final int[] attrsGroupZ3 = {16842970, 16843039, 16843296, 16843364, 2130968736, 2130968771, 2130968844, 2130968942, 2130968967, 2130969009, 2130969193, 2130969194, 2130969221, 2130969222, 2130969274, 2130969279, 2130969386};
    public static final int[] attrsGroupA3 = {2130968790, 2130968791, 2130968792, 2130968793, 2130968794, 2130968796, 2130968797, 2130968798, 2130968799, 2130968800};
    public static final int[] attrsGroupL3 = {2130969247, 2130969248};
    public static final int[] attrsGroupM3 = {16843039, 2130968609, 2130968622, 2130968638, 2130968871, 2130969127};
    public static final int[] attrsGroupT4 = {16842930, 16843126, 16843131, 16843362, 2130969187};
    /**
     * Holds the same six ids in the same order as attrsGroupH, so any position valid in one
     * selects the same id in the other. The two are still separate objects.
     */
    public static final int[] attrsGroupU4 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] attrsGroupV4 = {16843161};
    public static final int[] attrsGroupW5 = {16843044, 16843045, 16843074, 2130969241, 2130969254, 2130969280, 2130969281, 2130969283, 2130969342, 2130969343, 2130969344, 2130969369, 2130969370, 2130969371};
    public static final int[] attrsGroupX5 = {2130969383};
    public static final int[] attrsGroupY4 = {16842754, 16842994, 16843087};
    /**
     * The ids run consecutively from 2130969284 to 2130969305 at positions 0 to 21, then skip
     * 2130969306. From position 22 on, an id equals 2130969285 plus its position; for example,
     * position 22 holds 2130969307.
     */
    public static final int[] attrsGroupZ4 = {2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969307, 2130969308, 2130969309};
    public static final int[] attrsGroupZ5 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130968922, 2130968931, 2130969310, 2130969337};
    /**
     * 50 entries at positions 0 to 49. The runs up to 2130969183 fill positions 0 to 42, so
     * 2130969229 and 2130969232 sit at 43 and 44, and the final run 2130969257 to 2130969261 fills
     * 45 to 49.
     */
    public static final int[] attrsGroupN4 = {16842906, 16843088, 2130968665, 2130968666, 2130968667, 2130968668, 2130968669, 2130968670, 2130968671, 2130968672, 2130968673, 2130968674, 2130968801, 2130968802, 2130968803, 2130968804, 2130968805, 2130968806, 2130968875, 2130968876, 2130968877, 2130968878, 2130968879, 2130968880, 2130968884, 2130968885, 2130968886, 2130968887, 2130968888, 2130968889, 2130968945, 2130968946, 2130968947, 2130968948, 2130968952, 2130968953, 2130968954, 2130968955, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969229, 2130969232, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261};
    public static final int[] attrsGroupK5 = {16842804, 2130968881, 2130968882};
    public static final int[] attrsGroupO5 = {16842927, 16843072, 2130968681, 2130968744, 2130968745, 2130968776, 2130968777, 2130968778, 2130968779, 2130968780, 2130968781, 2130969103, 2130969104, 2130969128, 2130969133, 2130969163, 2130969164, 2130969187, 2130969275, 2130969276, 2130969277, 2130969350, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969359, 2130969360};
    public static final int[] attrsGroupP5 = {16842752, 16842970, 2130969172, 2130969173, 2130969339};
    public static final int[] attrsGroupQ5 = {16842964, 2130968641, 2130968642};
    public static final int[] attrsGroupR5 = {16842948};
    /**
     * The ids here keep the increasing order that every array follows, and an id may already sit
     * in other arrays. For example, 16842960 is at position 0 here and in attrsGroupI, at position
     * 1 in attrsGroupO3 and at position 2 in attrsGroupP3.
     */
    public static final int[] attrsGroupS5 = {16842960, 16842994, 16842995};

}
