import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Build step run by Maven (antrun, phase generate-sources) with the JDK's single-file launcher:
 *   java tools/AndroidPrepare.java <basedir> <buildDir> <framework-res.apk> [hand-written R.java files, comma separated]
 *
 * 1. Every AAR copied by maven-dependency-plugin to target/aars/{main,test}: classes.jar and libs/*.jar are
 *    unpacked into target/classes (main) or target/test-classes (test), so that kotlinc, javac and surefire see them.
 * 2. Each AAR's res/ is copied to target/android/res-libs/NAME after rewriting what Debian's aapt (aapt1, API 29
 *    framework) cannot read: <id> tags, <macro> (inlined), aapt:attr inline XML (extracted to files), duplicate
 *    attrs in a declare-styleable, and references to android: attributes/resources newer than the framework-res.
 * 3. aapt package: app res (src/main/res, left-most, wins) + library res as overlays -> target/android/resources.ap_,
 *    target/android/R.txt and R.java for the app package (target/generated-sources/r).
 * 4. For every AAR package with symbols (its R.txt), an R class with the FINAL ids of just those symbols.
 * Optional: hand-written R.java files with fixed ids (e.g. 0x7f060029). The ids of the names that src/main/res
 *    defines become a generated values/public.xml (aapt1 honours <public>), and aapt writes an R.java with those
 *    ids for each of their packages too (--extra-packages); the hand-written files are not compiled.
 * 5. A merged manifest (app + libraries' application children, main and test) for Robolectric, and
 *    target/test-classes/com/android/tools/test_config.properties pointing Robolectric at both.
 */
