package com.obverix.muapm.agent;

import com.obverix.muapm.agent.data.ClassData;
import com.obverix.muapm.agent.visitor.ActivityClassVisitor;
import com.obverix.muapm.agent.visitor.HttpClassVisitor;
import com.obverix.muapm.agent.visitor.UiInsideClassVisitor;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;

/**
 * Runs one class file through ActivityClassVisitor, HttpClassVisitor and UiInsideClassVisitor.
 * Returns the new bytes when a visitor marked the context modified, else the input array.
 */
public class InvocationDispatcher {

    public static ClassData transform(TransformContext context, byte[] classBytes){
        ClassReader classReader = new ClassReader(classBytes);
        ClassWriter classWriter = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        ClassVisitor classVisitor = new ActivityClassVisitor(
                new HttpClassVisitor(
                        new UiInsideClassVisitor(classWriter, context),
                        context
                ),
                context
        );
        // AdviceAdapter and GeneratorAdapter only take expanded frames.
        classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES);
        if(context.isModified()){
            return new ClassData(classWriter.toByteArray(), true);
        }
        return new ClassData(classBytes, false);
    }
}
