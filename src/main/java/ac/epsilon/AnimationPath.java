package ac.epsilon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;

/**
 * An immutable animation path: it plays from the start pose to {@code segments[0]} over that
 * segment's ticks, {@code elapsed} of which are already played, then on to the next segments.
 */
public record AnimationPath(EntityPosition start, float startYaw, float startPitch, List<AnimationSegment> segments,
                            float elapsed) {

    public static final AnimationPath EMPTY = new AnimationPath(null, 0f, 0f, List.of(), 0f);

    /** Returns this path with a new start pose and nothing played yet. */
    public AnimationPath withStart(EntityPosition pos, float yaw, float pitch) {
        return new AnimationPath(pos, yaw, pitch, segments, 0f);
    }

    /** Returns this path with {@code more} segments at its end. */
    public AnimationPath append(List<AnimationSegment> more) {
        return new AnimationPath(start, startYaw, startPitch, ListUtils.concat(segments, more), elapsed);
    }

    /** Returns this path moved by {@code d}. */
    public AnimationPath translate(EntityPosition d) {
        List<AnimationSegment> moved = new ArrayList<>(segments.size());
        for (AnimationSegment s : segments) {
            moved.add(new AnimationSegment(add(s.position(), d), s.yaw(), s.pitch(), s.ticks()));
        }
        return new AnimationPath(start == null ? null : add(start, d), startYaw, startPitch, moved, elapsed);
    }

    /** Returns this path turned by the given angles, or this path when both are 0. */
    public AnimationPath rotate(float dYaw, float dPitch) {
        if (dYaw == 0f && dPitch == 0f) {
            return this;
        }
        List<AnimationSegment> turned = new ArrayList<>(segments.size());
        for (AnimationSegment s : segments) {
            turned.add(new AnimationSegment(s.position(), s.yaw() + dYaw, s.pitch() + dPitch, s.ticks()));
        }
        return new AnimationPath(start, startYaw + dYaw, startPitch + dPitch, turned, elapsed);
    }

    /** Whether the path has a start pose. */
    public boolean isReady() {
        return start != null;
    }

    /** For a path without start pose, takes its first segment as the start pose. */
    public AnimationPath step() {
        if (isReady() || segments.isEmpty()) {
            return this;
        }
        AnimationSegment first = segments.get(0);
        return new AnimationPath(first.position(), first.yaw(), first.pitch(), segments.subList(1, segments.size()), 0f);
    }

    /** Drops the segments already played through, making the last of them the start pose. */
    public AnimationPath compact() {
        EntityPosition pos = start;
        float yaw = startYaw;
        float pitch = startPitch;
        float played = elapsed;
        int dropped = 0;
        while (dropped < segments.size() && played >= segments.get(dropped).ticks()) {
            AnimationSegment s = segments.get(dropped);
            pos = s.position();
            yaw = s.yaw();
            pitch = s.pitch();
            played -= s.ticks();
            dropped++;
        }
        if (dropped == 0) {
            return this;
        }
        return new AnimationPath(pos, yaw, pitch, segments.subList(dropped, segments.size()), played);
    }

    /** Returns the current position on the path, or {@code fallback} when it has no segments. */
    public EntityPosition positionAt(EntityPosition fallback) {
        if (segments.isEmpty()) {
            return fallback;
        }
        float t = progress();
        EntityPosition to = segments.get(0).position();
        return new EntityPosition(Mth.lerp(t, start.x(), to.x()), Mth.lerp(t, start.y(), to.y()),
                Mth.lerp(t, start.z(), to.z()));
    }

    /** Returns the current yaw on the path, or {@code fallback} when it has no segments. */
    public float yawAt(float fallback) {
        if (segments.isEmpty()) {
            return fallback;
        }
        return Mth.rotLerp(progress(), startYaw, segments.get(0).yaw());
    }

    /** Returns the current pitch on the path, or {@code fallback} when it has no segments. */
    public float pitchAt(float fallback) {
        if (segments.isEmpty()) {
            return fallback;
        }
        return Mth.lerp(progress(), startPitch, segments.get(0).pitch());
    }

    /** Returns this path played further by one advance of the given mode. */
    public AnimationPath advance(float partialTick, InterpolationMode mode) {
        return new AnimationPath(start, startYaw, startPitch, segments, elapsed + mode.ticks(partialTick));
    }

    // The share of the first segment already played, from 0 to 1.
    private float progress() {
        int ticks = segments.get(0).ticks();
        return ticks <= 0 ? 1f : Math.min(1f, elapsed / ticks);
    }

    private static EntityPosition add(EntityPosition a, EntityPosition b) {
        return new EntityPosition(a.x() + b.x(), a.y() + b.y(), a.z() + b.z());
    }
}
