/*
 * A lazily created, process-wide singleton that holds one checking flag. getInstance is
 * synchronized, so simultaneous first calls still create only one instance.
 */
package com.lanviren.cloudscan.virusscan;

public class Globals {
    private static Globals instance;

    // Global variable
    private boolean isChecking;

    // Restrict the constructor from being instantiated
    private Globals() {
    }

    public void setCheck(boolean b) {
        this.isChecking = b;
    }

    public boolean getCheck() {
        return this.isChecking;
    }

    public static synchronized Globals getInstance() {
        if (instance == null) {
            instance = new Globals();
        }
        return instance;
    }
}
