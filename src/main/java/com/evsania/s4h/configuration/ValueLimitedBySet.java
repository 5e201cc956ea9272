/*
 * Wraps a setting that may only take values from a fixed set: it reads and writes the setting
 * through a getter and setter and snaps requested values to the nearest allowed element.
 */
package com.evsania.s4h.configuration;

import com.annimon.stream.Stream;
import com.annimon.stream.function.BiFunction;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Supplier;

import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

public class ValueLimitedBySet<T, R> {
    final Set<T> _elements;
    final Consumer<T> _setter;
    final Supplier<T> _getter;
    final Comparator<R> _comparator;
    final BiFunction<T, T, R> _converter;

    public ValueLimitedBySet(Consumer<T> setter, Supplier<T> getter, Set<T> elements, BiFunction<T, T, R> converter, Comparator<R> comparator) {
        // The read-only wrapper is a view, so later changes to the caller's set still show
        // through.
        _elements = Collections.unmodifiableSet(elements);
        _setter = setter;
        _getter = getter;
        _comparator = comparator;
        _converter = converter;
    }

    public void setClosestElement(T value) {
        // Sorts elements by comparing converter(value, element); with {5,10,30}, absolute
        // difference and natural order, 12 gives 7, 2, 18 and picks 10. An empty set makes get()
        // throw.
        T res = Stream.of(_elements).sorted((e1, e2) -> _comparator.compare(_converter.apply(value, e1), _converter.apply(value, e2))).findFirst().get();
        _setter.accept(res);
    }

    public T value() {
        return _getter.get();
    }

    public Set<T> elements() {
        return _elements;
    }
}
