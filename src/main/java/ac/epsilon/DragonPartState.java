package ac.epsilon;

/** Saved position of one dragon part: current, old (xOld/yOld/zOld) and previous (xo/yo/zo), plus its box. */
public record DragonPartState(EntityPosition position, EntityPosition oldPosition, EntityPosition previousPosition, BoundingBoxData box) {
}
