package GarleLin.DeviceInfo;

/**
 * What the engine finds out about the CPU.
 */
public class CDeviceInfo
{
  private static CDeviceInfo instance = null;

  private CDeviceInfo()
  {
  }

  public static CDeviceInfo getInstance()
  {
    if (instance == null)
    {
      instance = new CDeviceInfo();
    }

    return instance;
  }

  /**
   * NEON and VFP are ARM CPU extensions; the engine reports whether this CPU has them.
   */
  native public boolean HasNeonSupport();
  native public boolean HasVfpSupport();
}
