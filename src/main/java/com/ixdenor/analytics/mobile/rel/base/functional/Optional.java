package com.ixdenor.analytics.mobile.rel.base.functional;

/**
 * A value that may be absent.
 * @param <T> the type of the value.
 */
public final class Optional<T> {

    /**
     * One shared empty instance. The unchecked cast in empty holds because it contains no value of
     * any type.
     */
    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    public static <T> Optional<T> of(T value) {
        // Refusing null leaves EMPTY as the only instance without a value.
        if (value == null) {
            throw new NullPointerException("Optional.of takes a value");
        }
        return new Optional<>(value);
    }
}
