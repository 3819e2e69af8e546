/*
 * Shows a family member's name and a QR code of their id, both taken from the Children extra that
 * getIntent stores. qrCode asks ZXing for a bit matrix of QR_SIZE by QR_SIZE and paints it pixel
 * by pixel into a bitmap.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.soldarel.connect.R
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.model.dashboard.Children

import kotlinx.android.synthetic.main.activity_patient_qr_code.*

/**
 * A family member's QR code (their patient id), for the clinic's desk to scan.
 */
class PatientQRCodeActivity : BaseActivity() {

    companion object {
        private const val QR_SIZE = 600

        fun getIntent(activity: Activity, child: Children): Intent {
            val intent = Intent(activity, PatientQRCodeActivity::class.java)
            intent.putExtra("MODEL", child)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_patient_qr_code)
        val child: Children = intent.getParcelableExtra("MODEL") ?: Children()
        setUpActivityToolBar(child.name ?: "")
        textViewPatientName.text = child.name
        imageViewQRCode.setImageBitmap(qrCode(child.id ?: ""))
    }

    // Loops over the matrix's own width and height, not QR_SIZE, so the bitmap always matches what
    // the encoder returned; at 600 by 600 that is 360,000 setPixel calls.
    private fun qrCode(content: String): Bitmap {
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE)
        // RGB_565 is enough because only black and white are written, and it takes two bytes per
        // pixel.
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.RGB_565)
        for (x in 0 until matrix.width) {
            for (y in 0 until matrix.height) {
                bitmap.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
            }
        }
        return bitmap
    }
}
