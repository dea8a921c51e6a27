/*
 * Stamps the launcher icon's version text onto every matching icon in the given resource sets by
 * running ImageMagick's convert command. drawVersion walks the resource source folders, and
 * doConvert backs up each icon under the build directory before convert draws on the file that the
 * backup returns. The backups build up in backupSet, so rollbackResources can restore only what an
 * earlier drawVersion on this same task instance recorded.
 */
package com.ixbetro.android.gradle.task

import com.android.ide.common.res2.ResourceSet
import com.ixbetro.android.gradle.BackupFile
import com.ixbetro.android.gradle.ext.LauncherIcon
import groovy.io.FileType
import org.apache.commons.lang.StringUtils
import org.gradle.api.tasks.TaskAction

/**
 * Task that draws the version onto launcher icons
 */
class DrawVersionTask extends JenkinsTask {

  /**
   * Text size for each density folder; convert falls back to 48 for folders not listed, such as
   * drawable-xxxhdpi.
   */
  static Map<String, String> POINT_SIZE = new HashMap<>()

  static Map<String, String> STROKE_WIDTH = new HashMap<>()

  /**
   * Offset from the south-east corner; the stroked pass and the plain pass share it, so they line
   * up.
   */
  static Map<String, String> ANNOTATE = new HashMap<>()

  static {

    POINT_SIZE.put('drawable-mdpi', '12')
    POINT_SIZE.put('drawable-hdpi', '16')
    POINT_SIZE.put('drawable-xhdpi', '24')
    POINT_SIZE.put('drawable-xxhdpi', '32')
    STROKE_WIDTH.put('drawable-mdpi', '4')
    STROKE_WIDTH.put('drawable-hdpi', '4')
    STROKE_WIDTH.put('drawable-xhdpi', '6')
    STROKE_WIDTH.put('drawable-xxhdpi', '8')
    ANNOTATE.put('drawable-mdpi', '+2+0')
    ANNOTATE.put('drawable-hdpi', '+2+0')
    ANNOTATE.put('drawable-xhdpi', '+4+0')
    ANNOTATE.put('drawable-xxhdpi', '+4+0')
  }

  /**
   * {@link com.ixbetro.android.gradle.ext.LauncherIcon} in app gradle configuration
   */
  LauncherIcon launcherIcon

  /**
   * {@link com.android.ide.common.res2.ResourceSet} list
   */
  List<ResourceSet> resourceSets

  /**
   * List of all source objects that need to be rolled back to the clear state
   */
  List<BackupFile> backupSet = []

  /**
   * Walks all existing source folders of the resource sets and for each file named like iconName performs
   * {@link #doConvert}
   */
  @TaskAction
  void drawVersion() {
    resourceSets.each {
      it.sourceFiles.each {
        if (it.exists()) {
          it.eachFileRecurse(FileType.FILES) {
            // Matches on the file name only, so any file with that name in any subfolder is
            // converted.
            if (StringUtils.equals(it.name, launcherIcon.iconName)) {
              doConvert(it)
            }
          }
        }
      }
    }
  }

  /**
   * Create backup file resources and draw versions
   * @param iconFile is icon from previously created resource set.
   */
  void doConvert(File iconFile) {
    // The parent folder name, such as drawable-hdpi, picks the size entries and keeps the backups
    // for each density apart.
    def dpi = iconFile.parentFile.name
    def backupFile =
            new BackupFile(iconFile, new File(project.buildDir, "imagemagick/$name/$dpi"))
    // Added before converting, so rollback still covers this icon if convert throws.
    backupSet.add(backupFile)
    convert(backupFile.create(), dpi)
    sleep(100)
  }

  /**
   * Exec imagemagick command to change images from source set
   * @param file is icon from previously created resource set.
   * @param dpi the name of the drawable density folder (drawable-mdpi, drawable-hdpi, ...), for which the images are drawn
   */
  void convert(File file, String dpi) {
    // Draws the version twice, first as a dark outline with a stroke and then as a yellow fill on
    // top; for drawable-xhdpi this gives pointsize 24, strokewidth 6, annotate +4+0.
    def cmd = ['convert', file.path, '-pointsize', POINT_SIZE.get(dpi, '48'),
            '-fill', 'yellow', '-gravity', 'SouthEast',
            '-stroke', '#000A', '-strokewidth', STROKE_WIDTH.get(dpi, '12'),
            '-annotate', ANNOTATE.get(dpi, '+8+2'), launcherIcon.version,
            '-stroke', 'none',
            '-annotate', ANNOTATE.get(dpi, '+8+2'), launcherIcon.version,
            file.path]
    logger.info(cmd.join(' '))
    // Each argument is passed as it is, spaces included; waits until convert has written the file.
    Runtime.runtime.exec(cmd as String[]).waitFor()
  }

  /**
   * Rolls back all backed up resources.
   */
  void rollbackResources() {
    logger.lifecycle(':rollback' + variantName.capitalize() + 'Resources')
    backupSet.each {
      logger.info('rollback ' + it.rollback())
      sleep(100)
    }
  }
}
