/*
 * Shows a list of languages in a RecyclerView, marks the chosen one with an indicator image and
 * reports taps through LanguageSelectCallback. The adapter keeps the last tapped position itself.
 * A tap stores it, passes the bean and its position to the callback, and redraws every row so the
 * indicators follow the new choice.
 */
package it.evviria.adaptica.settings.prersentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.example.settings.R
import it.evviria.adaptica.settings.prersentation.bean.LanguageSelectBean

class SwitchLanguageAdapter(
    private var selectedCallback: LanguageSelectCallback,
    private val list: List<LanguageSelectBean>) : RecyclerView.Adapter<SwitchLanguageAdapter.SwitchLanguageHolder>() {

    class SwitchLanguageHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val languageName: TextView =
            itemView.findViewById(R.id.language_name)
        val selectView: ImageView =
            itemView.findViewById(R.id.selected_indicator)
        val parentItem: ConstraintLayout=
            itemView.findViewById(R.id.ll_parent)
    }

    interface LanguageSelectCallback{
        fun onLanguageSelected(language: LanguageSelectBean, position: Int)
    }

    /**
     * -1 means no row has been tapped yet, so at first only beans flagged selected show the
     * indicator.
     */
    private var selectedPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SwitchLanguageHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_language_select, parent, false)
        return SwitchLanguageHolder(
            view
        )
    }

    override fun onBindViewHolder(holder: SwitchLanguageHolder, position: Int) {

        val item = list[position]
        holder.languageName.text = item.name

        // The indicator shows when the row is the tapped one or its bean is flagged selected. A
        // bean flagged selected therefore keeps its indicator after another row is tapped.
        if (selectedPosition != position && !item.selected) {
            holder.selectView.visibility = ImageView.GONE
        } else {
            holder.selectView.visibility = ImageView.VISIBLE
        }

        // The listener captures the position from this bind. notifyDataSetChanged rebinds every
        // row, which refreshes that captured value too.
        holder.parentItem.setOnClickListener {
            selectedPosition = position
            selectedCallback.onLanguageSelected(list[position], position)
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
