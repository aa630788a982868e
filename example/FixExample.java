import java.net.URL;

import org.aspectj.weaver.tools.WeavingAdaptor;
import org.aspectj.weaver.tools.WeavingAdaptorUtil;

/**
 * Fixes a real WeavingAdaptor whose handler prints each class name it is given, hands it
 * each name on the command line, and prints whether its world runs in minimal memory mode.
 */
public class FixExample extends WeavingAdaptor {

    FixExample() {
        super((name, bytes) -> System.out.println(name), new URL[0], new URL[0]);
    }

    public static void main(String[] args) {
        FixExample adaptor = new FixExample();
        // After this, each name reaches the printing handler at most once, and the world runs in
        // minimal memory mode.
        WeavingAdaptorUtil.fix(adaptor);
        for (String name : args) {
            adaptor.generatedClassHandler.acceptClass(name, new byte[0]);
        }
        // Prints true once fixed.
        System.out.println(adaptor.bcelWorld.isRunMinimalMemory());
    }
}
