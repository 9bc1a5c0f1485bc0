package GarleLin;

/**
 * Thrown by an engine call that cannot give its result.
 */
public class VCCBException extends Exception
{
  /**
   * A checked exception, so callers of such an engine call must catch or declare it.
   */
  public VCCBException(String sMessage)
  {
    super(sMessage);
  }
}
