/*
 * Shows a list of questions in a RecyclerView, each row holding the question text followed by
 * response views built at bind time as plain text, a 200dp image loaded with a bearer token
 * header, or a 200dp video player. Each bound media response gets its own ExoPlayer, tracked in
 * players so it can be released when its row is rebound or recycled, or all at once when the
 * adapter leaves the RecyclerView. Rows are rebuilt from scratch on every bind, so no response
 * view carries over between positions.
 */
package za.co.brireria.vac.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ui.PlayerView
import za.co.brireria.vac.Config
import za.co.brireria.vac.R
import za.co.brireria.vac.data.QuestionItem
import za.co.brireria.vac.data.ResponseItem

/**
 * Item count and binding both read questions directly, so any change to the list needs a matching
 * notify call before it shows.
 */
class QuestionAdapter(private val context: Context, private val questions: List<QuestionItem>) :
    RecyclerView.Adapter<QuestionAdapter.QuestionViewHolder>() {

    /**
     * Holds each ExoPlayer created in onBindViewHolder that has not yet been released through
     * releasePlayers.
     */
    private val players = mutableListOf<ExoPlayer>()

    /**
     * Looks only at direct children of the layout and skips any that are not a PlayerView; each
     * attached player is removed from players, released and then detached so the view no longer
     * holds it. A layout with no PlayerView children is left unchanged.
     */
    private fun releasePlayers(layout: LinearLayout) {
        for (i in 0 until layout.childCount) {
            val playerView = layout.getChildAt(i) as? PlayerView ?: continue
            playerView.player?.let { players.remove(it); it.release() }
            playerView.player = null
        }
    }

    override fun onViewRecycled(holder: QuestionViewHolder) {
        super.onViewRecycled(holder)
        // Freeing players when a row is recycled keeps a scrolled-off video row from holding its
        // player until it is bound again.
        releasePlayers(holder.layoutResponses)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Releases every player still tracked, covering rows that were never recycled or rebound,
        // then empties the list.
        players.forEach { it.release() }
        players.clear()
    }

    inner class QuestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewQuestion: TextView = itemView.findViewById(R.id.text_view_question)
        val layoutResponses: LinearLayout = itemView.findViewById(R.id.layout_responses)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionViewHolder {
        // attachToRoot is false because RecyclerView adds the row view itself.
        val view = LayoutInflater.from(context).inflate(R.layout.question_response, parent, false)
        return QuestionViewHolder(view)
    }

    override fun onBindViewHolder(holder: QuestionViewHolder, position: Int) {
        val questionItem = questions[position]
        holder.textViewQuestion.text = questionItem.questionText
        // Players must be released before removeAllViews, because releasePlayers finds them only
        // through the PlayerView children that the next line removes.
        releasePlayers(holder.layoutResponses)
        holder.layoutResponses.removeAllViews()

        // Responses are added in list order; an empty list leaves the row with only the question
        // text.
        for (response in questionItem.responses) {
            when (response) {
                is ResponseItem.TextResponse -> {
                    val textView = TextView(context).apply {
                        text = response.text
                        textSize = 16f
                        setPadding(0, 4, 0, 4)
                    }
                    holder.layoutResponses.addView(textView)
                }
                is ResponseItem.ImageResponse -> {
                    val imageView = ImageView(context).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            200.dpToPx(context) // Fixed height of 200dp
                        )
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        setPadding(0, 4, 0, 4)
                    }

                    // The Authorization header is built from Config.DEVICE_JWT when the row is
                    // bound, so a changed token applies only to rows bound after the change.
                    val glideUrl = GlideUrl(
                        response.imageUrl,
                        LazyHeaders.Builder().addHeader("Authorization", "Bearer "+ Config.DEVICE_JWT).build()
                    )

                    // R.drawable.empty is shown until Glide delivers the image into the view.
                    Glide.with(context)
                        .load(glideUrl)
                        .placeholder(R.drawable.empty)
                        .into(imageView)

                    holder.layoutResponses.addView(imageView)
                }
                is ResponseItem.MediaResponse -> {
                    val playerView = PlayerView(context).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            200.dpToPx(context) // Fixed height of 200dp
                        )
                        setPadding(0, 4, 0, 4)
                    }
                    // A new player is built each time a media row is bound; the old PlayerView's
                    // player is released above before the layout is cleared.
                    val player = ExoPlayer.Builder(context).build().apply {
                        // The player is attached to its view before the media item is set and
                        // prepared.
                        playerView.player = this
                        val mediaItem = MediaItem.fromUri(response.mediaUrl)
                        setMediaItem(mediaItem)
                        // prepare starts loading the media, while playWhenReady set to false
                        // leaves playback to the user.
                        prepare()
                        playWhenReady = false // Prevent auto-play
                    }
                    // Tracking the player here is what lets releasePlayers and
                    // onDetachedFromRecyclerView release it later.
                    players.add(player)
                    holder.layoutResponses.addView(playerView)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // One row is created per question.
        return questions.size
    }
}
