package com.quavidor.pdf.manager.pdf.reader.launcher;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app in Robolectric's sandbox from a plain main(): Robolectric only builds its sandbox
 * through its JUnit runner, so this drives that runner with JUnitCore. Run with
 * {@code mvn -q test-compile exec:exec@launch}.
 */
public final class AppLauncher {
    private AppLauncher() {}

    public static void main(String[] args) {
        Result result = new JUnitCore().run(LaunchStartUpActivity.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTestHeader() + ": " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
