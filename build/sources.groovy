// Copies src/main/java less compile-excludes.txt to target/src-main, then has aapt make R and the resource apk.
def base = project.basedir
def target = new File(project.build.directory)
def copy = new File(target, 'src-main')
copy.mkdirs()
ant.sync(todir: copy) {
    fileset(dir: new File(base, 'src/main/java'), excludesfile: new File(base, 'compile-excludes.txt'))
}
def rDir = new File(target, 'generated-sources/r')
rDir.deleteDir()
rDir.mkdirs()
def args = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
            '-M', new File(base, 'src/main/AndroidManifest.xml').path,
            '-S', new File(base, 'src/main/res').path]
// -Ddebuggable=true makes a debuggable build: aapt marks the manifest android:debuggable.
if (System.getProperty('debuggable') == 'true') args << '--debug-mode'
def packages = []
new File(target, 'aar').eachDir { d ->
    def res = new File(d, 'res')
    if (res.isDirectory() && res.list().length > 0) args += ['-S', res.path]
    def rTxt = new File(d, 'R.txt')
    if (rTxt.exists() && rTxt.length() > 0) {
        def pkg = (new File(d, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
        packages << pkg
    }
}
def assets = new File(base, 'src/main/assets')
if (assets.isDirectory()) args += ['-A', assets.path]
args += ['-I', project.properties['framework.res'], '-J', rDir.path,
         '--extra-packages', packages.unique().join(':'),
         '-F', new File(target, 'resources.ap_').path]
def proc = args.execute()
def out = new StringBuilder()
proc.consumeProcessOutput(out, out)
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + out)
project.addCompileSourceRoot(rDir.path)
def stubs = new File(base, 'stubs')
if (stubs.isDirectory()) project.addCompileSourceRoot(stubs.path)
