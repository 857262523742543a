/*
 * A DexClassLoader that keeps a reference to the PluginHost that owns it. It changes lookup for
 * one fixed class name so that class is defined from this loader's own code path. Every other name
 * goes through the inherited parent-first delegation.
 */
package com.solmero.plugin;

import dalvik.system.DexClassLoader;

/**
 * Plug-in class loader.
 */
class PluginClassLoader extends DexClassLoader {

    final PluginHost owner;

    PluginClassLoader(PluginHost owner, String codePath,
                      String optimizedDirectory, String libraryPath, ClassLoader parent) {
        super(codePath, optimizedDirectory, libraryPath, parent);
        this.owner = owner;
    }

    @Override
    protected Class<?> loadClass(String className, boolean resolve)
            throws ClassNotFoundException {
        Class<?> clazz;
        // This class is loaded from this loader's own dex before asking the parent.
        if ("com.solmero.dla.AboutActivity".equals(className)) {
            // The already-loaded check comes first because defining the same class twice in one
            // loader throws LinkageError.
            clazz = findLoadedClass(className);
            if (clazz == null) {
                clazz = findClass(className);
            }
            if (resolve) {
                resolveClass(clazz);
            }
        } else {
            clazz = super.loadClass(className, resolve);
        }
        return clazz;
    }

}
