/*
 * Chooses between a photo landscape's default view and its night view based on the sun's
 * elevation, and cross-fades between them. preloadLandscape builds the default view, and the night
 * view when the sun is already low, then adds their preload tasks to the caller's task; when that
 * task finishes, refreshNightVisibility decides which view becomes the landscape model.
 * refreshNightVisibility runs again on attach and on updates flagged all or astro, but only once
 * defaultView exists. A fade snapshots the night view into a ScreenTextureObject sprite, and a
 * ticker listener moves the sprite's alpha, then swaps the real views and removes the snapshot.
 * fadeTo, FadeTickListener and removeFadeDisplay share the fadingView, fadeDisplay,
 * fadeTargetVisible, fadeAlpha and fadeTimeLeft state.
 */
package app.photo

import app.services.CrashlyticsFacade
import landscapecontext.FrameDelta
import util.MathUtil
import geom.Vector2
import landscape3.Landscape
import landscape3.LandscapePart
import landscape3.LandscapeView
import rb.LoadingView
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.ScreenTextureObject
import rs.lib.mp.task.Task3
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import core.Log
import yo.lib.mp.model.landscape.LandscapeViewInfo

class NightViewController : LandscapePart() {
    private var defaultView: LandscapeView? = null
    private var nightView: PhotoLandscapeView? = null
    private var nightViewLoadTask: Task2? = null
    /**
     * Alpha change per millisecond of frame time, recomputed by each refreshNightVisibility call.
     */
    private var nightFadeStep = 0f
    /**
     * Non-null only while a fade runs; removeFadeDisplay clears it together with fadeDisplay and
     * the tick registration.
     */
    private var fadingView: LandscapeView? = null
    private var fadeDisplay: ScreenTextureObject? = null
    private var fadeTargetVisible = false
    private var fadeAlpha = 0f
    /**
     * Milliseconds to wait before the alpha starts moving; the tick listener counts it down to 0.
     */
    private var fadeTimeLeft: Long = 0

    private val nightPreloadListener = NightPreloadListener()
    private val fadeTickListener = FadeTickListener()

    private inner class NightPreloadListener : ObjectEventListener<Any> {
        // Registered with once, so it fires a single time per task; clearing nightViewLoadTask
        // lets the next refresh start a new load, while a failed or cancelled load leaves the
        // night view unshown until then.
        fun onNightPreloadFinished(e: TaskEvent) {
            val task = e.task
            nightViewLoadTask = null
            Log.i("onNightViewPreloadFinish(), isCancelled=" + task.isCancelled + ", error=" + task.error)
            if (!task.isSuccess) return
            if (!isAttached) return
            refreshNightVisibility()
        }

        override fun onEvent(e: Any) {
            onNightPreloadFinished(e as TaskEvent)
        }
    }

    // waits out the delay, then moves the fade alpha toward the target visibility
    private inner class FadeTickListener : ObjectEventListener<Any> {
        /**
         * The argument is ignored; elapsed time comes from the ticker's deltaMs.
         */
        fun onFadeTick(frameTimeUnused: Long) {
            val views = landscape.views
            val sprite = fadeDisplay?.sprite ?: error("Required value was null.")
            val dv = checkNotNull(this@NightViewController.getDefaultView())
            val fadeView = checkNotNull(fadingView)
            val frameTime = context.stage.ticker.deltaMs
            // While waiting, each tick only shrinks the delay, clamped at 0; for example 1000 ms
            // with 16 ms frames takes about 63 ticks.
            if (this@NightViewController.fadeTimeLeft != 0L) {
                this@NightViewController.fadeTimeLeft -= frameTime
                if (this@NightViewController.fadeTimeLeft < 0) this@NightViewController.fadeTimeLeft = 0
                return
            }
            var finish = false
            if (fadeTargetVisible) {
                // With nightFadeStep 0.001 and 16 ms frames, alpha gains 0.016 per tick, so a fade
                // from 0 to 1 takes about 63 ticks.
                fadeAlpha += frameTime * nightFadeStep
                if (fadeAlpha > 1) {
                    fadeAlpha = 1f
                    finish = true
                    val dob = checkNotNull(fadeView.dob) { "Required value was null." }
                    // At full alpha the real night display object goes into the container, the
                    // default view leaves the tree, and the night view becomes the model.
                    views.getContainer().addChild(dob)

                    views.removeChild2(dv)

                    showView(fadeView)
                }
            } else {
                fadeAlpha -= frameTime * nightFadeStep
                if (fadeAlpha < 0) {
                    fadeAlpha = 0f
                    finish = true
                    // At zero alpha the night view leaves the tree and the default view becomes
                    // the model again.
                    views.removeChild2(fadeView)

                    showView(dv)
                }
            }
            // The clamped final value is also applied before the snapshot is removed.
            sprite.alpha = fadeAlpha
            if (finish) {
                // Unregisters this listener and clears fadingView, so ticks stop until fadeTo
                // starts another fade.
                removeFadeDisplay()
            }
        }

        override fun onEvent(e: Any) {
            onFadeTick((e as Number).toLong())
        }
    }

