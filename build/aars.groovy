// Unpacks each AAR dependency under target/aar and puts its classes.jar on the classpaths.
ant.project.buildListeners.each { it.messageOutputLevel = 1 }
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def root = new File(project.build.directory, 'aar')
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.extension = 'jar'
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(root, "${a.groupId}_${a.artifactId}")
    def stamp = new File(dir, '.unpacked')
    if (!stamp.exists() || stamp.text != a.version) {
        dir.deleteDir()
        ant.unzip(src: a.file, dest: dir)
        def res = new File(dir, 'res')
        if (res.isDirectory()) res.eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                f.text = f.text.replaceAll(/<id name="([^"]*)"\s*\/>/, '<item type="id" name="$1"/>')
                    .replaceAll(/<attr format="[^"]*" name="(android:[^"]*)"/, '<attr name="$1"')
            }
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('layout')) {
                f.text = f.text.replace('"@id/', '"@+id/')
            }
        }
        stamp.text = a.version
    }
    def jar = new File(dir, 'classes.jar')
    if (jar.exists()) {
        a.file = jar
        a.artifactHandler = handler
    }
}
