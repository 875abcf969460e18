/*
 * Injects tracing calls into a method: at entry of a traced lifecycle method it calls
 * Tracer.startTracing(), and at each return or throw it pushes seven values for Tracer.endTracing:
 * the returned object or null, class name, method name, the exit opcode as text, an Object[] of
 * listed fields or null, an Object[] of locals or null, and the argument array. Both calls depend
 * on the trace type and on the method name being in ActivityClassVisitor.TRACEMETHOD. Each exit
 * marks the shared context as modified.
 */
package com.obverix.muapm.agent.visitor;

import com.obverix.muapm.agent.TransformContext;
import com.obverix.muapm.agent.data.Field;

import java.util.Iterator;
import java.util.List;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;

/**
 *  插入记录栈帧的操作
 */
public class TraceMethodVisitor extends AdviceAdapter {

    public static final String TAG = "TraceMethodVisitor";

    public static final int TRACE_TYPE_ACTIVITY = 0;
    public static final int TRACE_TYPE_UI = 1;

    private TransformContext context;
    private String name;
    private String signature;
    private List<Field> fields;
    private int traceType;

    protected TraceMethodVisitor(
            TransformContext context,
            MethodVisitor methodVisitor,
            int access,
            String name,
            String desc,
            String signature,
            List<Field> fields,
            int traceType
    ) {
        super(Opcodes.ASM5, methodVisitor, access, name, desc);
        this.context = context;
        this.name = name;
        this.fields = fields;
        this.traceType = traceType;
    }

    @Override
    protected void onMethodEnter() {
        if(traceType == TRACE_TYPE_ACTIVITY){
            if(ActivityClassVisitor.TRACEMETHOD.contains(name)){
                super.invokeStatic(
                        Type.getObjectType("com/obverix/monitor/Tracer"),
                        new Method(
                                "startTracing",
                                "()V"
                        )
                );
            }
        }

    }

    @Override
    protected void onMethodExit(int opcode) {
        // For ARETURN the return value is duplicated so one copy is passed on and one stays for
        // the return; void returns, primitive returns and throws pass null instead.
        if(opcode == Opcodes.ARETURN){
            visitInsn(Opcodes.DUP);
        }else {
            visitInsn(Opcodes.ACONST_NULL);
        }
        visitLdcInsn(context.getClassName());
        visitLdcInsn(name);
        // The opcode is passed as a decimal string, e.g. ARETURN (176) becomes "176".
        visitLdcInsn(String.valueOf(opcode));
        if(null != fields){
            loadField(fields);
        }else{
            visitInsn(ACONST_NULL);
        }
        // Counts locals declared after the parameters: with firstLocal 2 and nextLocal 5 the count
        // is 5 - 2 - 1 = 2; when nextLocal - 1 is not above firstLocal, null is passed.
        if(nextLocal-1 > firstLocal){
            int localVarCount = nextLocal - firstLocal - 1;
            context.getLog().d(TAG, "[asm] local variations count: " + localVarCount + "from method: " + context.getClassName() + "#" + name);
            // Passing true leaves the first object-typed local out of the array.
            loadVarArray(true, localVarCount);
        }else{
            visitInsn(ACONST_NULL);
        }
        // loadArgArray boxes every parameter into an Object[], the last of the seven values the
        // endTracing descriptor takes.
        loadArgArray();
        if(traceType == TRACE_TYPE_ACTIVITY){
            if(ActivityClassVisitor.TRACEMETHOD.contains(name)){
                context.getLog().d(TAG, "exit activity method: " + context.getClassName() + "#" + name);
                super.invokeStatic(
                        Type.getObjectType("com/obverix/monitor/Tracer"),
                        new Method(
                                "endTracing",
                                "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;[Ljava/lang/Object;[Ljava/lang/Object;)V"
                        )
                );
            }
        }else if(traceType == TRACE_TYPE_UI){

        }
        context.markModified();
    }

    /**
     * Builds an Object[] of fields.size() slots and fills slot i with field i read from this
     * (local 0), so it needs an instance method.
     */
    private void loadField(List<Field> fields){
        Type OBJECT_TYPE = Type.getObjectType("java/lang/Object");
        Iterator<Field> iterator = fields.iterator();
        int count = 0;
        push(fields.size());
        newArray(OBJECT_TYPE);
        while (iterator.hasNext()) {
            Field field = iterator.next();
            // dup keeps the array reference beneath index and value, because arrayStore consumes
            // one copy.
            dup();
            push(count++);
            visitVarInsn(Opcodes.ALOAD, 0);
            visitFieldInsn(Opcodes.GETFIELD, field.getOwner(), field.getName(), field.getType());
            box(Type.getObjectType(field.getType()));
            arrayStore(OBJECT_TYPE);
        }
    }

    /**
     * Pushes an Object[] of the locals from firstLocal on: the first loop sizes the array by
     * counting slots with a recorded type, minus one when removeInjection, and the second stores
     * each matching local boxed, skipping the first when removeInjection.
     */
    private void loadVarArray(boolean removeInjection, int localVarCount) {
        Type OBJECT_TYPE = Type.getObjectType("java/lang/Object");
        // Zero locals gives an empty array rather than null.
        if (localVarCount == 0) {
            push(0);
            newArray(OBJECT_TYPE);
            return;
        }

        int arrLen = 0;
        for (int i = 0; i < localVarCount; ++i) {
            int index = firstLocal + i;
            Type t = getLocalType(index);
            if (t != null) {
                ++arrLen;
            }
        }
        if (removeInjection) {
            --arrLen;
        }
        push(arrLen);
        newArray(OBJECT_TYPE);

        int arrIndex = 0;
        boolean isfirst = true;
        for (int i = 0; i < localVarCount; ++i) {
            int index = firstLocal + i;
            Type t = getLocalType(index);
            if (t == null || t != OBJECT_TYPE) {
                continue;
            }

            if (removeInjection && isfirst) {
                isfirst = false;
                continue;
            }
            dup();
            push(arrIndex++);
            loadLocal(index, t);
            box(t);
            arrayStore(OBJECT_TYPE);
        }
    }
}
