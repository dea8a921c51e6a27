/*
 * Holds one Redmine issue's fields and renders it as a Markdown list item that links to the issue
 * page.
 */
package com.ixbetro.android.gradle.redmine

class RedmineIssue {

    long id
    String subject
    IdName tracker
    IdName author
    Date updated_on

    String toMarkdownString(String redmineUrl) {
        // Trims one trailing slash so a base of x/ gives x/issues/42, not x//issues/42.
        if (redmineUrl.endsWith("/")) {
            redmineUrl = redmineUrl.substring(0, redmineUrl.length() - 1)
        }

        // Tracker prints through IdName.toString, so the brackets show its name.
        return "* [#$id]($redmineUrl/issues/$id): [$tracker] $subject"
    }

    @Override
    String toString() {
        return "RedmineIssue{" +
                "id=" + id +
                ", subject='" + subject + '\'' +
                ", tracker=" + tracker +
                ", author=" + author +
                ", updated_on=" + updated_on +
                '}'
    }

    static class IdName {
        String name

        @Override
        String toString() {
            return name
        }
    }
}
