/* Stand-in for the host platform's ThreadPools: a task runs on a thread of its own. */
package kd.bos.threads;

public final class ThreadPools {

    private ThreadPools() {
    }

    public static void executeOnce(String name, Runnable task) {
        new Thread(task, name).start();
    }
}
