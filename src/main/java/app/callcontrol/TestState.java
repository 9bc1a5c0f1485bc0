package app.callcontrol;

/**
 * State of a connection test. The value goes into the TEST_CHANGED broadcast.
 */
public enum TestState {
    /**
     * These numbers are what the broadcast carries. Changing one changes what fromValue gives to
     * readers of older values.
     */
    inStep(0),
    finished_success(1),
    finished_failed(2);

    private final int value;

    TestState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown values give inStep.
     */
    public static TestState fromValue(int value) {
        for (TestState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return inStep;
    }
}
