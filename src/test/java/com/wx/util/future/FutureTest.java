/*
 * Checks both states of a Future built by Future.future. A supplier that returns gives a valid
 * future whose get and getSafe yield the value. A supplier that throws gives an invalid future
 * that keeps that exception. In either state, the accessor meant for the other state throws
 * NoSuchElementException.
 */
package com.wx.util.future;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class FutureTest {
    @Test
    void holdsTheResultOrTheException() throws IOException {
        Future<String> ok = Future.future(() -> "done");
        assertTrue(ok.isValid());
        assertEquals("done", ok.get());
        assertEquals("done", ok.getSafe());
        assertThrows(NoSuchElementException.class, ok::getException);

        IOException failure = new IOException("disk gone");
        Future<String> failed = Future.future(() -> {
            throw failure;
        });
        assertFalse(failed.isValid());
        // get rethrows the captured instance itself, not a wrapper, so callers can catch the
        // original IOException type.
        assertSame(failure, assertThrows(IOException.class, failed::get));
        assertSame(failure, failed.getException());
        assertThrows(NoSuchElementException.class, failed::getSafe);
    }
}
