/*
 * Rewrites the old support-library class names inside every class of a jar to their AndroidX and
 * Material names, and writes each rewritten class under the output folder at its path in the jar.
 * main builds one Remapper, then streams each .class entry through ClassReader, ClassRemapper and
 * ClassWriter. Entries that are not classes are skipped and are not copied. args[0] is the jar and
 * args[1] the output folder.
 */
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Build step: SmartRefreshLayout (io.github.scwang90 refresh-*) on Central is compiled against the old support library.
 * Rewrites its class references to the AndroidX names and writes the classes into a folder.
 * Usage: java -cp asm.jar:asm-commons.jar build/Jetify.java classes.jar outputDir
 */
public class Jetify {
    /**
     * These prefixes do not overlap, so the order in which Map.of iterates them cannot change a
     * result.
     */
    private static final Map<String, String> PACKAGES = Map.of(
            "android/support/annotation/", "androidx/annotation/",
            "android/support/v4/content/", "androidx/core/content/",
            "android/support/v4/widget/", "androidx/core/widget/",
            "android/support/v7/widget/", "androidx/recyclerview/widget/");

    public static void main(String[] args) throws Exception {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                if (name.equals("android/support/v4/view/ViewPager")) return "androidx/viewpager/widget/ViewPager";
                // 30 is the length of "android/support/design/widget/". For example,
                // "android/support/design/widget/AppBarLayout$Behavior" becomes
                // "com/google/android/material/appbar/AppBarLayout$Behavior".
                if (name.startsWith("android/support/design/widget/AppBarLayout")) return "com/google/android/material/appbar/" + name.substring(30);
                if (name.startsWith("android/support/design/widget/")) return "androidx/coordinatorlayout/widget/" + name.substring(30);
                // 24 is the length of "android/support/v4/view/".
                if (name.startsWith("android/support/v4/view/")) return "androidx/core/view/" + name.substring(24);
                for (Map.Entry<String, String> e : PACKAGES.entrySet()) {
                    if (name.startsWith(e.getKey())) return e.getValue() + name.substring(e.getKey().length());
                }
                return name;
            }
        };
        try (ZipFile jar = new ZipFile(args[0])) {
            for (Enumeration<? extends ZipEntry> en = jar.entries(); en.hasMoreElements(); ) {
                ZipEntry entry = en.nextElement();
                if (!entry.getName().endsWith(".class")) continue;
                try (InputStream in = jar.getInputStream(entry)) {
                    // With flags 0, ASM recomputes neither the maximums nor the frames. The ones
                    // it reads are passed through, with their names remapped.
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(in).accept(new ClassRemapper(writer, remapper), 0);
                    // The output keeps the entry's folder path. Files.write replaces a file that
                    // is already there.
                    Path out = Path.of(args[1], entry.getName());
                    Files.createDirectories(out.getParent());
                    Files.write(out, writer.toByteArray());
                }
            }
        }
    }
}
