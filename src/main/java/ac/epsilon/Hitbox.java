package ac.epsilon;

/** One pending entity movement: from, to and the optional original movement ({@code extra} may be null). */
public record Hitbox(EntityPosition origin, EntityPosition target, EntityPosition extra) {
}
