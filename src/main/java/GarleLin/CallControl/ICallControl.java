package GarleLin.CallControl;

/**
 * Call events of a VoIP call, reported by the engine for the call started with
 * CallControl.StartCall. Charges are in millicents, durations in milliseconds.
 */
public interface ICallControl
{
  void Charge(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval);

  /**
   * Use lTotalCharge only when bValidTotalCharge is true; iDuration is in milliseconds.
   */
  void TotalCharge(int iSystemReference, boolean bValidTotalCharge, long lTotalCharge, int iDuration);

  /**
   * Each event carries the reference StartCall gave out.
   */
  void Connected(int iSystemReference);

  void End(int iSystemReference, int iEndCause, String sInformation);

  void Ringing(int iSystemReference);
}