public class AndroidPrepare {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String AAPT_NS = "http://schemas.android.com/aapt";
    static final Pattern FW_REF = Pattern.compile("^[@?]\\+?(\\*?)android:(?:([a-z-]+)/)?([A-Za-z0-9_.]+)$");
    static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)$");

    static Path base, build, classesDir, testClassesDir, work, gen;
    static String frameworkRes;
    static int frameworkApi;
    static final Set<String> fw = new HashSet<>();          // "type/name" known to framework-res
    static final Map<String, String> macros = new HashMap<>();
    static final List<String> warnings = new ArrayList<>();
    static int removedAttrs, removedItems, inlined;
    static final List<String> log = new ArrayList<>();   // -> target/android/sanitize.log

    public static void main(String[] args) throws Exception {
        long t0 = System.currentTimeMillis();
        try {
            new ProcessBuilder("aapt", "version").redirectErrorStream(true).start().waitFor();
        } catch (IOException e) {
            throw new IllegalStateException("aapt not found on PATH: run tools/install-build-deps.sh "
                    + "(apt-get install aapt android-framework-res)", e);
        }
        base = Paths.get(args[0]).toAbsolutePath();
        build = Paths.get(args[1]).toAbsolutePath();
        frameworkRes = args[2];
        List<Path> fixedR = new ArrayList<>();
        if (args.length > 3) for (String f : args[3].split(",")) if (!f.isBlank()) fixedR.add(base.resolve(f.trim()));
        classesDir = build.resolve("classes");
        testClassesDir = build.resolve("test-classes");
        work = build.resolve("android");
        gen = build.resolve("generated-sources/r");

        List<Path> mainAars = list(build.resolve("aars/main"), ".aar");
        List<Path> testAars = list(build.resolve("aars/test"), ".aar");
        Path appManifest = base.resolve("src/main/AndroidManifest.xml");
        Path appRes = base.resolve("src/main/res");
        Path appAssets = base.resolve("src/main/assets");

        // Skip everything when inputs did not change since the last run (mvn test twice without clean).
        String fingerprint = fingerprint(mainAars, testAars, appManifest, appRes, appAssets, Paths.get(frameworkRes),
                Stream.concat(Stream.of(base.resolve("tools/AndroidPrepare.java")), fixedR.stream()).toArray(Path[]::new));
        Path stamp = work.resolve("prepare.stamp");
        if (Files.exists(stamp) && Files.readString(stamp).equals(fingerprint)
                && Files.exists(work.resolve("resources.ap_")) && Files.exists(classesDir.resolve("META-INF"))) {
            System.out.println("[android-prepare] up to date");
            return;
        }
        // classes unpacked by a previous run (other versions?) go first, so that no stale class survives
        Path extractedList = build.resolve("aar-extracted.txt");
        if (Files.exists(extractedList)) for (String f : Files.readAllLines(extractedList)) Files.deleteIfExists(Paths.get(f));
        deleteTree(work);
        deleteTree(gen);
        Files.createDirectories(work);
        Files.createDirectories(gen);
        Files.createDirectories(work.resolve("aapt-gen"));   // aapt -J makes package folders, not this one
        loadFramework();

        List<Lib> libs = new ArrayList<>();
        for (Path aar : mainAars) libs.add(extract(aar, classesDir, false));
        for (Path aar : testAars) libs.add(extract(aar, testClassesDir, true));

        // res: collect macros first (they may be used across libraries), then sanitize
        for (Lib lib : libs) if (lib.resZip != null) collectMacros(lib);
        List<ResFile> files = new ArrayList<>();
        for (Lib lib : libs) if (lib.resZip != null) { loadRes(lib, files); lib.resZip.close(); }
        Map<String, String> fixedIds = new TreeMap<>();          // "type/name" -> 0x7f......
        Set<String> fixedPackages = new TreeSet<>();
        for (Path r : fixedR) readFixedR(r, fixedIds, fixedPackages);
        if (!fixedIds.isEmpty()) {
            // R field names have '_' where resource names may have '.', e.g. style Widget.Fixed -> Widget_Fixed
            Set<String> appDefined = new HashSet<>();
            if (Files.isDirectory(appRes)) collectAppDefinitions(appRes, appDefined);
            Map<String, String> byJavaName = new HashMap<>();
            for (String d : appDefined) byJavaName.put(d.replace('.', '_'), d);
            Map<String, String> renamed = new TreeMap<>();
            for (Map.Entry<String, String> e : fixedIds.entrySet()) {
                String real = byJavaName.get(e.getKey());
                if (real != null) renamed.put(real, e.getValue());   // a name src/main/res lacks is not pinned
            }
            fixedIds.clear();
            fixedIds.putAll(renamed);
            // aapt1 takes <public> only from the base res dir: copy the app's res and add the generated public.xml
            Path appCopy = work.resolve("res-app");
            if (Files.isDirectory(appRes)) copyTree(appRes, appCopy);
            Path pub = appCopy.resolve("values/public.xml");
            if (Files.exists(pub)) throw new IllegalStateException("src/main/res/values/public.xml exists and fixed R files are given; use one of the two");
            Files.createDirectories(pub.getParent());
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- generated from " + fixedR + " -->\n<resources>\n");
            for (Map.Entry<String, String> e : fixedIds.entrySet()) {
                String[] tn = e.getKey().split("/", 2);
                sb.append("  <public type=\"").append(tn[0]).append("\" name=\"").append(tn[1]).append("\" id=\"").append(e.getValue()).append("\"/>\n");
                // aapt1 takes a public id only for an id a values file declares (a layout's @+id comes too late)
                if (tn[0].equals("id")) sb.append("  <item type=\"id\" name=\"").append(tn[1]).append("\"/>\n");
            }
            Files.writeString(pub, sb.append("</resources>\n"));
            appRes = appCopy;
        }
        Set<String> defined = new HashSet<>();
        if (Files.isDirectory(appRes)) collectAppDefinitions(appRes, defined);
        dropDanglingReferences(files, defined);
        List<Path> resDirs = new ArrayList<>();
        if (Files.isDirectory(appRes)) resDirs.add(appRes);
        Set<String> written = new LinkedHashSet<>();
        for (ResFile f : files) {
            Path out = work.resolve("res-libs").resolve(f.lib).resolve(f.dir).resolve(f.file);
            if (f.doc != null && f.dir.startsWith("values") && elements(f.doc.getDocumentElement()).isEmpty()) continue;
            Files.createDirectories(out.getParent());
            if (f.doc != null) write(f.doc, out); else Files.write(out, f.raw);
            written.add(f.lib);
        }
        for (String lib : written) resDirs.add(work.resolve("res-libs").resolve(lib));

        String appPackage = manifestPackage(Files.readString(appManifest));
        // merged manifests. Robolectric parses the BINARY manifest inside resources.ap_ (activities, application
        // class, providers), so aapt compiles the merged one (app + main + test libraries, e.g. ui-test-manifest's
        // ComponentActivity); the text copy is what test_config.properties names.
        // (aapt1 insists on the file name AndroidManifest.xml)
        Path merged = work.resolve("manifest-main/AndroidManifest.xml");
        mergeManifest(appManifest, libs.stream().filter(l -> !l.test).collect(Collectors.toList()), appPackage, merged);
        Path mergedTest = work.resolve("manifest-test/AndroidManifest.xml");
        mergeManifest(appManifest, libs, appPackage, mergedTest);

        // aapt
        Set<String> extraPackages = new TreeSet<>(fixedPackages);
        extraPackages.remove(appPackage);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", mergedTest.toString(), "-I", frameworkRes,
                "-J", work.resolve("aapt-gen").toString(), "--output-text-symbols", work.toString(),
                "-F", work.resolve("resources.ap_").toString()));
        if (!extraPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extraPackages)); }
        for (Path d : resDirs) { cmd.add("-S"); cmd.add(d.toString()); }
        if (Files.isDirectory(appAssets)) { cmd.add("-A"); cmd.add(appAssets.toString()); }
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        String filtered = out.lines().filter(l -> !l.isBlank() && !l.contains("warning: string") && !l.contains("has no default translation")
                && !l.contains("is not translated in") && !l.startsWith("        ")).collect(Collectors.joining("\n"));
        if (rc != 0) {
            System.err.println(filtered);
            throw new RuntimeException("aapt failed (rc=" + rc + "); command: " + String.join(" ", cmd));
        }
        if (!filtered.isBlank()) System.out.println("[android-prepare] aapt: " + filtered.lines().limit(20).collect(Collectors.joining("\n  ")));

        // aapt's R.java for the app package and each package of a hand-written R (--extra-packages)
        try (Stream<Path> st = Files.walk(work.resolve("aapt-gen"))) {
            for (Path r : st.filter(x -> x.getFileName().toString().equals("R.java")).collect(Collectors.toList())) {
                Path t = gen.resolve(work.resolve("aapt-gen").relativize(r));
                Files.createDirectories(t.getParent());
                Files.copy(r, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // library R classes with final ids
        Map<String, String> finalIds = readRTxt(work.resolve("R.txt"));
        for (Map.Entry<String, String> e : fixedIds.entrySet()) {   // sanity check: aapt gave what the R files say
            String fin = finalIds.get(e.getKey().replace('/', ' ').replace('.', '_'));
            if (fin == null || !fin.endsWith(" " + e.getValue())) throw new IllegalStateException("fixed id " + e + " came out as " + fin);
        }
        if (!fixedIds.isEmpty()) System.out.println("[android-prepare] " + fixedIds.size() + " fixed ids from hand-written R files match the resource table");
        Set<String> done = new HashSet<>(Set.of(appPackage));
        done.addAll(fixedPackages);
        int rClasses = 0;
        for (Lib lib : libs) {
            if (lib.rTxt == null || lib.rTxt.isBlank() || lib.pkg == null || !done.add(lib.pkg)) continue;
            writeLibraryR(lib, finalIds);
            rClasses++;
        }


        Path cfg = testClassesDir.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "# generated by tools/AndroidPrepare.java\n"
                + "android_merged_manifest=" + mergedTest + "\n"
                + "android_resource_apk=" + work.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + appPackage + "\n");

        Files.write(extractedList, extracted);
        Files.write(work.resolve("sanitize.log"), log);
        Files.writeString(stamp, fingerprint);
        for (String w : warnings) System.out.println("[android-prepare] WARNING " + w);
        if (!skippedDirs.isEmpty()) System.out.println("[android-prepare] left out (API > " + frameworkApi + "): " + skippedDirs);
        System.out.printf("[android-prepare] %d AARs (%d with res), %d library R classes; sanitized: %d attrs, %d items removed, %d inline xml; %d ms%n",
                libs.size(), resDirs.size() - (Files.isDirectory(appRes) ? 1 : 0), rClasses, removedAttrs, removedItems, inlined,
                System.currentTimeMillis() - t0);
    }

    // ---------------------------------------------------------------- AAR extraction
    static class Lib {
        String name, pkg, manifest, rTxt;
        boolean test;
        Path aar;
        ZipFile resZip;
    }

    static Lib extract(Path aar, Path classesOut, boolean test) throws IOException {
        Lib lib = new Lib();
        lib.aar = aar;
        lib.test = test;
        lib.name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        ZipFile z = new ZipFile(aar.toFile());
        for (ZipEntry e : Collections.list(z.entries())) {
            String n = e.getName();
            if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                try (InputStream in = z.getInputStream(e)) { unjar(in, classesOut, lib.name); }
            } else if (n.equals("AndroidManifest.xml")) {
                lib.manifest = new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                lib.pkg = manifestPackage(lib.manifest);
            } else if (n.equals("R.txt")) {
                lib.rTxt = new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
            } else if (n.startsWith("res/") && !e.isDirectory()) {
                lib.resZip = z;
            }
        }
        if (lib.resZip == null) z.close();
        return lib;
    }

    static final Map<String, String> metaInfOwner = new HashMap<>();
    static final List<String> extracted = new ArrayList<>();

    static void unjar(InputStream in, Path outDir, String owner) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        byte[] buf = new byte[1 << 16];
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
                    || n.startsWith("META-INF/versions/")) continue;
            Path target = outDir.resolve(n).normalize();
            if (!target.startsWith(outDir)) continue;
            Files.createDirectories(target.getParent());
            if (n.startsWith("META-INF/")) {
                String prev = metaInfOwner.put(n, owner);
                if (prev != null && n.startsWith("META-INF/services/")) {   // merge service files
                    Files.write(target, zin.readAllBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    extracted.add(target.toString());
                    continue;
                } else if (prev != null && !prev.equals(owner)) {
                    warnings.add(n + " is in both " + prev + " and " + owner + " (last one kept)");
                }
            }
            try (OutputStream o = Files.newOutputStream(target)) {
                for (int r; (r = zin.read(buf)) > 0; ) o.write(buf, 0, r);
            }
            extracted.add(target.toString());
        }
    }

    // ---------------------------------------------------------------- framework symbols
    static void loadFramework() throws Exception {
        Process p = new ProcessBuilder("aapt", "dump", "resources", frameworkRes).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        Pattern spec = Pattern.compile("^\\s+spec resource 0x01[0-9a-f]+ android:([a-z-]+)/([^:]+):");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String l; (l = r.readLine()) != null; ) {
                Matcher m = spec.matcher(l);
                if (m.find()) fw.add(m.group(1) + "/" + m.group(2));
            }
        }
        p.waitFor();
        Process b = new ProcessBuilder("aapt", "dump", "badging", frameworkRes).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String badging = new String(b.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        b.waitFor();
        Matcher m = Pattern.compile("sdkVersion:'(\\d+)'").matcher(badging);
        frameworkApi = m.find() ? Integer.parseInt(m.group(1)) : 29;
        if (fw.size() < 1000) throw new IllegalStateException("could not read " + frameworkRes);
    }

    /** true if a reference like "@android:color/x" or "?android:attr/x" names something framework-res lacks. */
    static boolean unknownFrameworkRef(String v) {
        if (v == null) return false;
        v = v.trim();
        Matcher m = FW_REF.matcher(v);
        if (!m.matches() || !m.group(1).isEmpty()) return false;   // not a ref, or a private @*android: ref
        String type = m.group(2) != null ? m.group(2) : "attr";
        if (type.equals("id")) return false;
        return !fw.contains(type + "/" + m.group(3));
    }

    static boolean unknownFrameworkAttr(String name) {   // name without "android:"
        return !fw.contains("attr/" + name);
    }

    // ---------------------------------------------------------------- resources
    static final DocumentBuilderFactory DBF = DocumentBuilderFactory.newInstance();
    static { DBF.setNamespaceAware(true); }

    static Document parse(byte[] xml) throws Exception {
        return DBF.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    static void collectMacros(Lib lib) throws Exception {
        for (ZipEntry e : Collections.list(lib.resZip.entries())) {
            if (!e.getName().startsWith("res/values") || !e.getName().endsWith(".xml")) continue;
            byte[] bytes = lib.resZip.getInputStream(e).readAllBytes();
            if (!new String(bytes, StandardCharsets.UTF_8).contains("<macro")) continue;
            Document d = parse(bytes);
            NodeList nl = d.getElementsByTagName("macro");
            for (int i = 0; i < nl.getLength(); i++) {
                Element m = (Element) nl.item(i);
                macros.put(m.getAttribute("name"), m.getTextContent().trim());
            }
        }
    }

    static String expandMacros(String v) {
        for (int i = 0; i < 10 && v != null && v.contains("@macro/"); i++) {
            Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(v);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                String r = macros.get(m.group(1));
                if (r == null) { warnings.add("unknown macro " + m.group()); r = m.group(); }
                m.appendReplacement(sb, Matcher.quoteReplacement(r));
            }
            m.appendTail(sb);
            v = sb.toString();
        }
        return v;
    }

    static class ResFile {
        String lib, dir, file;
        Document doc;   // XML resources (not raw/)
        byte[] raw;     // everything else
        ResFile(String lib, String dir, String file) { this.lib = lib; this.dir = dir; this.file = file; }
    }

    static int apiOf(String dir) {
        Matcher m = VERSION_QUALIFIER.matcher(dir);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** Reads lib's res/ into memory with the local aapt1 fixes applied. Directories for API levels above the
     *  framework-res (values-v31 ...) are left out: they mostly hold what API 29 lacks, and Robolectric then
     *  falls back to the unversioned resources. */
    static void loadRes(Lib lib, List<ResFile> files) throws Exception {
        for (ZipEntry e : Collections.list(lib.resZip.entries())) {
            String n = e.getName();
            if (e.isDirectory() || !n.startsWith("res/")) continue;
            String rel = n.substring(4);
            int slash = rel.indexOf('/');
            if (slash < 0) continue;
            String dir = rel.substring(0, slash), file = rel.substring(slash + 1);
            if (apiOf(dir) > frameworkApi) {
                if (skippedDirs.add(lib.name + "/" + dir)) log.add(lib.name + "/" + dir + ": left out (API > " + frameworkApi + ")");
                continue;
            }
            ResFile f = new ResFile(lib.name, dir, file);
            byte[] bytes = lib.resZip.getInputStream(e).readAllBytes();
            if (!n.endsWith(".xml") || dir.startsWith("raw")) {
                f.raw = bytes;
            } else {
                f.doc = parse(bytes);
                if (dir.startsWith("values")) sanitizeValues(f.doc);
                else sanitizeXml(f.doc.getDocumentElement(), lib.name, dir, file.replaceAll("\\.xml$", ""), new int[]{0}, files);
            }
            files.add(f);
        }
    }

    static final Set<String> skippedDirs = new TreeSet<>();
    static final Pattern LOCAL_REF = Pattern.compile("^\\s*([@?])(\\*)?(?:([A-Za-z0-9_.]+):)?(?:([a-z-]+)/)?([A-Za-z0-9_.$]+)\\s*$");
    static final Set<String> FILE_TYPES = Set.of("drawable", "layout", "anim", "animator", "color", "xml", "menu", "raw",
            "font", "mipmap", "interpolator", "transition", "navigation");

    static String typeOfValue(Element el) {
        String tag = el.getTagName();
        switch (tag) {
            case "item": return el.getAttribute("type");
            case "string-array": case "integer-array": case "array": return "array";
            case "declare-styleable": return "styleable";
            default: return tag;
        }
    }

    /** Resource names ("type/name") that the app's own res/ defines (libraries never point at them, the app may). */
    static void collectAppDefinitions(Path appRes, Set<String> defined) throws Exception {
        try (Stream<Path> s = Files.walk(appRes)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String dir = p.getParent().getFileName().toString(), name = p.getFileName().toString();
                if (dir.startsWith("values") && name.endsWith(".xml")) {
                    for (Element el : elements(parse(Files.readAllBytes(p)).getDocumentElement())) addDefinitions(el, defined);
                } else {
                    defined.add(dir.replaceAll("-.*", "") + "/" + name.replaceAll("\\..*$", ""));
                    if (name.endsWith(".xml")) {   // ids a layout (or other xml) declares with @+id/
                        Matcher m = Pattern.compile("@\\+id/([A-Za-z0-9_]+)").matcher(Files.readString(p));
                        while (m.find()) defined.add("id/" + m.group(1));
                    }
                }
            }
        }
    }

    static void addDefinitions(Element el, Set<String> defined) {
        String type = typeOfValue(el);
        defined.add(type + "/" + el.getAttribute("name"));
        if (type.equals("styleable"))
            for (Element a : elements(el)) if (!a.getAttribute("name").contains(":")) defined.add("attr/" + a.getAttribute("name"));
    }

    /** "type/name" if v is a reference to a resource of our own package (not android:, not an id), else null. */
    static String localRef(String v) {
        if (v == null) return null;
        Matcher m = LOCAL_REF.matcher(v);
        if (!m.matches() || "android".equals(m.group(3)) || m.group(2) != null) return null;
        String type = m.group(4) != null ? m.group(4) : (m.group(1).equals("?") ? "attr" : null);
        if (type == null || type.equals("id") || v.trim().startsWith("@+")) return null;
        if (v.trim().equals("@null") || v.trim().equals("@empty")) return null;
        return type + "/" + m.group(5);
    }

    /** Removing what API 29 lacks can leave other resources pointing at nothing, which aapt1 rejects:
     *  drop those too, until nothing dangles. */
    static void dropDanglingReferences(List<ResFile> files, Set<String> defined) {
        for (ResFile f : files) {
            if (f.doc != null && f.dir.startsWith("values")) {
                for (Element el : elements(f.doc.getDocumentElement())) addDefinitions(el, defined);
            } else {
                defined.add(f.dir.replaceAll("-.*", "") + "/" + f.file.replaceAll("\\..*$", ""));
            }
        }
        for (boolean changed = true; changed; ) {
            changed = false;
            for (ResFile f : files) {
                if (f.doc == null) continue;
                if (f.dir.startsWith("values")) {
                    Element root = f.doc.getDocumentElement();
                    for (Element el : elements(root)) {
                        String type = typeOfValue(el);
                        if (type.equals("style")) {
                            String parent = el.getAttribute("parent");
                            String pr = parent.isEmpty() ? null : localRef(parent.startsWith("@") ? parent : "@style/" + parent);
                            if (pr != null && !defined.contains(pr) && !parent.startsWith("android:")) {
                                el.removeAttribute("parent");
                                warnings.add("style " + el.getAttribute("name") + " lost its parent " + parent);
                            }
                            for (Element item : elements(el)) {
                                String r = localRef(item.getTextContent());
                                String an = item.getAttribute("name");
                                boolean attrMissing = !an.contains(":") && !defined.contains("attr/" + an);
                                if ((r != null && !defined.contains(r)) || attrMissing) {
                                    el.removeChild(item); removedItems++; changed = true;
                                    log.add("style " + el.getAttribute("name") + ": dropped dangling item " + an);
                                }
                            }
                        } else if (!type.equals("styleable") && !type.equals("attr")) {
                            boolean dangling = false;
                            String r = localRef(el.getTextContent());
                            if (elements(el).isEmpty()) dangling = r != null && !defined.contains(r);
                            else for (Element item : elements(el)) {
                                String ir = localRef(item.getTextContent());
                                if (ir != null && !defined.contains(ir)) dangling = true;
                            }
                            if (dangling) {
                                log.add(f.lib + "/" + f.dir + ": dropped dangling " + type + "/" + el.getAttribute("name"));
                                root.removeChild(el);
                                removedItems++;
                                changed = true;
                                // only undefined if no other configuration still defines it
                                if (!definedElsewhere(files, f, type, el.getAttribute("name"))) defined.remove(type + "/" + el.getAttribute("name"));
                            }
                        }
                    }
                } else {
                    changed |= dropDanglingAttributes(f.doc.getDocumentElement(), defined);
                }
            }
        }
    }

    static boolean definedElsewhere(List<ResFile> files, ResFile except, String type, String name) {
        for (ResFile f : files) {
            if (f == except || f.doc == null || !f.dir.startsWith("values")) continue;
            for (Element el : elements(f.doc.getDocumentElement()))
                if (typeOfValue(el).equals(type) && el.getAttribute("name").equals(name)) return true;
        }
        return false;
    }

    static boolean dropDanglingAttributes(Element el, Set<String> defined) {
        boolean changed = false;
        NamedNodeMap attrs = el.getAttributes();
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            String r = localRef(a.getValue());
            boolean attrMissing = "http://schemas.android.com/apk/res-auto".equals(a.getNamespaceURI())
                    && !defined.contains("attr/" + a.getLocalName());
            if ((r != null && !defined.contains(r)) || attrMissing) {
                el.removeAttributeNode(a); removedAttrs++; changed = true;
                log.add("<" + el.getTagName() + ">: dropped dangling " + a.getName() + "=\"" + a.getValue() + "\"");
            }
        }
        for (Element c : elements(el)) changed |= dropDanglingAttributes(c, defined);
        return changed;
    }

    static void sanitizeValues(Document d) {
        Element root = d.getDocumentElement();
        List<Element> children = elements(root);
        for (Element el : children) {
            String tag = el.getTagName();
            switch (tag) {
                case "macro": root.removeChild(el); continue;
                case "id": {   // aapt1 knows only <item type="id">
                    Element item = d.createElement("item");
                    item.setAttribute("type", "id");
                    item.setAttribute("name", el.getAttribute("name"));
                    root.replaceChild(item, el);
                    continue;
                }
                case "declare-styleable": {
                    Set<String> seen = new HashSet<>();
                    for (Element a : elements(el)) {
                        if (!a.getTagName().equals("attr")) continue;   // e.g. <eat-comment/>
                        String an = a.getAttribute("name");
                        if (!seen.add(an) || (an.startsWith("android:") && unknownFrameworkAttr(an.substring(8)))) {
                            el.removeChild(a);
                            removedAttrs++;
                            log.add("declare-styleable " + el.getAttribute("name") + ": dropped attr " + an);
                        } else if (an.startsWith("android:")) {
                            // aapt1: an android: attr may only be referenced here, not re-declared with a format
                            a.removeAttribute("format");
                            for (Element x : elements(a)) a.removeChild(x);
                        }
                    }
                    continue;
                }
                case "style": {
                    String parent = el.getAttribute("parent");
                    if (!parent.isEmpty() && unknownFrameworkRef(parent.startsWith("@") ? parent : "@style/" + parent)
                            && parent.contains("android:")) {
                        el.removeAttribute("parent");
                        warnings.add("style " + el.getAttribute("name") + ": parent " + parent + " unknown to framework-res, dropped");
                    }
                    for (Element item : elements(el)) {
                        String in = item.getAttribute("name");
                        String v = expandMacros(item.getTextContent());
                        if ((in.startsWith("android:") && unknownFrameworkAttr(in.substring(8))) || unknownFrameworkRef(v)) {
                            el.removeChild(item);
                            removedItems++;
                            log.add("style " + el.getAttribute("name") + ": dropped item " + in + " = " + v);
                        } else if (!v.equals(item.getTextContent())) {
                            item.setTextContent(v);
                        }
                    }
                    continue;
                }
                default: {
                    if (tag.equals("attr") && el.getAttribute("name").startsWith("android:")
                            && unknownFrameworkAttr(el.getAttribute("name").substring(8))) {
                        root.removeChild(el);
                        removedAttrs++;
                        continue;
                    }
                    if (tag.equals("dimen") && el.getTextContent().trim().endsWith("%")) {
                        // aapt1 refuses fractions in <dimen>; the <item format="fraction"> spelling is accepted
                        Element item = d.createElement("item");
                        item.setAttribute("type", "dimen");
                        item.setAttribute("format", "fraction");
                        item.setAttribute("name", el.getAttribute("name"));
                        item.setTextContent(el.getTextContent().trim());
                        root.replaceChild(item, el);
                        continue;
                    }
                    if (elements(el).isEmpty()) {
                        String v = el.getTextContent();
                        String x = expandMacros(v);
                        if (unknownFrameworkRef(x)) {   // e.g. <color name=..>@android:color/system_accent1_600</color>
                            root.removeChild(el);
                            removedItems++;
                            log.add(tag + " " + el.getAttribute("name") + " = " + x + ": dropped");
                        } else if (!x.equals(v)) {
                            el.setTextContent(x);
                        }
                    } else {   // arrays, plurals: drop items pointing at unknown framework resources
                        for (Element item : elements(el)) {
                            String x = expandMacros(item.getTextContent());
                            if (unknownFrameworkRef(x)) { el.removeChild(item); removedItems++; }
                            else if (!x.equals(item.getTextContent())) item.setTextContent(x);
                        }
                    }
                }
            }
        }
    }

    /** layouts, drawables, colors, xml ...: drop android:X attributes aapt1 does not know; extract aapt:attr. */
    static void sanitizeXml(Element el, String lib, String dir, String fileBase, int[] counter, List<ResFile> files) throws Exception {
        NamedNodeMap attrs = el.getAttributes();
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            String v = expandMacros(a.getValue());
            if (v.startsWith("@id/")) v = "@+id/" + v.substring(4);   // aapt1 rejects forward references to ids
            if (!v.equals(a.getValue())) a.setValue(v);
            if ((ANDROID_NS.equals(a.getNamespaceURI()) && unknownFrameworkAttr(a.getLocalName())) || unknownFrameworkRef(v)) {
                el.removeAttributeNode(a);
                removedAttrs++;
                log.add(dir + "/" + fileBase + ": dropped " + a.getName() + "=\"" + v + "\"");
            }
        }
        for (Element c : elements(el)) {
            if (AAPT_NS.equals(c.getNamespaceURI()) && "attr".equals(c.getLocalName())) {
                // <aapt:attr name="android:drawable"><vector .../></aapt:attr>  ->  separate file + reference
                Element inline = elements(c).isEmpty() ? null : elements(c).get(0);
                el.removeChild(c);
                if (inline == null) continue;
                String name = "aaptinline_" + fileBase + "__" + (counter[0]++);
                String type = dir.replaceAll("-.*", "");
                Document nd = DBF.newDocumentBuilder().newDocument();
                Element copy = (Element) nd.importNode(inline, true);
                nd.appendChild(copy);
                sanitizeXml(copy, lib, dir, name, new int[]{0}, files);
                ResFile rf = new ResFile(lib, dir, name + ".xml");
                rf.doc = nd;
                files.add(rf);
                String attrName = c.getAttribute("name");
                String prefix = attrName.contains(":") ? attrName.substring(0, attrName.indexOf(':')) : null;
                String ns = "android".equals(prefix) ? ANDROID_NS : "http://schemas.android.com/apk/res-auto";
                el.setAttributeNS(ns, attrName, "@" + type + "/" + name);
                inlined++;
            } else {
                sanitizeXml(c, lib, dir, fileBase, counter, files);
            }
        }
    }

    static List<Element> elements(Element parent) {
        List<Element> r = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) r.add((Element) n);
        return r;
    }

    static void write(Document d, Path target) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        try (OutputStream o = Files.newOutputStream(target)) {
            t.transform(new DOMSource(d), new StreamResult(o));
        }
    }

    // ---------------------------------------------------------------- R classes
    /** R.txt lines: "int color foo 0x7f060001", "int[] styleable Foo { 0x.., 0x.. }", "int styleable Foo_bar 0" */
    static Map<String, String> readRTxt(Path p) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        for (String l : Files.readAllLines(p)) {
            String[] parts = l.trim().split(" ", 4);
            if (parts.length < 4) continue;
            m.put(parts[1] + " " + parts[2], parts[0] + " " + parts[3]);
        }
        return m;
    }

    static void writeLibraryR(Lib lib, Map<String, String> finalIds) throws IOException {
        Map<String, List<String>> byType = new TreeMap<>();
        int missing = 0;
        for (String l : lib.rTxt.split("\n")) {
            String[] parts = l.trim().split(" ", 4);
            if (parts.length < 4) continue;
            String type = parts[1], name = parts[2];
            String fin = finalIds.get(type + " " + name);
            String decl;
            if (fin == null) {   // symbol removed by sanitizing (e.g. android:lStar): keep the field so bytecode links
                missing++;
                log.add(lib.pkg + ".R." + type + "." + name + ": not in the resource table, placeholder value");
                decl = parts[0].equals("int[]") ? "public static int[] " + name + " = new int[0];"
                        : type.equals("styleable") ? "public static int " + name + " = -1;"
                        : "public static int " + name + " = 0;";
            } else {
                String[] fv = fin.split(" ", 2);
                decl = fv[0].equals("int[]") ? "public static int[] " + name + " = " + fv[1] + ";"
                        : "public static int " + name + " = " + fv[1] + ";";
            }
            byType.computeIfAbsent(type, k -> new ArrayList<>()).add(decl);
        }
        StringBuilder sb = new StringBuilder("/* generated by tools/AndroidPrepare.java from " + lib.name + "/R.txt */\n");
        sb.append("package ").append(lib.pkg).append(";\n\npublic final class R {\n");
        for (Map.Entry<String, List<String>> t : byType.entrySet()) {
            sb.append("  public static final class ").append(t.getKey()).append(" {\n");
            for (String d : t.getValue()) sb.append("    ").append(d).append('\n');
            sb.append("  }\n");
        }
        sb.append("}\n");
        Path f = gen.resolve(lib.pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, sb);
        if (missing > 0) warnings.add(lib.pkg + ".R: " + missing + " symbols not in the final table (sanitized away), given placeholder values (see sanitize.log)");
    }

    // ---------------------------------------------------------------- manifests
    static String manifestPackage(String manifest) {
        Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(manifest);
        return m.find() ? m.group(1) : null;
    }

    /** App manifest + the <application> children and <uses-permission> of every library (same android:name merged). */
    static void mergeManifest(Path appManifest, List<Lib> libs, String appPackage, Path out) throws Exception {
        Document app = parse(Files.readAllBytes(appManifest));
        Element root = app.getDocumentElement();
        Element application = elements(root).stream().filter(e -> e.getTagName().equals("application")).findFirst()
                .orElseGet(() -> (Element) root.appendChild(app.createElement("application")));
        for (Lib lib : libs) {
            if (lib.manifest == null) continue;
            Document ld = parse(lib.manifest.replace("${applicationId}", appPackage).getBytes(StandardCharsets.UTF_8));
            for (Element e : elements(ld.getDocumentElement())) {
                if (e.getTagName().equals("uses-permission")) mergeChild(root, app, e);
                if (e.getTagName().equals("application")) for (Element c : elements(e)) mergeChild(application, app, c);
            }
        }
        dropUnknownAndroidAttrs(root);
        Files.createDirectories(out.getParent());
        write(app, out);
    }

    /** foregroundServiceType flags that API 29's framework-res knows; later ones (camera, microphone...) aapt1 rejects. */
    static final Set<String> FGS_TYPES_API29 = Set.of("dataSync", "mediaPlayback", "phoneCall", "location",
            "connectedDevice", "mediaProjection");

    static void dropUnknownAndroidAttrs(Element el) {
        NamedNodeMap attrs = el.getAttributes();
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            if (ANDROID_NS.equals(a.getNamespaceURI()) && unknownFrameworkAttr(a.getLocalName())) el.removeAttributeNode(a);
            else if (ANDROID_NS.equals(a.getNamespaceURI()) && a.getLocalName().equals("foregroundServiceType")) {
                // the merged manifest keeps only the flags aapt1 knows, e.g. "mediaProjection|microphone" -> "mediaProjection"
                String known = Arrays.stream(a.getValue().split("\\|")).map(String::trim)
                        .filter(FGS_TYPES_API29::contains).collect(Collectors.joining("|"));
                if (known.isEmpty()) el.removeAttributeNode(a); else a.setValue(known);
            }
        }
        for (Element c : elements(el)) dropUnknownAndroidAttrs(c);
    }

    static void mergeChild(Element parent, Document doc, Element child) {
        if ("remove".equals(child.getAttributeNS("http://schemas.android.com/tools", "node"))) return;
        String name = child.getAttributeNS(ANDROID_NS, "name");
        for (Element existing : elements(parent)) {
            if (existing.getTagName().equals(child.getTagName()) && !name.isEmpty()
                    && name.equals(existing.getAttributeNS(ANDROID_NS, "name"))) {
                for (Element c : elements(child)) mergeChild(existing, doc, c);   // e.g. startup's meta-data
                return;
            }
        }
        parent.appendChild(doc.importNode(child, true));
    }

    // ---------------------------------------------------------------- hand-written R files
    static void readFixedR(Path r, Map<String, String> ids, Set<String> packages) throws IOException {
        String src = Files.readString(r);
        Matcher pm = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE).matcher(src);
        if (pm.find()) packages.add(pm.group(1));
        Matcher m = Pattern.compile("class\\s+(\\w+)\\s*\\{|\\bint\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)\\s*;").matcher(src);
        String type = null;
        while (m.find()) {
            if (m.group(1) != null) { type = m.group(1); continue; }
            if (type == null || type.equals("R") || type.equals("styleable")) continue;
            if (type.equals("attr")) {
                // aapt1 aborts ("First type is not attr!") unless attr is type 0x01, so ids like 0x7f04xxxx from an
                // aapt2 build cannot be reproduced: these fields (and styleable arrays) keep aapt1's own ids.
                warnings.add(r.getFileName() + ": attr " + m.group(2) + " = " + m.group(3) + " cannot be pinned with aapt1 (attr must be type 0x01)");
                continue;
            }
            long id = Long.parseLong(m.group(3).substring(2), 16);
            if ((id >>> 24) != 0x7f) continue;
            String key = type + "/" + m.group(2), v = String.format("0x%08x", id);
            String prev = ids.put(key, v);
            if (prev != null && !prev.equals(v)) throw new IllegalStateException(key + " has two ids: " + prev + " and " + v);
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.collect(Collectors.toList())) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t); else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // ---------------------------------------------------------------- utilities
    static List<Path> list(Path dir, String suffix) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(suffix)).sorted().collect(Collectors.toList());
        }
    }

    static String fingerprint(List<Path> a, List<Path> b, Path appManifest, Path appRes, Path appAssets, Path fwRes, Path[] more2) throws Exception {
        List<Path> more = new ArrayList<>(List.of(appManifest, appRes, appAssets, fwRes));
        more.addAll(List.of(more2));
        return fingerprint0(a, b, more);
    }

    static String fingerprint0(List<Path> a, List<Path> b, List<Path> more) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        List<Path> all = new ArrayList<>(a);
        all.addAll(b);
        for (Path m : more) {
            if (Files.isDirectory(m)) try (Stream<Path> s = Files.walk(m)) { s.filter(Files::isRegularFile).sorted().forEach(all::add); }
            else if (Files.exists(m)) all.add(m);
        }
        for (Path p : all) {
            // AAR copies are re-made every build: their name (with version) and size identify them
            long t = p.toString().endsWith(".aar") ? 0 : Files.getLastModifiedTime(p).toMillis();
            md.update((p + ":" + Files.size(p) + ":" + t + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return HexFormat.of().formatHex(md.digest());
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
