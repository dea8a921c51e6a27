/*
 * Gradle task action that copies the webapp sources from src/main/webapp into build/explodedWar.
 */
package com.ixbetro.android.gradle.task

import org.gradle.api.tasks.TaskAction

class PrepareSonarTask extends JenkinsTask {

    String flavorName
    String buildType

    @TaskAction
    void prepareSonar() {
        copy {
            from 'src/main/webapp'
            into 'build/explodedWar'
        }
    }
}
