// Part of the stand-in for the game server API: the set of components of one entity, in or out of a store.
package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Holder<ECS> {
    final Map<ComponentType<ECS, ?>, Component<ECS>> components = new LinkedHashMap<>();

    public Holder() {
    }

    boolean has(ComponentType<ECS, ?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T extends Component<ECS>> T getComponent(ComponentType<ECS, T> type) {
        return (T) components.get(type);
    }

    /** The types of the components the entity has. */
    public Set<ComponentType<ECS, ?>> getComponentTypes() { return Set.copyOf(components.keySet()); }

    public <T extends Component<ECS>> void addComponent(ComponentType<ECS, T> type, Component<ECS> component) {
        components.put(type, component);
    }

    public <T extends Component<ECS>> void putComponent(ComponentType<ECS, T> type, T component) {
        components.put(type, component);
    }

    public <T extends Component<ECS>> T ensureAndGetComponent(ComponentType<ECS, T> type) {
        T existing = getComponent(type);
        if (existing != null) return existing;
        T created = type.create();
        components.put(type, created);
        return created;
    }

    public <T extends Component<ECS>> void ensureComponent(ComponentType<ECS, T> type) {
        ensureAndGetComponent(type);
    }

    public <T extends Component<ECS>> void removeComponent(ComponentType<ECS, T> type) {
        components.remove(type);
    }

    @Override
    public Holder<ECS> clone() {
        Holder<ECS> copy = new Holder<>();
        components.forEach((type, component) -> copy.components.put(type, component.clone()));
        return copy;
    }
}
