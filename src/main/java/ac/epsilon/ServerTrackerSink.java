package ac.epsilon;

import java.util.PrimitiveIterator;
import java.util.function.IntPredicate;

/** The server tracker's spatial index of entities by section. */
public interface ServerTrackerSink {
    void track(int entityId, ClientCallback callback);

    boolean isTracked(int entityId);

    /** Visits the sections in the box; returns true as soon as a visitor returns true. */
    boolean visitSections(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
            IntPredicate sectionFilter, SectionVisitor visitor);

    /** Visits each entity of the first {@code count} section keys. */
    void visitSectionKeys(long[] keys, int count, IntPredicate sectionFilter, EntityVisitor visitor);

    /** Receives one section and the ids of its entities. */
    interface SectionVisitor {
        boolean visit(long sectionKey, PrimitiveIterator.OfInt entityIds);
    }

    /** Receives one entity of a section. */
    interface EntityVisitor {
        void accept(long sectionKey, int entityId);
    }
}
