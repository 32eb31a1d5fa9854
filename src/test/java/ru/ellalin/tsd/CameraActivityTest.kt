/*
 * Feeds a synthetic preview frame with a GS1 Data Matrix into CameraActivity in document mode. It
 * checks that the decoded code is stored once, even when the same frame arrives twice. frame()
 * builds an NV21 buffer: w*h luma bytes set to 255 (white), then w*h/2 chroma bytes set to 128
 * (neutral). It paints each dark module as a 4×4 block of zero luma, centred in the frame.
 */
package ru.ellalin.tsd

import android.Manifest
import android.app.Application
import android.content.Intent
import android.hardware.Camera
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.datamatrix.DataMatrixWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class CameraActivityTest : AppTest() {

    // Кадр NV21 размера превью: Data Matrix по центру на белом, модуль 4 px.
    private fun frame(code: String, w: Int, h: Int): ByteArray {
        // Zero width and height make the writer return the symbol at its natural size, one matrix
        // bit per module; the hints request GS1 format and a compact symbol.
        val m = DataMatrixWriter().encode(code, BarcodeFormat.DATA_MATRIX, 0, 0,
            mapOf(EncodeHintType.GS1_FORMAT to true, EncodeHintType.DATA_MATRIX_COMPACT to true))
        // NV21 is a full luma plane plus interleaved chroma at a quarter resolution, hence
        // w*h*3/2; a 640×480 preview gives 307 200 + 153 600 = 460 800 bytes.
        val data = ByteArray(w * h * 3 / 2) { if (it < w * h) 255.toByte() else 128.toByte() }
        // Centring example: a 20-module symbol is 80 px wide, so in a 640-px frame it starts at
        // (640 − 80) / 2 = 280.
        val x0 = (w - m.width * 4) / 2
        val y0 = (h - m.height * 4) / 2
        for (y in 0 until m.height * 4) for (x in 0 until m.width * 4)
            if (m.get(x / 4, y / 4)) data[(y0 + y) * w + x0 + x] = 0
        return data
    }

    @Test fun aGs1DataMatrixFrameLandsInTheDocumentOnce() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.CAMERA)
        val repo = Repo(ctx)
        val id = repo.createDoc(Account.current(ctx), 1)
        val a = launch(CameraActivity::class.java, Intent().putExtra("mode", "doc").putExtra("doc_id", id))
        // The activity's private field camera is read by reflection so the shadow can push frames
        // into that exact instance.
        val cam = CameraActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(a) as Camera
        val size = cam.parameters.previewSize
        val code = "0104600000000011215&Ct%q:7!Ea\"\u001D93dGVz"
        val f = frame(code, size.width, size.height)

        shadowOf(cam).invokePreviewCallback(f)
        assertEquals(code, repo.listItems(id).single().kiz)
        assertTrue(a.texts().contains("Принято"))
        // The same frame again must not add a second item.
        shadowOf(cam).invokePreviewCallback(f)
        assertEquals(1, repo.listItems(id).size)
    }
}
