/*
 * Prepares Android libraries for a plain Java build. In main mode every AAR in target/aars/main is
 * unpacked in sorted order: its jars go into target/classes, and its res, R.txt and manifest go
 * under target/aar-res. The res folders are patched and added to one aapt command along with the
 * project's own res, and the R sources aapt writes to target/generated-r are then compiled into
 * target/classes next to the unpacked classes. In test mode only AARs not also in aars/main are
 * unpacked, and only their classes.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * Build helper run by Maven (single-file source mode): `java tools/AndroidBuild.java main|test`.
 * main: unpacks the classes of every main AAR into target/classes, keeps their res aside, runs
 * Debian's aapt to make target/resources.ap_ and the library R classes, and compiles those.
 * test: unpacks the classes of the test-only AARs into target/test-classes.
 */
public class AndroidBuild {
    static final Path TARGET = Path.of("target");
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // Any first argument other than main runs the test branch; no argument at all fails on
        // args[0].
        if (args[0].equals("main")) {
            buildMain();
        } else {
            Path mainAars = TARGET.resolve("aars/main");
            for (Path aar : list(TARGET.resolve("aars/test"))) {
                // AARs are matched by file name, so a library already on the main class path is
                // not unpacked twice.
                if (!Files.exists(mainAars.resolve(aar.getFileName()))) {
                    unpack(aar, TARGET.resolve("test-classes"), null);
                }
            }
        }
    }

    static void buildMain() throws Exception {
        Path classes = TARGET.resolve("classes");
        Path resRoot = TARGET.resolve("aar-res");
        TreeSet<String> packages = new TreeSet<>();
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "--non-constant-id", "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK,
            "-J", "target/generated-r", "-F", "target/resources.ap_", "-S", "src/main/res"));
        for (Path aar : list(TARGET.resolve("aars/main"))) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path aside = resRoot.resolve(name);
            unpack(aar, classes, aside);
            Path manifest = aside.resolve("AndroidManifest.xml");
            Path rTxt = aside.resolve("R.txt");
            // Only libraries with a non-empty R.txt get their manifest package added to
            // --extra-packages, which makes aapt write an R class in that package as well.
            if (Files.exists(manifest) && Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find()) packages.add(m.group(1));
            }
            if (Files.isDirectory(aside.resolve("res"))) {
                fixValues(aside.resolve("res"));
                cmd.add("-S");
                cmd.add(aside.resolve("res").toString());
            }
        }
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        Path gen = TARGET.resolve("generated-r");
        // Emptying the output first keeps R sources from an earlier run out of the javac call
        // below.
        deleteTree(gen);
        Files.createDirectories(gen);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The project keeps its own R.java with pinned ids; aapt's copy of it is dropped.
        Files.delete(gen.resolve("com/elletra/energy/R.java"));
        List<String> javac = new ArrayList<>(List.of("-d", classes.toString(), "-nowarn"));
        try (Stream<Path> s = Files.walk(gen)) {
            s.filter(f -> f.toString().endsWith(".java")).forEach(f -> javac.add(f.toString()));
        }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac of R classes failed");
        }
    }

    /** aapt v1 rejects `<id name=".."/>` and the API 31 attribute android:lStar found in AndroidX res. */
    static void fixValues(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            // Only files directly inside a folder whose name starts with values are rewritten,
            // such as values or values-v21.
            for (Path f : s.filter(f -> f.getParent().getFileName().toString().startsWith("values")
                    && f.toString().endsWith(".xml")).toList()) {
                String xml = Files.readString(f);
                // For example <id name="a"/> becomes <item type="id" name="a"/>, and an empty
                // declaration of the lStar attr is removed.
                String fixed = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
                if (!fixed.equals(xml)) Files.writeString(f, fixed);
            }
        }
    }

    /** Extracts classes.jar and libs/*.jar into `classes`; res/, R.txt and the manifest into `aside`. */
    static void unpack(Path aar, Path classes, Path aside) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    // The nested jar is read straight from the current entry. unjar never closes
                    // its stream, since closing it would close the outer AAR stream too.
                    unjar(zip, classes);
                } else if (aside != null && (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml"))) {
                    Path out = aside.resolve(n);
                    Files.createDirectories(out.getParent());
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void unjar(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.contains("module-info") || n.startsWith("META-INF/versions/")) continue;
            Path out = classes.resolve(n);
            Files.createDirectories(out.getParent());
            // Files.write truncates an existing file, so when two jars hold the same path, the one
            // unpacked last wins, by sorted AAR name and then entry order.
            Files.write(out, jar.readAllBytes());
        }
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(f -> f.toString().endsWith(".aar")).sorted().toList();
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts every child path ahead of its parent, so each directory is
            // already empty when it is deleted.
            for (Path f : s.sorted((a, b) -> b.compareTo(a)).toList()) Files.delete(f);
        }
    }
}
