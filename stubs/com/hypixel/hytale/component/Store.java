// Part of the stand-in for the game server API: the entities of one world (or its block entities) and their systems.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.component.system.tick.TickingSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class Store<ECS> implements ComponentAccessor<ECS> {
    private final ComponentRegistry<ECS> registry;
    private final ECS externalData;
    private final List<Ref<ECS>> entities = new ArrayList<>();
    private final Map<ResourceType<ECS, ?>, Object> resources = new HashMap<>();
    private final Map<ISystem<ECS>, Float> delayed = new HashMap<>();
    private int nextIndex;
    private boolean shutdown;

    public Store(ComponentRegistry<ECS> registry, ECS externalData) {
        this.registry = registry;
        this.externalData = externalData;
    }

    @Override
    public ECS getExternalData() { return externalData; }

    public boolean isShutdown() { return shutdown; }

    /** Unloads every entity; the store takes no more ticks. */
    public void shutdown() {
        for (Ref<ECS> ref : new ArrayList<>(entities)) {
            if (ref.isValid()) removeEntity(ref, RemoveReason.UNLOAD);
        }
        shutdown = true;
    }

    /** The valid entities that match {@code query}, in the order they were added. */
    public List<Ref<ECS>> getEntities(Query<ECS> query) {
        List<Ref<ECS>> out = new ArrayList<>();
        for (Ref<ECS> ref : entities) {
            if (ref.isValid() && query.test(ref.data)) out.add(ref);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public <R> R getResource(ResourceType<ECS, R> type) {
        return (R) resources.computeIfAbsent(type, ResourceType::create);
    }

    private void call(Consumer<CommandBuffer<ECS>> action) {
        CommandBuffer<ECS> buffer = new CommandBuffer<>(this);
        action.accept(buffer);
        buffer.flush();
    }

    // ---- entities -------------------------------------------------------------

    public Ref<ECS> addEntity(Holder<ECS> holder, AddReason reason) {
        Holder<ECS> data = new Holder<>();
        data.components.putAll(holder.components);
        Ref<ECS> ref = new Ref<>(this, nextIndex++, data);
        entities.add(ref);
        for (ISystem<ECS> system : registry.getSortedSystems()) {
            if (system instanceof RefSystem<ECS> refSystem && ref.isValid() && refSystem.getQuery().test(data)) {
                call(buffer -> refSystem.onEntityAdded(ref, reason, this, buffer));
            }
        }
        return ref;
    }

    @SuppressWarnings("unchecked")
    public Ref<ECS>[] addEntities(Holder<ECS>[] holders, AddReason reason) {
        Ref<ECS>[] refs = new Ref[holders.length];
        for (int i = 0; i < holders.length; i++) refs[i] = addEntity(holders[i], reason);
        return refs;
    }

    /** Removes the entity and returns its components, as a holder that can enter another store. */
    public Holder<ECS> removeEntity(Ref<ECS> ref, RemoveReason reason) {
        if (!ref.isValid() || ref.getStore() != this) {
            throw new IllegalStateException("Entity " + ref + " is not in this store");
        }
        if (ref.removing) return null;
        ref.removing = true;
        for (ISystem<ECS> system : registry.getSortedSystems()) {
            if (system instanceof RefSystem<ECS> refSystem && refSystem.getQuery().test(ref.data)) {
                call(buffer -> refSystem.onEntityRemove(ref, reason, this, buffer));
            }
        }
        ref.invalidate();
        entities.remove(ref);
        Holder<ECS> holder = new Holder<>();
        holder.components.putAll(ref.data.components);
        return holder;
    }

    public Holder<ECS> copyEntity(Ref<ECS> ref) {
        return ref.data.clone();
    }

    // ---- components -----------------------------------------------------------

    @Override
    public <T extends Component<ECS>> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        if (ref == null || !ref.isValid() || type == null) return null;
        return ref.data.getComponent(type);
    }

    @Override
    public <T extends Component<ECS>> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        change(ref, type, component);
    }

    @Override
    public <T extends Component<ECS>> void addComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        change(ref, type, component);
    }

    public <T extends Component<ECS>> T addComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        T component = type.create();
        change(ref, type, component);
        return component;
    }

    @Override
    public <T extends Component<ECS>> T ensureAndGetComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        T existing = getComponent(ref, type);
        return existing != null ? existing : addComponent(ref, type);
    }

    public <T extends Component<ECS>> void ensureComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        ensureAndGetComponent(ref, type);
    }

    @Override
    public <T extends Component<ECS>> void removeComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        if (getComponent(ref, type) != null) change(ref, type, null);
    }

    public <T extends Component<ECS>> void tryRemoveComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        removeComponent(ref, type);
    }

    /** Sets ({@code value} non-null) or removes a component, then tells the systems whose view changed. */
    @SuppressWarnings("unchecked")
    private <T extends Component<ECS>> void change(Ref<ECS> ref, ComponentType<ECS, T> type, T value) {
        if (!ref.isValid()) throw new IllegalStateException("Entity " + ref + " is not in this store");
        List<ISystem<ECS>> systems = registry.getSortedSystems();
        boolean[] matchedBefore = new boolean[systems.size()];
        for (int i = 0; i < systems.size(); i++) {
            if (systems.get(i) instanceof RefSystem<ECS> s) matchedBefore[i] = s.getQuery().test(ref.data);
            if (systems.get(i) instanceof RefChangeSystem<ECS, ?> s) matchedBefore[i] = s.getQuery().test(ref.data);
        }
        T old = ref.data.getComponent(type);
        if (value == null) ref.data.components.remove(type);
        else ref.data.components.put(type, value);
        for (int i = 0; i < systems.size(); i++) {
            if (!ref.isValid()) return;
            ISystem<ECS> system = systems.get(i);
            if (system instanceof RefSystem<ECS> s) {
                boolean now = s.getQuery().test(ref.data);
                if (matchedBefore[i] && !now) call(buffer -> s.onEntityRemove(ref, RemoveReason.REMOVE, this, buffer));
                else if (!matchedBefore[i] && now) call(buffer -> s.onEntityAdded(ref, AddReason.SPAWN, this, buffer));
            } else if (system instanceof RefChangeSystem<ECS, ?> raw && raw.componentType() == type) {
                RefChangeSystem<ECS, T> s = (RefChangeSystem<ECS, T>) raw;
                if (value == null) {
                    if (matchedBefore[i]) call(buffer -> s.onComponentRemoved(ref, old, this, buffer));
                } else if (s.getQuery().test(ref.data)) {
                    if (old == null) call(buffer -> s.onComponentAdded(ref, value, this, buffer));
                    else call(buffer -> s.onComponentSet(ref, old, value, this, buffer));
                }
            }
        }
    }

    // ---- events and ticks -----------------------------------------------------

    /** Hands {@code event} to every event system for its type whose query the entity matches. */
    @SuppressWarnings("unchecked")
    public <E> void invoke(Ref<ECS> ref, E event) {
        for (ISystem<ECS> system : registry.getSortedSystems()) {
            if (system instanceof EntityEventSystem<ECS, ?> raw && raw.getEventType().isInstance(event)
                    && ref.isValid() && raw.getQuery().test(ref.data)) {
                EntityEventSystem<ECS, E> s = (EntityEventSystem<ECS, E>) raw;
                ArchetypeChunk<ECS> chunk = new ArchetypeChunk<>(List.of(ref));
                call(buffer -> s.handle(0, chunk, this, buffer, event));
            }
        }
    }

    public void forEachChunk(Query<ECS> query, BiConsumer<ArchetypeChunk<ECS>, CommandBuffer<ECS>> action) {
        List<Ref<ECS>> matching = getEntities(query);
        if (!matching.isEmpty()) call(buffer -> action.accept(new ArchetypeChunk<>(matching), buffer));
    }

    public void tick(float dt) {
        if (shutdown) return;
        List<ISystem<ECS>> systems = registry.getSortedSystems();
        for (int i = 0; i < systems.size(); i++) {
            ISystem<ECS> system = systems.get(i);
            if (system instanceof TickingSystem<ECS> ticking) {
                ticking.tick(dt, i, this);
            } else if (system instanceof EntityTickingSystem<ECS> ticking) {
                float systemDt = dt;
                if (ticking instanceof DelayedEntitySystem<ECS> delayedSystem) {
                    float elapsed = delayed.merge(delayedSystem, dt, Float::sum);
                    if (elapsed < delayedSystem.getIntervalSeconds()) continue;
                    delayed.put(delayedSystem, 0f);
                    systemDt = elapsed;
                }
                List<Ref<ECS>> matching = getEntities(ticking.getQuery());
                if (matching.isEmpty()) continue;
                ArchetypeChunk<ECS> chunk = new ArchetypeChunk<>(matching);
                CommandBuffer<ECS> buffer = new CommandBuffer<>(this);
                for (int index = 0; index < matching.size(); index++) {
                    Ref<ECS> ref = matching.get(index);
                    if (ref.isValid() && ticking.getQuery().test(ref.data)) {
                        ticking.tick(systemDt, index, chunk, this, buffer);
                    }
                }
                buffer.flush();
            }
        }
    }
}
