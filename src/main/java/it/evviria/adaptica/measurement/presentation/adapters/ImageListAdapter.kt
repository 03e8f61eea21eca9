/*
 * RecyclerView adapter over an in-memory list of images, where each row shows the image's title
 * and a bitmap decoded from its file path. Images arrive one at a time through addImage, which
 * refreshes the whole list. deleteAll removes the files behind the listed images.
 */
package it.evviria.adaptica.measurement.presentation.adapters

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import it.evviria.adaptica.baseadaptica.data.Image
import it.evviria.adaptica.measurement.R
import kotlinx.android.synthetic.main.item_image.view.*
import java.io.File

class ImageListAdapter : RecyclerView.Adapter<ImageListAdapter.ImageHolder>() {

    private val images: MutableList<Image> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ImageHolder(inflater, parent)
    }

    override fun getItemCount(): Int = images.size

    override fun onBindViewHolder(holder: ImageHolder, position: Int) {
        images[position].let { holder.bind(it) }
    }

    /**
     * notifyDataSetChanged makes every visible row rebind, not just the appended one.
     */
    fun addImage(image: Image) {
        images.add(image)
        notifyDataSetChanged()
    }


    /**
     * File.delete returns false rather than throwing when a file is missing, and that result is
     * not checked; the list itself is not cleared here.
     */
    fun deleteAll() {
        images.forEach { image ->
            val file = File(image.imagePath)
            file.delete()
        }
    }

    class ImageHolder(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.item_image, parent, false)) {
        fun bind(image: Image) {
            itemView.tv_title.text = image.title
            // decodeFile runs on the calling thread at every bind and returns null when the path
            // cannot be decoded.
            itemView.iv_image.setImageBitmap(BitmapFactory.decodeFile(image.imagePath))
        }
    }
}
