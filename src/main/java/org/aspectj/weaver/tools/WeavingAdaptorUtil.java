/*
 * Patches a WeavingAdaptor at runtime: fix wraps its generated-class handler so each class name
 * reaches the original handler once, then uses reflection to switch its private world into
 * minimal-memory mode. The reflected fields are looked up once at class load, and any that cannot
 * be found stay null, so the memory step is skipped wholly or in part. Reflection errors are
 * logged, not thrown.
 */
package org.aspectj.weaver.tools;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;

import org.aspectj.weaver.World;
import org.zeroturnaround.javarebel.LoggerFactory;

public class WeavingAdaptorUtil {
    
    private static Field BCEL_WORLD_FIELD = getField(WeavingAdaptor.class,
        "bcelWorld");
    private static Field RUN_MEM_FIELD = getField(World.class,
        "runMinimalMemory");

    private static Field RUN_MEM_SET_FIELD = getField(World.class,
        "runMinimalMemorySet");

    /**
     * Wraps the adaptor's generated class handler so that each generated class is
     * accepted only once, and switches the adaptor's world to minimal memory mode.
     */
    public static void fix(WeavingAdaptor weavingAdaptor) {        
        // The instanceof check stops repeated fix calls from stacking wrappers, so one name set
        // tracks all classes.
        if (!(weavingAdaptor.generatedClassHandler instanceof GeneratedClassHandlerWrapper)) {
            weavingAdaptor.generatedClassHandler = new GeneratedClassHandlerWrapper(
                weavingAdaptor.generatedClassHandler);
        }
        ensureNoCache(weavingAdaptor);
    }
    
    private static class GeneratedClassHandlerWrapper implements GeneratedClassHandler {
        private GeneratedClassHandler delegate;
        private Collection definedClasses = new HashSet();        
        public GeneratedClassHandlerWrapper(GeneratedClassHandler delegate) {
            this.delegate = delegate;
        }
        public void acceptClass(String name, byte[] bytes) {
            if (!definedClasses.contains(name)) {
                delegate.acceptClass(name, bytes);
                // The name is recorded only after the delegate returns, so if acceptClass throws,
                // the same name can be passed again later.
                definedClasses.add(name);
            } 
            
        }
    }
    
    private static void ensureNoCache(WeavingAdaptor weavingAdaptor) {
        // RUN_MEM_SET_FIELD is not checked here, because setBoolean skips a null field itself.
        if (BCEL_WORLD_FIELD != null && RUN_MEM_FIELD != null) {
            try {
                World w = (World) BCEL_WORLD_FIELD.get(weavingAdaptor);
                // An absent world, or one already in minimal-memory mode, is left as it is.
                if (w != null && !w.isRunMinimalMemory()) {
                    setBoolean(RUN_MEM_FIELD, w, true);
                    setBoolean(RUN_MEM_SET_FIELD, w, true);
                }
            } catch (IllegalArgumentException e) {
                LoggerFactory.getInstance().error(e);
            } catch (IllegalAccessException e) {
                LoggerFactory.getInstance().error(e);
            }
        }
    }
    
    private static void setBoolean(Field f, Object target, boolean b) 
        throws IllegalArgumentException, IllegalAccessException {
        if (f != null) {
            f.setBoolean(target, b);
        }
    }
    
    private static Field getField(Class clazz, String name) {
        try {
            Field f = clazz.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (SecurityException e) {
        } catch (NoSuchFieldException e) {
        }
        // Null means the field is missing or could not be made accessible, and every caller checks
        // for it.
        return null;
    }
}
