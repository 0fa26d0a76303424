package epsilon.world.client;

import ac.epsilon.ClientContext;
import ac.epsilon.WorldView;

/** Builds a world view for a client context. */
@FunctionalInterface
public interface WorldViewFactory {
    WorldView create(ClientContext context, float value);
}
