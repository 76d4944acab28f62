/*
 * Holds the editable state of a photo landscape in mutable fields read and written through plain
 * accessors; only isTemporary, isNew and hasSky derive anything, from the id, documentUri and
 * mask. writeToParcel and readFromParcel share one field order, which must stay in step, and the
 * original is parcelled inside its copy, so a whole chain of originals travels together. recycle
 * frees this object's bitmaps but not the original's.
 */
package photo;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.json.JsonHelper;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeManifest;

/**
 * A photo landscape while it is made or edited: its info, the photo and its sky mask, and where
 * the photo and the saved document live. A copy keeps the landscape it was made from as original.
 * It is parcelled with its bitmaps, so an editor survives the activity being recreated.
 */
public class PhotoData implements Parcelable {
    /**
     * Only its id, manifest and local path are written to the parcel.
     */
    private final LandscapeInfo landscapeInfo;
    /**
     * Null when the landscape was not made from another one.
     */
    private final PhotoData original;
    private Bitmap photo;
    private Bitmap mask;
    private Bitmap previewBitmap;
    /**
     * Written with writeByteArray and read with createByteArray, so null stays null.
     */
    private byte[] photoBytes;
    private Uri photoUri;
    private Uri documentUri;
    private String photoPath;
    private String title;
    private int cropX;
    private int cropY;
    /**
     * How many photo pixels one bitmap pixel stands for.
     */
    private int scale = 1;
    private boolean requiresBackup;
    private boolean documentStorage;

    /**
     * Bitmaps, URIs and crop start empty and are set afterwards through the setters.
     */
    public PhotoData(LandscapeInfo landscapeInfo, PhotoData original) {
        this.landscapeInfo = landscapeInfo;
        this.original = original;
    }

    public LandscapeInfo getLandscapeInfo() {
        return landscapeInfo;
    }

    public LandscapeInfo getInfo() {
        return landscapeInfo;
    }

    public String id() {
        return landscapeInfo.getId();
    }

    public PhotoData getOriginal() {
        return original;
    }

    /**
     * A "#temp" landscape is a working copy that is not kept under its own id.
     */
    public boolean isTemporary() {
        // Calling equals on the literal keeps a null id from throwing.
        return "#temp".equals(landscapeInfo.getId());
    }

    /**
     * A photo not yet saved to a document is read from its photo URI.
     */
    public boolean isNew() {
        // Clearing the document URI makes the landscape count as new again.
        return documentUri == null;
    }

    /**
     * The sky is cut out of the photo by the mask.
     */
    public boolean hasSky() {
        return mask != null;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    public Bitmap getMask() {
        return mask;
    }

    public void setMask(Bitmap mask) {
        this.mask = mask;
    }

    public Bitmap getPreviewBitmap() {
        return previewBitmap;
    }

    public void setPreviewBitmap(Bitmap previewBitmap) {
        this.previewBitmap = previewBitmap;
    }

    public byte[] getPhotoBytes() {
        return photoBytes;
    }

    public void setPhotoBytes(byte[] photoBytes) {
        this.photoBytes = photoBytes;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri;
    }

    public Uri getDocumentUri() {
        return documentUri;
    }

    public void updateDocumentUri(Uri documentUri) {
        this.documentUri = documentUri;
    }

    public void setDocumentStorage(boolean documentStorage) {
        this.documentStorage = documentStorage;
    }

    public String photoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCropX() {
        return cropX;
    }

    public void setCropX(int cropX) {
        this.cropX = cropX;
    }

    public int getCropY() {
        return cropY;
    }

    public void setCropY(int cropY) {
        this.cropY = cropY;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean getRequiresBackup() {
        return requiresBackup;
    }

    public void setRequiresBackup(boolean requiresBackup) {
        this.requiresBackup = requiresBackup;
    }

    /**
     * Frees the bitmaps; the landscape can't be shown or saved after this.
     */
    public void recycle() {
        // Each bitmap is recycled and then set to null, so hasSky is false afterwards and a second
        // call does nothing.
        if (photo != null) photo.recycle();
        if (mask != null) mask.recycle();
        if (previewBitmap != null) previewBitmap.recycle();
        photo = null;
        mask = null;
        previewBitmap = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match readFromParcel exactly; adding a field means adding it
        // at the same place in both.
        out.writeString(landscapeInfo.getId());
        // The manifest is read only when the info has one, and goes as a string or null.
        out.writeString(landscapeInfo.getHasManifest() ? landscapeInfo.getManifest().serializeToString() : null);
        out.writeString(landscapeInfo.getLocalPath());
        out.writeParcelable(original, flags);
        out.writeParcelable(photo, flags);
        out.writeParcelable(mask, flags);
        out.writeParcelable(previewBitmap, flags);
        out.writeByteArray(photoBytes);
        out.writeParcelable(photoUri, flags);
        out.writeParcelable(documentUri, flags);
        out.writeString(photoPath);
        out.writeString(title);
        out.writeInt(cropX);
        out.writeInt(cropY);
        out.writeInt(scale);
        // Booleans travel as 1 or 0.
        out.writeInt(requiresBackup ? 1 : 0);
        out.writeInt(documentStorage ? 1 : 0);
    }

    private static PhotoData readFromParcel(Parcel in) {
        // The info is rebuilt from the id alone, then given back its manifest and local path.
        LandscapeInfo info = new LandscapeInfo(in.readString());
        // A null string, written when there was no manifest, yields no object and the info keeps
        // no manifest.
        JsonObject manifestJson = JsonHelper.parseObjectOrNull(in.readString());
        if (manifestJson != null) {
            LandscapeManifest manifest = new LandscapeManifest();
            manifest.readJson(manifestJson);
            info.setManifest(manifest);
        }
        info.setLocalPath(in.readString());
        // This class loader lets readParcelable create PhotoData, Bitmap and Uri.
        ClassLoader loader = PhotoData.class.getClassLoader();
        // The original is read right after the info, as it was written.
        PhotoData result = new PhotoData(info, in.readParcelable(loader));
        result.photo = in.readParcelable(loader);
        result.mask = in.readParcelable(loader);
        result.previewBitmap = in.readParcelable(loader);
        result.photoBytes = in.createByteArray();
        result.photoUri = in.readParcelable(loader);
        result.documentUri = in.readParcelable(loader);
        result.photoPath = in.readString();
        result.title = in.readString();
        result.cropX = in.readInt();
        result.cropY = in.readInt();
        result.scale = in.readInt();
        // Any non-zero int reads back as true.
        result.requiresBackup = in.readInt() != 0;
        result.documentStorage = in.readInt() != 0;
        return result;
    }

    public static final Creator<PhotoData> CREATOR = new Creator<PhotoData>() {
        @Override
        public PhotoData createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public PhotoData[] newArray(int size) {
            return new PhotoData[size];
        }
    };

    @Override
    public String toString() {
        // Bitmaps and bytes are left out; only the id and where the photo and document are.
        return "id=" + landscapeInfo.getId() + ", isNew=" + isNew() + ", photoUri=" + photoUri + ", documentUri=" + documentUri;
    }
}
