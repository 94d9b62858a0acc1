// Part of the stand-in for the game server API: reads see the store; writes wait until the system call returns.
package com.hypixel.hytale.component;

import java.util.ArrayDeque;
import java.util.function.Consumer;

public class CommandBuffer<ECS> implements ComponentAccessor<ECS> {
    private final Store<ECS> store;
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private boolean flushed;

    public CommandBuffer(Store<ECS> store) {
        this.store = store;
    }

    public Store<ECS> getStore() { return store; }

    @Override
    public ECS getExternalData() { return store.getExternalData(); }

    /** Applies the queued writes; a write made after this applies at once. */
    public void flush() {
        while (!queue.isEmpty()) queue.poll().run();
        flushed = true;
    }

    private void defer(Runnable write) {
        if (flushed) write.run();
        else queue.add(write);
    }

    @Override
    public <T extends Component<ECS>> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        return store.getComponent(ref, type);
    }

    @Override
    public <T extends Component<ECS>> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        defer(() -> { if (ref.isValid()) store.putComponent(ref, type, component); });
    }

    @Override
    public <T extends Component<ECS>> void addComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        putComponent(ref, type, component);
    }

    @Override
    public <T extends Component<ECS>> T ensureAndGetComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        T existing = store.getComponent(ref, type);
        if (existing != null) return existing;
        T created = type.create();
        defer(() -> { if (ref.isValid() && store.getComponent(ref, type) == null) store.putComponent(ref, type, created); });
        return created;
    }

    public <T extends Component<ECS>> void ensureComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        ensureAndGetComponent(ref, type);
    }

    @Override
    public <T extends Component<ECS>> void removeComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        defer(() -> { if (ref.isValid()) store.removeComponent(ref, type); });
    }

    public <T extends Component<ECS>> void tryRemoveComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        removeComponent(ref, type);
    }

    public void removeEntity(Ref<ECS> ref, RemoveReason reason) {
        defer(() -> { if (ref.isValid()) store.removeEntity(ref, reason); });
    }

    public void tryRemoveEntity(Ref<ECS> ref, RemoveReason reason) {
        removeEntity(ref, reason);
    }

    public void addEntities(Holder<ECS>[] holders, AddReason reason) {
        defer(() -> store.addEntities(holders, reason));
    }

    public void run(Consumer<Store<ECS>> task) {
        defer(() -> task.accept(store));
    }

    public <E> void invoke(Ref<ECS> ref, E event) {
        defer(() -> { if (ref.isValid()) store.invoke(ref, event); });
    }
}
