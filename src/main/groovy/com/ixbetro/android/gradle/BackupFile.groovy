/*
 * Copies a file into a backup directory under its own name, so rollback() can later move that copy
 * back over the original.
 */
package com.ixbetro.android.gradle

import org.apache.commons.io.FileUtils

class BackupFile {
    private final File mOriginalFile
    private final File mBackupFile

    BackupFile(final File file, final File backupDir) {
        mOriginalFile = file
        mBackupFile = new File(backupDir, file.name)
    }

    File create() {
        FileUtils.deleteQuietly(mBackupFile)
        FileUtils.copyFile(mOriginalFile, mBackupFile)
        return mOriginalFile
    }

    File rollback() {
        // The original is deleted first because commons-io moveFile fails when the destination
        // already exists.
        FileUtils.deleteQuietly(mOriginalFile)
        FileUtils.moveFile(mBackupFile, mOriginalFile)
        return mOriginalFile
    }
}
