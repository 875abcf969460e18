/*
 * Rewrites call instructions inside one method using targets stored in the shared
 * TransformContext. If a wrap target is set, each call is kept and its result passed through a
 * static wrapper; otherwise, if a replace target is set, the call is redirected to that static
 * method, with special handling for constructors, super calls and instance checks. NEW and DUP are
 * tracked so a redirected constructor can drop the uninitialized object references. Each rewrite
 * marks the context as modified.
 */
package com.obverix.muapm.agent.visitor;

import com.obverix.muapm.agent.TransformContext;
import com.obverix.muapm.agent.data.ClassMethod;

import java.text.MessageFormat;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;

public class WrapMethodVisitor extends GeneratorAdapter implements Opcodes {

    public static final String TAG = "WrapMethodVisitor";

    private TransformContext context;
    private String name;
    private String desc;
    /**
     * Set by NEW and cleared only by the next NEW; dupInstructionFound is reset on each NEW and
     * set by any later DUP.
     */
    private boolean newInstructionFound = false;
    private boolean dupInstructionFound = false;

    public WrapMethodVisitor(MethodVisitor methodVisitor, int access, String name, String desc, TransformContext context) {
        super(Opcodes.ASM5, methodVisitor, access, name, desc);
        this.context = context;
        this.name = name;
        this.desc = desc;
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
        // Older ASM entry point; isInterface is inferred from the opcode so every call goes
        // through the five-argument overload.
        visitMethodInsn(opcode, owner, name, desc, Opcodes.INVOKEINTERFACE == opcode);
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {
        // Order matters: a wrap target wins over a replace target, and the original call is
        // emitted unchanged only when neither applies.
        if(opcode == Opcodes.INVOKEDYNAMIC){  // 如果遇到invokedynamic指令，那么不做任何处理
            super.visitMethodInsn(opcode, owner, name, desc, isInterface);
        }else if(tryWrapReturnValue(opcode, owner, name, desc)){  // 处理返回值

        }else if(tryReplaceCallSite(opcode, owner, name, desc)){  // 处理方法调用

        }else{
            super.visitMethodInsn(opcode, owner, name, desc, isInterface);
        }
    }

    @Override
    public void visitTypeInsn(int opcode, String type) {
        if(opcode == Opcodes.NEW){
            newInstructionFound = true;
            dupInstructionFound = false;
        }
        super.visitTypeInsn(opcode, type);
    }

    @Override
    public void visitInsn(int opcode) {
        if(opcode == Opcodes.DUP){
            dupInstructionFound = true;
        }
        super.visitInsn(opcode);
    }

    private boolean tryWrapReturnValue(int opcode, String owner, String name, String desc) {
        // Read from the context at each call rather than kept in a field, so it reflects whatever
        // the context holds while this method is visited.
        ClassMethod data = context.getWrapMappingData();
        if(null != data){
            // The original call runs first and leaves its result on the stack as the wrapper's
            // argument, so x.foo() becomes a static call taking foo's result.
            super.visitMethodInsn(
                    opcode,
                    owner,
                    name,
                    desc,
                    opcode == Opcodes.INVOKEINTERFACE
            );
            super.visitMethodInsn(
                    INVOKESTATIC,
                    data.getClassName(),
                    data.getMethodName(),
                    data.getMethodDesc(),
                    false
            );
            context.markModified();
            return true;
        }
        return false;
    }

    private boolean tryReplaceCallSite(int opcode, String owner, String name, String desc) {
        // Whether to rewrite depends only on this target being set; the visited call's owner, name
        // and descriptor are used only for the exemptions below.
        ClassMethod replaceMethod = context.getReplaceMappingData();
        if(null == replaceMethod) return false;

        // A super.m() call inside an override of m, i.e. INVOKESPECIAL to another owner with the
        // visited method's own name and descriptor, is left as is.
        final boolean isSuperCallInOverride =
                opcode == INVOKESPECIAL &&
                !owner.equals(context.getClassName()) &&
                this.name.equals(name) &&
                this.desc.equals(desc);

        if(isSuperCallInOverride){
            context.getLog().d(
                    TAG,
                    MessageFormat.format(
                            "[{0}] 忽略替换方法的类的父类中的Override方法： {1}：{2}",
                            context.getClassName().replaceAll("/", "."),
                            this.name,
                            this.desc
                    )
            );
            return false;
        }else if(opcode == INVOKESPECIAL && name.equals("<init>")){
            Method newMethod = new Method(name, desc);
            if(context.getSuperClassName() != null && context.getSuperClassName().equals(owner)){
                context.getLog().d(
                        TAG,
                        MessageFormat.format(
                                "[{0}] 忽略替换方法的拓展类：{1}",
                                context.getFriendlyClassName(),
                                context.getFriendlySuperClassName()
                        )
                );
                return false;
            }

            context.getLog().d(
                    TAG,
                    MessageFormat.format(
                            "[{0}] 替换构建方法 {1} - {2}",
                            context.getFriendlyClassName(),
                            name,
                            owner
                    )
            );

            // Arguments are moved into new locals from last to first, since the last is on top;
            // for new X(a, b) the stack [X, X, a, b] loses b, then a.
            int[] args = new int[newMethod.getArgumentTypes().length];
            for(int i = args.length-1; i>=0; i--){
                args[i] = newLocal(newMethod.getArgumentTypes()[i]);
                storeLocal(args[i]);
            }
            // Drops the uninitialized reference, and its DUP copy when NEW then DUP were seen,
            // leaving nothing before a and b are reloaded in order for the static call.
            visitInsn(Opcodes.POP);
            if(newInstructionFound && dupInstructionFound){
                visitInsn(Opcodes.POP);
            }

            for(int local:args){
                loadLocal(local);
            }

            super.visitMethodInsn(
                    Opcodes.INVOKESTATIC,
                    replaceMethod.getClassName(),
                    replaceMethod.getMethodName(),
                    replaceMethod.getMethodDesc(),
                    false
            );
        }else if(opcode == Opcodes.INVOKESTATIC){
            // A static call is redirected straight to the replacement with its arguments
            // untouched.
            context.getLog().d(
                    TAG,
                    MessageFormat.format(
                            "[{0}] 替换静态类 {1} 到 {2}",
                            context.getClassName().replaceAll("/", "."),
                            name,
                            replaceMethod.getMethodName()
                    )
            );

            super.visitMethodInsn(
                    Opcodes.INVOKESTATIC,
                    replaceMethod.getClassName(),
                    replaceMethod.getMethodName(),
                    replaceMethod.getMethodDesc(),
                    false);
        }else{
            Method newMethod = new Method(
                    replaceMethod.getMethodName(),
                    replaceMethod.getMethodDesc()
            );

            context.getLog().d(
                    TAG,
                    MessageFormat.format(
                            "[{0}] 替换类 {1} 到 {2} (有实例检测)",
                            context.getClassName().replaceAll("/", "."),
                            name,
                            replaceMethod.toString()
                    )
            );

            // Instance calls save their arguments the same way, leaving the receiver on top for
            // the type test.
            Method originalMethod = new Method(name, desc);
            int[] locals = new int[originalMethod.getArgumentTypes().length];
            for(int i = locals.length-1; i>=0; i--){
                locals[i] = newLocal(originalMethod.getArgumentTypes()[i]);
                storeLocal(locals[i]);
            }

            // 判断类
            dup();
            // The receiver is tested against the replacement's first parameter type; if it is not
            // an instance, the original call runs with the saved arguments.
            instanceOf(newMethod.getArgumentTypes()[0]);
            Label startLabel = new Label();
            visitJumpInsn(Opcodes.IFNE, startLabel);

            for(int localIndex: locals){
                loadLocal(localIndex);
            }
            super.visitMethodInsn(opcode, owner, name, desc, opcode == INVOKEINTERFACE);
            Label endLabel = new Label();
            visitJumpInsn(Opcodes.GOTO, endLabel);
            visitLabel(startLabel);

            // Otherwise the receiver is cast and passed as the replacement's first argument,
            // followed by the saved arguments; both branches meet at endLabel with the call's
            // result on the stack.
            checkCast(newMethod.getArgumentTypes()[0]);
            for(int localIndex: locals){
                loadLocal(localIndex);
            }
            // Goes through this class's own visitMethodInsn rather than super, so with no wrap
            // target it lands in the INVOKESTATIC branch above, which logs and emits the same
            // static call.
            visitMethodInsn(
                    Opcodes.INVOKESTATIC,
                    replaceMethod.getClassName(),
                    replaceMethod.getMethodName(),
                    replaceMethod.getMethodDesc(),
                    false
            );

            visitLabel(endLabel);
        }
        // Reached only on paths that rewrote the call; the exemptions above return false before
        // it, so the caller emits the call unchanged.
        context.markModified();
        return true;
    }
}
