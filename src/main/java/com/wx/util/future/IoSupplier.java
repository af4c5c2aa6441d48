package com.wx.util.future;

import java.io.IOException;

/**
 * This interface is analog to {@link java.util.function.Supplier} but its {@link #get()} may throw an
 * {@link IOException}.
 *
 * @see Future#future(IoSupplier)
 */
@FunctionalInterface
public interface IoSupplier<E> {
    /**
     * @return The result of the procedure.
     * @throws IOException when the procedure failed.
     */
    E get() throws IOException;
}
