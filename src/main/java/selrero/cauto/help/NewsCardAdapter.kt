/*
 * Shows news items as cards in a RecyclerView and reports taps on a card to the callback given to
 * the constructor. submit replaces the whole list and redraws every row. Each holder fills its
 * text views and loads the card picture with Coil, clearing it when there is none.
 */
package selrero.cauto.help

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import coil.util.CoilUtils

class NewsCardAdapter(
    private val onClick: (NewsItem) -> Unit
) : RecyclerView.Adapter<NewsCardAdapter.VH>() {

    private val items = mutableListOf<NewsItem>()

    fun submit(list: List<NewsItem>) {
        items.clear()
        items.addAll(list)
        // The list is swapped in full, so all rows are rebound rather than animated.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_news_card, parent, false)
        return VH(v)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position], onClick)
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val image: ImageView = itemView.findViewById(R.id.newsImage)
        private val title: TextView = itemView.findViewById(R.id.newsTitle)
        private val excerpt: TextView = itemView.findViewById(R.id.newsExcerpt)
        private val category: TextView = itemView.findViewById(R.id.newsCategory)
        private val date: TextView = itemView.findViewById(R.id.newsDate)
        private val views: TextView = itemView.findViewById(R.id.newsViews)

        fun bind(item: NewsItem, onClick: (NewsItem) -> Unit) {
            title.text = item.title
            excerpt.text = item.description
            category.text = item.categoryName
            date.text = item.createdAt
            // The view count is inserted into the news_views format string.
            views.text = itemView.context.getString(R.string.news_views, item.views)

            // Relative image paths are resolved against the site host
            val url = when {
                item.image.startsWith("http://") || item.image.startsWith("https://") -> item.image
                // A path such as /img/a.jpg or img/a.jpg is joined to the host with one slash.
                item.image.isNotEmpty() -> "https://news-site.example/${item.image.removePrefix("/")}"
                else -> ""
            }
            if (url.isEmpty()) {
                // Clearing the image keeps a recycled row from still showing the previous item's
                // picture.
                CoilUtils.clear(image)
                image.setImageDrawable(null)
            } else {
                val builder = ImageRequest.Builder(image.context).data(url).target(image)
                builder.crossfade(true)
                Coil.imageLoader(image.context).enqueue(builder.build())
            }

            // The listener is set again on every bind so a recycled row reports its current item.
            itemView.setOnClickListener { onClick(item) }
        }
    }
}
