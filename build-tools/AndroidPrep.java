// Build step run by Maven (exec-maven-plugin, generate-sources phase) as a
// single-file Java program:  java build-tools/AndroidPrep.java key=value ...
//
// It turns the AAR dependencies Maven resolved into something javac, aapt and
// Robolectric can use:
//   1. unzips every AAR into target/aars/<name>/
//   2. copies each AAR's classes.jar (+ libs/*.jar) contents into
//      target/classes (compile/runtime AARs) or target/test-classes (test-only AARs)
//   3. takes the app manifest as it is
//   4. runs aapt (aapt1) over src/main/res + every AAR's res/ with
//      --auto-add-overlay and --extra-packages -> R.java files + resources.ap_
//   5. writes com/android/tools/test_config.properties for Robolectric.
//
// Keys: basedir, mainAars (file written by dependency:build-classpath, scope runtime),
//       allAars (same, scope test), aapt, frameworkRes, nonConstantId (true|false)
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import org.w3c.dom.Document;

public class AndroidPrep {
  record Aar(Path file, Path dir, String pkg, boolean testOnly) {}

  public static void main(String[] args) throws Exception {
    Map<String, String> o = new HashMap<>();
    for (String a : args) {
      int i = a.indexOf('=');
      o.put(a.substring(0, i), a.substring(i + 1));
    }
    Path base = Paths.get(o.get("basedir")).toAbsolutePath();
    Path target = base.resolve("target");
    Path classes = target.resolve("classes");
    Path testClasses = target.resolve("test-classes");
    Path aarRoot = target.resolve("aars");
    Path out = target.resolve("android");
    Path gen = target.resolve("generated-sources/android-r");
    Path appManifest = base.resolve("src/main/AndroidManifest.xml");
    Path appRes = base.resolve("src/main/res");
    Path appAssets = base.resolve("src/main/assets");
    String aapt = o.getOrDefault("aapt", "aapt");
    String frameworkRes =
        o.getOrDefault("frameworkRes", "/usr/share/android-framework-res/framework-res.apk");
    boolean nonConstantId = Boolean.parseBoolean(o.getOrDefault("nonConstantId", "false"));

    List<Path> mainFiles = readClasspathFile(base.resolve(o.get("mainAars")));
    List<Path> allFiles = readClasspathFile(base.resolve(o.get("allAars")));
    Set<Path> mainSet = new HashSet<>(mainFiles);

    // 1 + 2: unzip AARs, copy their classes -------------------------------------------
    List<Aar> aars = new ArrayList<>();
    Set<String> usedNames = new HashSet<>();
    List<Path> ordered = new ArrayList<>(mainFiles); // keep Maven's resolution order
    for (Path p : allFiles) if (!mainSet.contains(p)) ordered.add(p);
    for (Path f : ordered) {
      String name = f.getFileName().toString().replaceAll("\\.aar$", "");
      if (!usedNames.add(name)) name = name + "-" + Integer.toHexString(f.toString().hashCode());
      Path dir = aarRoot.resolve(name);
      unzipIfStale(f, dir);
      boolean testOnly = !mainSet.contains(f);
      Path dest = testOnly ? testClasses : classes;
      Path cj = dir.resolve("classes.jar");
      if (Files.exists(cj)) unzipClasses(cj, dest);
      Path libs = dir.resolve("libs");
      if (Files.isDirectory(libs)) {
        try (Stream<Path> s = Files.list(libs)) {
          for (Path j : s.filter(x -> x.toString().endsWith(".jar")).sorted().toList())
            unzipClasses(j, dest);
        }
      }
      String pkg = readPackage(dir.resolve("AndroidManifest.xml"));
      aars.add(new Aar(f, dir, pkg, testOnly));
    }

    // 3: the app's own manifest (no job needs a library's manifest entries) ------------
    Files.createDirectories(out);
    Path merged = appManifest;
    String appPkg = readPackage(appManifest);

    // 4: aapt -----------------------------------------------------------------------
    deleteTree(gen);
    Files.createDirectories(gen);
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay"));
    if (nonConstantId) cmd.add("--non-constant-id");
    cmd.addAll(List.of("-M", merged.toString(), "-I", frameworkRes));
    if (Files.isDirectory(appRes)) cmd.addAll(List.of("-S", appRes.toString()));
    LinkedHashSet<String> extra = new LinkedHashSet<>();
    for (Aar a : aars) {
      if (a.testOnly()) continue; // test-only AARs (androidx.test:monitor...) only give classes
      Path res = a.dir().resolve("res");
      if (Files.isDirectory(res) && !isEmptyDir(res)) cmd.addAll(List.of("-S", res.toString()));
      Path rtxt = a.dir().resolve("R.txt");
      if (a.pkg() != null && !a.pkg().equals(appPkg) && Files.exists(rtxt) && Files.size(rtxt) > 0)
        extra.add(a.pkg());
    }
    if (!extra.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", extra)));
    // assets: aapt1 takes one -A, so merge app + AAR assets into one folder (app wins)
    Path assets = out.resolve("assets");
    deleteTree(assets);
    boolean haveAssets = false;
    for (Aar a : aars) {
      if (!a.testOnly() && Files.isDirectory(a.dir().resolve("assets")))
        haveAssets |= copyTree(a.dir().resolve("assets"), assets);
    }
    if (Files.isDirectory(appAssets)) haveAssets |= copyTree(appAssets, assets);
    if (haveAssets) cmd.addAll(List.of("-A", assets.toString()));
    Path apk = out.resolve("resources.ap_");
    cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString()));
    StringBuilder shown = new StringBuilder();
    for (String c : cmd) shown.append(c.startsWith("-") ? " \\\n  " : " ").append(c);
    Files.writeString(out.resolve("aapt-command.txt"), shown.toString().trim() + "\n");
    Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String log = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = pr.waitFor();
    Files.writeString(out.resolve("aapt.log"), log);
    if (rc != 0) {
      System.err.println(log);
      System.err.println("aapt failed (exit " + rc + "); command in " + out.resolve("aapt-command.txt"));
      System.exit(1);
    }

