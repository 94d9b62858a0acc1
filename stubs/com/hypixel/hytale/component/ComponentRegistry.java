// Part of the stand-in for the game server API: the component types and systems of one store kind, shared by every world.
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.system.ISystem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public final class ComponentRegistry<ECS> {
    private final List<ComponentType<ECS, ?>> types = new ArrayList<>();
    private final List<ISystem<ECS>> systems = new ArrayList<>();
    private List<ISystem<ECS>> sorted = List.of();

    public synchronized <T extends Component<ECS>> ComponentType<ECS, T> registerComponent(
            Class<? super T> typeClass, String id, Codec<T> codec, Supplier<T> supplier) {
        ComponentType<ECS, T> type = new ComponentType<>(types.size(), typeClass, id, codec, supplier);
        types.add(type);
        return type;
    }

    /** The component type registered under {@code id}, or null. */
    public synchronized ComponentType<ECS, ?> getComponentType(String id) {
        for (ComponentType<ECS, ?> type : types) if (id.equals(type.getId())) return type;
        return null;
    }

    public synchronized void registerSystem(ISystem<ECS> system) {
        systems.add(system);
        sorted = sort(systems);
    }

    public synchronized List<ISystem<ECS>> getSortedSystems() {
        return sorted;
    }

    /** Orders by the systems' dependencies; where none decides, registration order stands. */
    private static <ECS> List<ISystem<ECS>> sort(List<ISystem<ECS>> systems) {
        int n = systems.size();
        boolean[][] before = new boolean[n][n];
        for (int a = 0; a < n; a++) {
            for (Dependency<ECS> dependency : systems.get(a).getDependencies()) {
                for (int b = 0; b < n; b++) {
                    if (a == b || !dependency.targets(systems.get(b))) continue;
                    if (dependency.getOrder() == Order.BEFORE) before[a][b] = true;
                    else before[b][a] = true;
                }
            }
        }
        List<ISystem<ECS>> result = new ArrayList<>(n);
        boolean[] placed = new boolean[n];
        for (int round = 0; round < n; round++) {
            int pick = -1;
            for (int c = 0; c < n && pick < 0; c++) {
                if (placed[c]) continue;
                boolean ready = true;
                for (int p = 0; p < n && ready; p++) {
                    if (!placed[p] && p != c && before[p][c]) ready = false;
                }
                if (ready) pick = c;
            }
            if (pick < 0) {
                // A cycle: the earliest registered of the rest goes first.
                for (int c = 0; c < n && pick < 0; c++) if (!placed[c]) pick = c;
            }
            placed[pick] = true;
            result.add(systems.get(pick));
        }
        return List.copyOf(result);
    }
}
