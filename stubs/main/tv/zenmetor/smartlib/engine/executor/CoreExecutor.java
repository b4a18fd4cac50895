/*
 * Stand-in for the ad SDK's engine executor (see CoreSingleton): one thread that runs the engine's
 * work in order, a task given with executeFirst ahead of the others; work queued before start
 * waits for it, and stop lets the queued work finish, then ends the thread.
 */
package tv.zenmetor.smartlib.engine.executor;

import android.util.Log;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class CoreExecutor {
    private static final Runnable STOP = () -> { };
    private final BlockingDeque<Runnable> tasks = new LinkedBlockingDeque<>();
    private final Thread thread = new Thread(this::work, "CoreExecutor");

    public void executeFirst(Runnable task) {
        tasks.addFirst(task);
    }

    public void execute(Runnable task) {
        tasks.addLast(task);
    }

    public synchronized void start() {
        if (thread.getState() == Thread.State.NEW) {
            thread.start();
        }
    }

    public void stop() {
        tasks.addLast(STOP);
    }

    private void work() {
        try {
            for (Runnable task = tasks.take(); task != STOP; task = tasks.take()) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    Log.e("CoreExecutor", "engine task failed", e);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