    private fun removeNightView() {
        val landscape = this.landscape
        removeFadeDisplay()
        // Throws when nightView is null; onDispose calls this only while a fade is running.
        val view = nightView ?: throw NullPointerException("nightView is null")
        landscape.views.removeChild2(view)
    }

    private fun findNightViewInfo(): LandscapeViewInfo? {
        val landscape = this.landscape
        // A night view is offered only when the sun is below 1.5; the negated comparison also
        // returns null for a NaN elevation.
        if (!(context.astro.getSunMoonState().sun.elevation < 1.5)) {
            return null
        }
        val info = landscape.landscapeInfoOrNull ?: error("Required value was null.")
        val nightViewInfo = info.findViewById(LandscapeViewInfo.ID_NIGHT)
        return nightViewInfo
    }

    /**
     * Bound to one combined preload task, and refreshes only if that task succeeded and this part
     * is not disposed.
     */
    private inner class ViewsPreloadListener(private val viewsTask: Task3) : ObjectEventListener<Any> {
        fun onViewsPreloadFinished(e: TaskEvent) {
            if (!viewsTask.isSuccess) return
            if (isDisposed) return
            refreshNightVisibility()
        }

        override fun onEvent(e: Any) {
            onViewsPreloadFinished(e as TaskEvent)
        }
    }

    private fun removeFadeDisplay() {
        // With no fade display, the tree is left alone, but the fade state is still reset and the
        // tick listener removed.
        val fd = fadeDisplay
        if (fd != null) {
            val fadeDisplayParent = fd.parent
            if (!fd.isDisposed) {
                fd.removeContent()

                // remove both the display container and its sprite
                fadeDisplayParent?.removeChild(fd)
                fadeDisplayParent?.removeChild(fd.sprite)
            }
        }

        fadeDisplay = null
        fadingView = null
        context.stage.ticker.onTick.remove(fadeTickListener)
    }

