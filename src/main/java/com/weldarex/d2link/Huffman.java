/*
 * Builds a fixed prefix-code table from the constant pair array in treeInt, then turns bytes into
 * bit strings and back. compress looks up each input byte's code string, joins them, and packs
 * every 8 characters into one output byte, high bit first. uncompress reads the bits in the same
 * order and walks treeInt from the root pair, writing a leaf's value and starting over at the
 * root. The constructor fills transTb, which compress needs.
 */
package com.weldarex.d2link;

import java.util.Arrays;

public final class Huffman {

    /** constants */
    private static final String EMPTY_STRING = "";
    private static final char ZERO = '0';
    private static final char ONE = '1';
    private static final byte BSPACE = 32;
    private static final int CODESIZE = 256;

    /** contains ASCII code / Huffman code table */
    public String[] transTb;

    /*
     * tree for compress/uncompress.
     * the tree is stored as (left, right) pairs; a value >= 0 is a leaf
     * holding a byte value, a negative value -n refers to the n-th pair.
     * the root is the last pair.
     */
    public int[] treeInt = {33, 36, 37, 39, 43, 63, 74, 90, 91, 93, 94, 95, 96, 123,
    125, 126, -1, -2, 41, -3, -4, -5, -6, -7, -8, 38, 40, 88, 122,
    -9, -10, -11, -12, 9, -13, 81, 75, -14, -15, 59, -16, -17, -18, 86, -19, -20,
    71, 119, -21, 64, 113, 107, -22, 35, 102, -23, -24, 72, 42, 66, -25, 89, -26,
    79, 106, -27, -28, 120, 44, -29, -30, 85, 82, -31, 98, 87, -32, 73, -33, 10, 13,
    46, -34, 65, 77, 99, -35, -36, 69, -37, -38, 76, 45, -39, 57, 67, -40, 80, -41, 58,
    55, 53, 78, 54, -42, -43, 56, -44, -45, 104, 52, -46, 118, 51, 68, -47, -48, 117, -49, 112,
    121, -50, 83, 115, 92, 50, -51, 47, -52, 84, -53, 111, -54, 103, 49, 70, 109, -55, -56,
    -57, -58, -59, -60, -61, 60, 62, -62, 48, -63, 114, -64, 100, -65, 61, -66, -67, 108, -68,
    105, -69, -70, 110, 116, 97, -71, -72, -73, -74, -75, -76, -77, 34, 32, -78, -79, -80, -81,
    101, -82, -83, -84, -85, -86, -87, -88, -89, -90, -91, -92, -93, -94, -95};
    public int treeSize = treeInt.length;

    /** constructor */
    public Huffman() {
        buildTree();
    }

    void buildTree() {
        node[] tree;
        int i = 0;
        int len = 0;

        // Slot 0 is a placeholder, so pair n lands in tree[n] and a leaf's negative link -n can be
        // used directly as an index.
        tree = new node[CODESIZE * 2];

        //initiate tree
        tree[0] = new node();
        tree[0].left = 0;
        tree[0].right = 0;
        len = treeSize / 2;

        // Pair i takes treeInt[2i-2] and treeInt[2i-1]; for example, i = 1 reads indexes 0 and 1.
        for (i = 1; i <= len; i++) {
            tree[i] = new node();
            tree[i].left = treeInt[(i - 1) * 2];
            tree[i].right = treeInt[i * 2 - 1];
        }

        //generate translation table
        transTb = new String[CODESIZE];
        // The walk starts at tree[len], the last pair, which is the root.
        buildTransTable(tree, len, EMPTY_STRING);

        tree = null;
    }

    /**
     * Going left adds '0' and going right adds '1', so each leaf receives the path from the root
     * to it.
     */
    void buildTransTable(node[] tree, int i, String code) {
        if (tree[i].left >= 0) {
            transTb[tree[i].left] = code + ZERO;
        } else {
            buildTransTable(tree, 0 - tree[i].left, code + ZERO);
        }
        if (tree[i].right >= 0) {
            transTb[tree[i].right] = code + ONE;
        } else {
            buildTransTable(tree, 0 - tree[i].right, code + ONE);
        }
    }

