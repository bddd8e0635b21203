#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see android-build notes in README).

1. Unpacks every AAR of target/aar-files into target/aar/<name>/ and its classes into target/classes.
2. Rewrites the AAR resources that aapt v1 cannot read.
3. Copies the app sources (src/main/java less the excluded files given as argument 1, and stubs/lib)
   to target/generated-sources/app.
4. Links all resources with aapt into R classes and target/resources.ap_ for Robolectric.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(BASE, "target")
CLASSES = os.path.join(T, "classes")
APP_PACKAGES = ["com.velvatra.video_player", "com.zenlavo.mxplay"]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack_aars():
    shutil.rmtree(os.path.join(T, "aar"), ignore_errors=True)
    os.makedirs(CLASSES, exist_ok=True)
    dirs = []
    for aar in sorted(glob.glob(os.path.join(T, "aar-files", "*.aar"))):
        out = os.path.join(T, "aar", os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(CLASSES)
        dirs.append(out)
    meta = os.path.join(CLASSES, "META-INF")
    for f in glob.glob(os.path.join(CLASSES, "**", "module-info.class"), recursive=True):
        os.remove(f)
    for pat in ["MANIFEST.MF", "*.SF", "*.RSA", "*.DSA"]:
        for f in glob.glob(os.path.join(meta, pat)):
            os.remove(f)
    return dirs


def rewrite_res(res):
    for d in glob.glob(os.path.join(res, "*")):
        m = re.search(r"-v(\d+)", os.path.basename(d))
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(d)
    macros = {}
    files = glob.glob(os.path.join(res, "*", "*.xml"))
    texts = {}
    for f in files:
        with open(f, encoding="utf-8") as fh:
            texts[f] = fh.read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', texts[f]):
            macros[name] = value
    for _ in range(5):
        for k, v in macros.items():
            macros[k] = re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), v)
    for f, s in texts.items():
        o = s
        s = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", s)
        s = re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), s)
        if os.path.basename(os.path.dirname(f)).startswith("values"):
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', s)
            s = s.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            s = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", s)
            s = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", s)
            s = re.sub(r'<dimen name="([^"]+)">(-?[\d.]+%)</dimen>',
                       r'<item type="dimen" name="\1" format="fraction">\2</item>', s)
        else:
            s = s.replace('"@id/', '"@+id/')
        if s != o:
            with open(f, "w", encoding="utf-8") as fh:
                fh.write(s)


def copy_sources(excluded):
    out = os.path.join(T, "generated-sources", "app")
    shutil.rmtree(out, ignore_errors=True)
    for root in [os.path.join(BASE, "src", "main", "java"), os.path.join(BASE, "stubs", "lib")]:
        for f in glob.glob(os.path.join(root, "**", "*.*"), recursive=True):
            rel = os.path.relpath(f, root)
            if rel in excluded or not f.endswith((".java", ".kt")):
                continue
            dst = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            shutil.copy2(f, dst)


def link(aar_dirs):
    manifest = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
    shutil.copy(manifest, os.path.join(T, "AndroidManifest.xml"))
    os.makedirs(os.path.join(T, "assets"), exist_ok=True)
    rdir = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(rdir, ignore_errors=True)
    os.makedirs(rdir)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
           "-S", os.path.join(BASE, "src", "main", "res")]
    packages = list(APP_PACKAGES)
    for d in aar_dirs:
        res = os.path.join(d, "res")
        if os.path.isdir(res) and os.listdir(res):
            rewrite_res(res)
            cmd += ["-S", res]
        am = os.path.join(d, "AndroidManifest.xml")
        if os.path.exists(am):
            m = re.search(r'package="([^"]+)"', open(am, encoding="utf-8").read())
            if m and m.group(1) not in packages:
                packages.append(m.group(1))
    cmd += ["-I", FRAMEWORK, "-J", rdir, "--extra-packages", ":".join(packages),
            "-F", os.path.join(T, "resources.ap_")]
    subprocess.run(cmd, check=True)


if __name__ == "__main__":
    excluded = {p.strip() for p in (sys.argv[1] if len(sys.argv) > 1 else "").split(",") if p.strip()}
    dirs = unpack_aars()
    copy_sources(excluded)
    link(dirs)
