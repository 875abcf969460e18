/*
 * Class file transformer that also offers a boolean transform for an already loaded Class.
 */
package com.obverix.muapm.agent;

import java.lang.instrument.ClassFileTransformer;

public interface ObverixClassTransformer extends ClassFileTransformer {
    public boolean transform(Class<?> clazz);
}
