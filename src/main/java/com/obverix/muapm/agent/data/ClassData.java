/*
 * Holds class-file bytes together with a flag telling whether a transform modified them; both are
 * set once in the constructor.
 */
package com.obverix.muapm.agent.data;

public class ClassData {

    private final byte[] classData;
    private final boolean modify;

    public ClassData(byte[] classData, boolean modify) {
        this.classData = classData;
        this.modify = modify;
    }

    public byte[] getClassData() {
        return classData;
    }

    public boolean isModify() {
        return modify;
    }
}
