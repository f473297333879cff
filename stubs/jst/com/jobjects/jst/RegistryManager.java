/*
 * Stand-in for com.jobjects.jst.RegistryManager (see SystemToolkit): there is no Windows
 * registry here, so every key it opens holds nothing.
 */
package com.jobjects.jst;

public class RegistryManager {

    public RegistryKey openRegistryKey(int root, String path) {
        return new RegistryKey(path);
    }
}
