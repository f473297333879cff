/*
 * Stand-in for the Windows registry library com.jobjects.jst, which no registry serves.
 * ChatWindow reads Outlook's path from the Windows registry through it. This system has no
 * Windows registry, so the stand-in says so: doesSupportRegistry() is false.
 */
package com.jobjects.jst;

public class SystemToolkit {

    public static boolean doesSupportRegistry() {
        return false;
    }

    public static RegistryManager getRegistryManager() {
        return new RegistryManager();
    }
}
