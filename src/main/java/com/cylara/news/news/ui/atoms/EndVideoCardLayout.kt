/*
 * An end-of-video card offering up to four suggested videos, play, close and cancel buttons, and a
 * ten-second countdown. bindArticles wraps each feed item in an EndCardModel and fills the
 * suggestion slots. Tapping a slot stops the countdown and reports that article through
 * EndCardItemListener. startCountdown(true) ticks once a second and writes the remaining seconds
 * to two text views; at zero it hides the card and reports onTimerFinished, while
 * startCountdown(false) cancels it. setFullscreen swaps the constraint layout on large screens,
 * and a configuration change applies it again.
 */
package com.cylara.news.news.ui.atoms

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.cylara.news.core.extensions.dp
import com.cylara.news.core.extensions.isLargeScreen
import com.cylara.news.home.R
import com.cylara.news.home.databinding.EndVideoCardBinding
import com.cylara.news.news.ui.model.EndCardModel
import com.cylara.news.news.ui.model.FeedItem
import com.cylara.news.news.ui.model.VideoCardModel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlin.math.ceil
import kotlin.math.floor

class EndVideoCardLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
	ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener {

	/**
	 * Set true on each tick and false on finish or cancel; startCountdown(true) does nothing while
	 * it is true.
	 */
	var isTimerRunning = false

	private val binding = EndVideoCardBinding.inflate(LayoutInflater.from(context), this, true)

	private var timer: CountDownTimer? = null

	var onEndCardItemListener: EndCardItemListener? = null

	var onDismissListener: DismissListener? = null

	/**
	 * Kept so a configuration change can apply the same layout again, and so the flyout stays
	 * hidden while fullscreen.
	 */
	private var fullscreen = false

	/**
	 * The slot click handlers index into this list, so it must hold at least as many cards as
	 * there are visible slots.
	 */
	private var cards = arrayListOf<EndCardModel>()

	private val isLargeScreen: Boolean get() = context.isLargeScreen()

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		// Both the layout choice and the portrait margins depend on screen size and orientation,
		// so they are recomputed here.
		applyFullscreenLayout(fullscreen)
	}

	// A card taken off the screen stops its countdown, so it neither hides nor reports afterwards.
	override fun onDetachedFromWindow() {
		startCountdown(false)
		super.onDetachedFromWindow()
	}

	override fun onFinishInflate() {
		super.onFinishInflate()

		binding.playButton.setOnClickListener(this)
		binding.closeButton.setOnClickListener(this)
		binding.cancelButton.setOnClickListener(this)

		// The safe calls cover layouts that lack some slots. Each handler throws if cards has no
		// entry at its index, which is why bindArticles hides unused slots.
		binding.suggestedVideo0?.image?.setOnClickListener {
			startCountdown(false)
			onEndCardItemListener?.onSuggestionSelected(cards[0].article!!)
		}

		binding.suggestedVideo1.image.setOnClickListener {
			startCountdown(false)
			onEndCardItemListener?.onSuggestionSelected(cards[1].article!!)
		}

		binding.suggestedVideo2.image.setOnClickListener {
			startCountdown(false)
			onEndCardItemListener?.onSuggestionSelected(cards[2].article!!)
		}

		// The flyout image opens the same first card as suggestedVideo0.
		binding.flyoutImage0?.setOnClickListener {
			startCountdown(false)
			onEndCardItemListener?.onSuggestionSelected(cards[0].article!!)
		}

		binding.suggestedVideo3?.image?.setOnClickListener {
			startCountdown(false)
			onEndCardItemListener?.onSuggestionSelected(cards[3].article!!)
		}
	}

	interface EndCardItemListener {
		fun onPlayRequested()
		fun onCloseRequested()
		fun onTimerFinished()
		fun onSuggestionSelected(article: VideoCardModel)
	}

	interface DismissListener {
		fun onDismiss()
	}

	override fun onClick(view: View?) {
		when (view?.id) {
			R.id.playButton -> {
				startCountdown(false)
				onEndCardItemListener?.onPlayRequested()
			}
			// Close and cancel notify the dismiss listener first and the item listener second.
			R.id.closeButton, R.id.cancelButton -> {
				onDismissListener?.onDismiss()
				onEndCardItemListener?.onCloseRequested()
			}
		}
	}

	fun startCountdown(loop: Boolean) {
		// A looping request is ignored while a countdown runs, so two timers never tick at once.
		if (isTimerRunning && loop) {
			return
		}
		if (loop) {
			// Before O the ticks are rounded down, so the start is padded to show the full count.
			val extraMillis = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) 250 else 0
			// Example: before O the timer starts at 10250 ms, and the first tick floors 10.25 to
			// 10; on O and later it starts at 10000 ms, and ceil also gives 10.
			val startMillis: Long = extraMillis + 10000L
			val intervalMillis: Long = 1000
			timer = object : CountDownTimer(startMillis, intervalMillis) {
				override fun onFinish() {
					isTimerRunning = false
					timer?.cancel()
					// Hides the whole card, not only the timer text.
					visibility = GONE
					onEndCardItemListener?.onTimerFinished()
				}

				override fun onTick(millisUntilFinished: Long) {
					isTimerRunning = true
					// Example: 9400 ms left is 9.4 seconds, which shows as 10 with ceil on O and
					// later and as 9 with floor before O.
					val secondsUntilFinished: Double = millisUntilFinished / 1000.toDouble()
					val seconds = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
						floor(secondsUntilFinished).toInt()
					else
						ceil(secondsUntilFinished).toInt()
					updateTimerText(seconds)
				}
			}.start()
		} else {
			isTimerRunning = false
			timer?.cancel()
		}
	}

	fun setFlyoutVisibility(visible: Boolean) {
		// Fullscreen hides the flyout container and its timer whatever visible says.
		binding.container.visibility = if (visible && !fullscreen) VISIBLE else GONE
		binding.flyoutTimer.visibility = if (visible && !fullscreen) VISIBLE else GONE
	}

	fun setFullscreen(isFullscreen: Boolean) {
		fullscreen = isFullscreen
		// On smaller screens the flag is only stored, and the current layout is kept.
		if (!isLargeScreen) return
		applyFullscreenLayout(isFullscreen)
	}

	private fun applyFullscreenLayout(isFullscreen: Boolean) {
		val layoutId =
			if (isFullscreen && isLargeScreen) R.layout.layout_video_end_card_fullscreen
			else R.layout.layout_video_end_card
		val constraints = ConstraintSet()
		constraints.load(context, layoutId)
		// Example: a large portrait screen in fullscreen gets 24 dp margins around the container
		// and 28 dp around the close button, while landscape keeps the fullscreen layout file's
		// own margins.
		if (isFullscreen && isLargeScreen && resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			constraints.setMargin(binding.container.id, ConstraintSet.TOP, 24.dp)
			constraints.setMargin(binding.container.id, ConstraintSet.START, 24.dp)
			constraints.setMargin(binding.container.id, ConstraintSet.END, 24.dp)
			constraints.setMargin(binding.container.id, ConstraintSet.BOTTOM, 24.dp)
			constraints.setMargin(binding.closeButton.id, ConstraintSet.TOP, 28.dp)
			constraints.setMargin(binding.closeButton.id, ConstraintSet.START, 28.dp)
			constraints.setMargin(binding.closeButton.id, ConstraintSet.END, 28.dp)
			constraints.setMargin(binding.closeButton.id, ConstraintSet.BOTTOM, 28.dp)
		}
		constraints.applyTo(binding.constraintRoot)
	}

	private fun updateTimerText(seconds: Int) {
		// Each call launches on a new MainScope, so both texts are written on the main thread.
		MainScope().launch {
			binding.timerText.text = seconds.toString()
			binding.flyoutTimer.text = seconds.toString()
		}
	}

	fun bindArticles(articles: List<FeedItem>) {
		cards = arrayListOf<EndCardModel>().also {
			articles.forEachIndexed { index, item ->
				val card = EndCardModel().apply {
					// Every item must be a VideoCardModel; any other feed item throws
					// ClassCastException.
					article = item as VideoCardModel
					isFirst = index == 0
				}
				it.add(card)
			}
		}
		// An empty list throws here. Every slot is shown again before the branches hide the unused
		// ones; four or more cards fill all four.
		binding.setItem(cards[0])
		binding.suggestedVideo0?.setItem(cards[0])
		listOfNotNull(binding.suggestedVideo1.root, binding.suggestedVideo2.root, binding.suggestedVideo3?.root, binding.cardDivider)
			.forEach { it.visibility = VISIBLE }
		// Example: three cards fill slots 1 and 2 and hide slot 3, and the divider stays visible
		// from the reset above. With five cards, four slots are filled and the fifth card is not
		// shown.
		with(cards.size) {
			when (this) {
				1 -> {
					binding.suggestedVideo3?.root?.visibility = GONE
					binding.suggestedVideo2.root.visibility = GONE
					binding.suggestedVideo1.root.visibility = GONE
					binding.cardDivider?.visibility = GONE
				}
				2 -> {
					binding.suggestedVideo3?.root?.visibility = GONE
					binding.suggestedVideo2.root.visibility = GONE
					binding.suggestedVideo1.setItem(cards[1])
				}
				3 -> {
					binding.suggestedVideo3?.root?.visibility = GONE
					binding.suggestedVideo2.setItem(cards[2])
					binding.suggestedVideo1.setItem(cards[1])
				}
				else -> {
					binding.suggestedVideo3?.setItem(cards[3])
					binding.suggestedVideo2.setItem(cards[2])
					binding.suggestedVideo1.setItem(cards[1])
				}
			}
		}
	}
}
