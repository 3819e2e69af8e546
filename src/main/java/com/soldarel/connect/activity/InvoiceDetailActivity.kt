/*
 * Displays invoices one per page in a swipeable pager, with a header showing the page counter and
 * the invoice's date, and lets the user download and open the invoice file on screen. getIntent
 * stores the list and starting index, and setUpDataWithView turns them into one
 * InvoiceDetailFragment per invoice. Downloading goes through EasyPermissions first. If storage
 * write access is already held, the file is fetched at once. Otherwise a request is made, and the
 * grant callback, reached through onRequestPermissionsResult, runs the same download. The file
 * chosen is the one on the pager's current page.
 */
package com.soldarel.connect.activity

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.soldarel.connect.R
import com.soldarel.connect.adapters.DoctorPagerAdapter
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.fragments.InvoiceDetailFragment
import com.soldarel.connect.model.medicalHistory.Invoice
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.file.DownloadFile
import com.soldarel.connect.util.file.FileOpen
import java.io.File
import kotlinx.android.synthetic.main.activity_medical_history_detail.*
import pub.devrel.easypermissions.EasyPermissions

class InvoiceDetailActivity : BaseActivity(), EasyPermissions.PermissionCallbacks {

    private lateinit var pagerAdapter: DoctorPagerAdapter
    private lateinit var invoicesList: ArrayList<Invoice>

    companion object {
        private const val ARG_SELECTED_POSITION = "ARG_SELECTED_POSITION"
        private const val ARG_INVOICE_LIST = "ARG_INVOICE_LIST"

        fun getIntent(
            activity: Activity,
            selectedPosition: Int,
            invoiceList: ArrayList<Invoice>
        ): Intent {
            val intent = Intent(activity, InvoiceDetailActivity::class.java)
            intent.putExtra(ARG_SELECTED_POSITION, selectedPosition)
            intent.putParcelableArrayListExtra(ARG_INVOICE_LIST, invoiceList)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_medical_history_detail)
        setUpDataWithView()
    }

    private fun setUpDataWithView() {
        // Without the extra the pager starts at index 0. The list must still hold an entry at the
        // selected index, and that invoice must have a date, because both are dereferenced with !!
        // below.
        var selectedPosition = intent?.getIntExtra(ARG_SELECTED_POSITION, 0)
        invoicesList = intent?.getParcelableArrayListExtra(ARG_INVOICE_LIST) ?: arrayListOf()

        textViewRecordType.text = "Invoices"

        val fragmentList: ArrayList<InvoiceDetailFragment> = arrayListOf()
        invoicesList.forEach {
            val invoiceFragment = InvoiceDetailFragment()
            val bundle = Bundle()
            bundle.putParcelable("MODEL", it)
            invoiceFragment.arguments = bundle
            fragmentList.add(invoiceFragment)
        }

        pagerAdapter = DoctorPagerAdapter(supportFragmentManager, fragmentList)


        viewPagerMedicalHistory.adapter = pagerAdapter

        viewPagerMedicalHistory.currentItem = selectedPosition!!
        // With selectedPosition 0 and four invoices, the counter reads "1 / 4" and the date is the
        // first invoice's, converted by AppAndroidUtils.getDateFromUTC.
        textViewCount.text = "${selectedPosition + 1} / ${fragmentList.size}"
        textViewDate.text = AppAndroidUtils.getDateFromUTC(invoicesList[selectedPosition].invoice_date!!)
        viewPagerMedicalHistory.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int, positionOffset: Float, positionOffsetPixels: Int
            ) {

            }

            // Keeps the counter and date matched to the page just swiped to, so every invoice's
            // invoice_date must be non-null.
            override fun onPageSelected(selectedPage: Int) {
                selectedPosition = selectedPage
                textViewCount.text = "${selectedPage + 1} / ${fragmentList.size}"
                textViewDate.text = AppAndroidUtils.getDateFromUTC(invoicesList[selectedPage].invoice_date!!)
            }
        })

        // Hides the delete control in the layout, since this screen offers no delete action.
        imageViewDeleteRecord?.visibility=View.GONE

        llBack?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this)
            onBackPressed()
        }

    }

    /**
     * The View parameter fits the signature Android requires for onClick handlers declared in a
     * layout.
     */
    fun onDashboardButtonClick(view: View) {
        onBackPressed()
    }

    fun onDownloadButtonClick(view: View) {
        checkStoragePermissionAndDownload()
    }

    /**
     * Request code 112 tags this permission request. The msg_runtime_permission string is the
     * rationale EasyPermissions is given for it.
     */
    private fun checkStoragePermissionAndDownload() {
        val perms = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
        )
        if (EasyPermissions.hasPermissions(this, *perms)) {
            downloadFileFromServer()

        } else {
            EasyPermissions.requestPermissions(
                this, getString(R.string.msg_runtime_permission), 112, *perms
            )
        }
    }

    /**
     * Reads the pager's live current item rather than the starting index, so the download follows
     * whichever page is visible.
     */
    private fun downloadFileFromServer() {
        val selectedItem = viewPagerMedicalHistory.currentItem
        val selectedInvoiceFile = invoicesList[selectedItem].file ?:""

        // A null or blank file value means there is nothing to fetch, so a toast is shown instead.
        if (selectedInvoiceFile.isNotBlank()){
            try {
                // DownloadFile is executed with the invoice's file value, and when its listener
                // reports success the saved file is opened through FileOpen.
                DownloadFile(this, object : DownloadFile.IpdfDownloadListener {
                    override fun onPdfDownloadSuccess(file: File) {
                        FileOpen.openFile(this@InvoiceDetailActivity, file)

                    }

                }
                ).execute(selectedInvoiceFile)
            } catch (ae: ActivityNotFoundException) {
                // Only ActivityNotFoundException is caught here, and it is only printed.
                ae.printStackTrace()
            }
        }else{
            showToast(getString(R.string.no_data_available))
        }

    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        downloadFileFromServer()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Handing the result to EasyPermissions is what leads to onPermissionsGranted or
        // onPermissionsDenied being called.
        EasyPermissions.onRequestPermissionsResult(
            requestCode, permissions, grantResults, this
        )
    }

    /**
     * On denial the screen stays as it is, with no download and no message.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
    }
}
