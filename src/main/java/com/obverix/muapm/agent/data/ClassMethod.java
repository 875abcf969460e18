/*
 * A value key for one method: all three parts take part in equals and hashCode, and toString joins
 * them as owner#name followed by the descriptor, such as a/B#run()V.
 */
package com.obverix.muapm.agent.data;

/**
 * A method named by its owner class (internal name), name and descriptor. Equal by value, so a
 * freshly built key finds a map entry.
 */
public class ClassMethod {

    private final String className;
    private final String methodName;
    private final String methodDesc;

    public ClassMethod(String className, String methodName, String methodDesc) {
        this.className = className;
        this.methodName = methodName;
        this.methodDesc = methodDesc;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodDesc() {
        return methodDesc;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(!(o instanceof ClassMethod)) return false;
        ClassMethod that = (ClassMethod) o;
        // A null part makes this throw NullPointerException rather than return false, so keys need
        // all three strings set.
        return className.equals(that.className) &&
                methodName.equals(that.methodName) &&
                methodDesc.equals(that.methodDesc);
    }

    @Override
    public int hashCode() {
        // Combines the three hashes as (c*31 + m)*31 + d over the same fields equals compares.
        return (className.hashCode() * 31 + methodName.hashCode()) * 31 + methodDesc.hashCode();
    }

    @Override
    public String toString() {
        return className + "#" + methodName + methodDesc;
    }
}
