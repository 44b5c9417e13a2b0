/*
 * Immutable description of one registered animation callback: its ids, the Rhino function behind
 * it, its source location and jar, and the stack at registration.
 */
package dev.cylavia.palladiumprofiler;

import java.util.List;

record CallbackMetadata(
        int registrationIndex,
        String animationId,
        String namespace,
        String callbackClass,
        String rhinoFunctionClass,
        String functionName,
        String sourceName,
        String sourcePath,
        int sourceLine,
        String jarName,
        String powerId,
        String callbackIdentity,
        int bytecodeHash,
        List<String> registrationStack
) {
    /**
     * Placeholder used when nothing could be resolved: sourceLine -1, bytecodeHash 0 and an empty
     * stack. A null animation reads as "<unknown>".
     */
    static CallbackMetadata unknown(int registrationIndex, String animationId, String namespace, Object animation) {
        String className = animation == null ? "<unknown>" : animation.getClass().getName();
        return new CallbackMetadata(registrationIndex, animationId, namespace, className, "", "", "", "", -1,
                "<unknown>", "", identity(animation), 0, List.of());
    }

    static String identity(Object value) {
        return value == null ? "<null>" : value.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(value));
    }
}
