/*
 * Builds a table of codecs that turn values of declared Java types into bytes in a Netty ByteBuf
 * and back, then hands that table to a BinarySerializer through freeze. The constructor installs
 * built-in codecs for primitives, boxed types, String, UUID and byte[], then compiles each type
 * the registry lists. build picks a plan from the type's shape, and nested types are compiled
 * recursively through child, which writes into the same shared codecs map. A placeholder codec
 * stands in for a type while its own plan is being built, so self-referencing records can compile.
 * freeze is meant to run after all compile calls and rejects any placeholder left unfilled.
 */
package de.brilanix.pulsar.internal.serialization;

import de.brilanix.pulsar.logging.LogCategory;
import de.brilanix.pulsar.logging.PulsarLogger;
import de.brilanix.pulsar.serialization.SerializerRegistry;
import de.brilanix.pulsar.serialization.TypeSerializer;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class SerializerCompiler {
    /**
     * Upper bound on elements for the List, Set, Map and array codecs, checked both when a size
     * prefix is written and when it is read.
     */
    private static final int MAX_COLLECTION_SIZE = 1_000_000;
    /**
     * Limit on a string's UTF-8 encoded length, not its char count: 400,000 three-byte characters
     * encode to 1,200,000 bytes and are rejected.
     */
    private static final int MAX_STRING_BYTES = 1_048_576;
    /**
     * Limit on a raw byte[] payload; the built-in byte[] codec checks this instead of going
     * through the per-element array path.
     */
    private static final int MAX_BYTE_ARRAY = 16_777_216;

    private final SerializerRegistry registry;
    private final PulsarLogger logger;
    /**
     * Mutable table of every codec plan, keyed by exact Type; the builtins, compile and child all
     * add to it, and freeze passes it to BinarySerializer.
     */
    private final Map<Type, RuntimeCodec> codecs = new HashMap<>();

    public SerializerCompiler(SerializerRegistry registry, PulsarLogger logger) {
        this.registry = registry;
        this.logger = logger;
        // Builtins go in first, so registry types containing primitives, String, UUID or byte[]
        // find those codecs already present and compile returns at once.
        registerBuiltins();
        // The first registry type that cannot be compiled throws out of the constructor.
        registry.types().forEach(this::compile);
    }

    /**
     * Compiles one type and any types nested in it, leaving codecs as it was if anything fails. A
     * type already present, including one still under construction, returns immediately.
     */
    public void compile(Type type) {
        if (codecs.containsKey(type)) return;
        // Key snapshot taken before this call; the failure path uses it to roll back everything
        // added since.
        Set<Type> compiled = new HashSet<>(codecs.keySet());

        // Placeholder lets recursive types resolve their own codec while it is being built
        DeferredCodec deferred = new DeferredCodec(type);
        codecs.put(type, deferred);

        try {
            // build may call child, which recurses into compile for nested types and, for a
            // self-referencing type, receives this placeholder.
            RuntimeCodec codec = build(type);
            // Filling the placeholder makes every codec that captured it during build forward to
            // the real plan.
            deferred.delegate(codec);
            // Later lookups get the real codec directly, skipping the placeholder's indirection.
            codecs.put(type, codec);
            logger.debug(LogCategory.SERIALIZATION, "Compiled codec plan for " + type.getTypeName());
        } catch (RuntimeException exception) {
            // Drop the plans built on this placeholder too, as it is never filled
            codecs.keySet().retainAll(compiled);
            throw exception;
        }
    }

    /**
     * BinarySerializer copies the map, so types compiled on this compiler after freeze do not
     * appear in the returned serializer.
     */
    public BinarySerializer freeze() {
        codecs.values().forEach(codec -> {
            if (codec instanceof DeferredCodec deferred && !deferred.ready()) {
                throw new SerializationException("Unresolved recursive codec plan for " + deferred.type().getTypeName());
            }
        });
        return new BinarySerializer(codecs);
    }

    public int size() {
        return codecs.size();
    }

    /**
     * Chooses a plan in a fixed order: a registered TypeSerializer for the raw class wins over
     * every built-in shape, then enum, Optional, List, Set, Map, array and record. Anything else
     * is unsupported.
     */
    private RuntimeCodec build(Type type) {
        Class<?> rawType = rawType(type);

        // The lookup uses the raw class, so List<String> and List<Integer> would both take a
        // serializer registered for List.
        TypeSerializer<?> custom = registry.serializer(rawType);
        if (custom != null) {
            // Custom serializers get writer and reader wrappers around the same buffer and still
            // sit behind the outer null flag.
            return nullable(rawType, new RuntimeCodec() {
                @Override
                @SuppressWarnings("unchecked")
                public void write(ByteBuf buffer, Object value) {
                    ((TypeSerializer<Object>) custom).write(new BinarySerializationWriter(buffer), value);
                }

                @Override
                public Object read(ByteBuf buffer) {
                    return custom.read(new BinarySerializationReader(buffer));
                }
            });
        }

        if (rawType.isEnum()) {
            // Encoding by name means reordering the constants does not change the bytes, while
            // renaming one makes data that uses the old name unreadable.
            Map<String, Object> constants = new HashMap<>();
            for (Object constant : rawType.getEnumConstants()) {
                constants.put(((Enum<?>) constant).name(), constant);
            }

            return nullable(rawType, new RuntimeCodec() {
                @Override
                public void write(ByteBuf buffer, Object value) {
                    writeString(buffer, ((Enum<?>) value).name());
                }

                @Override
                public Object read(ByteBuf buffer) {
                    String name = readString(buffer);
                    Object value = constants.get(name);
                    if (value == null) {
                        // A name this enum lacks fails here rather than producing null.
                        throw new SerializationException("Unknown " + rawType.getName() + " enum constant: " + name);
                    }
                    return value;
                }
            });
        }

        if (rawType == Optional.class) {
            // The element type comes from the generic argument, so a raw Optional fails in
            // typeArgument.
            RuntimeCodec element = child(typeArgument(type, 0));
            return nullable(rawType, new RuntimeCodec() {
                @Override
                public void write(ByteBuf buffer, Object value) {
                    Optional<?> optional = (Optional<?>) value;
                    // This presence byte follows the outer null flag: null is 0, Optional.empty()
                    // is 1,0, and Optional.of(x) is 1,1 followed by x as the element codec writes
                    // it.
                    buffer.writeBoolean(optional.isPresent());
                    optional.ifPresent(elementValue -> element.write(buffer, elementValue));
                }

                @Override
                public Object read(ByteBuf buffer) {
                    // ofNullable turns a null from a nullable element codec into an empty Optional
                    // instead of throwing.
                    return buffer.readBoolean() ? Optional.ofNullable(element.read(buffer)) : Optional.empty();
                }
            });
        }

        // Every List implementation is written the same way, and reading yields an unmodifiable
        // list backed by an ArrayList, whatever the sender's class was.
        if (List.class.isAssignableFrom(rawType)) {
            RuntimeCodec element = child(typeArgument(type, 0));
            return nullable(rawType, new RuntimeCodec() {
                @Override
                public void write(ByteBuf buffer, Object value) {
                    List<?> list = (List<?>) value;
                    // The format is an int count followed by each element in iteration order, with
                    // no per-element length.
                    writeCollectionSize(buffer, list.size());
                    list.forEach(elementValue -> element.write(buffer, elementValue));
                }

                @Override
                public Object read(ByteBuf buffer) {
                    int size = readCollectionSize(buffer);
                    // size is already capped at MAX_COLLECTION_SIZE, which bounds this
                    // preallocation.
                    List<Object> values = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        values.add(element.read(buffer));
                    }
                    return Collections.unmodifiableList(values);
                }
            });
        }

        if (Set.class.isAssignableFrom(rawType)) {
            RuntimeCodec element = child(typeArgument(type, 0));
            return nullable(rawType, new RuntimeCodec() {
                @Override
                public void write(ByteBuf buffer, Object value) {
                    Set<?> set = (Set<?>) value;
                    writeCollectionSize(buffer, set.size());
                    set.forEach(elementValue -> element.write(buffer, elementValue));
                }

                @Override
                public Object read(ByteBuf buffer) {
                    int size = readCollectionSize(buffer);
                    // LinkedHashSet keeps elements in the order they arrived; duplicates in the
                    // input collapse, so the result can hold fewer elements than the count.
                    Set<Object> values = new LinkedHashSet<>(capacity(size));
                    for (int i = 0; i < size; i++) {
                        values.add(element.read(buffer));
                    }
                    return Collections.unmodifiableSet(values);
                }
            });
        }

        if (Map.class.isAssignableFrom(rawType)) {
            RuntimeCodec key = child(typeArgument(type, 0));
            RuntimeCodec value = child(typeArgument(type, 1));
            return nullable(rawType, new RuntimeCodec() {
                @Override
                public void write(ByteBuf buffer, Object input) {
                    Map<?, ?> map = (Map<?, ?>) input;
                    writeCollectionSize(buffer, map.size());
                    // Keys and values alternate after the count: key1, value1, key2, value2 and so
                    // on.
                    map.forEach((mapKey, mapValue) -> {
                        key.write(buffer, mapKey);
                        value.write(buffer, mapValue);
                    });
                }

                @Override
                public Object read(ByteBuf buffer) {
                    int size = readCollectionSize(buffer);
                    Map<Object, Object> values = new LinkedHashMap<>(capacity(size));
                    for (int i = 0; i < size; i++) {
                        // The key is read before its value; a repeated key keeps the later value.
                        values.put(key.read(buffer), value.read(buffer));
                    }
                    return Collections.unmodifiableMap(values);
                }
            });
        }

        if (rawType.isArray()) {
            // For a GenericArrayType the component may itself be parameterized, e.g.
            // List<String>[] gives List<String>; byte[] never reaches this point because its
            // builtin is already in codecs.
            return compileArray(rawType, componentType(type, rawType));
        }

        if (rawType.isRecord()) {
            return compileRecord(rawType);
        }

        throw unsupported(type);
    }

    /**
     * Writes record components in declaration order with no count or names, and reads them back in
     * the same order into the canonical constructor.
     */
    private RuntimeCodec compileRecord(Class<?> type) {
        RecordComponent[] components = type.getRecordComponents();
        RuntimeCodec[] componentCodecs = new RuntimeCodec[components.length];
        MethodHandle[] getters = new MethodHandle[components.length];
        Class<?>[] parameterTypes = new Class<?>[components.length];

        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();

            for (int i = 0; i < components.length; i++) {
                RecordComponent component = components[i];
                // Each component's generic type goes through child, so a component of the record's
                // own type gets the placeholder.
                componentCodecs[i] = child(component.getGenericType());
                // The erased component classes, in order, identify the canonical constructor
                // below.
                parameterTypes[i] = component.getType();

                Method accessor = component.getAccessor();
                // trySetAccessible returns false instead of throwing when module rules deny
                // access, so that case is turned into a SerializationException here.
                if (!accessor.trySetAccessible()) {
                    throw new SerializationException("Cannot access record accessor " + accessor);
                }

                // Adapting to (Object)Object lets invokeExact run with plain Object arguments for
                // any component type, boxing primitive components.
                getters[i] = lookup.unreflect(accessor)
                        .asType(MethodType.methodType(Object.class, Object.class));
            }

            Constructor<?> constructor = type.getDeclaredConstructor(parameterTypes);
            if (!constructor.trySetAccessible()) {
                throw new SerializationException("Cannot access canonical constructor of " + type.getName());
            }

            // The spreader makes the constructor take a single Object[] of component values, which
            // is how RecordRuntimeCodec collects them.
            MethodHandle constructorHandle = lookup.unreflectConstructor(constructor)
                    .asSpreader(Object[].class, components.length)
                    .asType(MethodType.methodType(Object.class, Object[].class));

            return nullable(type, new RecordRuntimeCodec(
                    type,
                    componentCodecs,
                    getters,
                    constructorHandle
            ));
        } catch (ReflectiveOperationException exception) {
            // Reflective failures, such as a missing constructor, become SerializationException,
            // and compile then rolls back.
            throw new SerializationException("Cannot compile record codec for " + type.getName(), exception);
        }
    }

    /**
     * Generic array path for any component type, including primitive arrays such as int[]; method
     * handles let one implementation serve every array class.
     */
    private RuntimeCodec compileArray(Class<?> rawType, Type componentType) {
        RuntimeCodec component = child(componentType);

        try {
            // Each handle is adapted to an Object-based signature so invokeExact works without
            // knowing the array class statically.
            MethodHandle constructor = MethodHandles.arrayConstructor(rawType)
                    .asType(MethodType.methodType(Object.class, int.class));

            MethodHandle getter = MethodHandles.arrayElementGetter(rawType)
                    .asType(MethodType.methodType(Object.class, Object.class, int.class));

            MethodHandle setter = MethodHandles.arrayElementSetter(rawType)
                    .asType(MethodType.methodType(void.class, Object.class, int.class, Object.class));

            MethodHandle length = MethodHandles.arrayLength(rawType)
                    .asType(MethodType.methodType(int.class, Object.class));

            return nullable(rawType, new RuntimeCodec() {
                @Override
                public void write(ByteBuf buffer, Object value) {
                    int size;
                    try {
                        size = (int) length.invokeExact(value);
                    } catch (Throwable throwable) {
                        throw new SerializationException("Cannot read array length for " + rawType.getName(), throwable);
                    }

                    // Arrays share the collection cap, so an array longer than 1,000,000 elements
                    // is refused.
                    writeCollectionSize(buffer, size);

                    for (int i = 0; i < size; i++) {
                        try {
                            component.write(buffer, getter.invokeExact(value, i));
                        } catch (Throwable throwable) {
                            throw new SerializationException("Cannot serialize array " + rawType.getName(), throwable);
                        }
                    }
                }

                @Override
                public Object read(ByteBuf buffer) {
                    int size = readCollectionSize(buffer);

                    try {
                        Object array = constructor.invokeExact(size);
                        for (int i = 0; i < size; i++) {
                            setter.invokeExact(array, i, component.read(buffer));
                        }
                        return array;
                    } catch (Throwable throwable) {
                        throw new SerializationException("Cannot deserialize array " + rawType.getName(), throwable);
                    }
                }
            });
        } catch (IllegalArgumentException exception) {
            // The array handle factories throw IllegalArgumentException for a class that is not an
            // array.
            throw new SerializationException("Cannot compile array codec for " + rawType.getName(), exception);
        }
    }

    /**
     * Returns the codec for a nested type, compiling it first if needed. During a recursive build
     * the type may map to its unfilled placeholder, which is returned as is and forwards once
     * filled.
     */
    private RuntimeCodec child(Type type) {
        RuntimeCodec existing = codecs.get(type);
        if (existing != null) return existing;

        compile(type);
        return codecs.get(type);
    }

    /**
     * Prefixes every non-primitive value with a boolean: false alone for null, or true followed by
     * the delegate's bytes. For the String "hi" that is a true byte, the int 2 and two bytes.
     */
    private RuntimeCodec nullable(Class<?> rawType, RuntimeCodec delegate) {
        // Primitive values cannot be null, so their codecs carry no flag.
        if (rawType.isPrimitive()) {
            return delegate;
        }

        return new RuntimeCodec() {
            @Override
            public void write(ByteBuf buffer, Object value) {
                buffer.writeBoolean(value != null);
                if (value != null) {
                    delegate.write(buffer, value);
                }
            }

            @Override
            public Object read(ByteBuf buffer) {
                return buffer.readBoolean() ? delegate.read(buffer) : null;
            }
        };
    }

    /**
     * Each boxed codec writes the same bytes as its primitive plus the null flag, so an Integer
     * takes 5 bytes and an int 4. ByteBuf's writeInt and similar methods write big-endian.
     */
    private void registerBuiltins() {
        codecs.put(boolean.class, primitive((buffer, value) -> buffer.writeBoolean((Boolean) value), ByteBuf::readBoolean));
        codecs.put(Boolean.class, nullable(Boolean.class, primitive((buffer, value) -> buffer.writeBoolean((Boolean) value), ByteBuf::readBoolean)));
        codecs.put(byte.class, primitive((buffer, value) -> buffer.writeByte((Byte) value), ByteBuf::readByte));
        codecs.put(Byte.class, nullable(Byte.class, primitive((buffer, value) -> buffer.writeByte((Byte) value), ByteBuf::readByte)));
        codecs.put(short.class, primitive((buffer, value) -> buffer.writeShort((Short) value), ByteBuf::readShort));
        codecs.put(Short.class, nullable(Short.class, primitive((buffer, value) -> buffer.writeShort((Short) value), ByteBuf::readShort)));
        codecs.put(int.class, primitive((buffer, value) -> buffer.writeInt((Integer) value), ByteBuf::readInt));
        codecs.put(Integer.class, nullable(Integer.class, primitive((buffer, value) -> buffer.writeInt((Integer) value), ByteBuf::readInt)));
        codecs.put(long.class, primitive((buffer, value) -> buffer.writeLong((Long) value), ByteBuf::readLong));
        codecs.put(Long.class, nullable(Long.class, primitive((buffer, value) -> buffer.writeLong((Long) value), ByteBuf::readLong)));
        codecs.put(float.class, primitive((buffer, value) -> buffer.writeFloat((Float) value), ByteBuf::readFloat));
        codecs.put(Float.class, nullable(Float.class, primitive((buffer, value) -> buffer.writeFloat((Float) value), ByteBuf::readFloat)));
        codecs.put(double.class, primitive((buffer, value) -> buffer.writeDouble((Double) value), ByteBuf::readDouble));
        codecs.put(Double.class, nullable(Double.class, primitive((buffer, value) -> buffer.writeDouble((Double) value), ByteBuf::readDouble)));
        // A char travels as two bytes.
        codecs.put(char.class, primitive((buffer, value) -> buffer.writeChar((Character) value), ByteBuf::readChar));
        codecs.put(Character.class, nullable(Character.class, primitive((buffer, value) -> buffer.writeChar((Character) value), ByteBuf::readChar)));
        codecs.put(String.class, nullable(String.class, new RuntimeCodec() {
            @Override
            public void write(ByteBuf buffer, Object value) {
                writeString(buffer, (String) value);
            }

            @Override
            public Object read(ByteBuf buffer) {
                return readString(buffer);
            }
        }));
        // A UUID is two longs with the most significant half first: 16 bytes after the null flag.
        codecs.put(UUID.class, nullable(UUID.class, new RuntimeCodec() {
            @Override
            public void write(ByteBuf buffer, Object value) {
                UUID uuid = (UUID) value;
                buffer.writeLong(uuid.getMostSignificantBits());
                buffer.writeLong(uuid.getLeastSignificantBits());
            }

            @Override
            public Object read(ByteBuf buffer) {
                return new UUID(buffer.readLong(), buffer.readLong());
            }
        }));
        // byte[] gets a length-prefixed bulk copy instead of the per-element array codec.
        codecs.put(byte[].class, nullable(byte[].class, new RuntimeCodec() {
            @Override
            public void write(ByteBuf buffer, Object value) {
                writeBytes(buffer, (byte[]) value);
            }

            @Override
            public Object read(ByteBuf buffer) {
                return readBytes(buffer);
            }
        }));
    }

    /**
     * Adapts a Writer and Reader pair into a RuntimeCodec with no null handling.
     */
    private RuntimeCodec primitive(Writer writer, Reader reader) {
        return new RuntimeCodec() {
            @Override
            public void write(ByteBuf buffer, Object value) {
                writer.write(buffer, value);
            }

            @Override
            public Object read(ByteBuf buffer) {
                return reader.read(buffer);
            }
        };
    }

    /**
     * Returns the generic argument at index, e.g. index 1 of Map<String, Integer> is Integer. A
     * plain Class has no arguments, so an unparameterized List, Set, Map or Optional fails here.
     */
    private Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType parameterized) {
            return parameterized.getActualTypeArguments()[index];
        }
        throw new SerializationException("Generic type information is required for " + type.getTypeName());
    }

    private Type componentType(Type type, Class<?> rawType) {
        if (type instanceof GenericArrayType genericArray) {
            return genericArray.getGenericComponentType();
        }
        return rawType.getComponentType();
    }

    /**
     * Erases a Type to its Class: a ParameterizedType becomes its raw class and a generic array
     * becomes the array class of its erased component, so List<String>[] becomes List[]. Wildcards
     * and type variables are unsupported.
     */
    private Class<?> rawType(Type type) {
        if (type instanceof Class<?> clazz) return clazz;
        if (type instanceof ParameterizedType parameterized && parameterized.getRawType() instanceof Class<?> clazz) return clazz;
        if (type instanceof GenericArrayType genericArray) {
            Type component = genericArray.getGenericComponentType();
            Class<?> rawComponent = rawType(component);
            try {
                // The return type of the array constructor handle is the array class itself.
                return MethodHandles.arrayConstructor(rawComponent.arrayType()).type().returnType();
            } catch (IllegalArgumentException exception) {
                throw unsupported(type);
            }
        }
        throw unsupported(type);
    }

    /**
     * The size check runs before anything is written, so an oversized string leaves the buffer
     * untouched.
     */
    static void writeString(ByteBuf buffer, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_STRING_BYTES) {
            throw new SerializationException("String is too large: " + bytes.length + " bytes");
        }
        buffer.writeInt(bytes.length);
        buffer.writeBytes(bytes);
    }

    /**
     * Inverse of writeString; validateLength rejects a bad count before the byte array is
     * allocated.
     */
    static String readString(ByteBuf buffer) {
        int length = buffer.readInt();
        validateLength(buffer, length, MAX_STRING_BYTES, "string");
        byte[] bytes = new byte[length];
        buffer.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static void writeBytes(ByteBuf buffer, byte[] bytes) {
        if (bytes.length > MAX_BYTE_ARRAY) {
            throw new SerializationException("Byte array is too large: " + bytes.length);
        }
        buffer.writeInt(bytes.length);
        buffer.writeBytes(bytes);
    }

    static byte[] readBytes(ByteBuf buffer) {
        int length = buffer.readInt();
        validateLength(buffer, length, MAX_BYTE_ARRAY, "byte array");
        byte[] bytes = new byte[length];
        buffer.readBytes(bytes);
        return bytes;
    }

    /**
     * Applies the same bounds the read side enforces, so a size that passes here also passes when
     * read back.
     */
    private void writeCollectionSize(ByteBuf buffer, int size) {
        if (size < 0 || size > MAX_COLLECTION_SIZE) {
            throw new SerializationException("Collection is too large: " + size);
        }
        buffer.writeInt(size);
    }

    /**
     * A negative or oversized count from corrupt input is refused before any collection or array
     * is allocated.
     */
    private int readCollectionSize(ByteBuf buffer) {
        int size = buffer.readInt();
        if (size < 0 || size > MAX_COLLECTION_SIZE) {
            throw new SerializationException("Invalid collection size: " + size);
        }
        return size;
    }

    /**
     * Besides the range, the length may not exceed the bytes left in the buffer, so a claimed
     * 1,000-byte string with 10 bytes remaining fails before allocation.
     */
    private static void validateLength(ByteBuf buffer, int length, int max, String name) {
        if (length < 0 || length > max || length > buffer.readableBytes()) {
            throw new SerializationException("Invalid " + name + " length: " + length);
        }
    }

    /**
     * Initial capacity that lets size entries fit under the default 0.75 load factor without
     * resizing: size 2 gives 3, and size 12 gives 16 + 1 = 17.
     */
    private int capacity(int size) {
        if (size < 3) return size + 1;
        return Math.min(Integer.MAX_VALUE, (int) (size / 0.75f) + 1);
    }

    private SerializationException unsupported(Type type) {
        return new SerializationException(
                "Unsupported type: " + type.getTypeName() +
                        ". Use a record, register a TypeSerializer, or register a supported generic type."
        );
    }

    @FunctionalInterface
    private interface Writer {
        void write(ByteBuf buffer, Object value);
    }

    @FunctionalInterface
    private interface Reader {
        Object read(ByteBuf buffer);
    }

    /**
     * Holds per-component codecs and getters in declaration order, plus a spread constructor that
     * takes an Object[].
     */
    private static final class RecordRuntimeCodec implements RuntimeCodec {
        private final Class<?> type;
        private final RuntimeCodec[] codecs;
        private final MethodHandle[] getters;
        private final MethodHandle constructor;

        private RecordRuntimeCodec(Class<?> type, RuntimeCodec[] codecs, MethodHandle[] getters, MethodHandle constructor) {
            this.type = type;
            this.codecs = codecs;
            this.getters = getters;
            this.constructor = constructor;
        }

        @Override
        public void write(ByteBuf buffer, Object value) {
            try {
                // No count is written, so the writer and reader depend on the same component
                // order.
                for (int i = 0; i < codecs.length; i++) {
                    Object component = getters[i].invokeExact(value);
                    codecs[i].write(buffer, component);
                }
            } catch (Throwable throwable) {
                // Getter failures and component codec failures are both wrapped, so a
                // SerializationException from a nested codec ends up as the cause.
                throw new SerializationException("Cannot serialize record " + type.getName(), throwable);
            }
        }

        @Override
        public Object read(ByteBuf buffer) {
            Object[] values = new Object[codecs.length];
            // All components are read before the constructor runs, and any exception the
            // constructor throws while checking its arguments is wrapped below.
            for (int i = 0; i < codecs.length; i++) {
                values[i] = codecs[i].read(buffer);
            }
            try {
                return constructor.invokeExact(values);
            } catch (Throwable throwable) {
                throw new SerializationException("Cannot deserialize record " + type.getName(), throwable);
            }
        }
    }

    /**
     * Placeholder stored while a type is being built; codecs that capture it forward every call to
     * the delegate once compile sets it.
     */
    private static final class DeferredCodec implements RuntimeCodec {
        private final Type type;
        private RuntimeCodec delegate;

        private DeferredCodec(Type type) {
            this.type = type;
        }

        private void delegate(RuntimeCodec delegate) {
            this.delegate = delegate;
        }

        private boolean ready() {
            return delegate != null;
        }

        private Type type() {
            return type;
        }

        @Override
        public void write(ByteBuf buffer, Object value) {
            // Without a delegate the call fails with a clear message rather than doing nothing.
            RuntimeCodec current = delegate;
            if (current == null) {
                throw new SerializationException("Codec plan for " + type.getTypeName() + " is not ready");
            }
            current.write(buffer, value);
        }

        @Override
        public Object read(ByteBuf buffer) {
            RuntimeCodec current = delegate;
            if (current == null) {
                throw new SerializationException("Codec plan for " + type.getTypeName() + " is not ready");
            }
            return current.read(buffer);
        }
    }
}