    /**
     * A byte whose table entry is null, or a negative byte, which throws on the array index, is
     * given the code of byte 32 instead.
     */
    private String transToByte(byte b) {
        String tb = transTb[BSPACE];
        try {
            tb = transTb[b];
            if (tb == null) {
                tb = transTb[BSPACE];
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            tb = transTb[BSPACE];
        }
        return tb;
    }

    /** compress data */
    public byte[] compress(byte[] datain) throws Exception {
        int idx = 0;
        int odx = 0;
        String sr = EMPTY_STRING;
        String s;
        int i = 0;
        int ilen = datain.length;
        byte[] temp;
        byte[] dataout;

        try {
            temp = new byte[datain.length];
            // Keeps going while unread input remains or carried bits in sr are still waiting;
            // empty input gives an empty result.
            while (!sr.equals(EMPTY_STRING) || idx < ilen) {
                s = sr;
                if (s.equals(EMPTY_STRING)) {
                    s = transToByte(datain[idx]);
                    idx++;
                } else {
                    if (s.length() < 8) {
                        if (idx == ilen) {
                            //padding 0
                            for (i = 0; i < 8 - s.length(); i++) {
                                s += ZERO;
                            }
                        } else {
                            s += transToByte(datain[idx]);
                            idx++;
                        }
                    }
                }

                // A string shorter than 8 characters is carried to the next pass through sr, where
                // more code is appended.
                if (s.length() > 7) {
                    // Codes longer than 8 bits can make the output longer than the input.
                    if (odx >= temp.length) {
                        // New bytes start at zero from allocation and Arrays.copyOf, so the loop
                        // below only needs to OR in the 1 bits.
                        temp = Arrays.copyOf(temp, temp.length + CODESIZE);
                    }
                    //convert 0-1 string to byte
                    for (i = 0; i < 8; i++) {
                        if (s.charAt(i) == ONE) {
                            temp[odx] |= (1 << (7 - i));
                        }
                    }
                    odx++;
                    sr = s.substring(8);
                } else {
                    sr = s;
                }
            }
            dataout = new byte[odx];
            System.arraycopy(temp, 0, dataout, 0, odx);
            return dataout;
        } catch (Exception e) {
            // The input and output indexes are added to the message to show where the failure
            // happened.
            throw new Exception("[compress]:" + e.toString() + " in:" + idx + " out:" + odx);
        }
    }

    /**
     * uncompress data.
     */
    public byte[] uncompress(byte[] datain) throws Exception {
        int idx = 0;
        int it;
        int ilen;
        int odx = 0;
        byte[] dataout = null;
        int i;
        int b;
        byte[] newArray;

        try {
            if (datain != null) {
                ilen = datain.length;
                // treeSize-2 is the index of the root pair's left entry; adding bit b picks left
                // when b is 0 and right when b is 1.
                it = treeSize - 2;
                dataout = null;
                // Starts at twice the input length plus 256; the check below adds 256 bytes each
                // time it fills.
                byte[] temp = new byte[ilen * 2 + CODESIZE];  //initial size; grown when full

                for (idx = 0; idx < ilen; idx++) {
                    for (i = 7; i >= 0; i--) {
                        // Bits are read from the high bit down, the same order compress packs
                        // them.
                        b = (datain[idx] >> i) & 1;
                        if (treeInt[it + b] >= 0) {
                            if (odx >= temp.length) {
                                newArray = new byte[temp.length + CODESIZE];
                                System.arraycopy(temp, 0, newArray, 0, temp.length);
                                temp = newArray;
                            }
                            temp[odx] = (byte) treeInt[it + b];
                            it = treeSize - 2; //restart at root
                            odx++;
                        } else {
                            // Link -n points to pair n, whose left entry is at 2n-2; for example,
                            // -3 becomes index 4.
                            it = treeInt[it + b] * -2 - 2;
                        }
                    }
                }
                dataout = new byte[odx];
                System.arraycopy(temp, 0, dataout, 0, odx);
            }
        } catch (Exception e) {
            throw new Exception("[uncompress]:" + e.toString() + " in:" + idx + " out:" + odx);
        }
        return dataout;
    }

    /**
     * Holds one (left, right) pair. It is used only while buildTree builds transTb.
     */
    class node {
        public int left;
        public int right;
    }
  };
