package com.welrotec.mdtlib.functional;

import com.annimon.stream.Optional;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Function;

/**
 * Holds exactly one of two values: a left one or a right one.
 *
 * @param <L> type of the left value.
 * @param <R> type of the right value.
 */
public final class Either<L, R> {
    private final boolean _isLeft;
    private final L _left;
    private final R _right;

    /**
     * Only the factories call this, so exactly one side is set and the other stays null.
     */
    private Either(boolean isLeft, L left, R right) {
        _isLeft = isLeft;
        _left = left;
        _right = right;
    }

    public static <L, R> Either<L, R> left(L value) {
        // A null value is allowed; the flag, not the value, decides the side.
        return new Either<>(true, value, null);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>(false, null, value);
    }

    /**
     * The left value, empty when this holds a right one (or a null left value).
     */
    public Optional<L> left() {
        return _isLeft ? Optional.ofNullable(_left) : Optional.<L>empty();
    }

    /**
     * The right value, empty when this holds a left one (or a null right value).
     */
    public Optional<R> right() {
        return _isLeft ? Optional.<R>empty() : Optional.ofNullable(_right);
    }

    /**
     * Passes the held value to the consumer of its side; the other one is not called.
     */
    public void apply(Consumer<? super L> onLeft, Consumer<? super R> onRight) {
        if (_isLeft) {
            // The consumer may receive null when the held value was null.
            onLeft.accept(_left);
        } else {
            onRight.accept(_right);
        }
    }

    /**
     * Converts the held value with the function of its side.
     */
    public <T> T map(Function<? super L, ? extends T> onLeft, Function<? super R, ? extends T> onRight) {
        // Only the function of the held side is called; the other may be null.
        return _isLeft ? onLeft.apply(_left) : onRight.apply(_right);
    }
}
