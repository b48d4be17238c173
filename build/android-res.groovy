// Build step (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
// target/aar, compiles the app's and the libraries' resources with Debian's aapt v1 against the
// API 29 framework, writes one R class per library package and Robolectric's test_config.
import java.util.zip.ZipFile
import javax.tools.ToolProvider

def target = new File(project.build.directory)
def base = project.basedir
def work = new File(target, 'android')
work.deleteDir()
work.mkdirs()

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory && it.name != 'META-INF/MANIFEST.MF' }.each { e ->
            def f = new File(dest, e.name)
            f.parentFile.mkdirs()
            f.bytes = z.getInputStream(e).bytes
        }
    }
}

// Classes go where kotlinc, javac and surefire all see them; resources and R.txt are kept for aapt.
def libs = []
def resDirs = []
[main: 'classes', test: 'test-classes'].each { kind, out ->
    new File(target, "aar/$kind").listFiles().sort().each { aar ->
        def dir = new File(work, 'aar/' + (aar.name - '.aar'))
        unzip(aar, dir)
        def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles() ?: []).toList()
        jars.findAll { it.name.endsWith('.jar') && it.exists() }.each { unzip(it, new File(target, out)) }
        def rTxt = new File(dir, 'R.txt')
        if (kind == 'main' && rTxt.length() > 0) {
            libs << [(new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1], rTxt]
            if (new File(dir, 'res').exists()) resDirs << new File(dir, 'res')
        }
    }
}

// aapt v1 does not know what newer resource compilers accept: rewrite those forms.
def macros = [:]
resDirs.each { r ->
    r.eachFileRecurse { f ->
        if (f.parentFile.name.startsWith('values')) {
            (f.text =~ /(?s)<macro name="([^"]+)">(.*?)<\/macro>/).each { macros[it[1]] = it[2].trim() }
        }
    }
}
def apiLevel = { String dir -> def m = dir =~ /-v(\d+)/; m.find() ? (m.group(1) as int) : 0 }
def libRes = resDirs.collect { r ->
    def out = new File(work, 'res/' + r.parentFile.name)
    r.eachDir { d ->
        if (apiLevel(d.name) >= 30) return
        d.eachFile { f ->
            def o = new File(out, d.name + '/' + f.name)
            o.parentFile.mkdirs()
            if (!f.name.endsWith('.xml')) { o.bytes = f.bytes; return }
            def t = f.text
            2.times { t = t.replaceAll(/@macro\/([\w.]+)/) { all, n -> macros[n] } }
            if (d.name.startsWith('values')) {
                t = t.replaceAll(/(?s)<macro name=.*?<\/macro>/, '')
                     .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                     .replaceAll(/<dimen name="([^"]+)">([^<]*%)<\/dimen>/, '<item type="dimen" name="$1">$2</item>')
                     .replaceAll(/<attr (?:format="[^"]*" )?(name="android:translation[XYZ]")(?: format="[^"]*")?/, '<attr $1')
                     .replaceAll(/<attr name="android:lStar"[^>]*\/>|<item name="android:lStar">[^<]*<\/item>/, '')
            } else {
                t = t.replaceAll(/"@id\//, '"@+id/').replaceAll(/\s+android:lStar="[^"]*"/, '')
            }
            o.text = t
        }
    }
    out
}

def manifest = new File(base, 'src/main/AndroidManifest.xml')
def apk = new File(work, 'resources.ap_')
new File(work, 'gen').mkdirs()
def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-M', manifest.path,
           '-I', '/usr/share/android-framework-res/framework-res.apk', '-S', new File(base, 'src/main/res').path] +
        libRes.collectMany { ['-S', it.path] } + ['-F', apk.path, '-m', '-J', new File(work, 'gen').path, '--output-text-symbols', work.path]
def proc = cmd.execute()
proc.waitForProcessOutput(System.out, System.err)
if (proc.exitValue() != 0) throw new IllegalStateException('aapt failed')

// The app keeps its own R.java; each library gets an R with its own symbols at the merged values.
def merged = [:]
new File(work, 'R.txt').eachLine { l -> def p = l.split(' ', 4); merged["${p[1]} ${p[2]}"] = p[3] }
def sources = libs.groupBy { it[0] }.collect { pkg, entries ->
    def types = [:].withDefault { new LinkedHashSet() }
    entries.each { it[1].eachLine { l ->
        def p = l.split(' ', 4)
        types[p[1]] << "    public static final ${p[0]} ${p[2]} = ${merged["${p[1]} ${p[2]}"] ?: p[3]};"
    } }
    def src = new File(work, 'r/' + pkg.replace('.', '/') + '/R.java')
    src.parentFile.mkdirs()
    src.text = "package $pkg;\npublic final class R {\n" + types.collect { type, lines ->
        "  public static final class $type {\n${lines.join('\n')}\n  }\n"
    }.join() + '}\n'
    src.path
}
def classes = new File(target, 'classes')
if (ToolProvider.systemJavaCompiler.run(null, null, null, ['-nowarn', '-d', classes.path] + sources as String[]) != 0)
    throw new IllegalStateException('javac of the R classes failed')

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_resource_apk=${apk.path}\nandroid_merged_manifest=${manifest.path}\n" +
        'android_custom_package=com.lorvenor.dcc.controller\n'
