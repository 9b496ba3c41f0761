/*
 * Reads an image file, rotates it 270 degrees about its centre, and writes the result as a PNG to
 * another path. A file that cannot be decoded is skipped and nothing is written. Write errors are
 * logged, not thrown.
 */
package com.ixdavo.v700

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Log
import java.io.File
import java.io.FileOutputStream

class BitmapUtils { companion object {
    fun rotateAndSaveImage(imagePath: String, outputPath: String) {
        LogUtils.e("BitmapFactory","boolean:"+ File(imagePath).exists())
        val bitmap = BitmapFactory.decodeFile(imagePath)
        if (bitmap != null) {
            val matrix = Matrix()
            // A 270-degree turn swaps the width and height, so a 400×300 image comes out as
            // 300×400.
            matrix.postRotate(270f, bitmap.width / 2.toFloat(), bitmap.height / 2.toFloat())
            val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            LogUtils.e("rotatedBitmap",rotatedBitmap.toString())
            try {
                FileOutputStream(File(outputPath)).use { fos ->
                    rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos) // 根据需要选择压缩格式和质量
                    fos.flush()
                }
            } catch (e: Exception) {
                Log.e("TAG", "Error writing to file", e)
            }
        }
    }
}
}
