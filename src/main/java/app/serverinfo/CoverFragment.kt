/*
 * Shows a landscape cover in two stacked image views: a thumbnail loaded through Picasso into a
 * reused target, and a second image revealed over it. onCreate takes a view model shared through
 * the parent fragment and gives it callbacks, so the view model decides which loads run. bindViews
 * must then be called with the inflated view before those callbacks reach the image views. The
 * second image is first looked up offline in Picasso's cache and, when absent, requested from the
 * loader, whose loading state and result flow back into the view model's isLoading and isLoaded.
 * Both images are fitted with the same cover-style matrix, and onDestroy cancels the Picasso
 * request and the coroutine and disposes the loader.
 */
package app.serverinfo

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelProvider
import app.landscape.ui.LandscapeViewItem
import app.daltedex.DalteDexImageLoader
import app.resources2.LayoutIds
import app.resources2.ViewIds
import app.ui2.ViewAnimator
import bundleutil.BundleReader
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import coroutine.CoroutineErrorHandler
import build.BuildFlags
import imageload.PicassoBitmaps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import landscape.card.DalteDexViewModel
import core.Log
import common.Bundle2
import rs.lib.mp.event.EventListenerFactory
import viewutil.TextViewUtil
import yo.lib.mp.model.landscape.LandscapeInfo

