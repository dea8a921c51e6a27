/*
 * Builds a markdown release-notes file from Redmine issues. It takes the tagger date of the newest
 * git tag whose name starts with the Redmine tag prefix, asks Redmine's issues.json for issues
 * updated on or after that day, and writes each issue updated strictly after that instant as one
 * line under the build directory. TAG_DATE parses the git date and ISSUE_DATE formats the query
 * day. IssuesHandler decodes the JSON body through IssuesHolder.
 */
package com.ixbetro.android.gradle.task

import com.ixbetro.android.gradle.Tasks
import com.ixbetro.android.gradle.ext.Redmine
import com.ixbetro.android.gradle.redmine.RedmineIssue
import com.google.gson.GsonBuilder
import java.text.DateFormat
import java.text.SimpleDateFormat
import org.apache.commons.io.IOUtils
import org.apache.commons.lang.StringUtils
import org.apache.http.HttpResponse
import org.apache.http.client.ClientProtocolException
import org.apache.http.client.ResponseHandler
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.utils.URIBuilder
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.util.EntityUtils
import org.gradle.api.tasks.TaskAction

class ReleaseNotesTask extends JenkinsTask {

    /**
     * Each thread gets its own SimpleDateFormat, since that class is not thread-safe.
     */
    static final ThreadLocal<DateFormat> TAG_DATE = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            // format of git's %(taggerdate)
            return new SimpleDateFormat('EEE MMM dd HH:mm:ss yyyy Z', Locale.US)
        }
    }

    static final ThreadLocal<DateFormat> ISSUE_DATE = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            def format = new SimpleDateFormat('yyyy-MM-dd', Locale.US)
            // Pins the query day to GMT, so it does not shift with the build machine's time zone.
            format.setTimeZone(TimeZone.getTimeZone('GMT'))
            return format
        }
    }

    Redmine redmine

    @TaskAction
    void releaseNotes() {
        // When Redmine is not configured, the task only logs at info level and writes no file.
        if (redmine.isConfigured()) {
            logger.lifecycle(":releaseNotes${variantName.capitalize()}")

            def updatedOn = lastGitTagDate
            def issues = collectReleaseNotes(updatedOn)

            def writer = new BufferedWriter(new FileWriter("${project.buildDir}/release-notes-${redmine.name}.md"))
            try {
                // The server filter works by whole day, so issues from earlier on the tag's day
                // come back too. For example, with a tag at 15:00, an issue updated at 09:00 that
                // day is returned by Redmine but dropped here.
                issues.findAll { it.updated_on.after(updatedOn) }.each { issue ->
                    logger.info(issue.toMarkdownString(redmine.url))
                    writer.write(issue.toMarkdownString(redmine.url) + '\n')
                }
            } finally {
                IOUtils.closeQuietly(writer)
            }
        } else {
            logger.info("Skip collecting release notes for $variantName")
        }
    }

    Date getLastGitTagDate() {
        // Each output line is 'name|taggerdate', sorted oldest first.
        List<String> tags = Tasks.execSystemCmd('git', 'for-each-ref', '--format %(refname:short)|%(taggerdate) refs/tags', '--sort=taggerdate')
        if (!tags.empty) {
            // newest tags come last
            for (int i = tags.size() - 1; i >= 0; i--) {
                String[] tokens = StringUtils.split(tags[i], '|')
                // tokens[0] is the tag name and tokens[1] its date; a lightweight tag has no date and
                // is passed over. The first match from the end is the newest tag.
                if (tokens.length > 1 && StringUtils.startsWithIgnoreCase(tokens[0], redmine.tag)) {
                    return TAG_DATE.get().parse(tokens[1])
                }
            }
        }
        // With no matching tag, only issues updated after this moment pass the later filter.
        return new Date()
    }

    List<RedmineIssue> collectReleaseNotes(Date updatedOn) {
        logger.info("Collect release notes for '$redmine.projectId' since $updatedOn")
        CloseableHttpClient httpClient = Tasks.newHttpClient()
        try {
            def getIssues = new HttpGet(new URIBuilder("$redmine.url/issues.json")
                    .addParameter('key', redmine.apiKey)
                    .addParameter('project_id', redmine.projectId)
                    .addParameter('tracker_id', redmine.trackerId)
                    .addParameter('status_id', redmine.statusId)
                    .addParameter('updated_on', ">=${ISSUE_DATE.get().format(updatedOn)}")
                    .addParameter('limit', "$redmine.limit")
                    .build())
            // The handler reads the body inside execute, before the finally block closes the
            // client.
            return httpClient.execute(getIssues, new IssuesHandler())
        } finally {
            IOUtils.closeQuietly(httpClient)
        }
    }

    static class IssuesHandler implements ResponseHandler<List<RedmineIssue>> {
        @Override
        List<RedmineIssue> handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            def gson = new GsonBuilder()
                    .setDateFormat('yyyy-MM-dd\'T\'HH:mm:ss\'Z\'')
                    .create()
            def issuesHolder = gson.fromJson(EntityUtils.toString(response.entity), IssuesHolder)
            // A missing or empty issues array becomes an empty list, so releaseNotes can call
            // findAll without a null check.
            return issuesHolder.issues ? issuesHolder.issues : []
        }
    }

    static class IssuesHolder {
        List<RedmineIssue> issues
    }
}
