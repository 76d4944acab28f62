package promo

import app.guide2.GuideBase
import app.guide2.GuideHost
import window.AppWindow

/**
 * Guide host whose startup chain ends in promos: urgent first, then primary, then secondary.
 */
abstract class PromoController(win: AppWindow) : GuideHost(win) {

    protected abstract fun tryStartUrgentPromo(): Boolean

    protected abstract fun tryStartPrimaryPromo(): Boolean

    protected abstract fun tryStartSecondaryPromo(): Boolean

    abstract fun launch()

    override fun isInspectorGuideDue(): Boolean = tryStartUrgentPromo()

    override fun isHomeGuideDue(): Boolean = tryStartPrimaryPromo()

    override fun isRateGuideDue(): Boolean = tryStartSecondaryPromo()

    override fun showStartupGuide() {
        launch()
    }

    fun startPromo(promo: GuideBase) {
        startGuide2(promo)
    }

    fun setActivePromo(promo: GuideBase?) {
        setGuide(promo)
    }

    /**
     * Runs the regular promos: a primary one if any is due, else a secondary one.
     */
    protected fun proceed() {
        if (tryStartPrimaryPromo()) return
        tryStartSecondaryPromo()
    }

    /**
     * The inspector tutorial goes first; promos wait for it.
     */
    protected fun onTutorialPending() {
        startInspectorGuide()
    }
}