class CoverFragment : Fragment() {
    companion object Factory {
        /**
         * `item` is [LandscapeViewItem.toJsonString]
         */
        fun newInstance(item: LandscapeViewItem): CoverFragment {
            // The arguments hold the item as a JSON string under the key "item"; bindViews later
            // passes the whole arguments bundle to the view model.
            val fragment = CoverFragment()
            val bundle = Bundle()
            bundle.putString("item", item.toJsonString())
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Cover height in pixels, read from resources in onCreate; each image area is this value minus
     * topInset.
     */
    private var coverHeight = 0
    private var topInset = 0

    private lateinit var viewModel: DalteDexViewModel

    private lateinit var landscapeThumbnailCover: ImageView
    private lateinit var dalteDex: ImageView

    private var currentBitmap: Bitmap? = null
    /**
     * The latest cache lookup started by loadHighResCover; onDestroy cancels it.
     */
    private var loadJob: Job? = null

    // true - native landscapes are aligned to the bottom edge, the others are centered
    private var useNativeAnchor = true


    /**
     * Kept in a field and reused for every thumbnail load, since Picasso holds targets only
     * weakly; each new load or reveal cancels the request bound to it first.
     */
    private var coverTarget = object : Target {
        override fun onBitmapLoaded(bitmap: Bitmap?, fromCacheOrNetwork: Picasso.LoadedFrom?) {
            // Loading is cleared before the null check, so a null bitmap still ends the loading
            // state.
            viewModel.setIsLoading(false)
            if (bitmap == null) return
            applyThumbnailCover(bitmap)
        }

        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
            viewModel.setIsLoading(false)
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) = Unit
    }

    private var highResLoader = DalteDexImageLoader()
    /**
     * Listens to the view model's isLoaded; the !! throws if a null value is ever sent.
     */
    private val loadedListener = EventListenerFactory.create { reload: Boolean? -> onReloadRequested(reload!!) }

    private fun applyDalteDex(bitmap: Bitmap) {
        Log.info("CoverFragment", "applyCoverImageWithTransformation")
        dalteDex.setImageBitmap(bitmap)
        // Width of the decor view, which is 0 before the first layout; in that case sX is 0 and
        // only the height fit decides the scale.
        val coverWidth = requireActivity().window.decorView.width
        val sX: Float = coverWidth / bitmap.width.toFloat()
        // Shadows the field: from here on, coverHeight is the image area height.
        val coverHeight = coverHeight - topInset
        val sY: Float = coverHeight / bitmap.height.toFloat()
        var s: Float = sX
        // Taking the larger scale fills both width and height and crops the overflow. Example: an
        // area of 1080x400 and a 2000x1000 bitmap give sX 0.54 and sY 0.4, so s is 0.54 and the
        // scaled image is 1080x540.
        if (sY > s) {
            s = sY
        }

        val matrix = Matrix()
        matrix.setScale(s, s)
        val w: Float = bitmap.width * s
        val h: Float = bitmap.height * s
        // dx centers the horizontal overflow. dy is the full vertical overflow, so translating by
        // dy aligns the bottom edge and translating by dy/2 centers the image. In the example, dx
        // is 0 and dy is -140, giving -140 for native landscapes and -70 for the others.
        val dx = (w - coverWidth) / 2 * -1
        val dy = (h - coverHeight) * -1

        if (useNativeAnchor) {
            val id = viewModel.landscapeItem.landscapeId
            if (LandscapeInfo.isNative(id)) {
                matrix.postTranslate(dx.toFloat(), dy.toFloat())
            } else {
                matrix.postTranslate(dx.toFloat(), (dy / 2).toFloat())
            }
        } else {
            matrix.postTranslate(dx.toFloat(), (dy / 2).toFloat())
        }

        dalteDex.scaleType = ImageView.ScaleType.MATRIX
        dalteDex.imageMatrix = matrix
    }

    private fun applyThumbnailCover(bitmap: Bitmap) {
        Log.info("CoverFragment", "applyThumbnailBitmapWithTransformation")
        landscapeThumbnailCover.setImageBitmap(bitmap)
        val coverWidth = resources.displayMetrics.widthPixels
        // Same cover-fit math as applyDalteDex, but the width comes from display metrics,
        // not the decor view, so it is valid before layout.
        val sX: Float = coverWidth / bitmap.width.toFloat()
        val coverHeight = coverHeight - topInset
        val sY: Float = coverHeight / bitmap.height.toFloat()
        var s: Float = sX
        if (sY > s) {
            s = sY
        }

        val matrix = Matrix()
        matrix.setScale(s, s)
        val w: Float = bitmap.width * s
        val h: Float = bitmap.height * s
        val dx = (w - coverWidth) / 2 * -1
        val dy = (h - coverHeight) * -1
        if (useNativeAnchor) {
            val id = viewModel.landscapeItem.landscapeId
            if (LandscapeInfo.isNative(id)) {
                matrix.postTranslate(dx.toFloat(), dy.toFloat())
            } else {
                matrix.postTranslate(dx.toFloat(), (dy / 2).toFloat())
            }
        } else {
            matrix.postTranslate(dx.toFloat(), (dy / 2).toFloat())
        }
        landscapeThumbnailCover.scaleType = ImageView.ScaleType.MATRIX
        landscapeThumbnailCover.imageMatrix = matrix
    }

    private fun loadHighResCover(uri: String) {
        loadJob = lifecycleScope.launch(CoroutineErrorHandler + Dispatchers.Main) {
            val image = loadCoverBitmap(uri)
            if (image != null) {
                // A cached copy was found, so the thumbnail request is no longer needed and is
                // cancelled before the cover is shown.
                viewModel.isLoading.set(false)
                Picasso.get().cancelRequest(coverTarget)
                revealCoverWithBitmap(image, true)
            } else {
                // On a cache miss the uri is not used further: the loader fetches by the view
                // model's current item, unless it is already loading.
                if (highResLoader.loadingState.value) {
                    Log.info("CoverFragment", "loadHighResCover: already loading")
                } else {
                    highResLoader.loadPhoto(viewModel.landscapeItem)
                }
            }
        }
    }

    private suspend fun loadCoverBitmap(uri: String): Bitmap? {
        val uri = uri.replace("assets://", "file:///android_asset/")
        return withContext(Dispatchers.IO) {
            // OFFLINE limits Picasso to cached copies; loadHighResCover treats a null result as a
            // miss.
            val bitmap =
                PicassoBitmaps.fetch(
                    Picasso.get().load(uri).networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE)
                )
            bitmap
        }
    }

    private fun toAssetUri(uri: String): String {
        return "assets://landscape/cover/${uri}.jpg"
    }

    /**
     * Called when the cover loaded state changes
     */
    private fun onReloadRequested(isReload: Boolean) {
        // Only a true value is forwarded to the view model; false is ignored here.
        if (isReload) {
            viewModel.onCoverLoaded()
        }
    }

    private fun loadCoverFromUri(uri: String) {
        val uri = uri.replace("assets://", "file:///android_asset/")

        Picasso.get().cancelRequest(coverTarget) // We are reusing target
        // Set before the load starts; coverTarget clears it on both success and failure.
        viewModel.isLoading.set(true)
        Picasso.get().load(uri).into(coverTarget)
    }

    private fun onLogRequested(message: String) {
        // Wired to the view model's onOpenUrl; the message is only passed to BuildFlags.log.
        BuildFlags.log(message)
    }

    private fun onHighResRequested(uri: String) {
        loadHighResCover(uri)
    }

