package GarleLin.Overview;

import java.util.Date;

/**
 * Reads the engine's state overview: the groups with their current key/value pairs.
 */
public class StateView
{
  /**
   * Created when the class loads and reached through this field.
   */
  public static final StateView instance = new StateView();

  private StateView()
  {
  }

  /**
   * Gives the current values only; GetStateChanges gives the history.
   */
  native public Group[] GetGroups();
  /**
   * The most recent changes, at most iMaxChanges of them.
   */
  native public StateChange[] GetStateChanges(int iMaxChanges);

  public static class Group
  {
    public String name;
    /**
     * Values are Strings here even where StateRegister stored an int.
     */
    public KeyValue[] keyValues;

    public Group(String name, KeyValue[] keyValues)
    {
      this.name = name;
      this.keyValues = keyValues;
    }
  }

  public static class KeyValue
  {
    public String key;
    public String value;

    public KeyValue(String key, String value)
    {
      this.key = key;
      this.value = value;
    }
  }

  /**
   * One change of a value in the overview, and when it happened.
   */
  public static class StateChange
  {
    public String groupName;
    public String key;
    public String value;
    /**
     * java.util.Date is mutable; changing it changes this record.
     */
    public Date pointOfTime;

    public StateChange(String groupName, String key, String value, Date pointOfTime)
    {
      this.groupName = groupName;
      this.key = key;
      this.value = value;
      this.pointOfTime = pointOfTime;
    }
  }
}
