/*
 * Runs agent-connection jobs either at once on the caller's thread or through a queue that holds
 * them back per connection. A front-and-blocked submission suspends its connection, and
 * releaseJobFor lifts that suspension and runs one eligible queued job. JobQueue tracks suspended
 * and working connections, and done must follow each job taken by getJob to clear its working
 * mark.
 */
package com.galtetix.ea.accessserver;

import com.galtetix.ea.accessserver.common.Log;

import java.util.Vector;

public class WorkersPool {
    private JobQueue m_Jobs;
    private boolean  m_NoStopRequest = true;

    public WorkersPool( ) {
        m_Jobs = new JobQueue();
    }

    public void submitJob(Job runJob) {
        submitJob(runJob, false);
    }

    /**
     * When frontAndBlocked is true the job is only queued and its connection suspended, so it runs
     * later through releaseJobFor; otherwise it runs synchronously here, and a non-empty queue is
     * merely logged.
     */
    public void submitJob(Job runJob, boolean frontAndBlocked) {
        if (frontAndBlocked) {
            m_Jobs.addToFront(runJob, true);
        }
        else {
            if (!m_Jobs.m_Queue.isEmpty())  {
                if(Log.isLoggingEnabled() ) {
                    Log.write("m_Jobs is not empty");
                }
            }
            runJob.workOn();
        }
    }

    /**
     * Releasing first makes this connection's queued jobs eligible again, but getJob may still
     * pick a job of another connection, and at most one job runs per call.
     */
    public void releaseJobFor(AgentConnection conn) {
        m_Jobs.release(conn);
        Job job = m_Jobs.getJob();;
        if (job != null) {
            job.workOn();
            m_Jobs.done(job);
        }
    }

    public void cleanJobsFor(AgentConnection conn) {
        m_Jobs.remove(conn);
    }

    public void requestStop( ) {
    }

   /*
    * ensure that if someone forgets to call requestStop
    * - method will be invoked by garbage collection on object it belongs to,
    * - then this class will call it.
    */
    protected void finalize( ) throws Throwable {
        /*
         * Only call requestStop if necessary
         */
        if (m_NoStopRequest ) {
            requestStop();
        }

        super.finalize();
    }

    class JobQueue  {

        public Vector  m_Queue = new Vector( );
        private Vector m_Working = new Vector( );
        private Vector m_Suspend = new Vector( );

        public JobQueue( ) {

        }

        public void add(Job job) {

            m_Queue.addElement(job);

        }

        /**
         * Inserting at index 0 puts this job ahead of earlier ones; the connection enters the
         * suspend list only once, however many jobs lock it.
         */
        public void addToFront(Job job, boolean lock) {

            m_Queue.insertElementAt(job, 0);
            if (lock) {
                AgentConnection connection = job.getAgentConnection();
                if (!m_Suspend.contains(connection)){
                    m_Suspend.addElement(connection);
                }
            }

        }

        public void release(AgentConnection conn) {
            m_Suspend.removeElement(conn);
        }

        public void remove(AgentConnection conn) {
            //If job in queue set for removal.
            int i = 0;
            // Connections are compared by reference, and the index advances only when nothing is
            // removed, so shifted jobs are not skipped: with jobs [A, A, B] and conn A, both A
            // jobs go at index 0, then B stays.
            while (i < m_Queue.size()) {
                if (conn == ((Job)m_Queue.elementAt(i)).getAgentConnection()) {
                    m_Queue.removeElementAt(i);
                } else {
                    i++;
                }
            }
            //If job in suspend list set for removal
            m_Suspend.removeElement(conn);
            m_Working.removeElement(conn);
        }

        public Job getJob( ) {

            Job job = null;
            if (m_Queue.size() != 0 ) {
                // Takes the first job from the head whose connection is neither suspended nor
                // working and marks that connection working; returns null if no job qualifies.
                for (int i = 0; i < m_Queue.size(); i++ ) {
                    AgentConnection conn = ((Job)m_Queue.elementAt(i)).getAgentConnection();
                    if (!m_Suspend.contains(conn) && !m_Working.contains(conn)) {
                        job = (Job)m_Queue.elementAt(i);
                        m_Queue.removeElementAt(i);
                        m_Working.addElement(job.getAgentConnection());
                        return job;
                    }
                }
            }
            return job;

        }

        public void done(Job job) {

            m_Working.removeElement(job.getAgentConnection());

        }
    }

    class Worker implements Runnable {

        private JobQueue m_Jobs;
        public Worker(JobQueue queue) {
            m_Jobs = queue;
        }

        public void run() {

            // Polls getJob without waiting until m_NoStopRequest becomes false.
            while( m_NoStopRequest == true ) {

                Job job = m_Jobs.getJob();

                if (job != null) {
                    job.workOn();
                    m_Jobs.done(job);
                }
            }

            return;
        }

    }

}
