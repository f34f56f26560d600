package com.allalin.twixlreader.shared.kits;

import com.allalin.twixlreader.shared.core.TWXLogger;

public final class TWXClassKit {

    private TWXClassKit() {
    }

    // Calls a public method without arguments, if the object has it
    public static Object callMethod(Object target, String methodName) {
        try {
            // getMethod finds public methods only, inherited ones included. Exceptions thrown
            // inside the method are also caught, logged, and give null.
            return target.getClass().getMethod(methodName).invoke(target);
        } catch (Exception e) {
            TWXLogger.error("Could not call " + methodName + " on " + target.getClass().getSimpleName(), e);
            return null;
        }
    }
}
