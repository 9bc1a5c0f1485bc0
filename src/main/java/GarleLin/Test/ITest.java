package GarleLin.Test;

/**
 * Results of a connection test run by the engine.
 */
public interface ITest
{
  void ITestResultFailed(int iSystemRef, boolean bConnectionPossible, boolean bAudioPossible, String sEmailAddress,
    String sReportDataSubject, String sReportDataBody);

  void ITestResultOk(int iSystemRef);

  /**
   * Called for each test step with the step's name and result.
   */
  void ITestTestDataEachStep(int iSystemRef, String sTest, String sResult);
}
