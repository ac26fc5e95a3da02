/*
 * Encrypts 8-byte blocks with a Feistel network whose round function stretches a 32-bit half into
 * two 20-bit halves, mixes them with a 60-bit round key and maps them through four 1024-entry
 * lookup tables. The constructor builds the tables by raising each byte to the seventh power under
 * carry-less multiplication and then permuting the output bits. setKey must run before crypt,
 * because it fills the round keys by drawing bits from four 16-bit key words that rotate and flip
 * as they are read. crypt checks the buffer sizes and then runs every round on each block in turn.
 */
package unnamed;

public final class BlockCipher
{
    private int level;
    /**
     * rounds is always even (8, or 16 per level), which crypt relies on when it takes the keys two
     * at a time.
     */
    private int rounds;

    /**
     * One row per round, each with three 20-bit words: two are XORed into the halves and the third
     * picks which bits to swap.
     */
    private int[][] roundKeys;
    /**
     * Four tables of 1024 words, each indexed by a 10-bit value; their outputs land on disjoint
     * bits, so roundFunction can combine them with OR.
     */
    private int[][] tables;

    // Flag for populating tables
    private boolean tablesReady = false;

    /**
     * Row t, column c is the reduction value for table t under column c; every entry lies in
     * 256..511, so one XOR brings a doubled byte back below 256.
     */
    private static final int[][] multipliers =    {
        { 333, 313, 505, 369 },
        { 379, 375, 319, 391 },
        { 361, 445, 451, 397 },
        { 397, 425, 395, 505 }
    };

    /**
     * Row t, column c is XORed into the input byte before the power map for that table and column.
     */
    private static final int[][] xorConstants =   {
        { 131, 133, 155, 205 },
        { 204, 167, 173,  65 },
        {  75,  46, 212,  51 },
        { 234, 203,  46,   4 }
    };

    /**
     * Entry k is the bit that expand sets for input bit k; the 32 masks are distinct single bits,
     * so expand permutes bits, for example moving bit 1 to bit 7 (128).
     */
    private static final int[] bitMasks =
    {
        1, 128, 1024, 8192, 524288, 2097152, 16777216,
        1073741824, 8, 32, 256, 16384, 65536, 8388608,
        67108864, 536870912, 4, 16, 512, 32768, 131072,
        4194304, 134217728, 268435456, 2, 64, 2048, 4096,
        262144, 1048576, 33554432, Integer.MIN_VALUE
    };

    /**
     * Two groups of eight, chosen by orderIndex 0 or 8; entry r names the key word that round r of
     * scheduleBlock reads first.
     */
    private static final int[] shuffleOrder =
    {
        0, 1, 2, 3, 2, 1, 3, 0,
        1, 3, 2, 0, 3, 1, 0, 2
    };

    // Carry-less multiply, reduced by poly whenever it overflows a byte
    private static int multiply(int a, int b, int poly)
    {
        // Each set bit of b XORs in the current a, which doubles at every step; multiply(3, 3, p)
        // gives 3 ^ 6 = 5 with no reduction.
        int result = 0;

        while (b != 0)
        {
            if ((b & 1) == 1) {
                result ^= a;
            }

            // Shift left by 1
            a <<= 1;
            b = b >>> 1;

            // With a below 256 on entry and poly in 256..511, only bit 8 can be set here, and the
            // XOR clears it.
            if (a >= 256) {
                a = a ^ poly;
            }
        }
        return result;
    }

    private int transform(int x, int poly)
    {
        // 0 maps to 0, and the early return skips three multiplications that would give 0 anyway.
        if (x == 0) {
            return 0;
        }

        final int cube;

        // x * (x ** 3) ** 2 = x ** 7
        return multiply(x, multiply(cube =
            multiply(x, multiply(x, x, poly), poly), cube, poly), poly);
    }

