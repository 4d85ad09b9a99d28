// The Android build steps that Maven lacks, run by gmavenplus at generate-sources: each AAR is
// unpacked and its classes.jar put on the class path, the resources of the app and of the AARs
// are compiled by aapt (library R classes go to target/generated-sources/r), Robolectric's
// test_config.properties is written, and the stand-in server's certificate, trust store and
// hosts file are made for the test and start JVMs.
import groovy.io.FileType
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def base = project.basedir
def run = { List cmd ->
    def proc = cmd.collect { it.toString() }.execute()
    def out = new StringBuilder()
    proc.consumeProcessOutput(out, out)
    if (proc.waitFor() != 0) throw new IllegalStateException("${cmd[0]} failed: $out")
}
def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def f = new File(dest, e.name)
            if (e.directory) { f.mkdirs() } else { f.parentFile.mkdirs(); f.withOutputStream { it << z.getInputStream(e) } }
        }
    }
}

def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
def resDirs = [], packages = [], activities = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aars/${a.groupId}.${a.artifactId}")
    def res = new File(dir, 'res')
    if (!dir.exists()) {
        unzip(a.file, dir)
        // aapt 1 takes neither <id name=".."/> nor the API 31 attribute android:lStar.
        if (res.directory) res.eachFileRecurse(FileType.FILES) { f ->
            if (f.parentFile.name.startsWith('values') && f.name.endsWith('.xml')) {
                f.text = f.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
            }
        }
    }
    def classes = new File(dir, 'classes.jar')
    if (classes.exists()) { a.file = classes; a.artifactHandler = jarHandler }
    def manifest = new File(dir, 'AndroidManifest.xml').text
    def rTxt = new File(dir, 'R.txt')
    if (rTxt.exists() && rTxt.length() > 0) packages << (manifest =~ /package="([^"]+)"/)[0][1]
    activities.addAll(manifest.findAll(/(?s)<activity\b[^>]*?(?:\/>|>.*?<\/activity>)/))
    if (res.directory && res.list().length > 0) resDirs << res
}

def gen = new File(target, 'generated-sources/r')
gen.mkdirs()
def merged = new File(target, 'AndroidManifest.xml')
merged.text = new File(base, 'src/main/AndroidManifest.xml').text.replace('</application>',
        activities.join('\n').replaceAll(/\s+tools:\w+="[^"]*"/, '') + '\n    </application>')
// framework-res.apk is API 29: aapt gets the manifest without the API 31 attribute; Robolectric reads it whole.
def aaptManifest = new File(target, 'aapt/AndroidManifest.xml')
aaptManifest.parentFile.mkdirs()
aaptManifest.text = merged.text.replaceAll(/\s+android:dataExtractionRules="[^"]*"/, '')
def apk = new File(target, 'resources.apk')
run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', aaptManifest,
     '-I', project.properties['android.jar'], '-J', gen, '-F', apk, '--extra-packages', packages.join(':'),
     '-S', new File(base, 'src/main/res')] + resDirs.collectMany { ['-S', it] })
// The checked-in src/main/java/com/example/R.java stays the app's R.
new File(gen, 'com/example/R.java').delete()
project.addCompileSourceRoot(gen.path)
project.addTestCompileSourceRoot(new File(base, 'stubs').path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_resource_apk=${apk}\nandroid_merged_manifest=${merged}\nandroid_custom_package=com.example\n"

// The stand-ins answer for these names on this machine; the app's URLs stay as they are.
def names = ['www.youtube.com', 'video.google.com', 'api.cobalt.tools', 'activation-server.example']
def tls = new File(project.properties['stub.dir'])
tls.mkdirs()
// A -Dstub.ip on the command line is a user property, which project.properties does not hold.
def stubIp = session.userProperties['stub.ip'] ?: project.properties['stub.ip']
new File(tls, 'hosts').text = "${stubIp} ${names.join(' ')}\n127.0.0.1 localhost ${InetAddress.localHost.hostName}\n"
def trust = new File(tls, 'trust.p12')
if (!trust.exists()) {
    def keytool = "${System.getProperty('java.home')}/bin/keytool"
    def keystore = new File(tls, 'server.p12'), cert = new File(tls, 'server.cer')
    run([keytool, '-genkeypair', '-keystore', keystore, '-storetype', 'PKCS12', '-storepass', 'changeit',
         '-alias', 'stub', '-keyalg', 'RSA', '-keysize', '2048', '-validity', '3650', '-dname', 'CN=stub',
         '-ext', 'SAN=' + names.collect { "dns:$it" }.join(',')])
    run([keytool, '-exportcert', '-keystore', keystore, '-storepass', 'changeit', '-alias', 'stub', '-file', cert])
    run([keytool, '-importcert', '-noprompt', '-keystore', trust, '-storetype', 'PKCS12', '-storepass', 'changeit',
         '-alias', 'stub', '-file', cert])
}
