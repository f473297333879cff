/*
 * Stand-in for com.jobjects.jst.RegistryKey (see SystemToolkit): there is no Windows registry
 * here, so reading a value always fails.
 */
package com.jobjects.jst;

public class RegistryKey {

    private final String path;

    RegistryKey(String path) {
        this.path = path;
    }

    public String getStringProperty(String name) throws RegistryException {
        throw new RegistryException("no Windows registry: " + path + "\\" + name);
    }
}
