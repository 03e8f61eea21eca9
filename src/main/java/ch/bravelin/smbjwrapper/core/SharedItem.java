package ch.bravelin.smbjwrapper.core;

import com.hierynomus.msdtyp.FileTime;

/**
 * A SharedItem represents a not determined shared item on a SMB server. A shared item might represent a shared directory or file. Not each SharedItem
 * may already exist on the server: The caller could try to verify this using the isExisting() method.
 */
public interface SharedItem {
    /**
     * Get the server name from the server.
     *
     * @return Server name
     */
    String getServerName();

    /**
     * Get the share name of this shared item.
     *
     * @return Share name
     */
    String getShareName();

    /**
     * Get the full path of this shared item. This path also contains the SMB prefix and the server name.
     * @return Full path
     */
    String getSmbPath();

    /**
     * Get the path of this shared item.
     *
     * @return Path
     */
    String getPath();

    /**
     * Get the name of this shared item.
     *
     * @return Item name
     */
    String getName();

    /**
     * Get the creation time of the shared item as a FileTime value.
     *
     * @return Creation time
     */
    FileTime getCreationTime();

    /**
     * Get the last access time of the shared item as a FileTime value.
     *
     * @return Last access time
     */
    FileTime getLastAccessTime();

    /**
     * Get the last write time of the shared item as a FileTime value.
     *
     * @return Last write time
     */
    FileTime getLastWriteTime();

    /**
     * Get the change time of the shared item as a FileTime value.
     *
     * @return Change time
     */
    FileTime getChangeTime();

    /**
     * Return if the path is the root of the share.
     *
     * @return True if the path is the root of the share, otherwise false
     */
    boolean isRootPath();

    /**
     * Return if the shared item is a subdirectory. True if the item is a directory, otherwise false.
     * <p>
     * Note that the item might not already exist on the server.
     *
     * @return True if the shared item is a subdirectory, otherwise false
     */
    boolean isDirectory();

    /**
     * Return if the shared item is a file. True if the shared item is a file, otherwise false.
     * <p>
     * Note that the item might not already exist on the server.
     *
     * @return True if the shared item is a file, otherwise false
     */
    boolean isFile();

    /**
     * Return if the shared item already exists on the share. True if the shared item exists on the share, otherwise false.
     *
     * @return True if the shared item already exists on the share, otherwise false
     */
    boolean isExisting();

    /**
     * Return the parent path of the shared item.
     *
     * @return Parent path
     */
    SharedItem getParentPath();

    /**
     * Get the root path of the shared item.
     *
     * @return Root path
     */
    SharedItem getRootPath();

    /**
     * Rename the shared item to the target name.
     *
     * The target name must not contain any security relevant characters, please examine the ShareUtils with the .isValidSharedItemName()
     * method.
     *
     * @param targetName Target name
     * @param overwriteExisting Flag to indicate if targets should be overwritten
     */
    void renameTo(String targetName, boolean overwriteExisting);
}
