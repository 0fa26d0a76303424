package ac.epsilon;

/** A work-accounting sink handed in from outside; each member counts one kind of event. */
public interface ClientCallback {
    void addWork(long amount);

    void addCells(long cells);

    void recordSteps(long steps);

    void onChunkAccessed();

    void onChanged();

    void onPathSize(long size);

    void recordAccess(long count);

    void addEstimate(long estimate);

    void addChecks(long checks);

    void addSectionCheck();

    void recordEntryCount(long count);
}
