package shared.MobileVoip;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

/**
 * Turns a proximity sensor reading into what the call screen does with it: something close to
 * the sensor hides the screen, nothing close shows it again.
 */
public class ProximityDetector
{
    /**
     * None means the event changes nothing on the call screen.
     */
    public enum Result
    {
        None,
        Hide,
        Show
    }

    /**
     * A reading below the sensor's maximum range means something is close. Events of other
     * sensors give None.
     */
    public static Result evaluate(SensorEvent event)
    {
        if (event.sensor.getType() != Sensor.TYPE_PROXIMITY)
        {
            return Result.None;
        }

        // Values are only compared with the sensor's own range, for example a range of 5.0: a
        // reading of 0.0 gives Hide, and 5.0 gives Show. A reading equal to the range counts as
        // not close.
        if (event.values[0] < event.sensor.getMaximumRange())
        {
            return Result.Hide;
        }
        return Result.Show;
    }
}
