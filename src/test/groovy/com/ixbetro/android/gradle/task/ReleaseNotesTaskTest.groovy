/*
 * Runs the demoDebug assemble actions against RedmineStub, which serves a fixed list of issues,
 * then reads build/release-notes-demo.md. Tests pass the key and project ID as project properties
 * and the tag prefix through the redmine block. Expected notes list project 1 issues of trackers 1
 * and 2 updated after the tagger time of the newest matching annotated tag. With no usable tag,
 * only the far-future issue 301 remains. Without an API key, no file is written.
 */
package com.ixbetro.android.gradle.task

import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import stubs.RedmineStub

import static com.ixbetro.android.gradle.AndroidProjects.assemble
import static com.ixbetro.android.gradle.AndroidProjects.create
import static com.ixbetro.android.gradle.AndroidProjects.variant

class ReleaseNotesTaskTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    HttpServer redmine

    /**
     * Tags in the working directory's repository: other-2.0 is the newest, demo-1.1 the newest demo;
     * light-1.0 is a lightweight tag, with no tagger date.
     */
    @BeforeClass
    static void tagRepository() {
        // The tags are made in the working directory's repository, and only when it has no .git
        // folder yet, so an existing repository is used as it stands.
        def dir = new File('.').canonicalFile
        def git = { String date, String... args ->
            def command = ['git', '-c', 'user.name=test', '-c', 'user.email=test@localhost'] + args.toList()
            def builder = new ProcessBuilder(command).directory(dir).inheritIO()
            builder.environment().GIT_COMMITTER_DATE = date
            assert builder.start().waitFor() == 0
        }
        if (!new File(dir, '.git').exists()) {
            git('2026-01-01T00:00:00Z', 'init', '-q')
            git('2026-01-01T00:00:00Z', 'commit', '-q', '--allow-empty', '-m', 'start')
            git('2026-01-10T12:00:00Z', 'tag', '-a', 'demo-1.0', '-m', '1.0')
            git('2026-03-01T15:00:00Z', 'tag', '-a', 'demo-1.1', '-m', '1.1')
            git('2026-03-20T12:00:00Z', 'tag', '-a', 'other-2.0', '-m', '2.0')
            // Without -a this makes a lightweight tag, which has no tag object and so no tagger
            // date.
            git('2026-03-25T12:00:00Z', 'tag', 'light-1.0')
        }
    }

    @After
    void stop() {
        // Null-safe because redmine is set only once releaseNotes has run.
        redmine?.stop(0)
    }

    String releaseNotes(Map<String, String> properties, Closure blocks) {
        def issues = temp.newFile('issues.json')
        // The issues cover each filter. 101 is older than demo-1.1. 102 falls on the same day but
        // before its tagger time. 103 and 104 come later, on trackers 1 and 2. 105 is on tracker
        // 3. 201 is in project 2. 301 is far in the future.
        issues.text = JsonOutput.toJson([issues: [
                issue(101, 1, 1, '2026-02-01T10:00:00Z'), issue(102, 1, 2, '2026-03-01T09:00:00Z'),
                issue(103, 1, 1, '2026-03-01T16:00:00Z'), issue(104, 1, 2, '2026-03-25T08:00:00Z'),
                issue(105, 1, 3, '2026-03-26T08:00:00Z'), issue(201, 2, 1, '2026-03-26T08:00:00Z'),
                issue(301, 1, 1, '2099-01-01T00:00:00Z')]])
        redmine = RedmineStub.start(0, 'secret', issues)
        def props = [redmineUrl: "http://localhost:${redmine.address.port}".toString()] + properties
        def project = create(temp.newFolder('app'), props, blocks)
        // Assemble runs all of the plugin's assemble actions. The notes file is read only if one
        // was written, and null stands for no file.
        assemble(variant(project, 'demoDebug'), 'apk'.bytes)
        def notes = new File(project.buildDir, 'release-notes-demo.md')
        return notes.exists() ? notes.text : null
    }

    /**
     * Only the fields the stub filters on and the notes print are set: project, tracker, status
     * and updated_on, plus the id, tracker name and subject used in each line.
     */
    static Map issue(long id, int project, int tracker, String updatedOn) {
        return [id     : id, project: [id: project], tracker: [id: tracker, name: "T$tracker"], status: [id: 3],
                subject: "Issue $id", updated_on: updatedOn]
    }

    @Test
    void listsIssuesUpdatedAfterNewestTag() {
        def notes = releaseNotes([redmineApiKey: 'secret', redmineProjectId: '1']) { redmine { demo {} } }
        // The stub's port changes per run, so it is replaced by URL. 102 is missing even though
        // the stub filters only by day, so the time-of-day cut is made by the task itself. The
        // newer other-2.0 tag is not used, since it does not match demo.
        assert notes.readLines().collect { it.replaceAll('http://localhost:\\d+', 'URL') } == [
                '* [#103](URL/issues/103): [T1] Issue 103',
                '* [#104](URL/issues/104): [T2] Issue 104',
                '* [#301](URL/issues/301): [T1] Issue 301']
    }

    @Test
    void withoutMatchingTagListsOnlyLaterIssues() {
        def notes = releaseNotes([redmineApiKey: 'secret', redmineProjectId: '1']) { redmine { demo { tag = 'none' } } }
        // Tag prefix none matches no tag, so only 301, updated far later than everything else, is
        // listed.
        assert notes.readLines().size() == 1 && notes.contains('[#301]')
    }

    @Test
    void passesOverLightweightTags() {
        def notes = releaseNotes([redmineApiKey: 'secret', redmineProjectId: '1']) { redmine { demo { tag = 'light' } } }
        // light-1.0 matches but carries no tagger date, so the result equals having no matching
        // tag.
        assert notes.readLines().size() == 1 && notes.contains('[#301]')
    }

    @Test
    void skipsWithoutApiKey() {
        // Without redmineApiKey the notes are skipped quietly: no file is written and assemble
        // does not fail.
        assert releaseNotes([redmineProjectId: '1']) { redmine { demo {} } } == null
    }
}
