package ac.epsilon;

/** One decoded entity-data value. */
public sealed interface EntityUpdate permits FlagsUpdate, PoseUpdate, HealthUpdate, SleepUpdate {
}
