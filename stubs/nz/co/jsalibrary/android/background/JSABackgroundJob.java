package nz.co.jsalibrary.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import nz.co.jsalibrary.android.service.JSAStoppableProcess;

/**
 * Replacement of the jsalibrary helper (no registry serves it): a job that runs off the main
 * thread. start(context, JobClass.class, bundle) creates the job through its no-argument
 * constructor and runs execute on a new worker thread, with the application context, the bundle
 * (an empty one for null), a main-thread Handler and the process. If execute throws,
 * handleException runs on the same thread and its value (which may be null) replaces the result.
 * The returned Future hands the result on (get) and stops the job (cancel, after which the
 * process reports isStopped).
 */
public abstract class JSABackgroundJob<T> {
    private static final String TAG = "JSABackgroundJob";

    public abstract T execute(Context context, Bundle input, Handler handler, JSAStoppableProcess process) throws Exception;

    public abstract T handleException(Context context, Bundle input, Exception exception, Handler handler, JSAStoppableProcess process);

    public static <T> Future<T> start(Context context, Class<? extends JSABackgroundJob<T>> jobClass, Bundle input) {
        JobCall<T> call = new JobCall<>(context.getApplicationContext(), jobClass, input != null ? input : new Bundle());
        FutureTask<T> task = new FutureTask<>(call);
        call.mTask = task;
        new Thread(task, jobClass.getSimpleName()).start();
        return task;
    }

    /**
     * Base of the app's jobs; adds nothing to JSABackgroundJob.
     */
    public abstract static class SimpleBackgroundJob<T> extends JSABackgroundJob<T> {
    }

    private static class JobCall<T> implements Callable<T>, JSAStoppableProcess {
        private final Context mContext;
        private final Class<? extends JSABackgroundJob<T>> mJobClass;
        private final Bundle mInput;
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private volatile Future<T> mTask;

        JobCall(Context context, Class<? extends JSABackgroundJob<T>> jobClass, Bundle input) {
            mContext = context;
            mJobClass = jobClass;
            mInput = input;
        }

        @Override
        public T call() throws Exception {
            JSABackgroundJob<T> job = mJobClass.newInstance();
            try {
                return job.execute(mContext, mInput, mHandler, this);
            } catch (Exception e) {
                Log.w(TAG, mJobClass.getSimpleName() + " failed", e);
                return job.handleException(mContext, mInput, e, mHandler, this);
            }
        }

        @Override
        public boolean isStopped() {
            return mTask.isCancelled();
        }
    }
}
