package ac.epsilon;

/** Which entities, or pairs of entities, are exempt from collision pushing. */
public interface ExemptionList {
    boolean isPairExempt(int entityId, int otherId, long time);

    boolean isExempt(int entityId);
}
