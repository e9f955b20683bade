/*
 * Starts a fresh thread per submitted task, with no pooling or queue.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import java.util.concurrent.Executor;

class ThreadPerTaskExecutorEdit2 implements Executor {
    public void execute(Runnable r) {
        new Thread(r).start();
    }
}
