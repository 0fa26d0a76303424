// Stand-in for Minecraft's net.minecraft.world.level.LevelHeightAccessor: only the members this project calls.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getHeight();

    int getMinY();

    /** Index of a section in the column, counted from the lowest section. */
    default int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - (getMinY() >> 4);
    }

    /** Index of the section holding block y, counted from the lowest section. */
    default int getSectionIndex(int y) {
        return getSectionIndexFromSectionY(y >> 4);
    }

    static LevelHeightAccessor create(int minY, int height) {
        return new LevelHeightAccessor() {
            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public int getMinY() {
                return minY;
            }
        };
    }
}
