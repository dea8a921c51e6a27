/*
 * Example build: stands in for Gradle's part. It builds the sample app in example/app with
 * ProjectBuilder, applies the Android plugin and this plugin from app/build.gradle, prints what this
 * plugin wired for each variant and runs one named task as Gradle would run this plugin's part.
 *
 *   ./run example/build.groovy TASK [-Pname=value ...]
 *
 * TASK is merge<Variant>Resources, assemble<Variant> or prepareSonar<Variant>.
 */
import com.ixbetro.android.gradle.task.DrawVersionTask
import groovy.io.FileType
import org.gradle.testfixtures.ProjectBuilder

// Gradle 2.14 cannot parse Java versions such as 17.0.x.
System.setProperty('java.version', '1.8.0_401')

def taskName = args.find { !it.startsWith('-P') }
def props = args.findAll { it.startsWith('-P') }.collectEntries {
    def (key, value) = it.substring(2).split('=', 2) as List
    [(key): value]
}

def app = new File(getClass().protectionDomain.codeSource.location.path).parentFile.toPath()
        .resolve('app').toFile().canonicalFile
new File(app, 'local.properties').text = "sdk.dir=${new File(app, '../android-sdk').canonicalPath}\n"

def project = ProjectBuilder.builder().withName('app').withProjectDir(app).build()
// The Android plugin 0.12.2 accepts no Gradle version but 1.12.
project.gradle.metaClass.getGradleVersion = { -> '1.12' }
props.each { key, value -> project.ext.set(key, value) }
project.apply from: new File(app, 'build.gradle')
project.evaluate()

project.android.applicationVariants.each { variant ->
    def merge = variant.mergeResources
    def draw = merge.dependsOn.findAll { it instanceof DrawVersionTask }*.name
    println "${variant.name}: ${merge.name} dependsOn ${draw}, ${merge.actions.size()} actions; " +
            "${variant.assemble.name} ${variant.assemble.actions.size()} actions; " +
            "${project.tasks.findByName("prepareSonar${variant.name.capitalize()}")?.name}"
}

def md5 = { File file -> java.security.MessageDigest.getInstance('MD5').digest(file.bytes).encodeHex().toString() }

if (!taskName) {
    return
}
def variant = project.android.applicationVariants.find {
    taskName.toLowerCase().contains(it.name.toLowerCase())
}
if (variant == null) {
    throw new IllegalArgumentException("No variant in task $taskName")
}
if (taskName == variant.mergeResources.name) {
    variant.mergeResources.dependsOn.findAll { it instanceof DrawVersionTask }.each {
        println ":${it.name}"
        it.execute()
        new File(project.buildDir, "imagemagick/${it.name}").eachFileRecurse(FileType.FILES) { backup ->
            def icon = new File(app, "src/main/res/${backup.parentFile.name}/${backup.name}")
            println "  ${icon} md5 ${md5(icon)}, original ${backup} md5 ${md5(backup)}"
        }
    }
    // The merge itself needs build tools that are not here; the rollback this plugin added is the
    // last action.
    variant.mergeResources.actions.last().execute(variant.mergeResources)
} else if (taskName == variant.assemble.name) {
    if (!variant.outputFile.exists()) {
        variant.outputFile.parentFile.mkdirs()
        variant.outputFile.text = "placeholder APK of ${variant.name}\n"
        println "No APK is built here: wrote a placeholder to ${variant.outputFile}"
    }
    variant.assemble.actions.each { it.execute(variant.assemble) }
} else {
    project.tasks.getByName(taskName).execute()
}
println "${taskName} done"
