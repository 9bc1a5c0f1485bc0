package shared.MobileVoip;

import GarleLin.Test.ITest;
import GarleLin.Test.Test;

import android.content.Context;
import android.content.Intent;

import app.callcontrol.TestResult;
import app.callcontrol.TestState;
import app.core.log.Logger;

/**
 * Runs the engine's connection test (the Diagnose screen's test, and the dynamic test runs the
 * app starts after a lost connection or a failed call) and is the engine's ITest delegate. Each
 * step and the end of a run are broadcast as TEST_CHANGED with the TestState value; the steps
 * collect in getTestInfo(), a failed run leaves its report in getTestResult().
 */
public class TestManager implements ITest
{
    private final Context context;
    private boolean running = false;
    private boolean dynamicRun = false;
    /**
     * Holds the start text plus one "test: result" line per step. For example, "Start" and then
     * step ("SIP", "ok") gives "Start\nSIP: ok".
     */
    private String testInfo = "";
    /**
     * Set only by a failed run and cleared when a run starts.
     */
    private TestResult testResult = null;

    public TestManager(Context context)
    {
        this.context = context;
    }

    /**
     * The Diagnose screen's test. work is the text the run starts with.
     */
    public synchronized void startTest(String work, String proximityInfo)
    {
        start(work, proximityInfo, null, false);
    }

    /**
     * A test the app starts by itself; url is where the push that asked for it says the tests
     * are, null for the engine's own.
     */
    public synchronized void startDynamicTest(String reason, String proximityInfo, String url)
    {
        start(reason, proximityInfo, url, true);
    }

    private void start(String work, String proximityInfo, String url, boolean dynamic)
    {
        testInfo = work;
        // A report from an earlier failure must not show while the new run is going.
        testResult = null;
        running = true;
        dynamicRun = dynamic;
        // The fields are set before the engine starts, so step callbacks see the new run's state.
        Test.getInstance().StartTest(work, proximityInfo, url);
    }

    public synchronized void stopTest()
    {
        // Does nothing when no run is going, so the engine is never told to stop twice. No state
        // broadcast is sent.
        if (running)
        {
            Test.getInstance().StopTest();
            running = false;
        }
    }

    /**
     * Stops the running test only when the app started it by itself.
     */
    public synchronized void stopDynamicTest()
    {
        // dynamicRun stays set after the run ends. stopTest still does nothing then, because
        // running is false.
        if (dynamicRun)
        {
            stopTest();
        }
    }

    public synchronized boolean isTestRunning()
    {
        return running;
    }

    public synchronized String getTestInfo()
    {
        return testInfo;
    }

    /**
     * The report of the last failed run; null while running and after a run that passed.
     */
    public synchronized TestResult getTestResult()
    {
        return testResult;
    }

    @Override
    public void ITestTestDataEachStep(int iSystemRef, String sTest, String sResult)
    {
        // Callbacks come from the engine. State changes are made under the lock, and the broadcast
        // is sent after the lock is released.
        synchronized (this)
        {
            testInfo = testInfo + "\n" + sTest + ": " + sResult;
        }
        broadcastState(TestState.inStep);
    }

    @Override
    public void ITestResultOk(int iSystemRef)
    {
        synchronized (this)
        {
            running = false;
        }
        Logger.info("TESTMANAGER", "test passed");
        broadcastState(TestState.finished_success);
    }

    @Override
    public void ITestResultFailed(int iSystemRef, boolean bConnectionPossible, boolean bAudioPossible, String sEmailAddress,
            String sReportDataSubject, String sReportDataBody)
    {
        synchronized (this)
        {
            // The report is stored before the broadcast, so receivers can read it through
            // getTestResult().
            running = false;
            testResult = new TestResult(sEmailAddress, sReportDataSubject, sReportDataBody);
        }
        Logger.info("TESTMANAGER", "test failed, connection possible: " + bConnectionPossible + ", audio possible: " + bAudioPossible);
        broadcastState(TestState.finished_failed);
    }

    private void broadcastState(TestState state)
    {
        // Receivers read the TestState value from the TEST_STATE extra.
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.TEST_CHANGED");
        intent.putExtra("solredor.MobileVoip.Value.TEST_STATE", state.getValue());
        context.sendBroadcast(intent);
    }
}
