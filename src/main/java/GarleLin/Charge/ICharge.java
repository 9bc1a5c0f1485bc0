/*
 * Two callbacks answer a charge request by system reference: one with setup charge, tariff and
 * interval, the other with failure only.
 */
package GarleLin.Charge;

/**
 * Charge information results.
 */
public interface ICharge
{
  void IChargeInfoSuccess(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval);

  void IChargeInfoFailed(int iSystemReference);
}
