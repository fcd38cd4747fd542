// Stand-in for the Flutter engine's MethodCall (the engine is not served by any registry here):
// a method name with its arguments, a map of argument names to values.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument of that name, or null when there is no such argument. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Reads only Map arguments, unlike Flutter's MethodCall, which also reads a JSONObject;
        // any other argument type fails here on the cast.
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
