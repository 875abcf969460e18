/*
 * Holds the mutable state for transforming one class, which InvocationDispatcher hands to every
 * visitor in its chain and then reads back through isModified. Each setter only stores its value,
 * and modified never goes back to false, so one context serves one class.
 */
package com.obverix.muapm.agent;

import com.obverix.muapm.agent.data.ClassMethod;
import com.obverix.muapm.agent.log.Log;

/**
 * State shared by the visitors while one class is transformed: its names, the log, the current
 * mapping and whether anything was changed.
 */
public class TransformContext {

    private final Log log;
    private String className;
    private String superClassName;
    private ClassMethod replaceMappingData;
    private ClassMethod wrapMappingData;
    /**
     * Starts false, and InvocationDispatcher returns the input array unchanged unless some visitor
     * called markModified.
     */
    private boolean modified = false;

    public TransformContext(Log log) {
        this.log = log;
    }

    public Log getLog() {
        return log;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getSuperClassName() {
        return superClassName;
    }

    public void setSuperClassName(String superClassName) {
        this.superClassName = superClassName;
    }

    /**
     * Turns an internal name such as a/b/C into a.b.C, and throws NullPointerException if
     * setClassName was never called.
     */
    public String getFriendlyClassName() {
        return className.replace('/', '.');
    }

    public String getFriendlySuperClassName() {
        return superClassName.replace('/', '.');
    }

    public ClassMethod getReplaceMappingData() {
        return replaceMappingData;
    }

    public void setReplaceMappingData(ClassMethod replaceMappingData) {
        this.replaceMappingData = replaceMappingData;
    }

    public ClassMethod getWrapMappingData() {
        return wrapMappingData;
    }

    public void markModified() {
        modified = true;
    }

    public boolean isModified() {
        return modified;
    }
}
