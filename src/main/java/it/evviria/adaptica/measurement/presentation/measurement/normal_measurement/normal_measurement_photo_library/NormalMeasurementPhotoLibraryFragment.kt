/*
 * Shows, in a vertical list, the pictures stored in the image folder of one measure number. The
 * number travels only in the fragment arguments, so the fragment must be built through
 * newInstance. onInitView creates the adapter that onInitObservers fills, and the adapter is
 * lateinit, so reading it before onInitView has run throws.
 */
package it.evviria.adaptica.measurement.presentation.measurement.normal_measurement.normal_measurement_photo_library

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.baseadaptica.storage.dir.StorageUtil
import it.evviria.adaptica.baseadaptica.data.Image
import it.evviria.adaptica.baseadaptica.data.MeasureImage
import it.evviria.adaptica.baseapp.BaseFragment
import it.evviria.adaptica.baseapp.OnBackInterface
import it.evviria.adaptica.measurement.R
import it.evviria.adaptica.measurement.presentation.adapters.ImageListAdapter
import kotlinx.android.synthetic.main.fragment_measurement_photo_library.*

/**
 * The pictures of one measure, from its image folder, where the result saved its picture. Back
 * returns to the result.
 */
class NormalMeasurementPhotoLibraryFragment : BaseFragment(), OnBackInterface {

    companion object {
        private const val ARG_MEASUREMENT_NUMBER = "measurement_number"

        fun newInstance(measurementNumber: Long, @Suppress("UNUSED_PARAMETER") measureImages: MeasureImage) =
            NormalMeasurementPhotoLibraryFragment().apply {
                arguments = bundleOf(ARG_MEASUREMENT_NUMBER to measurementNumber)
            }
    }

    // Read from the arguments on each access. Bundle.getLong returns 0 when the key is absent.
    private val measurementNumber: Long
        get() = requireArguments().getLong(ARG_MEASUREMENT_NUMBER)

    private lateinit var imageListAdapter: ImageListAdapter

    override fun getLayout(): Int = R.layout.fragment_measurement_photo_library

    override fun onStartView() {}

    override fun onInitView() {
        imageListAdapter = ImageListAdapter()
        rv_images.layoutManager = LinearLayoutManager(requireContext())
        rv_images.adapter = imageListAdapter
    }

    override fun onInitObservers() {
        // listFiles gives null when the folder is missing, and then the list stays empty. sorted
        // orders the files by path. A file "front.png" gets a title built from the measure number
        // and "front".
        StorageUtil.getImageDir(measurementNumber).listFiles()?.sorted()?.forEach { file ->
            imageListAdapter.addImage(
                Image(getString(R.string.measure_image_title, measurementNumber, file.nameWithoutExtension), file.path)
            )
        }
    }

    override fun onBackPressed() {
        // Pops the last back-stack transaction, returning to the screen beneath.
        parentFragmentManager.popBackStack()
    }
}
