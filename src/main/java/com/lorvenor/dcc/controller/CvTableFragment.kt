/*
 * Shows the service's CV table as a list, with a refresh button whose background doubles as a
 * progress bar. Once the hosting activity reports the service as connected, the fragment collects
 * the service's cvTable flow. It hands each snapshot's rows to CvTableAdapter and animates the bar
 * toward the snapshot's progress. Edits made in the list go back to the service through the
 * adapter callback, and the refresh button starts reading every byte again. The bar drawable is
 * built only after the button's first layout, so progress updates that arrive earlier are ignored.
 */
package com.lorvenor.dcc.controller

import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.animation.ValueAnimator
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.lorvenor.dcc.controller.databinding.FragmentCvTableBinding
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class CvTableFragment : Fragment(R.layout.fragment_cv_table) {

    private var _binding: FragmentCvTableBinding? = null
    /**
     * Valid only between onViewCreated and onDestroyView; outside that window the !! throws.
     */
    private val binding get() = _binding!!

    private lateinit var adapter: CvTableAdapter

    /**
     * Null when the fragment is detached or the host does not implement UsbServiceProvider, and
     * every service call below then does nothing.
     */
    private fun provider() = activity as? UsbServiceProvider

    /**
     * Set once by the layout listener in setupProgressBackground; level 10000 shows the whole red
     * bar and 0 hides it.
     */
    private var clipDrawable: ClipDrawable? = null
    private var progressAnimator: ValueAnimator? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        _binding = FragmentCvTableBinding.bind(view)

        // The callback forwards a CV number and its newly encoded value to the service; if no
        // service is bound the edit is dropped.
        adapter = CvTableAdapter { cvNo, newEncoded ->
            provider()?.usbService?.onByteValueChangedByUser(
                cvNo,
                newEncoded
            )
        }


        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext())
            this.adapter = this@CvTableFragment.adapter
            setHasFixedSize(true)
            (itemAnimator as? SimpleItemAnimator)?.apply {
                // Turns off change animations so rows updated in place by submitList do not
                // cross-fade on every progress snapshot.
                supportsChangeAnimations = false
            }
        }

        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = adapter
        binding.recyclerView.setHasFixedSize(true)

        setupProgressBackground()

        binding.buttonRefreshAll.setOnClickListener {
            // Reset progress to 0% (full bar visible)
            clipDrawable?.let {
                // Cancelled first so a running animation cannot overwrite the reset level on its
                // next frame.
                progressAnimator?.cancel()
                it.level = 10000
                binding.progressOverlay.invalidate()
            }
            provider()?.usbService?.refreshAllBytes()
        }


        // usbService ready + observe progress
        viewLifecycleOwner.lifecycleScope.launch {
            // The block runs each time the fragment reaches STARTED and is cancelled when it
            // stops, so collection starts over after every return to the foreground.
            this@CvTableFragment.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Suspends until the connected flag turns true; with no provider the wait is
                // skipped and the next line ends this run.
                provider()?.serviceConnected?.first { it }

                // Returning ends only the current run; the block runs again on the next start.
                val usbService = provider()?.usbService ?: return@repeatOnLifecycle
                val cvTable = usbService.cvTable ?: return@repeatOnLifecycle
                cvTable.collect {
                    adapter.submitList(it.rows)
                    // A snapshot with progress 40, for example, moves the clip level toward 6000.
                    animateProgressTo(it.progress)
                }
            }
        }
    }

    /**
     * Fires when MainActivity shows or hides this fragment in a transaction; on showing, it
     * colours the two mode labels from the active loco's railCom flag.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            val usbService = provider()?.usbService ?: return
            // Looks up the active loco in the current state snapshot; a null entry counts as
            // false.
            val activeLoco = usbService.state.value
                .let { it.locos[it.activeLoco] }
            val prog = activeLoco?.railCom ?: false
            // True highlights the POM label and dims service mode; false does the reverse.
            if (prog) {
                binding.textViewPom.setTextColor(ContextCompat.getColor(requireContext(), R.color.byte_state_valid))
                binding.textViewServiceMode.setTextColor(ContextCompat.getColor(requireContext(), R.color.byte_state_unknown))
            }
            else {
                binding.textViewServiceMode.setTextColor(ContextCompat.getColor(requireContext(), R.color.byte_state_valid))
                binding.textViewPom.setTextColor(ContextCompat.getColor(requireContext(), R.color.byte_state_unknown))
            }

        }
    }
    /**
     * The button's height is zero until the first layout pass, so the drawable setup waits in a
     * global layout listener.
     */
    private fun setupProgressBackground() {
        _binding?.buttonRefreshAll?.let { button ->
            val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val b = _binding ?: return
                    // Layout passes before the button has a height are skipped, and the listener
                    // stays registered for the next one.
                    if (b.buttonRefreshAll.height == 0) return

                    // Removed before building, so the drawables are created only once per view.
                    b.buttonRefreshAll.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    // --- Position overlay INSIDE button bounds ---
                    val insetTop = button.insetTop
                    // Margins equal to the button's insets make the overlay cover the drawn button
                    // shape and not the space MaterialButton reserves above and below it.
                    val insetBottom = button.insetBottom

                    val lp = binding.progressOverlay.layoutParams as ConstraintLayout.LayoutParams
                    lp.topMargin = insetTop
                    lp.bottomMargin = insetBottom
                    binding.progressOverlay.layoutParams = lp

                    // Radius based on actual button height
                    val radius = binding.buttonRefreshAll.height / 2f

                    // Base GradientDrawable
                    val baseDrawable = GradientDrawable().apply {
                        setColor(ContextCompat.getColor(requireContext(), R.color.red))
                        cornerRadius = radius
                    }

                    // Clip for right-to-left progress
                    clipDrawable = ClipDrawable(
                        baseDrawable,
                        Gravity.END,
                        ClipDrawable.HORIZONTAL
                    )
                    clipDrawable!!.level = 0   // start fully clipped (bar hidden)

                    // Background drawable with corner radius
                    val bgDrawable = GradientDrawable().apply {
                        // Get the color state list and pick the color for "not checked" state
                        val csl = ContextCompat.getColorStateList(requireContext(), R.color.direction_btn)
                        // Takes the colour that direction_btn gives for the unchecked state, then
                        // that list's default colour, and byte_state_unknown if the list is null.
                        val color = csl?.getColorForState(intArrayOf(-android.R.attr.state_checked),
                            csl.defaultColor) ?: ContextCompat.getColor(requireContext(), R.color.byte_state_unknown) // fallback in case something fails
                        setColor(color)
                        cornerRadius = radius
                    }

                    // LayerDrawable ensures background corners respect radius
                    val layerDrawable = LayerDrawable(arrayOf(bgDrawable, clipDrawable!!))
                    // The track is drawn first and the clipped red bar on top, both with the same
                    // radius.
                    binding.progressOverlay.background = layerDrawable
                }
            }
            button.viewTreeObserver.addOnGlobalLayoutListener(listener)
        }
    }


    /**
     * Maps a percentage to an inverse clip level: 0 percent gives 10000, keeping the full red bar
     * visible, 25 gives 7500, and 100 gives 0, which hides it.
     */
    private fun animateProgressTo(percent: Int) {
        if (clipDrawable == null) return

        val targetLevel = (100 - percent) * 100

        // Each new snapshot cancels the previous animation and starts from the current level, so
        // quick updates continue from where the bar is instead of jumping.
        progressAnimator?.cancel()
        progressAnimator = ValueAnimator.ofInt(clipDrawable!!.level, targetLevel).apply {
            duration = 200
            addUpdateListener {
                clipDrawable?.level = (it as ValueAnimator).animatedValue as Int
            }
            start()
        }
    }

    override fun onDestroyView() {
        progressAnimator?.cancel()
        progressAnimator = null
        // Clearing the adapter and the binding drops references to the destroyed views, since the
        // fragment object itself can outlive them.
        binding.recyclerView.adapter = null
        _binding = null
        super.onDestroyView()
    }
}
