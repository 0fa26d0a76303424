// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attribute: only the members this project calls.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private double defaultValue;

    public double getDefaultValue() {
        return defaultValue;
    }

    /** Returns the value unchanged; the stand-in knows no range. */
    public double sanitizeValue(double value) {
        return value;
    }
}