    /**
     * Stops once no higher bit remains; expand(3) sets bitMasks[0] | bitMasks[1] = 1 | 128 = 129.
     */
    private static int expand(int bits)
    {
        int result = 0,
            index = 0;

        while (bits != 0)
        {
            if ((bits & 1) == 1) {
                result |= bitMasks[index];
            }
            ++index;
            bits = bits >>> 1;
        }
        return result;
    }

    private void buildTables()
    {
        int i, n;
        int input, column;
        int low;

        tables = new int[4][1024];

        // i packs the byte into bits 1-8 and the column into bits 0 and 9; i = 513 gives input 0
        // and column 1 | 2 = 3.
        for (i = 0; i < 1024; i++)
        {
            input = i >>> 1 & 255;
            column = i & 1 | (i & 512) >>> 8;

            // Load, XOR, tranform; then shift
            n = this.transform(input ^ xorConstants[0][column], multipliers[0][column]) << 24;
            // Each table's byte sits in its own lane (bits 24-31, 16-23, 8-15, 0-7) before expand,
            // so the four tables cover disjoint bits.
            this.tables[0][i] = expand(n);

            n = this.transform(input ^ xorConstants[1][column], multipliers[1][column]) << 16;
            this.tables[1][i] = expand(n);

            n = this.transform(input ^ xorConstants[2][column], multipliers[2][column]) << 8;
            this.tables[2][i] = expand(n);

            low = this.transform(input ^ xorConstants[3][column], multipliers[3][column]);
            this.tables[3][i] = expand(low);
        }
    }

    /**
     * A level below 1 gives 8 round keys from one schedule pass. Otherwise there are 16
     * keys per level.
     */
    public BlockCipher(int level)
    {
        if (!this.tablesReady)
        {
            this.buildTables();
            this.tablesReady = true;
        }

        // Level 1 still gets 16 rounds; only a level below 1 gives the 8-round form, which setKey
        // detects through rounds == 8.
        if (level < 1)
        {
            this.level = 1;
            this.rounds = 8;
        }
        else {
            this.level  = level;
            this.rounds = 16 * level;
        }

        this.roundKeys = new int[this.rounds][3];
    }

    /**
     * Fills the eight round keys that start at keyIndex. words is changed in place and the change
     * carries over, so setKey's second call continues from the state the first call left.
     */
    private void scheduleBlock(int[] words, int keyIndex, int orderIndex)
    {
        int[] roundKey;

        for (int r = 0; r < 8; r++)
        {
            final int baseIndex = shuffleOrder[orderIndex + r];

            roundKey = this.roundKeys[keyIndex + r];

            for (int k = 0; k < 3; k++) {
                // Clearing matters when setKey runs again: keys are built by shifting, and old
                // bits left above bit 19 would push roundFunction's indexes past 1023.
                this.roundKeys[keyIndex + r][k] = 0;
            }

            // 15 passes of 4 bits give 60 bits, 20 for each key word, with k % 3 cycling across
            // the three words.
            for (int k = 0; k < 15; k++)
            {
                final int index = k % 3;

                int nTweak;
                int value;

                for (int i = 0; i < 4; i++)
                {
                    // (baseIndex + i) & 3 visits all four words, starting at baseIndex.
                    nTweak = words[baseIndex + i & 3];
                    value  = nTweak & 1;

                    roundKey[index] =
                        roundKey[index] << 1 | value;

                    // Rotates the 16-bit word right by one and puts the taken bit back inverted at
                    // bit 15, so after 16 reads a word holds its complement and after 32 its
                    // original value.
                    words[baseIndex + i & 3] =
                        nTweak >>> 1 | (value ^ 1) << 15;
                }
            }
        }
    }

