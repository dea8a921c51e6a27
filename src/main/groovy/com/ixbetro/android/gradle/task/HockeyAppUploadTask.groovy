/*
 * Gradle task that uploads a build artifact, and optionally its mapping file, to HockeyApp as one
 * multipart POST, but only when the HockeyApp configuration reports itself configured.
 * uploadHockeyApp creates an HTTP client and a progress operation and hands both to
 * uploadArtifact. uploadArtifact picks the endpoint, adds the file parts, and then calls
 * decorateEntity to append the optional text fields from the configuration before posting. Any
 * IOException ends the progress operation with the error message and fails the task.
 */
package com.ixbetro.android.gradle.task

import com.ixbetro.android.gradle.Tasks
import com.ixbetro.android.gradle.ext.HockeyApp
import com.ixbetro.android.gradle.http.ProgressHttpEntity
import com.ixbetro.android.gradle.http.UtfStringBody
import org.apache.commons.io.IOUtils
import org.apache.commons.lang.StringUtils
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.mime.MultipartEntityBuilder
import org.apache.http.entity.mime.content.FileBody
import org.apache.http.impl.client.CloseableHttpClient
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.internal.logging.progress.ProgressLogger
import org.gradle.internal.logging.progress.ProgressLoggerFactory

/**
 * Uploads artifact to hockeyapp using REST API.
 */
class HockeyAppUploadTask extends JenkinsTask {

    HockeyApp hockeyApp

    @InputFile
    File artifact

    File mapping

    @TaskAction
    void uploadHockeyApp() {
        // When the configuration is not set up, the task only logs at info level and still
        // succeeds.
        if (hockeyApp.isConfigured()) {
            logger.lifecycle("${variantName.capitalize()}:releaseNotes")

            // The operation is started before uploading and completed on both success and failure,
            // so it never stays open.
            def progressLogger = services.get(ProgressLoggerFactory).newOperation(getClass())

            def httpClient = Tasks.newHttpClient()
            try {
                try {
                    progressLogger.start("Upload $variantName artifact to HockeyApp", "Upload to HockeyApp")
                    uploadArtifact(httpClient, progressLogger)
                    progressLogger.completed("$variantName artifact uploaded successfully")
                } catch (IOException e) {
                    progressLogger.completed("$variantName artifact upload failed (${e.message})")
                    // Wrapping the IOException in an unchecked exception lets it leave the task
                    // action and fail the build.
                    throw new IllegalStateException(e)
                }
            } finally {
                // Runs whether the upload succeeded or threw, and any error from closing is
                // swallowed.
                IOUtils.closeQuietly(httpClient)
            }
        } else {
            logger.info("Skip HockeyApp artifact uploading for $variantName")
        }
    }

    /**
     * Uploads artifact with decoration from {@link HockeyApp} configuration
     * Call this method only when {@link HockeyApp#isConfigured()}
     * @throws IOException
     */
    void uploadArtifact(CloseableHttpClient httpClient, ProgressLogger progressLogger) throws IOException {
        def uploadUrl = "$hockeyApp.url/api/2/apps/upload"
        // Without an appId the generic upload endpoint is used; with one, the version upload for
        // that specific app.
        if (hockeyApp.appId) {
            uploadUrl = "$hockeyApp.url/api/2/apps/$hockeyApp.appId/app_versions/upload"
        }

        def postArtifact = new HttpPost(uploadUrl)
        postArtifact.addHeader('X-HockeyAppToken', hockeyApp.token)

        def entityBuilder = MultipartEntityBuilder.create()
        entityBuilder.addPart("ipa", new FileBody(artifact))
        // The mapping part is added only when a mapping file is set and exists on disk, so a
        // missing file is skipped instead of failing.
        if (mapping && mapping.exists()) {
            entityBuilder.addPart("dsym", new FileBody(mapping))
        }
        decorateEntity(entityBuilder)
        // The progress logger is passed to ProgressHttpEntity, which wraps the built multipart
        // entity.
        postArtifact.setEntity(new ProgressHttpEntity(entityBuilder.build(), progressLogger))

        def response = httpClient.execute(postArtifact)
        // Only 201 counts as success, so any other status, including 200, throws with the code and
        // reason phrase.
        if (response.statusLine.statusCode != 201) {
            throw new IOException("Status: $response.statusLine.statusCode $response.statusLine.reasonPhrase")
        }
    }

    void decorateEntity(MultipartEntityBuilder entityBuilder) {
        // Each optional field below is sent only when Groovy truth holds, so null or empty strings
        // are left out.
        if (hockeyApp.notifyTesters) {
            entityBuilder.addPart("notify", new UtfStringBody(hockeyApp.notifyTesters))
        }

        // upload notes
        if (hockeyApp.notesType) {
            entityBuilder.addPart("notes_type", new UtfStringBody(hockeyApp.notesType))
        }

        if (hockeyApp.notes) {
            entityBuilder.addPart("notes", new UtfStringBody(hockeyApp.notes))
        } else {
            // fall back to markdown release notes named after the app in the build dir
            def releaseNotes = new File("${project.buildDir}/release-notes-${hockeyApp.name}.md")
            if (releaseNotes.exists()) {
                // Notes from the file are always sent as markdown.
                entityBuilder.addPart("notes", new UtfStringBody(releaseNotes.text))
                entityBuilder.addPart("notes_type", new UtfStringBody(HockeyApp.NOTES_TYPE_MARKDOWN))
            }
        }

        if (hockeyApp.downloadStatus) {
            entityBuilder.addPart("status", new UtfStringBody(hockeyApp.downloadStatus))
        }

        if (hockeyApp.releaseType) {
            entityBuilder.addPart("release_type", new UtfStringBody(hockeyApp.releaseType))
        }

        // Tags are always sent, joined with commas, so ['qa', 'beta'] becomes "qa,beta".
        entityBuilder.addPart("tags", new UtfStringBody(StringUtils.join(hockeyApp.tags, ',')))
    }

}
