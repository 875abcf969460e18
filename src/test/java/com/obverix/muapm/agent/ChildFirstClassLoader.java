/*
 * Builds an isolated class world for tests. Classes named in the map are defined from the given
 * bytes. Classes matching a prefix are re-read from the parent's .class resources and defined
 * here, and all others go to the parent. Because the prefixed classes are defined by this loader,
 * their references to the map's classes resolve here too.
 */
package com.obverix.muapm.agent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Defines the given injected classes itself, and loads classes under the given prefixes from the
 * parent's class files itself, so they link against the injected ones. Everything else comes
 * from the parent.
 */
class ChildFirstClassLoader extends ClassLoader {

    private final Map<String, byte[]> definedClasses;
    private final String[] childFirstPrefixes;

    ChildFirstClassLoader(ClassLoader parent, Map<String, byte[]> definedClasses, String... childFirstPrefixes) {
        super(parent);
        this.definedClasses = definedClasses;
        this.childFirstPrefixes = childFirstPrefixes;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Locking per name and checking findLoadedClass first keep a name from being defined
        // twice, which defineClass would reject.
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if(null != loaded){
                return loaded;
            }
            byte[] classBytes = definedClasses.get(name);
            for(String prefix : childFirstPrefixes){
                // A map entry beats any prefix, and once a matching prefix finds its resource,
                // later prefixes no longer read.
                if(null == classBytes && name.startsWith(prefix)){
                    try(InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")){
                        classBytes = null == in ? null : readAll(in);
                    }catch (IOException e){
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
            if(null == classBytes){
                return super.loadClass(name, resolve);
            }
            return defineClass(name, classBytes, 0, classBytes.length);
        }
    }

    static byte[] classBytes(Class<?> clazz) throws IOException {
        // The leading slash makes the path absolute, and getName keeps the $ of nested classes, so
        // MainActivity maps to .../InjectManagerTest$MainActivity.class.
        try(InputStream in = clazz.getResourceAsStream("/" + clazz.getName().replace('.', '/') + ".class")){
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for(int n = in.read(buffer); n != -1; n = in.read(buffer)){
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
