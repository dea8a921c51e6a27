/*
 * Runs the DrawVersionTask made for a demo variant on real PNG icons copied into the app folder.
 * It checks that only icons with the configured name change and that the original is backed up
 * under build/imagemagick/<task name>/<res folder>/. It also checks that the merge task's last
 * action puts the original back. The text drawn is the launcherIcon block's version or, when none
 * is set, the versionCode 7 that AndroidProjects.create sets.
 */
package com.ixbetro.android.gradle.task

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static com.ixbetro.android.gradle.AndroidProjects.create
import static com.ixbetro.android.gradle.AndroidProjects.variant

class DrawVersionTaskTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    /** Copies the sample icon into the app's res folder under the given names. */
    File icon(String path, File app = temp.root) {
        // The basedir system property must point at the repository root, since the sample icon is
        // read from example/app there. Every call copies the same bytes, so all icons start out
        // equal to original.
        def file = new File(app, "src/main/res/$path")
        file.parentFile.mkdirs()
        file.bytes = new File(System.getProperty('basedir'), 'example/app/src/main/res/drawable-mdpi/ic_launcher.png').bytes
        return file
    }

    @Test
    void drawsVersionOnIconsAndRollsBack() {
        def launcher = icon('drawable-mdpi/ic_launcher.png')
        def other = icon('drawable-mdpi/other.png')
        byte[] original = launcher.bytes
        def project = create(temp.root, [:]) { launcherIcon { demo { version = '1.2-beta' } } }
        def merge = variant(project, 'demoDebug').mergeResources
        DrawVersionTask draw = merge.dependsOn.find { it instanceof DrawVersionTask }

        draw.execute()

        assert draw.launcherIcon.version == '1.2-beta'
        assert !Arrays.equals(launcher.bytes, original)
        assert new File(project.buildDir, 'imagemagick/drawVersionDemoDebug/drawable-mdpi/ic_launcher.png').bytes == original
        // other.png sits in the same folder but keeps its bytes, because only the configured icon
        // name is drawn on.
        assert other.bytes == original
        // Running only the last action restores the icon without the resource merge itself, which
        // needs build tools.
        merge.actions.last().execute(merge)
        assert launcher.bytes == original
    }

    @Test
    void drawsOnlyIconNameAndDefaultsToVersionCode() {
        def launcher = icon('drawable-hdpi/ic_launcher.png')
        def logo = icon('drawable-hdpi/logo.png')
        byte[] original = launcher.bytes
        def project = create(temp.root, [:]) { launcherIcon { demo { iconName = 'logo.png' } } }
        DrawVersionTask draw = variant(project, 'demoRelease').mergeResources.dependsOn.find { it instanceof DrawVersionTask }

        draw.execute()

        // No version is set, so the task falls back to versionCode 7 from AndroidProjects.create,
        // held as a string.
        assert draw.launcherIcon.version == '7'
        assert !Arrays.equals(logo.bytes, original)
        // With iconName set to logo.png, ic_launcher.png in the same folder is left as it was.
        assert launcher.bytes == original
    }

    @Test
    void drawsVersionWithSpacesInPathAndText() {
        // The spaces in the app folder and in the version text must reach the drawing step intact;
        // the test checks only that the icon changed.
        def app = new File(temp.root, 'my app')
        def launcher = icon('drawable-xhdpi/ic_launcher.png', app)
        byte[] original = launcher.bytes
        def project = create(app, [:]) { launcherIcon { demo { version = '1.2 beta' } } }
        DrawVersionTask draw = variant(project, 'demoDebug').mergeResources.dependsOn.find { it instanceof DrawVersionTask }

        draw.execute()

        assert !Arrays.equals(launcher.bytes, original)
    }
}
