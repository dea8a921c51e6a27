package com.ixbetro.android.gradle

import com.android.build.gradle.api.ApplicationVariant
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder

/**
 * Builds an evaluated sample app in a folder, as a build script would: the Android application
 * plugin, then this plugin, flavors demo and full, then the given plugin blocks.
 */
class AndroidProjects {

    /** The Android plugin loads one SDK folder per JVM; it only checks that the folder exists. */
    static final File SDK = File.createTempDir()

    static Project create(File dir, Map<String, String> properties = [:], Closure blocks = {}) {
        // Gradle 2.14 cannot parse Java versions such as 17.0.x.
        System.setProperty('java.version', '1.8.0_401')
        new File(dir, 'local.properties').text = "sdk.dir=${SDK.absolutePath}\n"
        def project = ProjectBuilder.builder().withName('app').withProjectDir(dir).build()
        project.gradle.metaClass.getGradleVersion = { -> '1.12' }
        properties.each { key, value -> project.ext.set(key, value) }
        project.apply plugin: 'com.android.application'
        project.apply plugin: 'com.ixbetro.android.jenkins'
        project.android {
            compileSdkVersion 19
            buildToolsVersion '19.1.0'
            defaultConfig { versionCode 7 }
            productFlavors {
                demo {}
                full {}
            }
        }
        project.configure(project, blocks)
        project.evaluate()
        return project
    }

    static ApplicationVariant variant(Project project, String name) {
        return project.android.applicationVariants.find { it.name == name }
    }

    /** Runs assemble's actions, which are the ones this plugin adds, on a placeholder APK. */
    static void assemble(ApplicationVariant variant, byte[] apk) {
        variant.outputFile.parentFile.mkdirs()
        variant.outputFile.bytes = apk
        variant.assemble.actions.each { it.execute(variant.assemble) }
    }
}
