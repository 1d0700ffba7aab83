// Stand-in for the Flutter engine (not served by any registry): a method name and its arguments.
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {
    public final String method;
    private final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key, from a map of arguments; null when there are none. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Flutter's version also reads JSONObject arguments; here they throw.
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
