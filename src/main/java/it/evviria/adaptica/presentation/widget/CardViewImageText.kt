/*
 * A CardView that inflates an image-and-text layout into itself, sets it up from XML attributes or
 * fixed defaults, and exposes setters for colour, image and text. Clicks are one-shot: passing a
 * handler to onClick(lambda) arms the card, and the first click disarms it before calling the
 * handler with the enabled state. Calling onClick(lambda) again re-arms it. setEnabled also swaps
 * the background between white and grey.
 */
package it.evviria.adaptica.presentation.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.DrawableRes
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import it.evviria.adaptica.R
import kotlinx.android.synthetic.main.cardview_image_text.view.*

class CardViewImageText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) :
    CardView(context, attrs, defStyle), View.OnClickListener {

    // Stays null until onClick(lambda) is called, so clicks before then do nothing.
    private var clicked: ((Boolean) -> Unit)? = null

    init {
        val li = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot is true, so the views are added to this card; the listener on the next line
        // is attached to the inflated cardView.
        li.inflate(R.layout.cardview_image_text, this, true)
        cardView.setOnClickListener(this)

        // Runs after inflation because every setter writes to the inflated views.
        init(attrs)
    }

    private fun init(attributeSet: AttributeSet?) {

        // Cards made in code get the primary colour, the launcher background and placeholder text.
        if (attributeSet == null) {
            setBackGroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
            setImage(R.drawable.ic_launcher_background)
            setText("TextView")
        } else {
            // Attribute initialization
            val typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.CardViewImageText)

            val color =
                typedArray.getColor(
                    R.styleable.CardViewImageText_cardColor,
                    ContextCompat.getColor(context, R.color.colorPrimary)
                )
            setBackGroundColor(color)

            val drawable =
                typedArray.getResourceId(R.styleable.CardViewImageText_cardImage, R.mipmap.ic_launcher)
            setImage(drawable)

            // A card declared in XML without the text attribute shows no text.
            val text = typedArray.getString(R.styleable.CardViewImageText_text) ?: ""
            setText(text)

            // Recycled only after the last attribute read.
            typedArray.recycle()
        }
    }

    fun setBackGroundColor(color: Int) {
        cardView.setBackgroundColor(color)
    }

    fun setImage(drawable: Drawable) {
        imageView.setImageDrawable(drawable)
    }

    fun setImage(@DrawableRes res: Int) {
        imageView.setImageResource(res)
    }

    fun setText(text: String) {
        textView.text = text
    }

    fun onClick(clicked: (Boolean) -> Unit) {
        isClickable = true
        // CardView radius is in pixels, so this is 8 px whatever the density.
        radius = 8F
        this.clicked = clicked
    }

    override fun onClick(v: View?) {
        // One-shot guard: a second tap is ignored until onClick(lambda) re-arms the card.
        if (isClickable) {
            isClickable = false
            // A disabled card still calls the handler, passing false.
            clicked?.invoke(isEnabled)
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // This replaces any colour set from attributes or by setBackGroundColor.
        if (enabled)
            setBackGroundColor(ContextCompat.getColor(context, R.color.white))
        else
            setBackGroundColor(ContextCompat.getColor(context, R.color.grey))
    }
}
