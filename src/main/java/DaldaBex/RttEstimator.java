/*
 * Until a sample arrives, the estimate uses 333 and 166. The first sample sets the minimum and
 * smoothed RTT to its value and the variance to half of it; e.g. 100 gives 100 and 50, so
 * getPto(25) is 100 + 200 + 25 = 325.
 */
package DaldaBex;

// RTT estimate and probe timeout (RFC 9002 §5, §6.2), in milliseconds.
public class RttEstimator
{
    long latestRtt = 0;
    long minRtt = 0;
    long smoothedRtt = 333;
    long rttVar = 333 / 2;
    private boolean hasSample = false;

    void onSample(long latest, long ackDelay, boolean confirmed)
    {
        latestRtt = latest;
        if (!hasSample)
        {
            hasSample = true;
            minRtt = latest;
            smoothedRtt = latest;
            rttVar = latest / 2;
            return;
        }
        minRtt = Math.min(minRtt, latest);
        long adjusted = latest;
        // The ack delay is subtracted only when doing so would not drop the sample below minRtt.
        if (latest >= minRtt + ackDelay)
            adjusted = latest - ackDelay;
        // rttVar uses the old smoothedRtt, so it must be updated first.
        rttVar = (3 * rttVar + Math.abs(smoothedRtt - adjusted)) / 4;
        smoothedRtt = (7 * smoothedRtt + adjusted) / 8;
    }

    public long getPto(long maxAckDelay)
    {
        return smoothedRtt + Math.max(4 * rttVar, 1) + maxAckDelay;
    }

    // How long old keys are kept after a key update (RFC 9001 §6.5): three probe timeouts.
    public long timeoutFor(long ackDelay)
    {
        return 3 * getPto(ackDelay);
    }

    @Override
    public String toString()
    {
        return "srtt=" + smoothedRtt + " rttvar=" + rttVar + " min=" + minRtt + " latest=" + latestRtt;
    }
}
