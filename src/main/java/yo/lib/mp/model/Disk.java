/*
 * Maps a numeric storage type to a directory path, built from ServerConfig paths and fixed folder
 * names, and wraps that path in a LocalFile when asked. getStorageDirPath handles types 1, 3, 4
 * and 6, and every other value throws IllegalArgumentException.
 */
package yo.lib.mp.model;

import rs.lib.mp.file.LocalFile;
import rs.lib.mp.file.ServerConfig;

public final class Disk {
    public static final Disk INSTANCE = new Disk();
    public static final int STORAGE_AUTHORED_LANDSCAPES_LEGACY = 1;
    public static final int STORAGE_THUMBNAIL_CACHE = 3;
    public static final int STORAGE_IMPORTED_FILES = 4;
    public static final int STORAGE_LANDSCAPE_TEMP_FILES = 5;
    public static final int STORAGE_AUTHORED_LANDSCAPES_FILES = 6;
    public static final String FREE_STORAGE_PATH = "YoWindow";
    public static final String UNLIMITED_STORAGE_PATH = "YoWindowWeather";
    public static final String IMPORTED_DIR = "imported_landscapes";
    public static final String THUMBNAIL_DIR = ".thumbnails";
    public static final String LANDSCAPE_DIR_NAME = "landscape";
    public static final String LANDSCAPE_TEMP_DIR = ".landscapes_temp";

    public static final String AUTHORED_LANDSCAPES_PATH = "landscape/my";

    public static final LocalFile getStorageDir(int type) {
        return new LocalFile(getStorageDirPath(type));
    }

    public static final String getStorageDirPath(int type) {
        String dirPath;
        if (type == 1) {
            ServerConfig serverConfig = ServerConfig.INSTANCE;
            // Legacy type 1 joins the external storage path, the edition folder from
            // getStoragePath and the landscape folder, using the platform separator.
            dirPath = serverConfig.getExternalStoragePath() + LocalFile.Companion.getSeparator() + getStoragePath() + LocalFile.Companion.getSeparator() + LANDSCAPE_DIR_NAME;
        } else if (type == STORAGE_AUTHORED_LANDSCAPES_FILES) {
            ServerConfig serverConfig2 = ServerConfig.INSTANCE;
            // Type 6 joins with a literal slash, so a files path F gives F/landscape/my.
            dirPath = serverConfig2.getFilesPath() + '/' + AUTHORED_LANDSCAPES_PATH;
        } else if (type != STORAGE_THUMBNAIL_CACHE) {
            if (type == STORAGE_IMPORTED_FILES) {
                ServerConfig serverConfig3 = ServerConfig.INSTANCE;
                String sharedDocumentsFolder = serverConfig3.getSharedDocumentsPath();
                // When no shared documents folder is reported, imported files go under the app
                // storage path instead.
                if (sharedDocumentsFolder == null) {
                    sharedDocumentsFolder = serverConfig3.getAppStoragePath();
                }
                dirPath = new LocalFile(sharedDocumentsFolder, "imported_landscapes").getPath();
            } else {
                throw new IllegalArgumentException("Not implemented yet");
            }
        } else {
            ServerConfig serverConfig4 = ServerConfig.INSTANCE;
            dirPath = new LocalFile(serverConfig4.getAppStoragePath(), THUMBNAIL_DIR).getPath();
        }
        return dirPath;
    }

    public static final String getStoragePath() {
        // The unlimited edition gets its own folder name, and the free edition uses the other one.
        return YoModel.INSTANCE.getEdition() == Edition.UNLIMITED ? UNLIMITED_STORAGE_PATH : FREE_STORAGE_PATH;
    }

    private Disk() {
    }
}
