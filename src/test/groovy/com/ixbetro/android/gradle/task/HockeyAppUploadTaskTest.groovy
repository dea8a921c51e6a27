/*
 * Runs the demoRelease assemble actions against HockeyAppStub on a free local port. It checks what
 * arrives there: the APK, the ProGuard mapping and the release notes file placed in build, with
 * the tags from the hockeyApp block. Each test starts its own stub over a fresh uploads folder and
 * stops it afterwards.
 */
package com.ixbetro.android.gradle.task

import com.sun.net.httpserver.HttpServer
import groovy.json.JsonSlurper
import org.gradle.api.Project
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import stubs.HockeyAppStub

import static com.ixbetro.android.gradle.AndroidProjects.assemble
import static com.ixbetro.android.gradle.AndroidProjects.create
import static com.ixbetro.android.gradle.AndroidProjects.variant

class HockeyAppUploadTaskTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    HttpServer hockeyApp

    File uploads

    @Before
    void start() {
        uploads = temp.newFolder('uploads')
        // Port 0 lets the system choose a free port, which project() then reads back from the
        // server address.
        hockeyApp = HockeyAppStub.start(0, 'token', uploads)
    }

    @After
    void stop() {
        hockeyApp.stop(0)
    }

    Project project(Map<String, String> properties) {
        // The test's own map is added after the URL, so an entry with the same key would replace
        // it.
        def props = [hockeyAppUrl: "http://localhost:${hockeyApp.address.port}".toString()] + properties
        def project = create(temp.newFolder('app'), props) { hockeyApp { demo { tags = ['qa', 'beta'] } } }
        project.buildDir.mkdirs()
        new File(project.buildDir, 'release-notes-demo.md').text = '* [#103](URL/issues/103): [Bug] Fix\n'
        def mapping = new File(project.buildDir, 'intermediates/proguard/demo/release/mapping.txt')
        mapping.parentFile.mkdirs()
        mapping.text = 'a -> b'
        return project
    }

    @Test
    void uploadsApkMappingAndReleaseNotes() {
        assemble(variant(project([hockeyAppToken: 'token']), 'demoRelease'), 'apk bytes'.bytes)

        // No hockeyAppId is given, so the upload goes to the stub's /api/2/apps/upload path and is
        // filed under new. Being the first upload, it is version 1.
        def upload = new File(uploads, 'new/1')
        def fields = new JsonSlurper().parse(new File(upload, 'fields.json'))
        assert new File(upload, 'ipa').text == 'apk bytes'
        assert new File(upload, 'dsym').text == 'a -> b'
        assert fields.notes == '* [#103](URL/issues/103): [Bug] Fix\n'
        assert fields.notes_type == '1'
        // The tags list from the block reaches the server joined by commas.
        assert fields.tags == 'qa,beta'
    }

    @Test
    void failsOnAnswerOtherThan201() {
        def variant = variant(project([hockeyAppToken: 'wrong', hockeyAppId: 'app1']), 'demoRelease')
        try {
            assemble(variant, 'apk'.bytes)
            assert false
        } catch (Exception e) {
            // The stub's 401 arrives two causes deep in the exception thrown by the action.
            // Nothing is stored, because the stub checks the token before it makes any folder.
            assert e.cause.cause.message == 'Status: 401 Unauthorized'
        }
        assert uploads.list().length == 0
    }
}
