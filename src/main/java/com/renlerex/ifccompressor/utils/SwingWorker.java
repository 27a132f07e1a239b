/*
 * Runs construct on a thread of its own, so long work leaves the window responsive.
 */
package com.renlerex.ifccompressor.utils;

public abstract class SwingWorker {

    public abstract Object construct();

    public void start() {
        new Thread(new Runnable() {
            public void run() {
                construct();
            }
        }).start();
    }

}
