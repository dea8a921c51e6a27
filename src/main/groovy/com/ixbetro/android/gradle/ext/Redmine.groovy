/*
 * Holds the settings for a Redmine server under a given name, with built-in defaults. configure
 * overwrites url, apiKey, projectId, trackerId and statusId from the Gradle project's redmine*
 * properties, but only for those properties that are present. isConfigured then reports whether
 * enough is set to use the server.
 */
package com.ixbetro.android.gradle.ext

import com.android.build.gradle.api.ApplicationVariant
import org.apache.commons.lang.StringUtils
import org.gradle.api.Project

class Redmine {

    final String name

    String tag

    String url = 'https://redmine.example/'

    String apiKey

    String projectId

    /**
     * The default packs several ids into one string separated by '|'; a redmineTrackerId property
     * replaces it whole.
     */
    String trackerId = '1|2|5|7|8'

    String statusId = '3'

    int limit = 50

    Redmine(String name) {
        this.name = name
        // tag starts equal to name, but only name is final, so tag can be changed later.
        this.tag = name
    }

    void configure(Project project, ApplicationVariant variant) {
        if(project.hasProperty("redmineUrl")) {
            url = project.redmineUrl
        }
        if(project.hasProperty("redmineApiKey")) {
            apiKey = project.redmineApiKey
        }
        if(project.hasProperty("redmineProjectId")) {
            projectId = project.redmineProjectId
        }
        if(project.hasProperty("redmineTrackerId")) {
            trackerId = project.redmineTrackerId
        }
        if(project.hasProperty("redmineStatusId")) {
            statusId = project.redmineStatusId
        }
    }

    boolean isConfigured() {
        // StringUtils.isEmpty counts both null and "" as empty; whitespace-only values still pass.
        return !StringUtils.isEmpty(url) && !StringUtils.isEmpty(apiKey) && !StringUtils.isEmpty(projectId)
    }

    @Override
    String toString() {
        // apiKey is left out.
        return "Redmine{" +
                "name='" + name + '\'' +
                ", tag='" + tag + '\'' +
                ", url='" + url + '\'' +
                ", projectId='" + projectId + '\'' +
                ", trackerId='" + trackerId + '\'' +
                ", statusId='" + statusId + '\'' +
                '}'
    }
}
