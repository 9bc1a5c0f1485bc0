package app.callcontrol;

/**
 * The report of a failed connection test: where to send it, its subject and its text.
 */
public class TestResult {
    /**
     * Every field is taken as given; none is checked for null.
     */
    public String emailAddress;
    public String subject;
    public String reportText;

    public TestResult(String emailAddress, String subject, String reportText) {
        this.emailAddress = emailAddress;
        this.subject = subject;
        this.reportText = reportText;
    }
}
