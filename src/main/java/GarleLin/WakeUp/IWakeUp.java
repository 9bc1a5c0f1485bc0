package GarleLin.WakeUp;

/**
 * Gives the identifier under which this device can be woken up by a push message.
 */
public interface IWakeUp
{
  /**
   * Fills wakeUpIdentifier and returns true when an identifier is known.
   */
  boolean IWakeUpGetWakeUpId(WakeUpIdentifier wakeUpIdentifier);

  class WakeUpIdentifier
  {
    public String sWakeUpId;

    @Override
    public String toString()
    {
      // Gives the id itself, which is null until IWakeUpGetWakeUpId fills it.
      return sWakeUpId;
    }
  }
}
