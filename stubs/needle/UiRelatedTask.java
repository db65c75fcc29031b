// Stand-in for the Needle library (not served): a task whose doWork() runs on the thread that
// runs it, then thenDoUiRelatedWork(result) runs on the main thread.
package needle;

import android.os.Handler;
import android.os.Looper;

public abstract class UiRelatedTask<T> implements Runnable {

    protected abstract T doWork();

    protected abstract void thenDoUiRelatedWork(T result);

    @Override
    public final void run() {
        final T result = doWork();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                thenDoUiRelatedWork(result);
            }
        });
    }
}