    /**
     * The key needs 8 bytes, or 8 per level when level is above 1. With level 2, chunk 0 fills
     * keys 0-7 and 24-31, and chunk 1 fills keys 8-15 and 16-23.
     */
    public final void setKey(byte[] key)
    {
        int i, j;

        final int[] words = new int[4];

        if (this.rounds == 8)
        {
            for (i = 0; i < 4; i++) {
                // Byte pairs become big-endian words stored last to first: key[0..1] goes to
                // words[3] and key[6..7] to words[0].
                words[3 - i] = (key[i * 2] & 0xFF) << 8 | key[i * 2 + 1] & 0xFF;
            }
            this.scheduleBlock(words, 0, 0);
            return;
        }

        // Level 1 has 16 rounds, so i = 0 fills keys 0-7 and then keys 8-15. A key shorter than 8
        // * level bytes throws ArrayIndexOutOfBoundsException.
        for (i = 0; i < this.level; i++)
        {
            for (j = 0; j < 4; j++)
            {
                words[3 - j] =
                    (key[i * 8 + j * 2]     & 255) << 8 |
                (key[i * 8 + j * 2 + 1] & 255);
            }

            this.scheduleBlock(words, i * 8, 0);
            this.scheduleBlock(words, this.rounds - 8 - i * 8, 8);
        }
        return;
    }

    private int roundFunction(int hash, int[] key)
    {
        // The halves overlap: hLeft holds hash bits 16-25 under bits 24-31 and 0-1, and hRight
        // holds bits 0-9 under bits 8-17, so 32 bits become 40.
        int hLeft, hRight, mask;

        // Split into two 20-bit halves
        hLeft  = hash >>> 16 & 1023 | (hash >>> 14 | hash << 18) & 1047552;
        hRight = hash & 1023 | hash << 2 & 1047552;

        // Swap the bits selected by the key between the halves
        mask = key[2] & (hLeft ^ hRight);

        // XOR with key vector
        hLeft  = mask ^ hLeft  ^ key[0];
        hRight = mask ^ hRight ^ key[1];

        // Substitute
        return  this.tables[0][hLeft  >>> 10] |
            this.tables[1][hLeft  & 1023] |
            this.tables[2][hRight >>> 10] |
            this.tables[3][hRight & 1023];
    }

    /**
     * Each block is read fully into l and r before its output is written, so data and out may be
     * the same array.
     */
    public final void crypt(byte[] data, byte[] out)
    {
        int l, r;
        int i, j;

        this.checkBuffers(data, out);

        for (i = 0; i < data.length; i += 8)
        {
            l = r = 0;

            // Unpack block into two 32b ints
            for (j = 0; j < 4; j++) {
                l |= (data[i + j]     & 0xFF) << 24 - j * 8;
                r |= (data[i + j + 4] & 0xFF) << 24 - j * 8;
            }

            // Each pass runs two Feistel rounds, with the halves taking turns; an even rounds
            // count keeps j + 1 in range.
            for (j = 0; j < this.rounds; j += 2)
            {
                // First round
                l ^= this.roundFunction(r, this.roundKeys[j]);
                // Second round; processed as RHS
                r ^= this.roundFunction(l, this.roundKeys[j + 1]);
            }

            // Writes r to bytes 0-3 and l to bytes 4-7, both big-endian, so the halves come out
            // swapped.
            for (j = 0; j < 4; j++)
            {
                // Now pack results
                out[i + 3 - j] = (byte)(r & 0xFF);
                out[i + 7 - j] = (byte)(l & 0xFF);

                // Shift 8 bits for next space
                r = r >>> 8;
                l = l >>> 8;
            }
        }
    }

    private void checkBuffers(byte[] source, byte[] dest)
    {
        // An empty pair passes both checks, and crypt then does nothing.
        if (source.length != dest.length) {
            throw new RuntimeException(
                "Source and destination buffers must be the same size for decoding");
        }
        else if (source.length % this.getBlockSize() != 0) {
            throw new RuntimeException(
                "Source and destination buffers must be a multiple of a block");
        }
    }

    private static int getBlockSize()
    {
        return 8;
    }
}