    // 5: Robolectric build-system properties ----------------------------------------
    Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg,
        "android_merged_manifest=" + merged + "\n"
            + "android_resource_apk=" + apk + "\n"
            + "android_custom_package=" + appPkg + "\n");
    System.out.println("[AndroidPrep] " + aars.size() + " AARs, R for " + appPkg + " + "
        + extra.size() + " library packages, " + apk);
  }

  static List<Path> readClasspathFile(Path f) throws IOException {
    if (!Files.exists(f)) return List.of();
    String s = Files.readString(f).trim();
    if (s.isEmpty()) return List.of();
    return Arrays.stream(s.split(File.pathSeparator)).map(Paths::get).toList();
  }

  static void unzipIfStale(Path aar, Path dir) throws IOException {
    Path stamp = dir.resolve(".unzipped");
    if (Files.exists(stamp)
        && Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) >= 0) return;
    deleteTree(dir);
    Files.createDirectories(dir);
    try (ZipInputStream z = new ZipInputStream(Files.newInputStream(aar))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        Path p = dir.resolve(e.getName()).normalize();
        if (!p.startsWith(dir)) throw new IOException("bad zip entry " + e.getName());
        if (e.isDirectory()) Files.createDirectories(p);
        else {
          Files.createDirectories(p.getParent());
          Files.copy(z, p, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    sanitizeRes(dir.resolve("res"));
    Files.writeString(stamp, "");
  }

  // Rewrites what newer AGP puts into AAR values files but aapt1 cannot read.
  static void sanitizeRes(Path res) throws IOException {
    if (!Files.isDirectory(res)) return;
    List<Path> files;
    try (Stream<Path> s = Files.walk(res)) {
      files = s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
              && p.toString().endsWith(".xml")).toList();
    }
    for (Path f : files) {
      String x = Files.readString(f);
      // <id name="a"/>  ->  <item type="id" name="a"/>
      String y = x.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
      if (!y.equals(x)) Files.writeString(f, y);
    }
  }

  static void unzipClasses(Path jar, Path dest) throws IOException {
    try (ZipInputStream z = new ZipInputStream(Files.newInputStream(jar))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        String n = e.getName();
        if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class"))
          continue;
        Path p = dest.resolve(n).normalize();
        if (!p.startsWith(dest)) throw new IOException("bad zip entry " + n);
        Files.createDirectories(p.getParent());
        Files.copy(z, p, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static boolean copyTree(Path from, Path to) throws IOException {
    boolean[] any = {false};
    try (Stream<Path> s = Files.walk(from)) {
      for (Path p : s.toList()) {
        Path q = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(q);
        else {
          Files.createDirectories(q.getParent());
          Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
          any[0] = true;
        }
      }
    }
    return any[0];
  }

  static boolean isEmptyDir(Path d) throws IOException {
    try (Stream<Path> s = Files.walk(d)) {
      return s.noneMatch(Files::isRegularFile);
    }
  }

  static void deleteTree(Path d) throws IOException {
    if (!Files.exists(d)) return;
    try (Stream<Path> s = Files.walk(d)) {
      for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
    }
  }

  static Document parse(Path f) throws Exception {
    DocumentBuilderFactory f2 = DocumentBuilderFactory.newInstance();
    f2.setNamespaceAware(true);
    return f2.newDocumentBuilder().parse(f.toFile());
  }

  static String readPackage(Path manifest) throws Exception {
    if (!Files.exists(manifest)) return null;
    String p = parse(manifest).getDocumentElement().getAttribute("package");
    return p.isEmpty() ? null : p;
  }
}
