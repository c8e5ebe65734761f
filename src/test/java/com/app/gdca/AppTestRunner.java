package com.app.gdca;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubserver.StubServer;

/** Robolectric against the replacement server, which starts once per JVM outside the sandbox on 127.0.0.1. */
public class AppTestRunner extends RobolectricTestRunner {
    private static StubServer server;

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        synchronized (AppTestRunner.class) {
            if (server == null && System.getProperty("gdca.server") == null) {
                try {
                    server = StubServer.start("127.0.0.1", 0, 0);
                } catch (Exception e) {
                    throw new InitializationError(e);
                }
                System.setProperty("gdca.server", "http://127.0.0.1:" + server.getHttpPort());
                System.setProperty("gdca.socket", "http://127.0.0.1:" + server.getSocketPort());
            }
        }
    }

    /** The replacement server this JVM started; the runner is shared with the sandbox, so tests can ask it. */
    public static StubServer server() {
        return server;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver").doNotAcquireClass(AppTestRunner.class.getName()).build();
    }
}
