/*
 * Rewrites one class's bytes by reflectively calling transform(TransformContext, byte[]) on a
 * dispatcher class loaded by name, then returning the bytes carried in the ClassData it hands
 * back. A fresh context holding the class name, the superclass name and a console log is built for
 * each call. If loading, finding or invoking the dispatcher fails with a checked reflection
 * exception, the stack trace is printed and the input bytes are returned unchanged.
 */
package com.obverix.muapm.agent;

import com.obverix.muapm.agent.data.ClassData;
import com.obverix.muapm.agent.log.ConsoleLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class InjectManager {

    public static byte[] processInject(
            String className,
            String superClassName,
            byte[] classBytes
    ){
        try {
            TransformContext context = new TransformContext(new ConsoleLog());
            context.setClassName(className);
            context.setSuperClassName(superClassName);
            // Resolved by name on every call, so the dispatcher class must be visible to this
            // class's loader.
            Class transformClass = Class.forName("com.obverix.muapm.agent.InvocationDispatcher");
            Method transformMethod = transformClass.getDeclaredMethod(
                    "transform",
                    TransformContext.class, byte[].class);
            ClassData classData = (ClassData) transformMethod.invoke(transformClass, context, classBytes);
            // The returned bytes are used whether or not ClassData reports a modification.
            classBytes = classData.getClassData();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return classBytes;
    }

}
