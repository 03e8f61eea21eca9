package unnamed

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * Lists CSV rows, each a map of column to value, one line a row: its filled values in column order.
 * The list handed in is the adapter's own, so clear and addAll change it.
 */
class TupleArrayAdapter(
    context: Context,
    resource: Int,
    rows: MutableList<Map<String, String>>
) : ArrayAdapter<Map<String, String>>(context, resource, rows) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        super.getView(position, convertView, parent).apply {
            (this as TextView).text = getItem(position)?.values?.filter { it.isNotBlank() }?.joinToString(", ")
        }
}
