package com.ixnevan.sdk.screensharing.internal;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A file, directory or drive on this device (Local) or on the partner's side (Remote). toBytes
 * gives the fixed-width find-data record that SessionFileTransfer.parseDirectoryList reads.
 */
public class FileEntry {

    public enum EntryType {
        File, Directory, Drive
    }

    public enum EntryLocation {
        Local, Remote
    }

    private static final int ATTRIBUTE_DIRECTORY = 0x10;
    private static final int ATTRIBUTE_DRIVE = 0x2000000;
    private static final int NAME_LENGTH = 260;
    private static final int ALT_NAME_LENGTH = 14;
    // milliseconds between 1601-01-01 (file time epoch) and 1970-01-01
    private static final long FILETIME_EPOCH_OFFSET = 11644473600000L;

    private String name;
    private final String path;
    private EntryType type;
    private EntryLocation location;
    private final int attributes;
    private long size = 0;
    private long lastModified = 0;

    public FileEntry(File file) {
        this(file.getName(), file.getAbsolutePath());
    }

    /**
     * A local entry; its type, size and time are read from the file system.
     */
    public FileEntry(String name, String path) {
        this(name, path, new File(path).isDirectory() ? EntryType.Directory : EntryType.File);
    }

    public FileEntry(String name, String path, EntryType type) {
        this(name, path, type, EntryLocation.Local, 0);
        File file = new File(path);
        size = file.isFile() ? file.length() : 0;
        lastModified = file.lastModified();
    }

    public FileEntry(String name, String path, EntryType type, EntryLocation location, int attributes) {
        this.name = name;
        this.path = path;
        this.type = type;
        this.location = location;
        this.attributes = attributes;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public EntryType getType() {
        return type;
    }

    public void setType(EntryType type) {
        this.type = type;
    }

    public void setLocation(EntryLocation location) {
        this.location = location;
    }

    /**
     * Last modification time in milliseconds since 1970, 0 if unknown.
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * Little-endian record: the attribute int, the creation, access and write file times, the
     * size (high, low) and two reserved ints, then the name in 260 chars and an empty 14-char
     * alternate name, each zero-padded. A name longer than 260 chars is cut.
     */
    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(44 + 2 * (NAME_LENGTH + ALT_NAME_LENGTH));
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        int attr = attributes & ~(ATTRIBUTE_DIRECTORY | ATTRIBUTE_DRIVE);
        if (type == EntryType.Directory) {
            attr |= ATTRIBUTE_DIRECTORY;
        } else if (type == EntryType.Drive) {
            attr |= ATTRIBUTE_DRIVE;
        }
        buffer.putInt(attr);

        long fileTime = lastModified > 0 ? (lastModified + FILETIME_EPOCH_OFFSET) * 10000L : 0;
        buffer.putLong(0); // creation time
        buffer.putLong(0); // last access time
        buffer.putLong(fileTime); // last write time
        buffer.putInt((int) (size >>> 32));
        buffer.putInt((int) size);
        buffer.putInt(0);
        buffer.putInt(0);

        String fileName = name != null ? name : "";
        for (int i = 0; i < NAME_LENGTH; i++) {
            buffer.putChar(i < fileName.length() ? fileName.charAt(i) : (char) 0);
        }
        for (int i = 0; i < ALT_NAME_LENGTH; i++) {
            buffer.putChar((char) 0);
        }
        return buffer.array();
    }
}
