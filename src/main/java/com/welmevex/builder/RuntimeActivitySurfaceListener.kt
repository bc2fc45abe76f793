/*
 * Plays a component's video on a TextureView: once the surface exists, the player draws to it and
 * the source is resolved through the activity, then prepared asynchronously and started in a loop.
 */
package com.welmevex.builder

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView

class RuntimeActivitySurfaceListener(
    private val mediaPlayer: MediaPlayer,
    private val comp: Comp,
    private val activity: RuntimeActivity
) : TextureView.SurfaceTextureListener {
    /**
     * A blank src or a null resolved URL loads nothing, and any exception only shows an error
     * message.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, w: Int, h: Int) { try { mediaPlayer.setSurface(Surface(surface)); if (comp.src.isNotBlank()) { val vurl = activity.resolveMedia(comp.src); if (vurl != null) { mediaPlayer.setDataSource(vurl); mediaPlayer.setOnPreparedListener { p -> p.isLooping = true; p.start() }; mediaPlayer.prepareAsync() } } } catch (e: Exception) { activity.err("视频加载失败") } }
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, w: Int, h: Int) {}
    /**
     * Returning true lets the view release the texture itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
