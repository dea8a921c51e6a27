/*
 * Describes a named custom launcher icon: a file name (ic_launcher.png by default) and a version
 * that configure fills from the variant when none was set.
 */
package com.ixbetro.android.gradle.ext

import com.android.build.gradle.api.ApplicationVariant
import org.gradle.api.Project

/**
 * DSL for custom icon.
 */
public class LauncherIcon {

    final String name

    String iconName = 'ic_launcher.png'
    String version

    LauncherIcon(String name) {
        this.name = name
    }

    void configure(Project project, ApplicationVariant variant) {
        // defaults to the variant's version code
        if (!version) {
            // For example, versionCode 42 gives "42"; an empty-string version is falsy in Groovy,
            // so it is replaced too.
            this.version = "${variant.versionCode}"
        }
    }

    @Override
    public String toString() {
        return "LauncherIcon{" +
                "name='" + name + '\'' +
                ", iconName='" + iconName + '\'' +
                ", version='" + version + '\'' +
                '}'
    }
}
