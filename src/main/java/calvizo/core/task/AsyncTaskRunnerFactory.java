/*
 * Wraps an AsyncTask so that start runs it on the shared thread pool, where several tasks run in
 * parallel instead of one after another.
 */
package calvizo.core.task;

import android.os.AsyncTask;

/**
 * AsyncTaskをスレッドプールで実行するランナーを作ります。
 */
public class AsyncTaskRunnerFactory {

	private AsyncTaskRunnerFactory() {
	}

	/**
	 * タスクのランナーを作ります。
	 * @param task 実行するタスク
	 * @return ランナー
	 */
	public static <Params, Progress, Result> AsyncTaskRunner<Params, Progress, Result> newAsyncTaskRunner(AsyncTask<Params, Progress, Result> task) {
		return new AsyncTaskRunner<Params, Progress, Result>(task);
	}

	/**
	 * AsyncTaskのランナー
	 */
	public static class AsyncTaskRunner<Params, Progress, Result> {

		private final AsyncTask<Params, Progress, Result> mTask;

		AsyncTaskRunner(AsyncTask<Params, Progress, Result> task) {
			mTask = task;
		}

		/**
		 * タスクを AsyncTask.THREAD_POOL_EXECUTOR で並列に実行します。
		 * @param params タスクの引数
		 * @return 実行したタスク
		 * @throws java.util.concurrent.RejectedExecutionException タスクが受け付けられない場合
		 */
		@SafeVarargs
		public final AsyncTask<Params, Progress, Result> start(Params... params) {
			// An AsyncTask runs only once, so a second start on the same runner throws
			// IllegalStateException; the call belongs on the main thread.
			return mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}
	}
}
