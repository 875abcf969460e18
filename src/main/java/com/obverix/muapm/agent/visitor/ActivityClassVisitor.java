/*
 * Chooses methods for lifecycle tracing: when the transformed class's superclass name contains
 * BaseActivity as a substring, each method whose name is in TRACEMETHOD is handed to a
 * TraceMethodVisitor in activity mode, which brackets it with Tracer calls. Every other method
 * passes straight to the next visitor.
 */
package com.obverix.muapm.agent.visitor;

import com.obverix.muapm.agent.TransformContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * 为父类名包含BaseActivity的类的生命周期方法插入追踪代码
 */
public class ActivityClassVisitor extends ClassVisitor{

    public static final String TAG = "ActivityClassVisitor";
    public static final String BASECLASSNAME = "BaseActivity";
    /**
     * Matched by name only, so every overload of these methods is traced, whatever its descriptor;
     * TraceMethodVisitor checks the same set again.
     */
    public static final Set<String> TRACEMETHOD =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("onCreate", "onResume", "onStart", "onStop", "onDestroy")));

    private TransformContext context;

    public ActivityClassVisitor(ClassVisitor classVisitor, TransformContext context) {
        super(Opcodes.ASM5, classVisitor);
        this.context = context;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // The superclass name is read from the shared context for each method, and any name
        // containing the substring qualifies, e.g. MyBaseActivity.
        if(context.getSuperClassName().contains(BASECLASSNAME)){
            if(TRACEMETHOD.contains(name)){
                // Logged once per matched method, not once per class.
                context.getLog().d(TAG, "转换Activity" + context.getClassName());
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
        }
        return super.visitMethod(access, name, desc, signature, exceptions);
    }
}
