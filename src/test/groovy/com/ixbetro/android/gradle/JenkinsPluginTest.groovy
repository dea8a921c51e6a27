/*
 * Checks what the plugin wires once the project is evaluated. The demo flavor is named in the
 * launcherIcon, redmine and hockeyApp blocks, so each demo variant's merge task gets a
 * DrawVersionTask and its assemble task gets actions. The full flavor is named in none of them and
 * gets neither. Every variant also gets a prepareSonar task, which copies class files into
 * per-variant output folders, plus connected test results where they exist.
 */
package com.ixbetro.android.gradle

import com.ixbetro.android.gradle.task.DrawVersionTask
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static com.ixbetro.android.gradle.AndroidProjects.create
import static com.ixbetro.android.gradle.AndroidProjects.variant

class JenkinsPluginTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    @Test
    void wiresDemoVariantsAndSonarForAll() {
        def project = create(temp.root, [:]) {
            launcherIcon { demo {} }
            redmine { demo {} }
            hockeyApp { demo {} }
        }
        ['launcherIcon', 'redmine', 'hockeyApp'].each { assert project.extensions.findByName(it) != null }
        ['demoDebug', 'demoRelease'].each {
            def variant = variant(project, it)
            // The task name is the variant name capitalized after drawVersion, so demoDebug gives
            // drawVersionDemoDebug.
            assert variant.mergeResources.dependsOn.find { it instanceof DrawVersionTask }.name ==
                    "drawVersion${it.capitalize()}"
            assert variant.assemble.actions.size() == 2
        }
        ['fullDebug', 'fullRelease'].each {
            def variant = variant(project, it)
            assert !variant.mergeResources.dependsOn.any { it instanceof DrawVersionTask }
            // Since full appears in no block, its assemble task keeps no action at all, which
            // shows the actions above come only from the demo entries.
            assert variant.assemble.actions.empty
        }
        ['DemoDebug', 'DemoRelease', 'FullDebug', 'FullRelease'].each {
            assert project.tasks.findByName("prepareSonar$it") != null
        }
    }

    @Test
    void prepareSonarCopiesClassesAndTestResultsWhenPresent() {
        def project = create(temp.root)
        def build = project.buildDir
        // Class files are written only for demoDebug and fullRelease, each holding its own path as
        // text, so each copy checked below can be traced to its source.
        ['demo/debug', 'full/release'].each {
            def classFile = new File(build, "intermediates/classes/$it/com/sample/Main.class")
            classFile.parentFile.mkdirs()
            classFile.text = it
        }
        // Test results exist only under the demo flavor folder, so fullRelease is expected to get
        // no androidTest folder at all rather than an empty one.
        def results = new File(build, 'outputs/androidTest-results/connected/flavors/demo/TEST-sample.xml')
        results.parentFile.mkdirs()
        results.text = '<testsuite/>'

        // execute runs each task on its own, without running anything it depends on.
        project.tasks.prepareSonarDemoDebug.execute()
        project.tasks.prepareSonarFullRelease.execute()

        assert new File(build, 'outputs/classesDemoDebug/com/sample/Main.class').text == 'demo/debug'
        assert new File(build, 'outputs/androidTestDemoDebug/TEST-sample.xml').text == '<testsuite/>'
        assert new File(build, 'outputs/classesFullRelease/com/sample/Main.class').text == 'full/release'
        assert !new File(build, 'outputs/androidTestFullRelease').exists()
    }
}
