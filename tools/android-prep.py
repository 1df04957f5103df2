#!/usr/bin/env python3
"""Maven <-> AAR glue, run by exec-maven-plugin in generate-sources.

Inputs (written just before by maven-dependency-plugin:build-classpath):
  target/aars-main.txt   ':'-separated .aar files of the compile/runtime scope
  target/aars-all.txt    same for the test scope (superset)
What it does:
  1. unzips every AAR once into target/aar/<file-name>/
  2. copies classes.jar (+ libs/*.jar) contents into target/classes (main AARs) or
     target/test-classes (test-only AARs) so that kotlinc, javac and surefire see them
     (META-INF/services files are merged, not overwritten)
  3. copies each library's res/ into target/aar-res/<name>/, patching what Debian's
     aapt (platform 29 framework-res) cannot link
  4. runs aapt once: app res first, then every library res as overlay, emitting
     R.java for the app package and for every library package (--extra-packages)
     into target/generated-sources/r and the compiled resources into target/resources.ap_
  5. writes com/android/tools/test_config.properties for Robolectric (binary resources)
"""
import os, re, shutil, subprocess, sys, zipfile

REPO = os.environ.get('M2_REPO', os.path.expanduser('~/.m2/repository'))
FRAMEWORK = os.environ.get('ANDROID_FRAMEWORK_RES', '/usr/share/android-framework-res/framework-res.apk')
ANDROID_NS = '{http://schemas.android.com/apk/res/android}'


def read_list(path):
    if not os.path.exists(path):
        return []
    txt = open(path).read().strip()
    return [p for p in txt.split(os.pathsep) if p.endswith('.aar')]


def unzip_once(aar, dest):
    marker = os.path.join(dest, '.unpacked')
    if os.path.exists(marker) and os.path.getmtime(marker) >= os.path.getmtime(aar):
        return
    if os.path.exists(dest):
        shutil.rmtree(dest)
    os.makedirs(dest)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    open(marker, 'w').close()


def copy_jar_into(jar, outdir):
    with zipfile.ZipFile(jar) as z:
        for info in z.infolist():
            n = info.filename
            if n.endswith('/') or n == 'META-INF/MANIFEST.MF' or n.startswith('META-INF/') and n.endswith(('.SF', '.RSA', '.DSA')):
                continue
            target = os.path.join(outdir, n)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            data = z.read(n)
            if n.startswith('META-INF/services/') and os.path.exists(target):
                old = open(target, 'rb').read()
                if data not in old:
                    data = old.rstrip(b'\n') + b'\n' + data
                else:
                    continue
            with open(target, 'wb') as f:
                f.write(data)


def manifest_package(path):
    txt = open(path, encoding='utf-8').read()
    m = re.search(r'<manifest[^>]*\spackage="([^"]+)"', txt, re.S)
    return m.group(1) if m else None


# ---- resource patching for aapt (v1, Debian, platform 29) ----------------------------
# Framework attributes newer than API 29 that library resources use. aapt cannot resolve
# them against the API-29 framework-res.apk, so:
#   * <attr name="android:X"/> inside <declare-styleable> becomes a *local* attr named
#     "android_X" (the R field is then still called Styleable_android_X, so library code
#     that references it keeps linking at runtime; only the index meaning changes)
#   * android:X="..." attributes in XML files / <item name="android:X"> in styles are dropped
NEW_FRAMEWORK_ATTRS = set()


def framework_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'android:attr/([A-Za-z0-9_]+):', out))


def patch_values(txt, known):
    # aapt1 refuses a format on a framework attr inside declare-styleable
    txt = re.sub(r'<attr\s+format="[^"]*"\s+name="(android:[A-Za-z0-9_]+)"', r'<attr name="\1"', txt)
    # aapt1 knows no <macro>: its value replaces each @macro/ reference (see copy_res)
    txt = re.sub(r'<macro\s+name="[^"]+">[^<]*</macro>', '', txt)
    # aapt1 takes no percentage in a <dimen>
    txt = re.sub(r'<dimen\s+name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', txt)
    # aapt2-only shorthand <id name="x"/>  ->  aapt1 <item type="id" name="x"/>
    txt = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', txt)
    txt = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', txt)
    def styleable_attr(m):
        name = m.group(1)
        if name in known:
            return m.group(0)
        NEW_FRAMEWORK_ATTRS.add(name)
        return '<attr name="android_%s" format="float|integer|boolean|color|dimension|string|reference|enum|flags"' % name + m.group(2)
    txt = re.sub(r'<attr\s+name="android:([A-Za-z0-9_]+)"(\s*/>|\s*>)', styleable_attr, txt)

    def style_item(m):
        name = m.group(1)
        if name in known:
            return m.group(0)
        NEW_FRAMEWORK_ATTRS.add(name)
        return ''
    txt = re.sub(r'<item\s+name="android:([A-Za-z0-9_]+)"[^>]*>.*?</item>', style_item, txt, flags=re.S)
    txt = re.sub(r'<item\s+name="android:([A-Za-z0-9_]+)"[^>]*/>', style_item, txt)
    return txt


def patch_xml_file(txt, known):
    def attr(m):
        name = m.group(1)
        if name in known:
            return m.group(0)
        NEW_FRAMEWORK_ATTRS.add(name)
        return ''
    return re.sub(r'\sandroid:([A-Za-z0-9_]+)="[^"]*"', attr, txt)


