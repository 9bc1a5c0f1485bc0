// Stands in for libGarleLin's SMS functions behind GarleLin.Sms.Sms (the maker's native build is
// not to be had): the service sends the text and charges it, answered through CGarleLin.SmsResult.
package GarleLin;

import GarleLin.Sms.Sms;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(value = Sms.class, isInAndroidSdk = false)
public class ShadowSms
{
  // ISms.SmsResult ids
  static final int SUCCESS = 1;
  static final int FAILED = 2;
  static final int BALANCE_TOO_LOW = 3;
  static final int INVALID_NUMBER = 4;

  /** Accepted for a logged-on user; the result follows (sent, no credit, bad number, no text). */
  @Implementation
  protected int SendSms(int[] arrSystemReference, String sToNumber, String sText)
  {
    EngineStandIn.State st = EngineStandIn.s();
    if (st.current == null)
    {
      return EngineStandIn.NOT_LOGGED_ON;
    }
    final int ref = EngineStandIn.newRef(arrSystemReference);
    final EngineStandIn.SentSms sms = new EngineStandIn.SentSms(sToNumber, sText);
    st.sms.add(sms);
    EngineStandIn.post(new Runnable()
    {
      @Override
      public void run()
      {
        EngineStandIn.State st = EngineStandIn.s();
        if (!EngineStandIn.isValidNumber(sms.to))
        {
          sms.result = INVALID_NUMBER;
        }
        else if (st.current == null || sms.text == null || sms.text.isEmpty())
        {
          sms.result = FAILED;
        }
        else if (st.current.balance < st.smsPrice / 1000000f)
        {
          sms.result = BALANCE_TOO_LOW;
        }
        else
        {
          sms.result = SUCCESS;
        }
        CGarleLin.getInstance().SmsResult(ref, sms.result, "");
        if (sms.result == SUCCESS)
        {
          EngineStandIn.charge(st.smsPrice);
        }
      }
    });
    return 0;
  }

  /** No free SMS; 160 characters a message at the SMS price (in cents). */
  @Implementation
  protected void SmsInfo(String sToNumber, int[] arrChargeFreeSmsLeft, int[] arrChargeFreeCharMaxLeft,
    int[] arrChargeCharMaxLeft, int[] arrChargeCentCentsPerSms)
  {
    arrChargeFreeSmsLeft[0] = 0;
    arrChargeFreeCharMaxLeft[0] = 0;
    arrChargeCharMaxLeft[0] = 160;
    arrChargeCentCentsPerSms[0] = (int) (EngineStandIn.s().smsPrice / 10000);
  }

  @Implementation
  protected boolean IsSmsAllowed()
  {
    return EngineStandIn.loggedOn();
  }
}
