/*
 * Runs a queue of Runnable items on a small number of worker threads. Each worker takes items from
 * the shared queue until it finds the queue empty. run returns as soon as the workers start and
 * does not wait for them.
 */
package unnamed;

import java.util.Queue;

public class ParallelRunsHandler 
{
	private final Queue<Runnable> queue;
	private final Object m_SynchObj = new Object();
	private static final int MAX_THREADS = 100;
	
	public ParallelRunsHandler(Queue<Runnable> queue){
		this.queue = queue;
	}
	
	public void run(int numberOfThreads){
		// Accepts 1 to 99. For example, 4 with 2 queued items starts 2 workers, and an empty queue
		// starts none.
		if (numberOfThreads > 0 && numberOfThreads < MAX_THREADS){
			int optimalNumberOfThreads = Math.min(numberOfThreads, this.queue.size());
			for (int i = 0; i < optimalNumberOfThreads; ++i){
				Thread n_Thread = new Thread(new ThreadPoolRunnable());
				n_Thread.start();
			}
		}
		else
			throw new IllegalArgumentException("Number of threads must be between 1 to " + MAX_THREADS);
	}
	
	private class ThreadPoolRunnable implements Runnable
	{
		public void run()
		{
			while (true)
			{
				Runnable n_RunnableItem = null;
				
				// The empty check and poll happen under one lock, so no two workers take the same
				// item. The item then runs outside the lock.
				synchronized (m_SynchObj)
				{
					if (queue.isEmpty())
					    break;
					
					n_RunnableItem = queue.poll();
				}
				
				try
				{
					n_RunnableItem.run();
				} catch (Exception n_Exception){
					// a failing run must not stop the worker from taking the next one
				}
			}
		}
	}
}
