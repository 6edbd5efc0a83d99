/*
 * Turns on the flash of the first back-facing camera that reports a flash unit, and remembers that
 * camera so stop can switch off the same one.
 */
package dev.bridge.companion

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

class PhoneTorch(context: Context) {
    private val cameras = context.getSystemService(CameraManager::class.java)
    private var activeCamera: String? = null

    @Throws(CameraAccessException::class)
    fun start() {
        val camera = cameras.cameraIdList.firstOrNull { id ->
            val values = cameras.getCameraCharacteristics(id)
            values.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true &&
                values.get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_BACK
        } ?: throw IllegalStateException("This phone has no available flashlight")
        cameras.setTorchMode(camera, true)
        // Set only after setTorchMode returns, so a failed call leaves stop with nothing to switch
        // off.
        activeCamera = camera
    }

    fun stop() {
        // Failures are ignored so the camera id is always cleared.
        activeCamera?.let { runCatching { cameras.setTorchMode(it, false) } }
        activeCamera = null
    }
}
