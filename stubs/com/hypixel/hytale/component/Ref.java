// Part of the stand-in for the game server API: a reference to an entity of a store, valid until removed.
package com.hypixel.hytale.component;

public final class Ref<ECS> {
    private final Store<ECS> store;
    private final int index;
    final Holder<ECS> data;
    private boolean valid = true;
    boolean removing;

    Ref(Store<ECS> store, int index, Holder<ECS> data) {
        this.store = store;
        this.index = index;
        this.data = data;
    }

    public Store<ECS> getStore() { return store; }
    public int getIndex() { return index; }
    public boolean isValid() { return valid; }

    void invalidate() { valid = false; }

    @Override
    public String toString() {
        return "Ref{" + index + (valid ? "" : ", removed") + "}";
    }
}
