// Stand-in for Minecraft 1.21.3's net.minecraft.util.thread.ThreadExecutor (intermediary class_1255):
// tasks from other threads wait for runTasks on the owning thread; on that thread they run at once.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class class_1255 implements Executor {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();
    private int running;

    public boolean method_18854() { return Thread.currentThread() == thread; }

    @Override public void execute(Runnable r) {
        if (method_18854() && running == 0) r.run();
        else tasks.add(r);
    }

    /** Runs the queued tasks (on the owning thread). */
    public void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) {
            running++;
            try { r.run(); } finally { running--; }
        }
    }
}