    private fun onLoadCoverForItem(item: LandscapeViewItem) {
        Log.info("CoverFragment", "onLoadCoverForItem: $item")
        // Skips the request while the loader reports a load in progress, so repeated calls don't
        // start a second one.
        if (highResLoader.loadingState.value) {
            Log.info("CoverFragment", "onLoadCoverForItem: already loading")
            return
        }
        highResLoader.loadPhoto(item)
    }

    private fun setLoadingState(loading: Boolean) {
        viewModel.setIsLoading(loading)
    }

    private fun onCoverLoaded(bitmap: Bitmap?) {
        Log.info("CoverFragment", "on cover loaded ok=" + (bitmap != null))
        viewModel.isLoading.set(false)
        // A null bitmap means the load failed; the loaded flag is cleared and the thumbnail stays.
        // The failure is told even when the flag was clear already, so a share waiting on it ends.
        if (bitmap == null) {
            if (viewModel.isLoaded.value) viewModel.isLoaded.set(false) else viewModel.isLoaded.dispatch(false)
            return
        }

        Picasso.get().cancelRequest(coverTarget) // a thumbnail may still be loading, cancel it
        // With no thumbnail bitmap on screen the cover is shown at once; over a thumbnail it fades
        // in.
        val needFadeIn = landscapeThumbnailCover.drawable !is BitmapDrawable
        revealCoverWithBitmap(bitmap, needFadeIn)

        // Set only after the cover is applied, so isLoaded listeners such as loadedListener run
        // with the image in place.
        viewModel.isLoaded.set(true)
    }

    private fun revealCoverWithBitmap(bitmap: Bitmap, needFadeIn: Boolean) {
        Log.info("CoverFragment", "revealCoverWithBitmap: $bitmap")
        currentBitmap = bitmap
        applyDalteDex(bitmap)
        if (needFadeIn) {
            // no thumbnail, make sure landscape cover is just visible but not animating
            TextViewUtil.setVisible(dalteDex, true)
        } else {
            ViewAnimator(dalteDex).fadeIn()
        }
    }

    fun bindViews(view: View) {
        // Needs onCreate to have run first, because viewModel is lateinit; onDestroy removes this
        // listener.
        viewModel.isLoaded.addListener(loadedListener)

        landscapeThumbnailCover = view.findViewById(ViewIds.landscapeThumbnailCover)
        landscapeThumbnailCover.layoutParams =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, coverHeight - topInset)
        dalteDex = view.findViewById(ViewIds.dalteDex)
        // Both views share one layout params object, so they take the same size.
        dalteDex.layoutParams = landscapeThumbnailCover.layoutParams
        TextViewUtil.setVisible(dalteDex, false)

        // Cleared so onCoverLoaded sees no BitmapDrawable until a thumbnail actually arrives.
        landscapeThumbnailCover.setImageDrawable(null)

        val bundle = requireArguments()
        // Called last, because the view model may call back into the load methods, and those use
        // both image views.
        viewModel.onViewCreated(Bundle2(BundleReader.read(bundle)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.info("CoverFragment", "onCreate")

        coverHeight = resources.getDimensionPixelSize(LayoutIds.coverHeight)

        // Scoped to the parent fragment, so fragments under the same parent get the same instance.
        viewModel = ViewModelProvider(requireParentFragment()).get(DalteDexViewModel::class.java)
        // The view model drives all loading through these callbacks.
        viewModel.nativeLandscapeThumbnailUriFactory = { uri: String ->
            toAssetUri(uri)
        }
        viewModel.onLoadThumbnail = { uri: String ->
            loadCoverFromUri(uri)
        }
        viewModel.onOpenUrl = { message: String ->
            onLogRequested(message)
        }
        viewModel.onLoadCover = { uri: String ->
            onHighResRequested(uri)
        }
        viewModel.onLoadCoverForItem = { item: LandscapeViewItem ->
            onLoadCoverForItem(item)
        }
        highResLoader.loadingState.add { loading: Boolean ->
            setLoadingState(loading)
        }
        highResLoader.coverSignal.add { bitmap: Bitmap? ->
            onCoverLoaded(bitmap)
        }
    }

    override fun onDestroy() {
        Log.info("CoverFragment", "onDestroy")
        // Cancels outstanding loads and detaches listeners before the loader is disposed; the
        // shared view model is disposed by its parent fragment's store when that goes for good.
        Picasso.get().cancelRequest(coverTarget)
        viewModel.isLoaded.removeListener(loadedListener)
        highResLoader.dispose()
        loadJob?.cancel()
        loadJob = null
        super.onDestroy()
    }

}
