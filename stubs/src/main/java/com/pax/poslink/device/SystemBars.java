/*
 * Stand-in for the terminal's system bars: whether its navigation bar and status bar are enabled
 * and visible (all are at power-on).
 */
package com.pax.poslink.device;

public final class SystemBars {

    private boolean navigationBarEnabled = true;
    private boolean navigationBarVisible = true;
    private boolean statusBarEnabled = true;
    private boolean statusBarVisible = true;

    public SystemBars(Terminal terminal) {
    }

    public synchronized boolean navigationBarEnabled() {
        return navigationBarEnabled;
    }

    public synchronized void setNavigationBarEnabled(boolean enabled) {
        navigationBarEnabled = enabled;
    }

    public synchronized boolean navigationBarVisible() {
        return navigationBarVisible;
    }

    public synchronized void setNavigationBarVisible(boolean visible) {
        navigationBarVisible = visible;
    }

    public synchronized boolean statusBarEnabled() {
        return statusBarEnabled;
    }

    public synchronized void setStatusBarEnabled(boolean enabled) {
        statusBarEnabled = enabled;
    }

    public synchronized boolean statusBarVisible() {
        return statusBarVisible;
    }

    public synchronized void setStatusBarVisible(boolean visible) {
        statusBarVisible = visible;
    }
}
