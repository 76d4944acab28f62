package yo.lib.mp.model.landscape.saf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import yo.lib.mp.model.Disk;

import yo.lib.mp.model.storage.LandscapeStorageAccess;

/**
 * The folder the user picked through the storage access framework for the landscapes they make
 * (MY) and import (IMPORTED), each kind in its own subfolder. The folder's tree uri is kept in the
 * app's preferences.
 */
public final class LandscapeStorage implements LandscapeStorageAccess {
    public enum StorageDirType {
        MY("my"),
        IMPORTED("imported");

        public final String value;

        StorageDirType(String value) {
            this.value = value;
        }
    }

    private static final String PREFERENCES_NAME = "landscape_storage";
    private static final String KEY_TREE_URI = "treeUri";

    private final Context context;

    public LandscapeStorage(Context context) {
        this.context = context.getApplicationContext();
    }

    public static StorageDirType fromString(String value) {
        for (StorageDirType type : StorageDirType.values()) {
            if (type.value.equals(value)) return type;
        }
        throw new IllegalArgumentException("Unknown storage dir type " + value);
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private DocumentFile getRootDir() {
        String treeUri = getPreferences().getString(KEY_TREE_URI, null);
        if (treeUri == null) return null;
        return DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
    }

    public boolean isInitialized() {
        return getPreferences().getString(KEY_TREE_URI, null) != null;
    }

    /**
     * Keeps the access the user granted to the picked folder across restarts.
     */
    public void initializeWithUri(String treeUri) {
        context.getContentResolver().takePersistableUriPermission(Uri.parse(treeUri),
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        getPreferences().edit().putString(KEY_TREE_URI, treeUri).apply();
    }

    /**
     * Null when the folder is not picked or the subfolder cannot be made.
     */
    public DocumentFile findOrCreateDir(StorageDirType type) {
        DocumentFile root = getRootDir();
        if (root == null) return null;
        DocumentFile dir = root.findFile(type.value);
        if (dir != null && dir.isDirectory()) return dir;
        return root.createDirectory(type.value);
    }

    /**
     * True when the landscape is a document of this storage that lies in the subfolder of the given
     * type; any other id (a file:// landscape of the app's own folder, a native one) is not.
     */
    public boolean checkDirType(String landscapeId, StorageDirType type) {
        DocumentFile dir = findOrCreateDir(type);
        if (dir == null) return false;
        Uri landscapeUri = Uri.parse(landscapeId);
        if (!dir.getUri().getAuthority().equals(landscapeUri.getAuthority())) return false;
        String dirId = DocumentsContract.getDocumentId(dir.getUri());
        String landscapeDocumentId = DocumentsContract.getDocumentId(landscapeUri);
        return landscapeDocumentId.startsWith(dirId + "/");
    }

    @Override
    public boolean isStorageDirAvailable() {
        DocumentFile root = getRootDir();
        return root != null && root.exists() && root.canWrite();
    }

    @Override
    public void forgetCurrentStorageFolder() {
        getPreferences().edit().remove(KEY_TREE_URI).apply();
    }

    /**
     * The path of the landscape folder of the {@link Disk} storage type, 1 for the legacy folder on
     * the external storage.
     */
    public String getDirPath(int type) {
        return Disk.getStorageDirPath(type);
    }

    /**
     * The landscapes in dir: the folders that hold a landscape.ywlj and the .yla archives.
     */
    public static List<File> listLandscapes(File dir) {
        List<File> result = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null) return result;
        for (File file : files) {
            if (file.isDirectory() ? new File(file, "landscape.ywlj").exists() : file.getName().endsWith(".yla")) {
                result.add(file);
            }
        }
        return result;
    }
}
