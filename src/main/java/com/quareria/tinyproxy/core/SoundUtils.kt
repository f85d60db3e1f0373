package com.quareria.tinyproxy.core

import android.media.MediaPlayer
import com.quareria.tinyproxy.AngApplication

/**
 * Plays a raw sound resource once; a sound that can't be played is skipped.
 */
object SoundUtils {
    @JvmStatic
    fun playSound(resId: Int) {
        val player = MediaPlayer.create(AngApplication.app, resId) ?: return
        player.setOnCompletionListener { it.release() }
        player.start()
    }
}
