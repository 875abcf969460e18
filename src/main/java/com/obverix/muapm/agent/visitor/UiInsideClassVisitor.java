/*
 * Hands a single method to TraceMethodVisitor when the superclass name and the method name both
 * equal the PARASTIC_ constants; every other method passes through unchanged. Matching is exact,
 * unlike ActivityClassVisitor's substring test.
 */
package com.obverix.muapm.agent.visitor;

import com.obverix.muapm.agent.TransformContext;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class UiInsideClassVisitor extends ClassVisitor {

    private static final String PARASTIC_CLASS_NAME = "";
    private static final String PARASTIC_METHOD_NAME = "";
    private TransformContext context;

    public UiInsideClassVisitor(ClassVisitor classVisitor, TransformContext context) {
        super(Opcodes.ASM5, classVisitor);
        this.context = context;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        if(context.getSuperClassName().equals(PARASTIC_CLASS_NAME) &&
                name.equals(PARASTIC_METHOD_NAME)){
            // Uses the activity trace type, so the injected Tracer calls also need the method name
            // to be in ActivityClassVisitor.TRACEMETHOD; no fields are captured.
            return new TraceMethodVisitor(
                    context,
                    super.visitMethod(access, name, desc, signature, exceptions),
                    access,
                    name,
                    desc,
                    signature,
                    null,
                    TraceMethodVisitor.TRACE_TYPE_ACTIVITY
            );
        }
        return super.visitMethod(access, name, desc, signature, exceptions);
    }
}
