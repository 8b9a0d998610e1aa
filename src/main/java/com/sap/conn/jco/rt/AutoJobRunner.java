package com.sap.conn.jco.rt;

import java.util.ArrayList;

/**
 * One daemon thread that runs each registered job again once its period has passed since its
 * last execution.
 */
final class AutoJobRunner extends Thread
{
    interface AutoJob
    {
        /**
         * Runs the job once and records the time of this execution.
         */
        void execute();

        /**
         * @return the time in ms between two executions
         */
        long getExecutePeriod();

        /**
         * @return the time the last execution started, 0 before the first
         */
        long getLastExecutionTime();
    }

    private final ArrayList<AutoJob> jobs = new ArrayList<AutoJob>();

    AutoJobRunner()
    {
        super("JCoAutoJobRunner");
        setDaemon(true);
    }

    /**
     * Registers the job; its first execution is due at once.
     */
    void addJob(AutoJob job)
    {
        synchronized (jobs) {
            jobs.add(job);
            jobs.notify();
        }
    }

    @Override
    public void run()
    {
        while (true) {
            AutoJob[] current;
            synchronized (jobs) {
                current = jobs.toArray(new AutoJob[jobs.size()]);
            }
            long next = Long.MAX_VALUE;
            for (AutoJob job : current) {
                if (System.currentTimeMillis() - job.getLastExecutionTime() >= job.getExecutePeriod()) {
                    try {
                        job.execute();
                    }
                    catch (Exception e) {
                        // a failing job must not stop the others; it runs again in its next period
                        Trace.fireTrace(Trace.ERROR, "[JCoAPI] Auto job " + job.getClass().getName() + " failed", e);
                    }
                }
                next = Math.min(next, job.getLastExecutionTime() + job.getExecutePeriod());
            }
            synchronized (jobs) {
                long delay = next - System.currentTimeMillis();
                // a job added meanwhile is run without waiting
                if (jobs.size() == current.length && delay > 0) {
                    try {
                        jobs.wait(delay);
                    }
                    catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }
}
