package com.ixnevan.sdk.screensharing.internal;

import java.util.Comparator;

/**
 * Orders a listing: drives, then directories, then files, each by name ignoring case.
 */
class FileEntryComparator implements Comparator<FileEntry> {

    public static final FileEntryComparator INSTANCE = new FileEntryComparator();

    private FileEntryComparator() {
    }

    @Override
    public int compare(FileEntry lhs, FileEntry rhs) {
        int result = rhs.getType().ordinal() - lhs.getType().ordinal();
        if (result == 0) {
            result = lhs.getName().compareToIgnoreCase(rhs.getName());
        }
        return result;
    }
}
