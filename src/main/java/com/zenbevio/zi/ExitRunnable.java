/*
 * Ends the whole process with exit status zero whenever run.
 */
package com.zenbevio.zi;

final class ExitRunnable implements Runnable {
    @Override public void run() {
        System.exit(0);
    }
}
