package GarleLin.UserAlert;

/**
 * Alert and status texts the engine wants shown to the user.
 */
public interface IUserAlert
{
  void IUserAlertAlert(String sMessage);

  /**
   * A status text, as opposed to the alert of IUserAlertAlert.
   */
  void IUserAlertStatus(String sStatus);
}
