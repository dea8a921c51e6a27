/*
 * Holds one named set of HockeyApp upload settings, with string codes as defaults for release
 * type, tester notification, notes format and download status. configure copies the server
 * address, token and app ID from Gradle project properties. isConfigured then reports whether a
 * token is present, so it reflects values set in the DSL or by configure.
 */
package com.ixbetro.android.gradle.ext

import com.android.build.gradle.api.ApplicationVariant
import org.apache.commons.lang.StringUtils
import org.gradle.api.Project

/**
 * DSL description
 */
public class HockeyApp {

    /**
     * notesType takes one of these two codes, and markdown is the default.
     */
    public static final String NOTES_TYPE_TEXT = '0'
    public static final String NOTES_TYPE_MARKDOWN = '1'

    final String name

    // Base address of the HockeyApp server.
    String url = 'https://rink.hockeyapp.net'

    // Generic API token.
    String token

    // API ID of the app.
    String appId

    // Release type of the build.
    String releaseType = '0'

    // Notify Testers
    // Accepted values are: '1' (yes), '0' (no).
    String notifyTesters = '1'

    // Notes Type
    // Accepted values are: '0' (text), '1' (markdown).
    String notesType = NOTES_TYPE_MARKDOWN

    // Release notes
    String notes

    // Download status of the build.
    String downloadStatus = '2'

    // Default Tags
    List<String> tags = ['test']

    HockeyApp(String name) {
        this.name = name
    }

    /**
     * A project property, when present, overwrites any url, token or appId already set in the DSL
     * block.
     */
    void configure(Project project, ApplicationVariant variant) {
        if (project.hasProperty('hockeyAppUrl')) {
            url = project.hockeyAppUrl
        }
        if (project.hasProperty('hockeyAppToken')) {
            token = project.hockeyAppToken
        }
        if (project.hasProperty('hockeyAppId')) {
            appId = project.hockeyAppId
        }
    }

    /**
     * StringUtils.isEmpty treats both null and '' as empty, so a whitespace-only token such as ' '
     * still counts as configured.
     */
    boolean isConfigured() {
        return !StringUtils.isEmpty(token)
    }

    @Override
    public String toString() {
        return "HockeyApp{" +
                "name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", token='" + token + '\'' +
                ", appId='" + appId + '\'' +
                ", releaseType='" + releaseType + '\'' +
                ", notifyTesters='" + notifyTesters + '\'' +
                ", notesType='" + notesType + '\'' +
                ", notes='" + notes + '\'' +
                ", downloadStatus='" + downloadStatus + '\'' +
                ", tags=" + tags +
                '}'
    }
}
