/*
 * Finds methods to rewrite by looking up the transformed class's own internal name plus each
 * method's name and descriptor in two mapping tables. On a hit it stores the replacement target in
 * the shared TransformContext and wraps the method in a WrapMethodVisitor, which reads that target
 * while rewriting the call instructions inside the method body. Misses pass through unchanged.
 */
package com.obverix.muapm.agent.visitor;

import com.obverix.muapm.agent.TransformContext;
import com.obverix.muapm.agent.data.ClassMethod;

import java.util.HashMap;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class HttpClassVisitor extends ClassVisitor {

    /**
     * Keys and values are ClassMethod triples of internal class name, method name and descriptor;
     * lookup relies on ClassMethod's equals and hashCode.
     */
    HashMap<ClassMethod, ClassMethod> replaceMethodMapping = new HashMap<>();
    /**
     * The constructor adds no entries to this table.
     */
    HashMap<ClassMethod, ClassMethod> wrappingMethodMapping = new HashMap<>();

    private TransformContext context;

    public HttpClassVisitor(ClassVisitor classVisitor, TransformContext context) {
        super(Opcodes.ASM5, classVisitor);
        this.context = context;

        // 保存对应映射关系
        replaceMethodMapping.put(
                new ClassMethod(
                        "com/squareup/okhttp/OkHttpClient",
                        "newCall",
                        "(Lcom/squareup/okhttp/Request;)Lcom/squareup/okhttp/Call;"
                ),
                new ClassMethod(
                        "com/mucfc/monitor/okHttp2/OkHttp2Instrumentation",
                        "newCall",
                        "(Lcom/squareup/okhttp/OkHttpClient;Lcom/squareup/okhttp/Request;)Lcom/squareup/okhttp/Call;"
                )
        );
        // Unlike the first entry, whose static target takes the client as an extra leading
        // parameter, this target keeps the original descriptor.
        replaceMethodMapping.put(
                new ClassMethod(
                        "com/squareup/okhttp/OkUrlFactory",
                        "open",
                        "(Ljava/net/URL;)Ljava/net/HttpURLConnection;"
                ),
                new ClassMethod(
                        "com/mucfc/monitor/okHttp2/OkHttp2Instrumentation",
                        "open",
                        "(Ljava/net/URL;)Ljava/net/HttpURLConnection;"
                )
        );
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // Keyed by the class being visited, not by call sites, so a method matches only when this
        // class is itself the mapped owner.
        ClassMethod orignalMethod = new ClassMethod(
                context.getClassName(),
                name,
                desc
        );

        if(null != replaceMethodMapping.get(orignalMethod) ||
                null != wrappingMethodMapping.get(orignalMethod)){
            context.getLog().d("HttpClassVisitor", context.getClassName() + "#" + name);
            // Set on every hit, storing null when the hit came only from the wrapping table, so a
            // target from an earlier method does not carry over.
            context.setReplaceMappingData(replaceMethodMapping.get(orignalMethod));
            return new WrapMethodVisitor(
                    super.visitMethod(access, name, desc, signature, exceptions),
                    access,
                    name,
                    desc,
                    context
            );
        }else {
            return super.visitMethod(access, name, desc, signature, exceptions);
        }
    }
}
