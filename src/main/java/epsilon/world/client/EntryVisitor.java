/*
 * Callback that takes an index and a list of entries and returns a boolean.
 */
package epsilon.world.client;

import java.util.List;

interface EntryVisitor {
    boolean visit(int index, List entries);
}
