// Stand-in for the Flutter embedding's method call: one call from the Dart side.
package unnamed;

import java.util.Map;

public final class ChannelCall {
    public final String method;
    public final Object arguments;

    public ChannelCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The value under key when the argument is a map; null for any other argument. */
    public Object argument(String key) {
        // A string or list argument gives null here; Flutter's MethodCall.argument throws
        // ClassCastException for those.
        return arguments instanceof Map ? ((Map<?, ?>) arguments).get(key) : null;
    }
}
