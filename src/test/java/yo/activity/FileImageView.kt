package yo.activity

import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowView

/**
 * ImageView's uri image: Robolectric's ImageDecoder decodes no files, so a file uri's image is
 * decoded as a bitmap.
 */
@Implements(ImageView::class)
class FileImageView : ShadowView() {
    @RealObject
    private lateinit var view: ImageView

    @Implementation
    protected fun setImageURI(uri: Uri?) {
        view.setImageBitmap(uri?.path?.let { BitmapFactory.decodeFile(it) })
    }
}
