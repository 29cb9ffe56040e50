// Stand-in for the Paper API: org.bukkit.persistence.PersistentDataType.
package org.bukkit.persistence;

import java.util.function.Function;

/** Converts a complex value to the primitive a container stores, and back. */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = PrimitivePersistentDataType.of(Byte.class);
    PersistentDataType<Short, Short> SHORT = PrimitivePersistentDataType.of(Short.class);
    PersistentDataType<Integer, Integer> INTEGER = PrimitivePersistentDataType.of(Integer.class);
    PersistentDataType<Long, Long> LONG = PrimitivePersistentDataType.of(Long.class);
    PersistentDataType<Float, Float> FLOAT = PrimitivePersistentDataType.of(Float.class);
    PersistentDataType<Double, Double> DOUBLE = PrimitivePersistentDataType.of(Double.class);
    PersistentDataType<String, String> STRING = PrimitivePersistentDataType.of(String.class);
    PersistentDataType<Byte, Boolean> BOOLEAN = new PrimitivePersistentDataType<>(Byte.class, Boolean.class,
            value -> (byte) (value ? 1 : 0), value -> value != 0);

    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    P toPrimitive(C complex);

    C fromPrimitive(P primitive);

    /** A type whose primitive and complex forms are joined by two functions. */
    record PrimitivePersistentDataType<P, C>(Class<P> primitive, Class<C> complex,
                                             Function<C, P> out, Function<P, C> in)
            implements PersistentDataType<P, C> {
        static <T> PrimitivePersistentDataType<T, T> of(Class<T> type) {
            return new PrimitivePersistentDataType<>(type, type, Function.identity(), Function.identity());
        }

        @Override
        public Class<P> getPrimitiveType() {
            return primitive;
        }

        @Override
        public Class<C> getComplexType() {
            return complex;
        }

        @Override
        public P toPrimitive(C value) {
            return out.apply(value);
        }

        @Override
        public C fromPrimitive(P value) {
            return in.apply(value);
        }
    }
}