    private fun fadeTo(view: LandscapeView, fadeDurationMs: Long, visibility: Boolean) {
        // A repeated request for the running fade's direction is ignored; a reversed request keeps
        // the current fadingView and alpha and just flips the target.
        if (fadingView != null && fadeTargetVisible == visibility) return
        val fadingView = fadingView
        if (fadingView == null) {
            // With no fade running, the night view counts as visible when it has a parent; a
            // request for the current state does nothing.
            val viewVisible = this.nightView?.parent != null
            if (visibility == viewVisible) return
        }
        // Only records diagnostics; execution goes on.
        if (view.parent == null) {
            if (view.isAttached) {
                val fadingView: LandscapeView = view
                CrashlyticsFacade.setBoolean("fadingView.isDisposed", fadingView.isDisposed)
                CrashlyticsFacade.recordException(IllegalStateException("setTargetVisibility(), fadingView.isAttached, while its parent is null"))
            }
        }
        val landscape = this.landscape
        val dv = this.defaultView ?: throw NullPointerException("defaultView is null")
        // A fade always runs between the default view and another view, so the default view cannot
        // be the faded one.
        if (dv == view) throw IllegalStateException("Default view fade is not supported")
        val renderer = landscape.requireStage().renderer
        // When the renderer needs a post-render pass, the view is switched at once with no fade,
        // and a render is requested.
        if (renderer.needsPostRender()) {
            if (visibility) showView(view) else showView(dv)
            renderer.requestRender()
            return
        }
        // The fadeDurationMs argument only sets the delay before the alpha moves; the fade's speed
        // comes from nightFadeStep.
        fadeTimeLeft = fadeDurationMs
        fadeTargetVisible = visibility
        if (this.fadingView == null) {
            this.fadingView = view
            val views = landscape.views
            // The fading view is taken out first so that both views end up in the tree, with the
            // fading view added after the default view.
            if (dv.parent == null) {
                // means default view is not yet attached
                if (view.parent != null) {
                    Log.i("before removing fadingView")
                    views.removeChild2(view)
                }
                views.addChild2(dv)
            }
            if (view.parent == null) {
                if (view.isAttached) {
                    val fadingView: LandscapeView = view
                    CrashlyticsFacade.setBoolean("fadingView.isDisposed", fadingView.isDisposed)
                    CrashlyticsFacade.recordException(IllegalStateException("fadingView.isAttached, while its parent is null"))
                    // An attached view without a parent aborts the fade setup, but fadingView
                    // stays set.
                    return
                }
                views.addChild2(view)
            }
            if (!view.isAttached) {
                CrashlyticsFacade.setBoolean("fadingView.hasParent", view.parent != null)
                CrashlyticsFacade.setString("fadingView.name", view.name)
                CrashlyticsFacade.setBoolean("fadingView.isPreloaded", view.isAutoAttach())
                throw IllegalStateException("fadingView is detached")
            }
            // The snapshot renders the fading view's display object into a texture; the blend is
            // seen through the sprite's alpha.
            val fd = ScreenTextureObject()
            fd.name = "fadeDisplay, fadingView.name=" + view.name
            fd.setAutoUpdate(true)
            views.getContainer().addChild(fd)
            if (!view.isAttached) throw IllegalStateException("fadingView is detached")
            val dob = checkNotNull(view.dob) { "fadingView.getDob() is null" }
            fd.setContent(dob)
            val point: Vector2 = Vector2()
            // Converting the origin gives the display object's global position; the sprite is
            // shifted up by its y to line up with it.
            dob.localToGlobal(point, point)
            fd.sprite.y = -point.toArray()[1]
            views.getContainer().addChild(fd.sprite)
            // Starts from the last fade's alpha, which is 1 after a finished fade-in and 0 after a
            // finished fade-out.
            fd.sprite.alpha = fadeAlpha
            fadeDisplay = fd
            context.stage.ticker.onTick.add(fadeTickListener)
        } else if (this.fadingView != view) {
            throw IllegalStateException("fadingView is not null")
        }
    }

    private fun showView(view: LandscapeView) {
        landscape.setModel(view)
    }

    private fun refreshNightVisibility() {
        if (!isAttached) return
        val dv = defaultView ?: throw NullPointerException("defaultView is null")
        val landscape = this.landscape
        val sunStep = context.astro.getSunMoonState().sun.elevation
        // fade speed depends on the sun elevation
        nightFadeStep = MathUtil.map(sunStep.toFloat(), 1.5f, 10f, 1E-3f, 10 * 1E-3f)
        val secondsTillSunup = sunStep
        // Despite its name, this holds the sun elevation, not a time.
        if (secondsTillSunup > 10) {
            nightFadeStep = 0.1f
        }

        // night view wanted
        val nightViewInfo = findNightViewInfo()
        if (nightViewInfo != null && nightViewInfo.id == LandscapeViewInfo.ID_NIGHT) {
            var nightView = this.nightView
            if (nightView == null) {
                nightView = PhotoLandscapeView(landscape, nightViewInfo)
                nightView.init2()
                nightView.name = "view.night"
                this.nightView = nightView
            }
            // A load is already running, and its finish listener will call this method again.
            if (nightViewLoadTask != null) {
                // we are already loading view
                return
            }
            // A non-null task means assets still have to load, so the default view is shown and
            // the night fade waits for the finish callback.
            val task = nightView.collectPreloadTask()
            nightViewLoadTask = task
            Log.i("nightViewLoadTask=$task")
            if (task != null) {
                task.onFinishSignal.once(nightPreloadListener)
                if (!task.isStarted) {
                    task.start()
                }
                showView(dv)
                return
            }
            // A night view that does not auto-attach is not ready to fade in yet.
            if (!nightView.isAutoAttach()) {
                return
            }
            // Entrance mode 0 waits 1000 ms before the alpha starts to move; any other mode starts
            // at once.
            fadeTo(nightView, if (nightViewInfo.manifest.entranceMode == 0) 1000 else 0.toLong(), true)
            return
        }

        // need remove night view
        val nightView = this.nightView
        if (nightView != null) {
            // Fades out with no delay; fadeTo returns early if the night view is already out of
            // the tree.
            fadeTo(nightView, 0, false)
            return
        }
        showView(dv)
    }

