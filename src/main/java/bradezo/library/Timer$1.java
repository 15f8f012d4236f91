package bradezo.library;

class Timer$1 implements Runnable {
	Timer timer;

	// Runs the task and reschedules itself while a task is set
	@Override
	public void run() {
		if (timer.task != null) {
			timer.task.run();
			// Delay counts from when the task returns, so tick spacing includes its run time.
			timer.handler.postDelayed(timer.tickRunnable, timer.delayMillis);
		}
	}
}
