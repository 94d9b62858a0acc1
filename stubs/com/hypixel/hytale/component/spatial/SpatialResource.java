// Part of the stand-in for the game server API: per-store positions of some entities, for range queries.
package com.hypixel.hytale.component.spatial;

import org.joml.Vector3d;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SpatialResource<T, ECS> {
    private static final ThreadLocal<List<?>> REFERENCE_LIST = ThreadLocal.withInitial(ArrayList::new);
    private final SpatialStructure<T> structure = new SpatialStructure<>();

    /** A reused, emptied list for query results. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getThreadLocalReferenceList() {
        List<T> list = (List<T>) REFERENCE_LIST.get();
        list.clear();
        return list;
    }

    public SpatialStructure<T> getSpatialStructure() { return structure; }

    public static class SpatialStructure<T> {
        private final Map<T, Vector3d> positions = new LinkedHashMap<>();

        public void clear() { positions.clear(); }

        public void add(T value, Vector3d position) { positions.put(value, new Vector3d(position)); }

        /** Adds to {@code out} every value within {@code radius} of {@code center}. */
        public void collect(Vector3d center, double radius, List<T> out) {
            positions.forEach((value, position) -> {
                if (position.distanceSquared(center) <= radius * radius) out.add(value);
            });
        }
    }
}
