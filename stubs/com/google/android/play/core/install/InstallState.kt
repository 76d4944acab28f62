// Stand-in for Play Core's InstallState.
package com.google.android.play.core.install

class InstallState(private val installStatus: Int) {
    fun installStatus(): Int = installStatus
}
