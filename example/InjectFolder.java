import com.obverix.muapm.agent.InjectManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;

/**
 * Does a build tool's part: hands every .class file under the input folder to
 * InjectManager.processInject and writes the returned bytes to the same path under the output
 * folder. Usage: InjectFolder <input folder> <output folder>
 */
public class InjectFolder {

    public static void main(String[] args) throws IOException {
        Path input = Paths.get(args[0]);
        Path output = Paths.get(args[1]);
        List<Path> classFiles;
        try(Stream<Path> paths = Files.walk(input)){
            classFiles = paths.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for(Path classFile : classFiles){
            byte[] classBytes = Files.readAllBytes(classFile);
            ClassReader reader = new ClassReader(classBytes);
            byte[] newBytes = InjectManager.processInject(reader.getClassName(), reader.getSuperName(), classBytes);
            Path target = output.resolve(input.relativize(classFile).toString());
            Files.createDirectories(target.getParent());
            Files.write(target, newBytes);
        }
    }
}
