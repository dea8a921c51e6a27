/*
 * Base of this plugin's tasks: the name of the Android variant that a task was created for.
 */
package com.ixbetro.android.gradle.task

import org.gradle.api.DefaultTask

class JenkinsTask extends DefaultTask {

    String variantName
}