def copy_res(src, dst, known):
    macros = {}
    for root, dirs, files in os.walk(src):
        for f in files:
            if f.endswith('.xml') and os.path.basename(root).startswith('values'):
                macros.update(re.findall(r'<macro\s+name="([^"]+)">([^<]*)</macro>', open(os.path.join(root, f), encoding='utf-8').read()))
    for root, dirs, files in os.walk(src):
        rel = os.path.relpath(root, src)
        v = re.search(r'-v(\d+)', rel)
        if v and int(v.group(1)) > 29:
            continue  # qualifiers past the API-29 framework-res that aapt links against
        for f in files:
            s = os.path.join(root, f)
            d = os.path.join(dst, rel, f)
            os.makedirs(os.path.dirname(d), exist_ok=True)
            if f.endswith('.xml'):
                txt = open(s, encoding='utf-8').read()
                if rel.split(os.sep)[0].startswith('values'):
                    txt = patch_values(txt, known)
                else:
                    txt = patch_xml_file(txt, known)
                    txt = re.sub(r'"@id/', '"@+id/', txt)  # aapt2 takes ids before their definition
                for _ in range(3):
                    txt = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), txt)
                open(d, 'w', encoding='utf-8').write(txt)
            else:
                shutil.copyfile(s, d)


def main():
    base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
    target = os.path.join(base, 'target')
    main_aars = read_list(os.path.join(target, 'aars-main.txt'))
    all_aars = read_list(os.path.join(target, 'aars-all.txt'))
    test_only = [a for a in all_aars if a not in set(main_aars)]
    classes = os.path.join(target, 'classes')
    test_classes = os.path.join(target, 'test-classes')
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)

    known = framework_attrs()
    # the in-tree virtual-key SDK keeps its own R package, built from the app's res
    res_dirs, packages, assets = [], ['fr.pelderio.sop.vk'], []
    shutil.rmtree(os.path.join(target, 'aar-res'), ignore_errors=True)
    for aar in main_aars + test_only:
        # unique, readable name: group.artifact-version from the local-repository layout
        vdir = os.path.dirname(aar); adir = os.path.dirname(vdir)
        gpath = os.path.relpath(os.path.dirname(adir), REPO) if REPO and aar.startswith(REPO) else ''
        name = (gpath.replace(os.sep, '.') + '.' if gpath and not gpath.startswith('..') else '') + os.path.basename(aar)[:-4]
        d = os.path.join(target, 'aar', name)
        unzip_once(aar, d)
        out = classes if aar in main_aars else test_classes
        jars = [os.path.join(d, 'classes.jar')]
        libs = os.path.join(d, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
        for j in jars:
            if os.path.exists(j):
                copy_jar_into(j, out)
        rtxt = os.path.join(d, 'R.txt')
        res = os.path.join(d, 'res')
        has_symbols = os.path.exists(rtxt) and os.path.getsize(rtxt) > 0
        if os.path.isdir(res) and os.listdir(res):
            pres = os.path.join(target, 'aar-res', name)
            copy_res(res, pres, known)
            res_dirs.append(pres)
        if has_symbols:
            pkg = manifest_package(os.path.join(d, 'AndroidManifest.xml'))
            if pkg and pkg not in packages:
                packages.append(pkg)
        if os.path.isdir(os.path.join(d, 'assets')):
            assets.append(os.path.join(d, 'assets'))
    if NEW_FRAMEWORK_ATTRS:
        print('[android-prep] framework attrs newer than framework-res (patched out): ' + ', '.join(sorted(NEW_FRAMEWORK_ATTRS)))

    gen = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
    app_res = os.path.join(base, 'src', 'main', 'res')
    merged_assets = os.path.join(target, 'merged-assets')
    shutil.rmtree(merged_assets, ignore_errors=True)
    os.makedirs(merged_assets)
    for a in [os.path.join(base, 'src', 'main', 'assets')] + assets:
        if os.path.isdir(a):
            shutil.copytree(a, merged_assets, dirs_exist_ok=True)
    ap = os.path.join(target, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest, '-I', FRAMEWORK, '-J', gen, '-F', ap, '-S', app_res]
    for r in res_dirs:
        cmd += ['-S', r]
    cmd += ['-A', merged_assets]
    if packages:
        cmd += ['--extra-packages', ':'.join(packages)]
    cmd += ['--output-text-symbols', target]
    r = subprocess.run(cmd, capture_output=True, text=True)
    sys.stdout.write(r.stdout)
    if r.returncode != 0:
        sys.stderr.write(r.stderr)
        sys.stderr.write('\n[android-prep] aapt failed: ' + ' '.join(cmd) + '\n')
        sys.exit(r.returncode)
    print('[android-prep] %d AARs (%d test-only), %d res dirs, %d R packages -> %s' % (
        len(all_aars) or len(main_aars), len(test_only), len(res_dirs), len(packages), ap))

    cfg_dir = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(cfg_dir, exist_ok=True)
    with open(os.path.join(cfg_dir, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % manifest)
        f.write('android_merged_resources=%s\n' % app_res)
        f.write('android_merged_assets=%s\n' % merged_assets)
        f.write('android_resource_apk=%s\n' % ap)
        f.write('android_custom_package=%s\n' % manifest_package(manifest))


if __name__ == '__main__':
    main()
