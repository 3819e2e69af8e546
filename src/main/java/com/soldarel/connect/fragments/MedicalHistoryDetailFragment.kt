/*
 * Shows one medical history record passed as the "MODEL" argument. An image is loaded into a
 * zoomable TouchImageView while a progress bar shows. A video or any other type shows a single
 * button, labelled to play the video or to open a PDF. onViewCreated reads the record,
 * onActivityCreated lays out the view, and the button hands the work to the host activity.
 */
package com.soldarel.connect.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import com.soldarel.connect.R
import com.soldarel.connect.activity.MedicalHistoryDetailActivity
import com.soldarel.connect.base.BaseFragment
import com.soldarel.connect.custom.TouchImageView
import com.soldarel.connect.model.medicalHistory.HistoryData
import com.soldarel.connect.util.AppImagesUtils

class MedicalHistoryDetailFragment : BaseFragment() {

    /**
     * Empty until onViewCreated reads "MODEL"; a missing argument leaves the empty record.
     */
    private var historyData: HistoryData = HistoryData()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_medical_history_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        historyData = arguments?.getParcelable("MODEL") ?: HistoryData()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setUpDataWithView()
    }

    private fun setUpDataWithView() {
        // The match ignores case, so "image" and "IMAGE" both take the image branch. Any value
        // that is neither Image nor Video falls through to the PDF branch.
        if (historyData.file_type.equals("Image", true)) {
            requireView().findViewById<TouchImageView>(R.id.touchImageViewRecord)?.visibility =
                View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.buttonOpenPDF)?.visibility = View.GONE
            // The progress bar is passed along with the image view and the file path; the cast and
            // the !! throw if either view is missing from the layout.
            AppImagesUtils.fetchTouchImage(
                requireActivity(), requireView().findViewById<TouchImageView>(R.id.touchImageViewRecord) as TouchImageView,
                requireView().findViewById<ProgressBar>(R.id.progressBar)!!,
                historyData.file.orEmpty()
            )
        } else if (historyData.file_type.equals("Video", true)) {
            requireView().findViewById<TouchImageView>(R.id.touchImageViewRecord)?.visibility =
                View.GONE
            requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            requireView().findViewById<Button>(R.id.buttonOpenPDF)?.visibility =
                View.VISIBLE
            requireView().findViewById<Button>(R.id.buttonOpenPDF)!!.setText(R.string.play_video)

        } else {
            requireView().findViewById<TouchImageView>(R.id.touchImageViewRecord)?.visibility =
                View.GONE
            requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            requireView().findViewById<Button>(R.id.buttonOpenPDF)?.visibility =
                View.VISIBLE
            requireView().findViewById<Button>(R.id.buttonOpenPDF)!!.setText(R.string.open_pdf)
        }
        // The listener is attached in all three branches, even when the button is hidden. It does
        // nothing unless the host is a MedicalHistoryDetailActivity.
        requireView().findViewById<Button>(R.id.buttonOpenPDF)?.setOnClickListener {
            if (activity is MedicalHistoryDetailActivity) {
                (activity as MedicalHistoryDetailActivity).checkStoragePermissionAndDownload()
            }
        }
    }
}
