/*
 * Builds a CallbackMetadata for a registered Palladium animation using reflection only. resolve
 * reads the animation's "animate" and "powerId" fields and walks the callback's object graph to
 * find the Rhino function behind it. It then maps that function's source name to a path, jar and
 * namespace through SourceIndex, and records the current call stack. Any reflective read or call
 * that fails yields null, an empty string or a fallback number instead of an exception, so missing
 * pieces leave blank fields.
 */
package dev.cylavia.palladiumprofiler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.client.model.animation.PalladiumAnimation;

final class MetadataResolver {
    /**
     * The root is depth 0, so objects up to six references away are inspected.
     */
    private static final int MAX_GRAPH_DEPTH = 6;
    private static final int MAX_STACK_FRAMES = 32;

    static CallbackMetadata resolve(
            int registrationIndex,
            ResourceLocation animationId,
            PalladiumAnimation animation,
            SourceIndex sourceIndex
    ) {
        // If there is no "animate" field, callback is null and the animation itself supplies the
        // class name and identity below.
        Object callback = readFieldNamed(animation, "animate");
        Object power = readFieldNamed(animation, "powerId");
        RhinoDetails rhino = findRhinoDetails(callback);
        String animationIdText = animationId == null ? "" : animationId.toString();
        String fallbackNamespace = animationId == null ? "" : animationId.m_135827_();
        // A blank namespace from the resolution falls back to the animation id's m_135827_ value.
        // A null id gives empty strings for both the id text and the fallback.
        SourceIndex.Resolution resolution = sourceIndex.resolve(rhino.sourceName, fallbackNamespace);
        String namespace = resolution.namespace().isBlank() ? fallbackNamespace : resolution.namespace();
        // powerId is kept only when the field holds a ResourceLocation; otherwise it is "". The
        // stack is captured at this point, so it shows the caller of resolve.
        return new CallbackMetadata(
                registrationIndex,
                animationIdText,
                namespace,
                callback == null ? animation.getClass().getName() : callback.getClass().getName(),
                rhino.functionClass,
                rhino.functionName,
                rhino.sourceName,
                resolution.normalizedPath(),
                rhino.sourceLine,
                resolution.jarName(),
                power instanceof ResourceLocation id ? id.toString() : "",
                CallbackMetadata.identity(callback == null ? animation : callback),
                rhino.bytecodeHash,
                captureRegistrationStack()
        );
    }

    /**
     * Returns the same field value that resolve uses, or null when the animation is null or lacks
     * the field.
     */
    static Object callbackFromAnimation(Object animation) {
        return readFieldNamed(animation, "animate");
    }

    // Breadth-first walk of the callback's object graph looking for the Rhino function behind it.
    private static RhinoDetails findRhinoDetails(Object root) {
        if (root == null) {
            return RhinoDetails.EMPTY;
        }
        ArrayDeque<Node> queue = new ArrayDeque<>();
        // The visited set compares by identity, so cycles terminate and distinct objects with
        // custom equals are never merged.
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        queue.add(new Node(root, 0));
        // best holds the most recent Rhino match. Only an InterpretedFunction with a non-blank
        // source name ends the search early; any other match can be replaced by a later one.
        RhinoDetails best = RhinoDetails.EMPTY;
        while (!queue.isEmpty()) {
            Node node = queue.removeFirst();
            Object value = node.value;
            // The depth check runs before visited.add, so a node dropped for depth is not marked
            // and can still be inspected if it is reached again within the limit.
            if (value == null || node.depth > MAX_GRAPH_DEPTH || !visited.add(value)) {
                continue;
            }
            // A proxy's invocation handler goes to the front of the queue, so it is inspected
            // next, ahead of nodes already waiting. A failure to fetch it is ignored.
            if (Proxy.isProxyClass(value.getClass())) {
                try {
                    queue.addFirst(new Node(Proxy.getInvocationHandler(value), node.depth + 1));
                } catch (RuntimeException ignored) {
                }
            }
            String className = value.getClass().getName();
            if (className.equals("dev.latvian.mods.rhino.InterpretedFunction")) {
                RhinoDetails details = detailsFromInterpretedFunction(value);
                if (!details.sourceName.isBlank()) {
                    return details;
                }
                best = details;
            } else if (isRhinoFunction(value)) {
                best = detailsFromGenericFunction(value);
            }
            if (shouldTraverse(className, node.depth)) {
                enqueueFields(value, node.depth + 1, queue);
            }
        }
        return best;
    }

    /**
     * Reads the function's idata object and takes the source file, name, first line and
     * icodeHashCode() from it. A null or unreadable idata gives "", "", -1 and 0.
     */
    private static RhinoDetails detailsFromInterpretedFunction(Object function) {
        Object data = readFieldNamed(function, "idata");
        String source = stringField(data, "itsSourceFile");
        String name = stringField(data, "itsName");
        int line = intField(data, "firstLinePC", -1);
        int hash = invokeIntNoArgs(data, "icodeHashCode", 0);
        return new RhinoDetails(function.getClass().getName(), name, source, line, hash);
    }

