package epsilon.world.client;

/** Per-entity-type traits resolved once and cached. */
record EntityTraits(boolean special, boolean boat, boolean minecart, boolean hasInventory) {
}
