package com.galbedex.rcsdk.async

import android.content.Context
import java.io.File

/** The AR8030 helper executable: shipped as an asset, run from the app's files. */
object RcSettings {
    private const val HELPER = "ar8030_helper"

    fun getHelperPath(context: Context): String = File(context.filesDir, HELPER).absolutePath

    /** Copies the helper asset to getHelperPath; leaves things as they are when the asset is absent. */
    fun installHelper(context: Context) {
        try {
            context.assets.open(HELPER).use { input ->
                File(getHelperPath(context)).outputStream().use { input.copyTo(it) }
            }
        } catch (e: Exception) {
        }
    }
}
