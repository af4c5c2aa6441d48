package com.wx.util.future;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * This class is analog to {@link java.util.concurrent.Future} but doesn't has to wait for other threads.
 * An instance of this class either contains a value or an exception.
 */
public class Future<E> implements IoSupplier<E> {
    /**
     * Exactly one state holds: a null exception means valid, and then element is the result, which
     * may itself be null.
     */
    private final E element;
    private final IOException exception;

    /**
     * Calls {@link IoSupplier#get()}. If an {@link IOException} is thrown, it is stored in the returned instance and
     * thrown by its {@link #get()}; {@link #getException()} on the returned instance returns it.
     * Otherwise, if {@link IoSupplier#get()} doesn't throw an {@link IOException}, the result is stored in the
     * returned instance and can be accessed using {@link #get()}.
     *
     * @param supplier The supplier that may throw an IOException.
     * @return <code>Future&lt;E&gt;</code>. The returned instance contains the result of {@link IoSupplier#get()}
     * if no exception was thrown.
     */
    public static <E> Future<E> future(IoSupplier<E> supplier) {
        try {
            // Only IOException is captured. Unchecked exceptions from the supplier propagate to
            // the caller.
            return new Future<>(supplier.get());
        } catch (IOException e) {
            return new Future<>(e);
        }
    }

    /**
     * Creates a new {@link Future} with the specified element as content.
     *
     * @param element The valid content.
     */
    public Future(E element) {
        this.element = element;
        exception = null;
    }

    /**
     * Creates a new {@link Future} with the specified {@link IOException} as content. The {@link #get()} method will
     * throw this exception.
     *
     * @param exception The exception that this instance stores and will be thrown when {@link #get()} is called.
     * @throws NullPointerException when <code>exception</code> is <code>null</code>.
     */
    public Future(IOException exception) {
        element = null;
        // A null exception would make this look valid with a null element, so it is rejected.
        this.exception = Objects.requireNonNull(exception);
    }

    /**
     * @return <code>true</code> if this instance stores a element that can be obtained with {@link #getSafe()}.
     * <code>false</code> if this element stores a {@link IOException} returned by {@link #getException()} and {@link
     * #get()}.
     */
    public boolean isValid() {
        return exception == null;
    }

    /**
     * @return The {@link IOException} given as parameter for this {@link Future}.
     * @throws NoSuchElementException when {@link #isValid()} is <code>true</code>.
     * @see #Future(IOException).
     */
    public IOException getException() {
        if (isValid()) {
            throw new NoSuchElementException("This element is valid (has no exception)");
        }
        return exception;
    }

    /**
     * Returns the element that this {@link Future} contains as a result.
     *
     * @return The result of the procedure that will not throw {@link IOException}s.
     * @throws NoSuchElementException when {@link #isValid()} is <code>false</code> (the procedure ended with
     *     an exception).
     */
    public E getSafe() {
        if (!isValid()) {
            throw new NoSuchElementException("This element has no value");
        }
        return element;
    }

    /**
     * Returns the result that this {@link Future} was initialized with, or throws the given exception if
     * {@link #isValid()} is false.
     * @return {@link #getSafe()}.
     * @throws IOException When the procedure that was called failed with an exception ({@link #isValid()} is
     *     {@code false}).
     */
    @Override
    public E get() throws IOException {
        if (!isValid()) {
            // The same stored instance is thrown on every call. Its stack trace is from where it
            // was created, not from this call.
            throw exception;
        }
        return element;
    }
}
