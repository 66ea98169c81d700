/*
 * Stand-in for the game engine's C++ side (Cocos2d-x and the game code), which is not rebuilt
 * here. The shadows beside this file answer the Java classes' native methods; every call that
 * reaches the engine is recorded here in order, as its name with its arguments, for the tests
 * and the launcher to read.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

public final class Engine {
    private static final List<String> calls = new ArrayList<String>();

    private Engine() {
    }

    static void record(final String name, final Object... args) {
        final StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i == 0 ? "" : ", ").append(args[i]);
        }
        synchronized (calls) {
            calls.add(call.append(')').toString());
        }
    }

    /** The calls so far, oldest first. */
    public static List<String> calls() {
        synchronized (calls) {
            return new ArrayList<String>(calls);
        }
    }

    /** The calls so far of the given name, oldest first. */
    public static List<String> calls(final String name) {
        final List<String> named = new ArrayList<String>();
        for (String call : calls()) {
            if (call.startsWith(name + "(")) {
                named.add(call);
            }
        }
        return named;
    }

    static void reset() {
        synchronized (calls) {
            calls.clear();
        }
    }
}
