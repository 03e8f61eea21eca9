package it.evviria.adaptica.measurement.utils

import android.util.Base64
import com.example.baseadaptica.storage.dir.StorageUtil
import it.evviria.adaptica.baseadaptica.AdapticaPreferences
import it.evviria.adaptica.baseadaptica.BaseAdapticaApplication
import it.evviria.adaptica.baseadaptica.data.MeasureImage
import it.evviria.adaptica.baseadaptica.model.repository.MeasureRepository
import it.evviria.adaptica.baseadaptica.storage.db.AdapticaRoomDatabase
import it.evviria.adaptica.baseadaptica.storage.db.entity.Measure
import java.io.File

/**
 * Where a finished measure goes: the database, which Browse lists; its PDF report, headed by the
 * three customization lines of Settings; and its pictures, which the photo library shows.
 */
object MeasureStorage {

    fun save(measure: Measure, reportLines: List<String>) {
        val context = BaseAdapticaApplication.instance
        MeasureRepository(AdapticaRoomDatabase.getDatabase(context).measureDao()).insert(measure)
        PdfWriter.write(
            StorageUtil.getPdfFile(measure.measureId, measure.examDateLong.toString()),
            listOf(
                AdapticaPreferences.readFirstLine(),
                AdapticaPreferences.readSecondLine(),
                AdapticaPreferences.readThirdLine(),
                ""
            ) + reportLines
        )
    }

    /**
     * Writes the picture into the measure's image folder, named by its type, unless it is there
     * already, and returns its file.
     */
    fun saveImage(measureId: Long, image: MeasureImage): File =
        File(StorageUtil.getImageDir(measureId), "${image.imageType}.png").apply {
            if (!exists()) writeBytes(Base64.decode(image.imageData, Base64.DEFAULT))
        }
}
