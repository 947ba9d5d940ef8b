package player;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread and hands its result to a callback on the main thread. A task that
 * throws gives the callback null.
 */
public final class TaskRunner {
    /**
     * One thread, so tasks run one at a time in the order given.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface Callback<R> {
        void onComplete(R result);
    }

    public <R> void execute(Callable<R> task, Callback<R> callback) {
        executor.execute(() -> {
            R result;
            try {
                result = task.call();
            } catch (Exception e) {
                // To the callback, a task that returns null looks the same as one that throws.
                result = null;
            }
            final R value = result;
            handler.post(() -> callback.onComplete(value));
        });
    }
}