    override fun onDispose() {
        // A running fade is torn down before the night view is disposed, then any pending load is
        // cancelled and the default view disposed.
        if (fadingView != null) {
            removeNightView()
        }
        if (nightView != null) {
            if (!nightView!!.isDisposed) {
                nightView!!.dispose4()
            }
            nightView = null
        }
        if (nightViewLoadTask != null) {
            nightViewLoadTask!!.cancel()
            nightViewLoadTask = null
        }
        if (defaultView != null) {
            if (!defaultView!!.isDisposed) {
                defaultView!!.dispose4()
            }
            defaultView = null
        }
    }

    override fun onInit() {
        val landscape = this.landscape
        val loadingView = LoadingView(landscape)
        // A loading view stays as the model until preloadLandscape or a refresh sets a real view.
        showView(loadingView)
    }

    override fun onUpdate(delta: FrameDelta) {
        // Before preloadLandscape has run there is no default view to fall back on, so updates are
        // ignored.
        if (defaultView == null) return

        if (delta.all || delta.astro) {
            refreshNightVisibility()
        }
    }

    /**
     * Throws when the landscape info, its manifest or the default view's manifest is missing; the
     * night view becomes the model at once if the sun is already low.
     */
    fun preloadLandscape(landscapePreloadTask: Task3) {
        val landscape = this.landscape
        val viewsPreloadTask = Task3()
        viewsPreloadTask.name = "viewsPreloadTask"
        viewsPreloadTask.onFinishSignal.once(ViewsPreloadListener(viewsPreloadTask))
        val landscapeItem = landscape.landscapeInfoOrNull ?: error("Required value was null.")
        if (!landscapeItem.hasManifest) error("Check failed.")
        val defaultViewItem = landscapeItem.defaultView
        if (!defaultViewItem.hasManifest) {
            CrashlyticsFacade.setInt("viewCount", landscapeItem.views.size)
            throw IllegalStateException("Manifest missing")
        }
        val dv = PhotoLandscapeView(landscape, defaultViewItem)
        dv.name = "view.default"
        // Texture filtering is enabled only for manifest version 4.
        dv.setUseTextureFilter(landscapeItem.manifest.version == 4)
        dv.init2()
        val defaultViewPreloadTask = dv.collectPreloadTask()
        if (defaultViewPreloadTask != null) {
            viewsPreloadTask.add(defaultViewPreloadTask)
        }
        this.defaultView = dv
        val nightViewInfo = findNightViewInfo()
        if (nightViewInfo == null || LandscapeViewInfo.ID_NIGHT != nightViewInfo.id) {
            showView(dv)
        } else {
            val nv = PhotoLandscapeView(landscape, nightViewInfo)
            nightView = nv
            nv.name = "view." + nightViewInfo.id
            nv.init2()
            val nightViewPreloadTask = nv.collectPreloadTask()
            if (nightViewPreloadTask != null) {
                viewsPreloadTask.add(nightViewPreloadTask)
            }
            showView(nv)
        }
        // Starting the combined task is left to the owner of landscapePreloadTask;
        // ViewsPreloadListener refreshes the views when it finishes.
        landscapePreloadTask.add(viewsPreloadTask)
    }

    fun getDefaultView(): LandscapeView? {
        return defaultView
    }

    override fun onAttachDob() {
        super.onAttachDob()
        // Re-evaluates the night view on attach, but only after preloadLandscape has created the
        // default view.
        if (defaultView == null) return

        refreshNightVisibility()
    }

    companion object
}
