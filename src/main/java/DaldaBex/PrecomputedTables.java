/*
 * Builds and caches shared values derived from one base point. initialize derives the base point
 * and its accumulator form from a seed. buildPoints and buildTables start from those two values,
 * so initialize has to run first. initPoints caches a list of 448 successive points. initTables
 * caches a table of i << (j - 1) entries, built by repeated doubling and a Gray-code walk, with
 * every entry then scaled by batch-inverted lambdas. Each lazy initializer uses double-checked
 * locking on its own lock object, and initParams fills the shared params on first use.
 */
package DaldaBex;

class PrecomputedTables
{
    /**
     * Dimensions that initTables passes to buildTables, whose product rowsX * rowsY * depth must
     * reach 446 or no table is built.
     */
    public static int rowsX, rowsY, depth;
    /**
     * Volatile so that the unlocked null check in initTables sees a fully published array
     * reference.
     */
    public static volatile TableEntry[] tables = null;   // tables for precomputed multiples
    public static volatile CurvePoint[] points;
    /**
     * Set by buildTables to a 28-word array made of two 14-word halves.
     */
    public static int[] bitmask;
    public static CurveParameters params = null;

    private static PointSeed seedPoint = new PointSeed(); //to store the seed
    private static CurvePoint basePoint = new CurvePoint();
    private static AccumulatorPoint baseAcc = new AccumulatorPoint(); 
    private static final int[] modulusWords =
    {
        1420278541,
        -595116691,
        1916432554,
        -560775795,
        1361693039,
        1001465014,
        -2093622250
    };
    /**
     * Volatile, together with initLock, so that the first check in initialize can skip the lock
     * once setup has finished.
     */
    private static volatile Boolean initialized = false;
    private static Object initLock = new Object();
    private static Object tableLock = new Object();
    private static Object pointsLock = new Object();

    /* Initializes the base point and the base accumulator once. */
    public static void initialize() throws EncodingException
    {
        if (!initialized)
        {
            synchronized (initLock)
            {
                if (!initialized)
                {
                    // Each step reads the result of the one before it, so the seed, then the
                    // point, then the accumulator must be computed in this order.
                    CurveMath.initSeed(seedPoint);
                    CurveMath.pointFromSeed(basePoint, seedPoint);
                    CurveMath.toAccumulator(baseAcc, basePoint);
                    initialized = true;
                }
            }
        }
    }

    public static void initTables() throws EncodingException
    {
        if ((tables == null) || (tables.length == 0))
        {
            synchronized (tableLock)
            {
                if ((tables == null) || (tables.length == 0))
                {
                    // With these defaults, 8 * 4 * 14 = 448 bits, which passes the 446 minimum in
                    // buildTables and gives a 64-entry table.
                    rowsX = 8;
                    rowsY = 4;                  // parameters by default
                    depth = 14;
                    tables = buildTables(rowsX, rowsY, depth);
                }
            }
        }
    }
    
    public static void initPoints() throws EncodingException
    {
        if ((points == null) || (points.length == 0))
        {
            synchronized (pointsLock)
            {
                if ((points == null) || (points.length == 0))
                {
                    points = buildPoints();
                }
            }
        }
    }

    public static CurvePoint[] buildPoints() throws EncodingException
    {   /* Computes 448 points, each one step further on from the base point. */
        
        // A list that is already cached is returned as is, so a repeated call costs nothing.
        if ((points != null) && (points.length != 0))
        {
            return points;              //If computed then return it.
        }

        CurvePoint P = new CurvePoint();
        // Works on a copy so that stepping P with nextPoint never advances the shared basePoint.
        CurveMath.copyPoint(P, PrecomputedTables.basePoint);

        CurvePoint[] T = new CurvePoint[448];
        for (int i = 0; i < T.length; i++)
        {
            T[i] = new CurvePoint();
        }
        CurveMath.copyPoint(T[0], P);

        // After this loop T[i] holds the base point stepped i times, with T[0] the base point
        // itself.
        for (int i = 1; i <= T.length - 1; i++)
        {
            CurveMath.nextPoint(P);
            CurveMath.copyPoint(T[i], P);
        }

        return T;
    }

