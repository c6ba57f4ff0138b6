package com.pax.posproto.callback;

import android.support.annotation.Keep;

import java.util.ArrayList;

@Keep
public abstract class ProtoCallback {
    private volatile Object block;
    private ArrayList<String> hookCmds;

    /**
     * Returns at once if a block object already exists, so a second call does not replace the
     * object another caller is waiting on.
     */
    private void block() {
        if (block != null) {
            return;
        }
        try {
            Object lock = new Object();
            // The block is set while its monitor is held, so open() cannot notify before the wait.
            synchronized (lock) {
                block = lock;
                lock.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            block = null;
        }
    }

    /**
     * Wakes every waiter and clears the block, so a later block() call starts a fresh wait.
     */
    private void open() {
        Object lock = block;
        if (lock != null) {
            synchronized (lock) {
                lock.notifyAll();
            }
            block = null;
        }
    }

    /**
     * Register a hook command
     *
     * @param hookCmd command to add; null or empty is ignored
     */
    public final void setHookCmd(String hookCmd) {
        // Null or empty commands are dropped; the list is created on the first accepted command.
        if (hookCmd == null || hookCmd.length() == 0)
            return;
        if (hookCmds != null) {
            hookCmds.add(hookCmd);
        } else {
            hookCmds = new ArrayList<>();
            hookCmds.add(hookCmd);
        }
    }

    public void setHookCmds(ArrayList<String> hookCmds) {
        if (hookCmds != null) {
            // Stores a copy, so later changes to the caller's list do not reach this callback;
            // null clears the commands.
            hookCmds = (ArrayList<String>) hookCmds.clone();
        }
        this.hookCmds = hookCmds;
    }

    /**
     * Returns the stored list itself, or null if no command was ever set.
     */
    public ArrayList<String> getHookCmds() {
        return hookCmds;
    }

    /**
     * Callback on progress received, implemented by external
     *
     * @param resp progress data
     */
    public abstract void onProgress(String resp);
}
