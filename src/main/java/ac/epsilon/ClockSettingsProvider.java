package ac.epsilon;

/** Supplies the client's settings of each world clock. */
public interface ClockSettingsProvider {
    /** Returns the settings of the clock registered under the given name. */
    Settings settingsFor(String registeredName);

    /** One clock's time, speed and scale. */
    record Settings(long time, float speed, float scale) {
    }
}
