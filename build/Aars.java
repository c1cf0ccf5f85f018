// Build step, run by Maven in generate-sources (java source mode, jetifier on the class path).
// Maven puts no AAR on a class path, so this unpacks each AAR that maven-dependency-plugin copied
// into target/aar/{main,test}: its classes.jar and libs/*.jar go into target/classes (test-only
// AARs into target/test-classes), its res/ is handed to Debian's aapt, which writes R for the app
// and each library and the resource APK that Robolectric loads.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * All work runs in main, once per build: both scopes are unpacked first, then a single aapt run
 * gets every collected res folder and package, so the R classes exist before Maven compiles the
 * sources.
 */
public class Aars {
    // These still use android.support.*: rewritten to AndroidX before use.
    static final String[] SUPPORT_AARS = {"picasso-", "core-0.9", "library-1.4"};

    /**
     * args[0] is the project base folder; every path here hangs off it or off its target folder.
     */
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]), target = base.resolve("target"), work = target.resolve("aar/unpacked");
        List<String> resDirs = new ArrayList<>();
        // Both are TreeSets, so a package or AAR name seen twice is kept once, and
        // --extra-packages comes out in the same sorted order on every run.
        Set<String> packages = new TreeSet<>();
        Set<String> mainAars = new TreeSet<>();
        for (String scope : new String[]{"main", "test"}) {
            File[] aars = target.resolve("aar").resolve(scope).toFile().listFiles();
            // listFiles gives null when the scope folder does not exist, so a project without test
            // AARs just skips that scope.
            if (aars == null) continue;
            for (File aar : aars) {
                // main is walked before test, so mainAars is complete by now; an AAR copied into
                // both scopes is unpacked once, into target/classes.
                if (scope.equals("test") && mainAars.contains(aar.getName())) continue;
                if (scope.equals("main")) mainAars.add(aar.getName());
                File input = aar;
                // A prefix match on the file name, so picasso-x.aar matches; the jetified copy
                // keeps the original name under aar/unpacked/jetified, and the unpack folder below
                // is still named after the original file.
                for (String s : SUPPORT_AARS)
                    if (aar.getName().startsWith(s)) input = jetify(aar, work.resolve("jetified").resolve(aar.getName()).toFile());
                Path dir = work.resolve(aar.getName());
                unzip(input, dir);
                Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
                List<Path> jars = new ArrayList<>();
                if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
                if (Files.isDirectory(dir.resolve("libs")))
                    try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
                // Jars are spread straight into the output folder in list order, and unzip
                // replaces existing files, so a class found in two jars ends up as the later copy.
                for (Path jar : jars) unzip(jar.toFile(), classes);
                Path res = dir.resolve("res");
                if (Files.isDirectory(res)) {
                    fixIds(res);
                    resDirs.add(res.toString());
                    // A res folder implies a manifest here: Files.readString throws
                    // NoSuchFileException if it is absent, which fails the build step.
                    String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                    // Only the first package attribute counts; with none, the res folder still
                    // reaches aapt but adds no package to --extra-packages.
                    if (m.find()) packages.add(m.group(1));
                }
            }
        }
        Path gen = target.resolve("generated-sources/aapt");
        Files.createDirectories(gen);
        // -m puts R.java under package folders inside -J, -F writes the resource APK, and
        // --auto-add-overlay lets a later -S folder add resources the earlier ones lack; aapt
        // gives the leftmost -S precedence, so the app's own res wins over any library's.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "-A", base.resolve("src/main/assets").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        // inheritIO sends aapt's messages to the Maven log; a non-zero exit becomes an exception,
        // which stops the build.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    static File jetify(File from, File to) {
        // Creates aar/unpacked/jetified before the processor writes the rewritten AAR into it.
        to.getParentFile().mkdirs();
        Processor processor = Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, true, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS());
        // One mapping, from to to; the caller then unpacks the returned file instead of the
        // original AAR.
        processor.transform2(Collections.singleton(new FileMapping(from, to)), true, false);
        return to;
    }

    static void unzip(File zip, Path into) throws Exception {
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(z.entries())) {
                // Entries whose normalized path falls outside into are skipped: an entry named
                // ../x.txt resolves to the parent of into and fails startsWith.
                Path out = into.resolve(e.getName()).normalize();
                if (!out.startsWith(into)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                // Zips need not carry directory entries, so each file's parent folder is created
                // before copying.
                Files.createDirectories(out.getParent());
                try (InputStream in = z.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
            }
        }
    }

    // aapt 1 does not know <id name="x"/> in values; <item type="id" name="x"/> means the same.
    static void fixIds(Path res) throws Exception {
        try (Stream<Path> s = Files.walk(res)) {
            // Picks .xml files whose folder name starts with values, so values-fa or values-v21
            // count too, while layouts are left alone.
            for (Path f : (Iterable<Path>) s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml"))::iterator) {
                String x = Files.readString(f, StandardCharsets.UTF_8);
                // replaceAll takes a regex, but this one has no special characters, so it acts
                // literally: <id name="a"/> becomes <item type="id" name="a"/>; any other spacing
                // is not matched.
                String y = x.replaceAll("<id name=", "<item type=\"id\" name=");
                if (!x.equals(y)) Files.writeString(f, y, StandardCharsets.UTF_8);
            }
        }
    }
}
