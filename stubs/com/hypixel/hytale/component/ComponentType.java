// Part of the stand-in for the game server API: the handle of a registered component type; also a query.
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.query.Query;

import java.util.function.Supplier;

public final class ComponentType<ECS, T extends Component<ECS>> implements Query<ECS> {
    private final int index;
    private final Class<? super T> typeClass;
    private final String id;
    private final Codec<T> codec;
    private final Supplier<T> supplier;

    ComponentType(int index, Class<? super T> typeClass, String id, Codec<T> codec, Supplier<T> supplier) {
        this.index = index;
        this.typeClass = typeClass;
        this.id = id;
        this.codec = codec;
        this.supplier = supplier;
    }

    public int getIndex() { return index; }
    public Class<? super T> getTypeClass() { return typeClass; }
    public String getId() { return id; }
    public Codec<T> getCodec() { return codec; }

    public T create() {
        if (supplier == null) throw new IllegalStateException("Component " + typeClass.getName() + " has no default instance");
        return supplier.get();
    }

    @Override
    public boolean test(Holder<ECS> holder) {
        return holder.has(this);
    }

    @Override
    public String toString() {
        return "ComponentType{" + typeClass.getSimpleName() + "}";
    }
}
