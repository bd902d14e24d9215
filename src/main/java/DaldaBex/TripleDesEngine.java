/*
 * Runs a three-stage cipher over 8-byte blocks on top of BlockCipher: the constructor expands the
 * key's 8-byte parts into 32-int schedules, and process sends the current block forward or inverse
 * through all three.
 */
package DaldaBex;

class TripleDesEngine
        extends BlockCipher
{
    private int[] key1Schedule = new int[32];
    private int[] key2Schedule = new int[32];
    private int[] key3Schedule = new int[32];

    TripleDesEngine(byte[] key, byte[] iv, int mode, int padding, int flags)
    {
        super(iv, 8, 8, mode, padding, flags);

        KeyLoader.load(key, 0, key1Schedule);
        KeyLoader.load(key, 8, key2Schedule);

        // a 16-byte key reuses the first key for the third stage.
        if (key.length == 24)
        {
            key3Schedule = new int[32];
            KeyLoader.load(key, 16, key3Schedule);
        } else
        {
            // Every key length other than 24 lands here, so the third schedule is the same array
            // object as the first.
            key3Schedule = key1Schedule;
        }

        keySet = true;
        initialized = true;
    }

    @Override
    protected void process()
            throws Exception
    {
        // Only operation codes 3 and 4 take the forward pass; every other code takes the inverse
        // pass.
        if (operation == 4 || operation == 3)
        {
            core.applyForward(block, key1Schedule, key2Schedule, key3Schedule);
        } else
        {
            core.applyInverse(block, key1Schedule, key2Schedule, key3Schedule);
        }
    }
}
