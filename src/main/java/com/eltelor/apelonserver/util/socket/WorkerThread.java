package com.eltelor.apelonserver.util.socket;

//
// This class is a simple Thread that manages a number of total iterations.
// Each thread increments a central counter.
//
class WorkerThread extends Thread {

    private int iter, tid;
    private static long sharedCounter = 0;

    public WorkerThread(int iter, int tid) {
        this.iter = iter;
        this.tid = tid;
    }

    public void run() {

        //
        // This is the main process loop.  If we've exhausted our tasks, we'll exit
        // the run() method. (ie we don't loop forever)
        //
        for (int i=0; i<iter; i++) {
            // A zero or negative iter adds nothing.
            bumpSharedCounter();
        }
    }

    /**
     * Static synchronized locks the class object, so increments from all WorkerThread instances
     * never interleave and none are lost.
     */
    public static synchronized void bumpSharedCounter() {
        sharedCounter++;
    }
}
