package GarleLin.Overview;

/**
 * Writes a value into the engine's state overview, under a group and a key. The overview screen
 * reads it back through StateView.
 */
public class StateRegister
{
  /**
   * Created when the class loads and reached through this field, not through a getInstance method.
   */
  public static final StateRegister instance = new StateRegister();

  private StateRegister()
  {
  }

  native public void Set(String sGroup, String sKey, String sValue);
  native public void Set(String sGroup, String sKey, int iValue);
}
