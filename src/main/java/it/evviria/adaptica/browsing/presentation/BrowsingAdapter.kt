/*
 * Shows paged Measure rows in a RecyclerView and passes row clicks to a BrowsingAdapterCallback.
 * The paging library supplies the items, may leave positions that are not loaded yet as null, and
 * uses DIFF_CALLBACK to match rows by measureId. Each holder either binds a measure, choosing
 * between a CR-mode row and a regular row by ageRange, or clears itself for a placeholder.
 */
package it.evviria.adaptica.browsing.presentation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import it.evviria.adaptica.baseadaptica.data.AgeRange
import it.evviria.adaptica.baseadaptica.data.MeasureType
import it.evviria.adaptica.baseadaptica.storage.db.entity.Measure
import it.evviria.adaptica.browsing.R

class BrowsingAdapter(
        private val context: Context,
        private val browsingAdapterCallback: BrowsingAdapterCallback
        ) : PagedListAdapter<Measure, BrowsingAdapter.MeasureViewHolder>(DIFF_CALLBACK) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MeasureViewHolder {
        // Passing the parent with attachToRoot false gives the row the parent's layout params and
        // leaves the attaching to RecyclerView.
        val view = LayoutInflater.from(context).inflate(R.layout.item_measure, parent, false)
        return MeasureViewHolder(
            view,
            browsingAdapterCallback
        )
    }

    override fun onBindViewHolder(holder: MeasureViewHolder, position: Int) {
        val measure: Measure? = getItem(position)
        // A null item is a placeholder for a page not loaded yet; clearing the texts and the click
        // stops a recycled row from showing or opening a previous measure.
        if (measure == null) holder.clear()
        else
            holder.bind(context, measure)
    }

    class MeasureViewHolder(
        private val view: View,
        private val browsingAdapterCallback: BrowsingAdapterCallback,
    ) : RecyclerView.ViewHolder(view) {

        private val tvMeasurementId: TextView = view.findViewById(R.id.tv_measurement_id)
        private val tvMeasurementAge: TextView = view.findViewById(R.id.tv_measurement_age)
        private val tvMeasurementType: TextView = view.findViewById(R.id.tv_measurement_type)
        private val tvMeasurementDate: TextView = view.findViewById(R.id.tv_measurement_date)

        fun bind(context: Context, measure: Measure) {
            tvMeasurementId.text = "N. ${measure.measureId}"
            // An ageRange of -1 marks a CR-mode measure: no age, a fixed type label, and a click
            // that reports only the id and examDateLong converted to a string.
            if(measure.ageRange == -1) {
                tvMeasurementAge.text = "-"
                tvMeasurementType.setText(R.string.cr_mode)
                tvMeasurementDate.text = measure.examDate
                // The listener is set on every bind because holders are recycled and would
                // otherwise keep the previous measure's click.
                view.setOnClickListener {
                    browsingAdapterCallback.onCrMeasureClick(measure.measureId, measure.examDateLong.toString())
                }
            }
            else{
                // ageRange and measurementType are used as enum ordinals. For example, ageRange 2
                // shows AgeRange.values()[2].range, and any value outside the enum's size throws
                // ArrayIndexOutOfBoundsException.
                tvMeasurementAge.text = context.getString(R.string.age) + ": " + AgeRange.values()[measure.ageRange].range
                tvMeasurementType.text = context.getString(R.string.measurement) + ": " + MeasureType.values()[measure.measurementType].name
                tvMeasurementDate.text = measure.examDate
                view.setOnClickListener {
                    browsingAdapterCallback.onMeasureClick(measure)
                }
            }
        }

        fun clear() {
            view.setOnClickListener(null)
            tvMeasurementId.text = null
            tvMeasurementAge.text = null
            tvMeasurementType.text = null
            tvMeasurementDate.text = null
        }
    }

    companion object {
        /**
         * Lets the adapter compare old and new pages and update only the rows that changed.
         */
        var DIFF_CALLBACK: DiffUtil.ItemCallback<Measure> = object : DiffUtil.ItemCallback<Measure>() {
                // Measure details may have changed if reloaded from the database,
                // but ID is fixed.
                override fun areItemsTheSame(oldMeasure: Measure, newMeasure: Measure): Boolean =
                    oldMeasure.measureId == newMeasure.measureId

                // Relies on Measure's equals; when it returns false for a row with the same id,
                // that row is rebound in place.
                override fun areContentsTheSame(oldMeasure: Measure, newMeasure: Measure): Boolean =
                    oldMeasure == newMeasure
            }
    }
}
