/*
 * Holds no state, so the single shared DESTROYER constant can be used wherever a terminator is
 * needed.
 */
package com.talnolio.xrebel;

/**
* Kills process with {@link Process#destroy()}.
*/
public class ProcessKiller implements ProcessTerminator {

    public static final ProcessTerminator DESTROYER = new ProcessKiller();

    @Override
    public void destroy(Process process) {
        process.destroy();
    }

}
