// Stand-in: compile-time copy of Cronet's org.chromium.net.ExperimentalCronetEngine and its Builder,
// with only the members the SDK calls. Cronet is not served here.
package org.chromium.net;

public class ExperimentalCronetEngine {

    public static class Builder {
        public ExperimentalCronetEngine build() {
            return new ExperimentalCronetEngine();
        }
    }
}
