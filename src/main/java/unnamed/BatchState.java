package unnamed;

/**
 * Contains the current state of a rendering batch.
 */
public class BatchState
{
    int startX;
    int startY;
    int startZ;
    int pending;

    BatchState()
    {
    }

    void submit(float z, float x, float y, int count)
    {
    }

    void flush()
    {
    }

    /**
     * Clears the start position and the pending count.
     */
    void reset()
    {
        startX = 0;
        startY = 0;
        startZ = 0;
        pending = 0;
    }

    /**
     * Negative counts are treated as nothing pending.
     */
    boolean hasPending()
    {
        return pending > 0;
    }
}
