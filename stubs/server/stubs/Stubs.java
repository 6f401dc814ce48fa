// Test stand-in entry point: starts, once per JVM, the stand-in for the app's backend
// (BackendServer) and the stand-in for the VK API server (VkApiServer), and installs the proxy
// settings and the certificate trust that send the VK SDK's https calls to the latter.
// Neither server is the real thing; see the comments at the top of each.
//
// Robolectric loads test classes (this package included) again in every sandbox class loader, so
// statics here are per class loader. To keep one pair of servers per JVM, a copy of this class
// loaded by a sandbox delegates to the copy in the class loader that loaded the sandbox's own
// loader (the plain test class path), which starts the servers; the instances handed out here
// then forward their calls to those servers. System properties stubs.started, stubs.backend.url
// and stubs.vk.proxyPort record the running pair.
package stubs;

import java.io.IOException;

public final class Stubs {
    private static BackendServer backend;
    private static VkApiServer vk;

    private Stubs() {
    }

    /** Starts both servers (once per JVM) and installs the proxy and trust. */
    public static synchronized void start() {
        if (backend != null) return;
        try {
            Class<?> home = homeCopy();
            if (home != null) {
                home.getMethod("start").invoke(null);
                backend = new BackendServer(home.getMethod("backend").invoke(null));
                vk = new VkApiServer(home.getMethod("vk").invoke(null));
                return;
            }
            if (Boolean.getBoolean("stubs.started")) {
                System.err.println("stubs: servers already started by another class loader; starting another pair");
            }
            backend = new BackendServer();
            vk = new VkApiServer();
            vk.install();
            System.setProperty("stubs.started", "true");
            System.setProperty("stubs.backend.url", backend.url());
            System.setProperty("stubs.vk.proxyPort", String.valueOf(vk.proxyPort()));
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("stubs: could not start the stand-in servers", e);
        }
    }

    /** The stand-in for the app's backend; its url() is what the app's sNewUrl should hold. */
    public static BackendServer backend() {
        start();
        return backend;
    }

    /** The stand-in for api.vk.com. */
    public static VkApiServer vk() {
        start();
        return vk;
    }

    /** This class as loaded by the class loader of our class loader, when that is another copy. */
    private static Class<?> homeCopy() {
        ClassLoader mine = Stubs.class.getClassLoader();
        ClassLoader[] candidates = {mine == null ? null : mine.getClass().getClassLoader(), ClassLoader.getSystemClassLoader()};
        for (ClassLoader cl : candidates) {
            if (cl == null || cl == mine) continue;
            try {
                Class<?> c = Class.forName(Stubs.class.getName(), true, cl);
                if (c != Stubs.class) return c;
            } catch (ClassNotFoundException | LinkageError ignored) {
                // not on that loader's path: try the next one
            }
        }
        return null;
    }
}
