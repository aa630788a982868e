/*
 * Checks what WeavingAdaptorUtil.fix does to a WeavingAdaptor: it wraps the adaptor's generated
 * class handler so each name reaches the inner handler once, keeps that wrapper on a second fix,
 * and sets the world to minimal memory. The inner handler records every name it receives in names
 * and throws once for the name held in failOnce.
 */
package org.aspectj.weaver.tools;

import static org.junit.Assert.*;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class WeavingAdaptorUtilTest {

    private List names = new ArrayList();
    private String failOnce;

    private WeavingAdaptor adaptor = new WeavingAdaptor(new GeneratedClassHandler() {
        public void acceptClass(String name, byte[] bytes) {
            names.add(name);
            if (name.equals(failOnce)) {
                // Cleared before the throw, so only the first acceptance fails and a retry passes
                // through.
                failOnce = null;
                throw new IllegalStateException(name);
            }
        }
    }, new URL[0], new URL[0]);

    private void accept(String name) {
        adaptor.generatedClassHandler.acceptClass(name, new byte[0]);
    }

    @Test
    public void passesEachGeneratedClassOnOnceAcrossRepeatedFix() {
        WeavingAdaptorUtil.fix(adaptor);
        GeneratedClassHandler wrapper = adaptor.generatedClassHandler;
        accept("Foo$AjcClosure1");
        accept("Foo$AjcClosure1");
        accept("Foo$AjcClosure3");
        // A second fix must not wrap the wrapper again, and the later repeat of Foo$AjcClosure1 is
        // still dropped.
        WeavingAdaptorUtil.fix(adaptor);
        assertSame(wrapper, adaptor.generatedClassHandler);
        accept("Foo$AjcClosure1");
        assertEquals(Arrays.asList("Foo$AjcClosure1", "Foo$AjcClosure3"), names);
    }

    @Test
    public void passesOnAgainANameWhoseAcceptanceThrew() {
        WeavingAdaptorUtil.fix(adaptor);
        failOnce = "Foo$AjcClosure1";
        try {
            accept("Foo$AjcClosure1");
            fail();
        } catch (IllegalStateException e) {
        }
        // The name whose acceptance threw is handed on again, so it appears twice.
        accept("Foo$AjcClosure1");
        assertEquals(Arrays.asList("Foo$AjcClosure1", "Foo$AjcClosure1"), names);
    }

    @Test
    public void switchesTheWorldToMinimalMemory() {
        assertFalse(adaptor.bcelWorld.isRunMinimalMemory());
        assertFalse(adaptor.bcelWorld.isRunMinimalMemorySet());
        WeavingAdaptorUtil.fix(adaptor);
        assertTrue(adaptor.bcelWorld.isRunMinimalMemory());
        assertTrue(adaptor.bcelWorld.isRunMinimalMemorySet());
        // An adaptor with no world is fixed without a throw.
        WeavingAdaptorUtil.fix(new WeavingAdaptor());
    }
}