    private static TableEntry[] buildTables(int i, int j, int vDepth) throws EncodingException
    {
        // Too few rows, columns or depth returns null instead of throwing.
        if ((i < 1) || (j < 1) || (vDepth < 1) || (i * j * vDepth < 446))
            return null;                    /* Invalid parameters. */

        AccumulatorPoint PtTmp1 = new AccumulatorPoint(),
           PtTmp2 = new AccumulatorPoint();
        NormalizedPoint PtTmp3 = new NormalizedPoint();
        int[] rTmp = new int[16];

        if (params == null)
            initParams();

        CurveMath.copyAccumulator(PtTmp1, PrecomputedTables.baseAcc);

        // Holds the j - 1 normalized intermediate points of the current block; they are rewritten
        // for each kk and read by the Gray-code walk.
        NormalizedPoint[] Pt2s = new NormalizedPoint[j - 1];
        for( int kk = 0 ; kk < Pt2s.length; kk++)
        {
            Pt2s[kk] = new NormalizedPoint();
        }

        // i << j - 1 parses as i << (j - 1), so the defaults give 8 << 3 = 64 slots.
        int[][] lambdas = new int[i << j - 1][];
        int[][] lambdaPrimes = new int[i << j - 1][];
        TableEntry[] Ts = new TableEntry[i << j - 1];               /* table for precomputed
                                                         * points. */
        for (int kk = 0; kk < Ts.length; kk++)
        {
            Ts[kk] = new TableEntry();
        }

        for (int kk = 0; kk < lambdas.length; kk++)
        {
            lambdas[kk] = new int[16];
            lambdaPrimes[kk] = new int[16];
        }

        int[] s = new int[28];

        // For 448 bits this gives 448 / 32 + 1 = 15 words.
        int limbs = i * j * vDepth / 32 + 1;    /* number of words to represent
                                                     the working value. */

        if (limbs < 14)
            throw new EncodingException("Should not happen.");

        int[] twoL = new int[limbs];

        for (int kk = 0; kk < limbs; kk++)
        {
            twoL[kk] = -1;
        }
        // With 448 % 32 = 0 the code adds 1 << 0 to the top word, which is -1, so it wraps to 0.
        // The lower 14 words stay all ones.
        twoL[limbs - 1] = (int)(twoL[limbs - 1] & 0xFFFFFFFFL) + (int)(1 << (i * j * vDepth % 32) & 0xffffffffL);
        CurveMath.reduceWide(twoL, limbs, 0, params);

        // The parity of the reduced low word decides which 14-word half of s takes the copy and
        // which takes the combineScaled result.
        int copyOffset = 14 * (twoL[0] & 1);        // 0 or 14
        int combineOffset = 14 * (~ twoL[0] & 1);   // 14 or 0

        for (int kk = 0; kk <= 13; kk++)
            s[copyOffset + kk] = twoL[kk];

        CurveMath.combineScaled(s, combineOffset, twoL, 14, params.modulusWords, params.modulusLength, -1);

        if (params.topBitShift > 0)
        {
            int top = combineOffset + params.limbCount - 1;
            s[top] = (int)((s[top] & 0xFFFFFFFFL) + (1 << params.topBitShift & 0xFFFFFFFFL));
        }

        bitmask = s;

        // Each pass kk fills the block of 1 << (j - 1) consecutive table indices ending at ((kk +
        // 1) << (j - 1)) - 1.
        for (int kk = 0; kk <= i - 1; kk++)
        {

            for (int ii = 0; ii <= j - 1; ii++)
            {
                if (ii > 0)
                {
                    CurveMath.normalize(PtTmp3, PtTmp1);
                    CurveMath.addNormalized(PtTmp2, PtTmp3);
                }
                else
                {
                    CurveMath.copyAccumulator(PtTmp2, PtTmp1);
                }
                // The last column of the last block needs no further doublings, so they are
                // skipped.
                if ((ii == j - 1) && (kk == i - 1))
                    break;             /* Avoid computing an unused vDepth-bit
                                         * block. */
                CurveMath.doubleAccumulator(PtTmp1);
                if (ii < j - 1)
                    CurveMath.normalize(Pt2s[ii], PtTmp1);
                
                // Together with the single doubling above, PtTmp1 is doubled vDepth times per
                // column.
                for (int k = 0; k <= vDepth - 2; k++)
                    CurveMath.doubleAccumulator(PtTmp1);
            }
           
            // For j = 4 and kk = 0, code runs 0..7, the Gray codes are 0,1,3,2,6,7,5,4, and the
            // stored indices k = 7 ^ gray are 7,6,4,5,1,0,2,3.
            int code = 0;                   /* binary code for Gray code. */
            while (true)
            {
                int prevGrayCode = code ^ code >>> 1;  /* Gray code of the
                                                         * current step */
                int k = (kk + 1 << j - 1) - 1 ^ prevGrayCode;    /* Associated table index. */
                CurveMath.normalize(PtTmp3, PtTmp2);
                CurveMath.copyEntry(Ts[k], PtTmp3.coordinates);
                CurveMath.copyWords(lambdas[k], PtTmp3.lambda);            /* ... and lambda. */
                if (code >= (1 << j - 1) - 1)
                {
                    break;                     /* Prevent from unused operations
                                                 * in the last inner loop. */
                }
                // XOR of consecutive Gray codes leaves one set bit. For example, code 1 gives 3 ^
                // 1 = 2, so t1 becomes 1.
                int i1 = code + 1 ^ code + 1 >>> 1 ^ prevGrayCode;    /* bit that changes in the
                                                                         * next Gray code */
                int t1 = 0;                     /* log_2(i1). */

                while (i1 > 1)
                {
                    i1 >>>= 1;
                    t1++;
                }

                // Whether Pt2s[t1] is added or subtracted depends on whether bit t1 is set in the
                // current Gray code.
                if ((prevGrayCode & 1 << t1) > 0)     /* check t1th bit of
                                                                         * Gray code */
                    CurveMath.addNormalized(PtTmp2, Pt2s[t1]);
                else
                    CurveMath.subtractNormalized(PtTmp2, Pt2s[t1]);

                code++;
            }
        }

        // Inverts all lambdas in one batch call, instead of one inversion per entry.
        CurveMath.batchInvert(lambdaPrimes, lambdas, i << j - 1);

        // Multiplies x, y and z of each entry by its inverted lambda, reducing after each product.
        for (int k = 0; k <= (i << j - 1) - 1; k++)
        {
            CurveMath.multiply(rTmp, Ts[k].x, lambdaPrimes[k]);
            CurveMath.reduce(rTmp);
            CurveMath.copyWords(Ts[k].x, rTmp);
            CurveMath.multiply(rTmp, Ts[k].y, lambdaPrimes[k]);
            CurveMath.reduce(rTmp);
            CurveMath.copyWords(Ts[k].y, rTmp);
            CurveMath.multiply(rTmp, Ts[k].z, lambdaPrimes[k]);
            CurveMath.reduce(rTmp);
            CurveMath.copyWords(Ts[k].z, rTmp);
        }

        // A first inverted lambda other than one aborts the build with an exception instead of
        // returning the table.
        if (CurveMath.compareToOne(lambdaPrimes[0]) != 0)
            throw new EncodingException("Should not happen.");
        else
        {
            return Ts;
        }
    }

    /**
     * Fills the shared params only when they are null, using 14 limbs, a top-bit shift of 30 and
     * the fixed modulusWords.
     */
    public static void initParams()
    {
        if (params == null)
        {
            int limbCount = 14;
            int topBitShift = 30;
            int modulusLength = modulusWords.length;
                        
            params = new CurveParameters(limbCount, topBitShift, modulusLength, modulusWords);
        }
    }
}
