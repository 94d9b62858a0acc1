// Part of the stand-in for the game server API: decodes a document into an object field by field, and back.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.CodecException;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.validation.Validator;
import com.hypixel.hytale.function.consumer.TriConsumer;

import org.bson.BsonDocument;
import org.bson.BsonValue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Builders collect one Field per add() call, each with its key codec, setter, getter and
 * validators, and build() freezes those lists. Decoding makes a fresh object from the supplier and
 * sets parent fields, then its own, in add order. Keys absent from the document are skipped, so
 * defaults stay, but a key present with a null value still reaches the validators and setter as
 * null. A non-document value or a validator's message throws CodecException. Parent after-decode
 * hooks run before its own. Encoding writes parent fields first and omits any field whose getter
 * gives null, and documentation strings are dropped.
 */
public class BuilderCodec<T> implements Codec<T> {
    private final Class<T> typeClass;
    private final Supplier<T> supplier;
    private final BuilderCodec<? super T> parent;
    private final List<Field<T, ?>> fields;
    private final List<Consumer<T>> afterDecode;

    protected BuilderCodec(BuilderBase<T, ?> builder) {
        this.typeClass = builder.typeClass;
        this.supplier = builder.supplier;
        this.parent = builder.parent;
        this.fields = List.copyOf(builder.fields);
        this.afterDecode = List.copyOf(builder.afterDecode);
    }

    public static <T> Builder<T> builder(Class<T> typeClass, Supplier<T> supplier) {
        return new Builder<>(typeClass, supplier, null);
    }

    public static <T> Builder<T> builder(Class<T> typeClass, Supplier<T> supplier, BuilderCodec<? super T> parent) {
        return new Builder<>(typeClass, supplier, parent);
    }

    public Class<T> getTypeClass() { return typeClass; }

    /** A new instance with every field at its default. */
    public T getDefaultValue() {
        return supplier.get();
    }

    @Override
    public T decode(BsonValue value, ExtraInfo extraInfo) {
        if (value == null || value.isNull()) return null;
        if (!value.isDocument()) throw new CodecException("Expected an object for " + typeClass.getSimpleName() + ", got " + value);
        T object = supplier.get();
        decodeInto(value.asDocument(), object, extraInfo);
        return object;
    }

    /** Sets the fields present in {@code document} on {@code object}, parent fields first, then runs the after-decode hooks. */
    public void decodeInto(BsonDocument document, T object, ExtraInfo extraInfo) {
        decodeFields(document, object, extraInfo);
        runAfterDecode(object);
    }

    private void decodeFields(BsonDocument document, T object, ExtraInfo extraInfo) {
        if (parent != null) parent.decodeFields(document, object, extraInfo);
        for (Field<T, ?> field : fields) field.decode(document, object, extraInfo);
    }

    private void runAfterDecode(T object) {
        if (parent != null) parent.runAfterDecode(object);
        for (Consumer<T> hook : afterDecode) hook.accept(object);
    }

    @Override
    public BsonDocument encode(T value, ExtraInfo extraInfo) {
        BsonDocument document = new BsonDocument();
        encodeInto(value, document, extraInfo);
        return document;
    }

    private void encodeInto(T value, BsonDocument document, ExtraInfo extraInfo) {
        if (parent != null) parent.encodeInto(value, document, extraInfo);
        for (Field<T, ?> field : fields) field.encode(value, document, extraInfo);
    }

    private record Field<T, F>(KeyedCodec<F> codec, TriConsumer<T, F, ExtraInfo> setter,
                               BiFunction<T, ExtraInfo, F> getter, List<Validator<? super F>> validators) {
        void decode(BsonDocument document, T object, ExtraInfo extraInfo) {
            if (!document.containsKey(codec.getKey())) return;
            F value = codec.getChildCodec().decode(document.get(codec.getKey()), extraInfo);
            for (Validator<? super F> validator : validators) {
                String problem = validator.validate(value);
                if (problem != null) throw new CodecException(codec.getKey() + " " + problem);
            }
            setter.accept(object, value, extraInfo);
        }

        void encode(T object, BsonDocument document, ExtraInfo extraInfo) {
            F value = getter.apply(object, extraInfo);
            if (value != null) document.put(codec.getKey(), codec.getChildCodec().encode(value, extraInfo));
        }
    }

    /** The builder of a codec; {@code S} is the builder's own type, so that chains keep it. */
    public abstract static class BuilderBase<T, S extends BuilderBase<T, S>> {
        final Class<T> typeClass;
        final Supplier<T> supplier;
        final BuilderCodec<? super T> parent;
        final List<Field<T, ?>> fields = new ArrayList<>();
        final List<Consumer<T>> afterDecode = new ArrayList<>();

        protected BuilderBase(Class<T> typeClass, Supplier<T> supplier, BuilderCodec<? super T> parent) {
            this.typeClass = typeClass;
            this.supplier = supplier;
            this.parent = parent;
        }

        @SuppressWarnings("unchecked")
        private S self() { return (S) this; }

        public <F> FieldBuilder<T, F, S> append(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new FieldBuilder<>(self(), codec, (o, v, info) -> setter.accept(o, v), (o, info) -> getter.apply(o));
        }

        public <F> FieldBuilder<T, F, S> append(KeyedCodec<F> codec, TriConsumer<T, F, ExtraInfo> setter, BiFunction<T, ExtraInfo, F> getter) {
            return new FieldBuilder<>(self(), codec, setter, getter);
        }

        /** As append; the parent-inheritance hook is kept for assets that name a parent (not used here). */
        public <F> FieldBuilder<T, F, S> appendInherited(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter, BiConsumer<T, T> inherit) {
            return append(codec, setter, getter);
        }

        public S afterDecode(Consumer<T> hook) {
            afterDecode.add(hook);
            return self();
        }

        public S documentation(String documentation) {
            return self();
        }
    }

    public static class Builder<T> extends BuilderBase<T, Builder<T>> {
        protected Builder(Class<T> typeClass, Supplier<T> supplier, BuilderCodec<? super T> parent) {
            super(typeClass, supplier, parent);
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(this);
        }
    }

    public static final class FieldBuilder<T, F, S extends BuilderBase<T, S>> {
        private final S owner;
        private final KeyedCodec<F> codec;
        private final TriConsumer<T, F, ExtraInfo> setter;
        private final BiFunction<T, ExtraInfo, F> getter;
        private final List<Validator<? super F>> validators = new ArrayList<>();

        FieldBuilder(S owner, KeyedCodec<F> codec, TriConsumer<T, F, ExtraInfo> setter, BiFunction<T, ExtraInfo, F> getter) {
            this.owner = owner;
            this.codec = codec;
            this.setter = setter;
            this.getter = getter;
        }

        public FieldBuilder<T, F, S> addValidator(Validator<? super F> validator) {
            validators.add(validator);
            return this;
        }

        public FieldBuilder<T, F, S> documentation(String documentation) {
            return this;
        }

        public S add() {
            owner.fields.add(new Field<>(codec, setter, getter, List.copyOf(validators)));
            return owner;
        }
    }
}
