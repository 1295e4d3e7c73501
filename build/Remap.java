// Build step: rewrites PagerSlidingTabStrip's support-library ViewPager references to androidx.
import java.io.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * The prefix is 24 characters long, so substring(24) keeps the rest of the name:
 * android/support/v4/view/ViewPager becomes androidx/viewpager/widget/ViewPager. Every other name
 * passes through unchanged.
 */
public class Remap {
    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                return name.startsWith("android/support/v4/view/")
                        ? "androidx/viewpager/widget/" + name.substring(24) : name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (entry.getName().endsWith(".class")) {
                    // Flags 0 recompute neither frames nor maximum stack sizes. Renaming leaves
                    // the shape of the bytecode as it was, so the values that were read are kept.
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(data).accept(new ClassRemapper(writer, remapper), 0);
                    data = writer.toByteArray();
                }
                // The new entry copies only the name, so times and other entry metadata are
                // dropped. Non-class entries are written byte for byte.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
            }
        }
    }
}
