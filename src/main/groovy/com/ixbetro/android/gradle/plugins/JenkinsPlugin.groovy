/*
 * Wires per-flavor build helpers into an Android application project. It registers three named
 * containers (launcherIcon, redmine, hockeyApp) and, for every application variant, matches each
 * container entry to the variant by flavor name, configures it and creates a task bound to that
 * variant. The icon task runs before resource merging and restores resources afterwards. The
 * release-notes and upload tasks are executed directly at the end of assemble rather than through
 * task dependencies. A prepareSonar task per variant copies compiled classes and connected-test
 * results under the outputs directory.
 */
package com.ixbetro.android.gradle.plugins

import com.android.build.gradle.AppExtension
import com.android.build.gradle.AppPlugin
import com.android.build.gradle.api.ApplicationVariant
import com.ixbetro.android.gradle.Tasks
import com.ixbetro.android.gradle.ext.HockeyApp
import com.ixbetro.android.gradle.ext.LauncherIcon
import com.ixbetro.android.gradle.ext.Redmine
import com.ixbetro.android.gradle.task.DrawVersionTask
import com.ixbetro.android.gradle.task.HockeyAppUploadTask
import com.ixbetro.android.gradle.task.ReleaseNotesTask
import org.apache.commons.io.FileUtils
import org.apache.commons.lang.StringUtils
import org.gradle.api.Plugin
import org.gradle.api.Project

class JenkinsPlugin implements Plugin<Project> {

    private Project project
    private File intermediatesDir
    private File outputsDir

    @Override
    void apply(Project project) {
        this.project = project
        // Intermediates directory, later used to locate the ProGuard mapping file and the compiled
        // classes.
        this.intermediatesDir = new File("${project.buildDir}/intermediates")
        this.outputsDir = new File("${project.buildDir}/outputs")
        // Checked once, when this plugin is applied, so the Android application plugin must be
        // applied before this one or nothing is registered.
        if (project.plugins.hasPlugin(AppPlugin)) {
            def android = project.android as AppExtension
            applyImageMagickPlugin(android)
            applyRedminePlugin(android)
            applyHockeyAppPlugin(android)
            applySonarPlugin(android)
        }
    }

    void applyImageMagickPlugin(AppExtension android) {
        project.extensions.launcherIcon = project.container(LauncherIcon)
        // The container is read inside the variant callback, so only entries present when a
        // variant is handled are matched against it.
        android.applicationVariants.all { ApplicationVariant variant ->
            project.extensions.launcherIcon.each { LauncherIcon ext ->
                applyImageMagickPluginVariant(variant, ext)
            }
        }
    }

    void applyImageMagickPluginVariant(ApplicationVariant variant, LauncherIcon ext) {
        // Matching is by flavor only: an entry named "demo" matches both demoDebug and
        // demoRelease, and each gets its own task.
        if (StringUtils.equals(ext.name, variant.flavorName)) {
            ext.configure(project, variant)

            def task = Tasks.onlyCreate(project, "drawVersion${variant.name.capitalize()}", DrawVersionTask)
            task.variantName = variant.name
            task.launcherIcon = ext
            task.resourceSets = variant.mergeResources.inputResourceSets

            variant.mergeResources.dependsOn task
            // Resources changed by the draw task are restored once merging is finished.
            variant.mergeResources.doLast { task.rollbackResources() }
            // Merging is never treated as up to date, so the icon is drawn and rolled back on
            // every build.
            variant.mergeResources.outputs.upToDateWhen { false }
        }
    }

    void applyRedminePlugin(AppExtension android) {
        project.extensions.redmine = project.container(Redmine)
        android.applicationVariants.all { ApplicationVariant variant ->
            project.extensions.redmine.each { Redmine ext ->
                applyRedminePluginVariant(variant, ext)
            }
        }
    }

    void applyRedminePluginVariant(ApplicationVariant variant, Redmine ext) {
        if (StringUtils.equals(ext.name, variant.flavorName)) {
            ext.configure(project, variant)

            def task = Tasks.onlyCreate(project, "collectReleaseNotes${variant.name.capitalize()}", ReleaseNotesTask)
            task.variantName = variant.name
            task.redmine = ext

            // Runs as an extra action of assemble, after the variant has been built.
            variant.assemble.doLast { task.execute() }
        }
    }

    void applyHockeyAppPlugin(AppExtension android) {
        project.extensions.hockeyApp = project.container(HockeyApp)
        android.applicationVariants.all { ApplicationVariant variant ->
            project.extensions.hockeyApp.each { HockeyApp ext ->
                applyHockeyAppPluginVariant(variant, ext)
            }
        }
    }

    void applyHockeyAppPluginVariant(ApplicationVariant variant, HockeyApp ext) {
        if (StringUtils.equals(ext.name, variant.flavorName)) {
            ext.configure(project, variant)

            def task = Tasks.onlyCreate(project, "hockeyUpload${variant.name.capitalize()}", HockeyAppUploadTask)
            task.variantName = variant.name
            task.hockeyApp = ext

            variant.assemble.doLast {
                // Artifact and mapping are assigned at execution time, after the build, so they
                // point at the produced files.
                task.artifact = variant.outputFile
                // For flavor demo and build type release this resolves to
                // intermediates/proguard/demo/release/mapping.txt.
                task.mapping = new File(intermediatesDir, "proguard/${variant.flavorName}/${variant.buildType.name}/mapping.txt")

                task.execute()
            }
        }
    }

    void applySonarPlugin(AppExtension android) {
        android.applicationVariants.all { ApplicationVariant variant ->
            project.task("prepareSonar${variant.name.capitalize()}") << {
                FileUtils.copyDirectory(
                        new File("${intermediatesDir}/classes/${variant.flavorName}/${variant.buildType.name}"),
                        new File("${outputsDir}/classes${variant.name.capitalize()}")
                )

                def androidTest = new File("${outputsDir}/androidTest-results/connected/flavors/${variant.flavorName}")
                // Connected-test results are copied only when that directory exists, for example
                // after connected tests have run.
                if (androidTest.exists()) {
                    FileUtils.copyDirectory(androidTest, new File("${outputsDir}/androidTest${variant.name.capitalize()}"))
                }
            }
        }
    }
}