    /**
     * Uses only the two getters, so the line stays -1 and the hash stays 0.
     */
    private static RhinoDetails detailsFromGenericFunction(Object function) {
        String functionName = invokeStringNoArgs(function, "getFunctionName", "");
        String sourceName = invokeStringNoArgs(function, "getSourceName", "");
        return new RhinoDetails(function.getClass().getName(), functionName, sourceName, -1, 0);
    }

    private static boolean isRhinoFunction(Object value) {
        // Checks each class name up the superclass chain, plus the interfaces each class declares
        // directly. Interfaces inherited only through other interfaces are not seen.
        for (Class<?> type = value.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getName().equals("dev.latvian.mods.rhino.NativeFunction")
                    || type.getName().equals("dev.latvian.mods.rhino.BaseFunction")) {
                return true;
            }
            for (Class<?> iface : type.getInterfaces()) {
                if (iface.getName().equals("dev.latvian.mods.rhino.Function") || iface.getName().equals("dev.latvian.mods.rhino.Callable")) {
                    return true;
                }
            }
        }
        return false;
    }

    // Always descend into the root, lambdas and proxies; otherwise only into Rhino internals, skipping scope objects.
    private static boolean shouldTraverse(String className, int depth) {
        // Example: at depth 2, dev.latvian.mods.rhino.InterpretedFunction passes,
        // dev.latvian.mods.rhino.Context fails on its suffix, and java.util.ArrayList fails on its
        // package.
        if (depth == 0 || className.contains("$$Lambda$") || className.startsWith("jdk.proxy")) {
            return true;
        }
        return className.startsWith("dev.latvian.mods.rhino.")
                && !className.endsWith(".Context")
                && !className.contains("ScriptableObject")
                && !className.contains("TopLevel");
    }

    /**
     * Covers every instance field declared by the class and each of its superclasses. Primitive
     * fields and null, String or Class values are skipped, and children go to the back of the
     * queue at the depth given by the caller.
     */
    private static void enqueueFields(Object value, int depth, ArrayDeque<Node> queue) {
        for (Class<?> type = value.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                    continue;
                }
                Object child = readField(value, field);
                if (child != null && !(child instanceof String) && !(child instanceof Class<?>)) {
                    queue.addLast(new Node(child, depth));
                }
            }
        }
    }

    /**
     * getDeclaredField sees only one class, so the loop climbs superclasses and returns the
     * matching field declared closest to the runtime class.
     */
    private static Object readFieldNamed(Object target, String name) {
        if (target == null) {
            return null;
        }
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                return readField(target, type.getDeclaredField(name));
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        return null;
    }

    /**
     * setAccessible can throw a RuntimeException for packages their module does not open. That
     * failure, like any read failure, becomes null.
     */
    private static Object readField(Object target, Field field) {
        try {
            if (!field.canAccess(target)) {
                field.setAccessible(true);
            }
            return field.get(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static String stringField(Object target, String name) {
        Object value = readFieldNamed(target, name);
        return value instanceof String text ? text : "";
    }

    private static int intField(Object target, String name, int fallback) {
        Object value = readFieldNamed(target, name);
        return value instanceof Number number ? number.intValue() : fallback;
    }

    private static int invokeIntNoArgs(Object target, String name, int fallback) {
        Object value = invokeNoArgs(target, name);
        return value instanceof Number number ? number.intValue() : fallback;
    }

    private static String invokeStringNoArgs(Object target, String name, String fallback) {
        Object value = invokeNoArgs(target, name);
        return value instanceof String text ? text : fallback;
    }

    /**
     * Searches for a declared no-argument method up the class chain. Any failure, including an
     * exception thrown by the method itself, moves the search to the superclass, and null is
     * returned once the chain runs out.
     */
    private static Object invokeNoArgs(Object target, String name) {
        if (target == null) {
            return null;
        }
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Method method = type.getDeclaredMethod(name);
                if (!method.canAccess(target)) {
                    method.setAccessible(true);
                }
                return method.invoke(target);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                type = type.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Drops frames from Thread, from this package and from the registry mixin, keeps at most 32 of
     * the rest, and returns an unmodifiable list.
     */
    private static List<String> captureRegistrationStack() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        List<String> result = new ArrayList<>(Math.min(trace.length, MAX_STACK_FRAMES));
        for (StackTraceElement element : trace) {
            String className = element.getClassName();
            if (className.equals(Thread.class.getName())
                    || className.startsWith(MetadataResolver.class.getPackageName())
                    || className.contains("PalladiumAnimationRegistryMixin")) {
                continue;
            }
            result.add(element.toString());
            if (result.size() >= MAX_STACK_FRAMES) {
                break;
            }
        }
        return List.copyOf(result);
    }

    private MetadataResolver() {
    }

    private record Node(Object value, int depth) {
    }

    /**
     * sourceLine -1 and bytecodeHash 0 mean unknown. EMPTY is returned for a null callback and is
     * the starting best of each walk.
     */
    private record RhinoDetails(String functionClass, String functionName, String sourceName, int sourceLine, int bytecodeHash) {
        private static final RhinoDetails EMPTY = new RhinoDetails("", "", "", -1, 0);
    }
}
