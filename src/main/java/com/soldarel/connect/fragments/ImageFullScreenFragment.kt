package com.soldarel.connect.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.soldarel.connect.R
import com.soldarel.connect.base.BaseFragment
import com.soldarel.connect.custom.TouchImageView
import com.soldarel.connect.model.doctor.DoctorPictures

/**
 * A simple [BaseFragment] subclass that shows a picture in full screen.
 */
class ImageFullScreenFragment : BaseFragment() {

    // Picture to show, taken from the arguments.
    private var imageData: DoctorPictures = DoctorPictures()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_image_full_screen, container, false)
    }

    // Reads the selected picture from the arguments.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing "MODEL" argument falls back to an empty DoctorPictures, so imageData is never
        // null.
        imageData = arguments?.getParcelable<DoctorPictures>(
            "MODEL"
        ) ?: DoctorPictures()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This runs after onViewCreated, so imageData already holds the argument value when
        // loading starts.
        setUpDataWithView()
    }

    // Loads the picture into the image view.
    private fun setUpDataWithView() {
        // Loading is skipped when the fragment has no context.
        context?.let {
            // A null image is passed as an empty string.
            Glide.with(it).load(imageData.image ?: "").into(requireView().findViewById<TouchImageView>(R.id.touchImageViewRecord))
        }
    }
}
