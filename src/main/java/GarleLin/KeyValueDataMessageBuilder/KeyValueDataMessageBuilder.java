package GarleLin.KeyValueDataMessageBuilder;

/**
 * Builds a statistics message of key/value pairs in the engine: Create with a category, Add the
 * pairs, Send it, then Release the builder.
 */
public class KeyValueDataMessageBuilder
{
  /**
   * Private, so a builder comes only from Create.
   */
  private KeyValueDataMessageBuilder()
  {
  }

  native public static KeyValueDataMessageBuilder Create(String sCategory);
  native public void Add(String sKey, String sValue);
  native public void Add(String sKey, int iValue);
  native public void Send();
  /**
   * Call after Send; the builder is not to be used once released.
   */
  native public void Release();
}
