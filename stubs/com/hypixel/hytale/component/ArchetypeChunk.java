// Part of the stand-in for the game server API: the entities a system call works on, by index.
package com.hypixel.hytale.component;

import java.util.List;

public class ArchetypeChunk<ECS> {
    private final List<Ref<ECS>> refs;

    public ArchetypeChunk(List<Ref<ECS>> refs) {
        this.refs = refs;
    }

    public int size() { return refs.size(); }

    public Ref<ECS> getReferenceTo(int index) { return refs.get(index); }

    public <T extends Component<ECS>> T getComponent(int index, ComponentType<ECS, T> type) {
        Ref<ECS> ref = refs.get(index);
        return ref.isValid() ? ref.data.getComponent(type) : null;
    }
}
