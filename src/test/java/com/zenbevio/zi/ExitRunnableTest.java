/*
 * Checks that ExitRunnable.run ends the whole JVM with status 0 by running it in a child process
 * started on the same classpath. If run returned instead, main would go on to exit with 3 and the
 * test would fail.
 */
package com.zenbevio.zi;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class ExitRunnableTest {

    /** Run in a child JVM: the process must end in run(), before the exit below. */
    public static void main(String[] args) {
        new ExitRunnable().run();
        System.exit(3);
    }

    @Test
    public void runEndsTheWholeProcessWithStatusZero() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                ExitRunnableTest.class.getName()).inheritIO().start();
        assertEquals(0, child.waitFor());
    }
}
