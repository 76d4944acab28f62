/*
 * Loads a binary display tree as a task. doRun picks a source from the path or the locator and
 * reads all of its bytes. It then hands the bytes to the root reader that rootTypeName selects.
 * The result stays in a field and is read through getDisplayObject after the run. A source that
 * cannot be opened finishes the task with an error, and the result stays null.
 */
package fb;

import core.AppHolder;
import core.Platform;
import file.FilePath;
import android.content.res.Resources;
import resources.ResourceXmlLocator;
import xml.XmlLocator;
import i18n.Localizer;
import rs.lib.mp.RsError;
import rs.lib.mp.file.FileUtil;
import rs.lib.mp.task.ScopedTask;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads a .bin display tree and gives its root: a DobNode for "FbDisplayObject", a
 * DoBitmapTreeResource for "FbTextureAtlas".
 */
public class DobTreeLoadTask extends ScopedTask {
    private final FilePath path;
    private final XmlLocator locator;
    private final String rootTypeName;
    private Object displayObject;

    /**
     * Exactly one of path and locator is set; doRun tells them apart by which one is non-null.
     */
    public DobTreeLoadTask(FilePath path, String rootTypeName) {
        super(Platform.i());
        this.path = path;
        this.locator = null;
        this.rootTypeName = rootTypeName;
    }

    public DobTreeLoadTask(XmlLocator locator, String rootTypeName) {
        super(Platform.i());
        this.path = null;
        this.locator = locator;
        this.rootTypeName = rootTypeName;
    }

    public final Object getDisplayObject() {
        return displayObject;
    }

    @Override
    public void doRun() {
        // p serves both to open the source and to name it in the error message; for a locator it
        // is the locator's string form.
        String p = path != null ? path.getPath() : String.valueOf(locator);
        byte[] bytes;
        try {
            InputStream stream = locator instanceof ResourceXmlLocator ? ((ResourceXmlLocator) locator).getContext().getResources().openRawResource(((ResourceXmlLocator) locator).getResId()) : p.startsWith("assets://") ? AppHolder.INSTANCE.getContext().getAssets().open(p.substring(9)) : !p.contains("://") && !p.startsWith("/") ? AppHolder.INSTANCE.getContext().getAssets().open(p) : new FileInputStream(p);
            bytes = FileUtil.readBytes(stream);
        } catch (IOException | Resources.NotFoundException e) {
            errorFinish(new RsError("error", Localizer.INSTANCE.translate("Error"), "File not found \"" + p + "\""));
            return;
        }
        // Any rootTypeName other than "FbTextureAtlas" is read as a DobNode tree.
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        if ("FbTextureAtlas".equals(rootTypeName)) {
            displayObject = DoBitmapTreeResource.getRoot(bb);
        } else {
            displayObject = DobNode.getRoot(bb);
        }
    }
}
