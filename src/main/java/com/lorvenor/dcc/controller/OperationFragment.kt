/*
 * Drives a locomotive control screen by turning taps, slider moves, swipes and address edits into
 * calls on the USB service that the hosting activity provides, and by redrawing every control from
 * that service's state. The view binding exists only between onViewCreated and onDestroyView. A
 * collector started in onViewCreated waits until the provider reports a connected service, then
 * calls selectPanel for each state emission. selectPanel shows either a loco image or the child
 * accessory panel and copies the active loco's direction, address, function buttons, speed and
 * RailCom flag into the views. Addresses from 128 up are sent to selectLoco negated, and
 * selectPanel shows them positive again.
 */
package com.lorvenor.dcc.controller

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.lorvenor.dcc.controller.databinding.FragmentOperationBinding
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [OperationFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class OperationFragment : Fragment() {
	// TODO: Rename and change types of parameters
	private var param1: String? = null
	private var param2: String? = null

	/**
	 * Returns null when the fragment is detached or the activity does not implement
	 * UsbServiceProvider, so every service call below is then skipped.
	 */
	internal fun provider(): UsbServiceProvider? = activity as? UsbServiceProvider

	private var _binding: FragmentOperationBinding? = null
	/**
	 * Throws if read before onViewCreated or after onDestroyView, so listeners and selectPanel may
	 * only run while the view exists.
	 */
	private val binding get() = _binding!!
	override fun onDestroyView() {
		super.onDestroyView()
		// Dropping the binding here stops the fragment from holding views that have been
		// destroyed.
		_binding = null
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		arguments?.let {
			param1 = it.getString(ARG_PARAM1)
			param2 = it.getString(ARG_PARAM2)
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? =
		inflater.inflate(R.layout.fragment_operation, container, false)

	// Listen for changes in the USB service's control state
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		_binding = FragmentOperationBinding.bind(view)

		// repeatOnLifecycle restarts this block on each return to STARTED and cancels it on stop.
		viewLifecycleOwner.lifecycleScope.launch {
			repeatOnLifecycle(Lifecycle.State.STARTED) {
				// Suspends until serviceConnected emits true, so the state is not collected before
				// a service exists.
				provider()?.serviceConnected?.first { it }
				provider()?.usbService?.state?.collect {
					selectPanel(it.activePanel)
				}
			}
		}
		// On recreation the child fragment manager restores the accessory fragment itself, so
		// adding it again would duplicate it.
		if (savedInstanceState == null) {
			val accessoryFragment = AccessoryFragment()

			childFragmentManager.beginTransaction()
				.add(R.id.containerOperation, accessoryFragment, "accessory")
				.commit()
		}

		binding.buttonAddrRetrieve.setOnClickListener {
			provider()?.usbService?.askAddress()
			// Placeholder until the next state redraw, which writes the hourglass while
			// isSearching and the address otherwise.
			binding.editTextNumberDecimalAddr.setText("⏳")
		}
		binding.buttonLeft.setOnClickListener {
			// TODO: reverse direction
			binding.buttonLeft.isChecked = true
			binding.buttonRight.isChecked = false
			provider()?.usbService?.updateSpeed(dir = -1)
		}
		binding.buttonRight.setOnClickListener {
			// TODO: reverse direction
			binding.buttonRight.isChecked = true
			binding.buttonLeft.isChecked = false
			provider()?.usbService?.updateSpeed(dir = +1)
		}
		// Changing progress in code fires onProgressChanged, which sends the new speed and updates
		// the label.
		binding.buttonSpeedUp.setOnClickListener { binding.verticalSlider.progress += 1 }
		binding.buttonSlowDown.setOnClickListener { binding.verticalSlider.progress += -1 }
		// If the slider was not already at 0, this first sends speed 0 through onProgressChanged
		// and then sends -1.
		binding.buttonStop.setOnClickListener {
			binding.verticalSlider.progress = 0
			provider()?.usbService?.updateSpeed(speed = -1)
		}

		binding.verticalSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
			override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
				// fromUser is ignored, so programmatic changes such as the buttons above or
				// selectPanel's redraw also send the speed.
				provider()?.usbService?.updateSpeed(speed = progress)
				binding.textViewSpeed.text = progress.toString()
			}

			override fun onStartTrackingTouch(seekBar: SeekBar?) {}
			override fun onStopTrackingTouch(seekBar: SeekBar?) {}
		})

		binding.verticalSlider.setSwipeListener(object : VerticalSeekBar.OnSwipeListener {
			override fun onSwipeLeft() {
				binding.buttonLeft.isChecked = true
				binding.buttonRight.isChecked = false
				provider()?.usbService?.updateSpeed(dir = -1)
			}

			override fun onSwipeRight() {
				binding.buttonRight.isChecked = true
				binding.buttonLeft.isChecked = false
				provider()?.usbService?.updateSpeed(dir = +1)
			}
		})

		// Each listener sends its own function index, 0 to 5; setting isChecked in selectPanel
		// also fires it when the value changes.
		binding.buttonF0.addOnCheckedChangeListener { _, isChecked ->
			provider()?.usbService?.updateButton(0, isChecked)
		}
		binding.buttonF1.addOnCheckedChangeListener { _, isChecked ->
			provider()?.usbService?.updateButton(1, isChecked)
		}
		binding.buttonF2.addOnCheckedChangeListener { _, isChecked ->
			provider()?.usbService?.updateButton(2, isChecked)
		}
		binding.buttonF3.addOnCheckedChangeListener { _, isChecked ->
			provider()?.usbService?.updateButton(3, isChecked)
		}
		binding.buttonF4.addOnCheckedChangeListener { _, isChecked ->
			provider()?.usbService?.updateButton(4, isChecked)
		}
		binding.buttonF5.addOnCheckedChangeListener { _, isChecked ->
			provider()?.usbService?.updateButton(5, isChecked)
		}

		// Values at or above 10239 do nothing, so increments stop at 10239; 127 becomes 128 and is
		// sent as -128. Text that is not a number, such as the hourglass or an empty field, resets
		// to 1.
		binding.buttonAddrInc.setOnClickListener {
			val currentAddr = binding.editTextNumberDecimalAddr.text.toString().toIntOrNull()
			if (currentAddr != null && currentAddr < 10239) {
				val newAddr = currentAddr + 1
				binding.editTextNumberDecimalAddr.setText(newAddr.toString())
				val newAddrValue = if (newAddr < 128) newAddr else -(newAddr)
				provider()?.usbService?.selectLoco(newAddrValue)
			} else if (currentAddr == null) {
				binding.editTextNumberDecimalAddr.setText("1")
				provider()?.usbService?.selectLoco(1)
			}
		}
		// 129 becomes 128 and is sent as -128. At 1 or below the field is cleared and selectLoco
		// gets null, while text that is not a number resets to 1.
		binding.buttonAddrDec.setOnClickListener {
			val currentAddr = binding.editTextNumberDecimalAddr.text.toString().toIntOrNull()
			if (currentAddr != null && currentAddr > 1) {
				val newAddr: Int = currentAddr - 1
				binding.editTextNumberDecimalAddr.setText(newAddr.toString())
				val newAddrValue = if (newAddr < 128) newAddr else -(newAddr)
				provider()?.usbService?.selectLoco(newAddrValue)
			} else if (currentAddr != null) {
				binding.editTextNumberDecimalAddr.setText("")
				provider()?.usbService?.selectLoco(null)
			} else {
				binding.editTextNumberDecimalAddr.setText("1")
				provider()?.usbService?.selectLoco(1)
			}
		}
		// Every setText fires this, including those from the buttons and selectPanel. Only 1 to
		// 127 is sent here, so larger addresses reach the service only through the buttons or on
		// focus loss. Typing "12" selects 1 and then 12.
		binding.editTextNumberDecimalAddr.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

			override fun afterTextChanged(s: Editable?) {
				val newAddr = s.toString().toIntOrNull()
				if (newAddr != null && newAddr in 1..127) {
					provider()?.usbService?.selectLoco(newAddr)
				}
			}
		})

		// Consumes only the Done action; clearing focus triggers the focus listener below, which
		// sends the typed address.
		binding.editTextNumberDecimalAddr.setOnEditorActionListener { v, actionId, _ ->
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				v.clearFocus()
				val imm =
					requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
				imm.hideSoftInputFromWindow(v.windowToken, 0)
				true
			} else {
				false
			}
		}
		binding.editTextNumberDecimalAddr.setOnFocusChangeListener { _, hasFocus ->
			if (hasFocus) {
				// post runs selectAll after the current event has been handled, so the whole
				// address can be overwritten.
				binding.editTextNumberDecimalAddr.post {
					binding.editTextNumberDecimalAddr.selectAll()
				}
			} else {
				// Sent negated from 128 up, as the +/- buttons do.
				provider()?.usbService?.selectLoco(binding.editTextNumberDecimalAddr.text.toString().toIntOrNull()?.let { if (it < 128) it else -it })
			}
		}

		val gestureDetector = GestureDetector(requireContext(), object : GestureDetector.SimpleOnGestureListener() {
			// Returning true from onDown lets the detector receive the rest of the gesture, which
			// onFling needs.
			override fun onDown(e: MotionEvent): Boolean = true

			// Swiping over the image switches between the loco images and the operation panel
			override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
				// The start event can be null, and then the fling is left unhandled.
				val start = e1 ?: return false
				val step = if (e2.x < start.x) 1 else -1
				// Cycles through images.size + 1 = 4 positions, where 3 is the operation panel;
				// adding the size keeps the sum non-negative. From 3, a left swipe gives
				// (3+1+3+1)%4 = 0, and from 0 a right swipe gives (0-1+4)%4 = 3.
				val index = (currentImageIndex + step + images.size + 1) % (images.size + 1)
				// The activity selects the tab, whose listener sets the service's active panel,
				// and the state collector then draws it.
				(activity as? MainActivity)?.selectPanel(index)
				return true
			}
		})
		// The detector's result decides whether the touch counts as handled.
		binding.imageView.setOnTouchListener { _, event ->
			gestureDetector.onTouchEvent(event)
		}
	}

	/**
	 * Set only by selectPanel; 0 to 2 index images, and 3 means the operation panel.
	 */
	private var currentImageIndex = 0
	private val images = listOf(
		R.drawable.kat_h0_721,
		R.drawable.kat_h0_742,
		R.drawable.kat_h0_751
	)
	/**
	 * Loaded on first use, which needs an attached context, and then kept for this fragment
	 * instance.
	 */
	private val imageBorder by lazy {
		ContextCompat.getDrawable(requireContext(), R.drawable.image_border)
	}


	/**
	 * Any other index outside 0..2 still shows the loco layout but keeps the previous image. The
	 * controls are then filled from the service's current state, not from a passed value.
	 */
	internal fun selectPanel(index: Int) {
		currentImageIndex = index

		if (index == 3) { // show operation panel
			binding.locoLayout.visibility = View.GONE
			binding.containerOperation.visibility = View.VISIBLE
		} else {
			if (index in images.indices) binding.imageView.setImageResource(images[index])
			binding.containerOperation.visibility = View.GONE
			binding.locoLayout.visibility = View.VISIBLE
		}
		val state = provider()?.usbService?.state?.value
		// With no state or no active loco, neither direction is checked, the address is empty,
		// every function is off and the speed is 0.
		val loco = state?.let { it.locos.get(it.activeLoco) }
		// Shows the magnitude of negated addresses, so -128 is shown as 128.
		val addr = loco?.let { if (it.address < 0) -(it.address) else it.address }


		binding.buttonLeft.isChecked = (loco?.dir ?: 0) < 0
		binding.buttonRight.isChecked = (loco?.dir ?: 0) > 0
		binding.editTextNumberDecimalAddr.setText(
			if (state?.isSearching == true) "⏳" else addr?.toString() ?: ""
		)
		binding.buttonF0.isChecked = loco?.buttons?.get(0) ?: false
		binding.buttonF1.isChecked = loco?.buttons?.get(1) ?: false
		binding.buttonF2.isChecked = loco?.buttons?.get(2) ?: false
		binding.buttonF3.isChecked = loco?.buttons?.get(3) ?: false
		binding.buttonF4.isChecked = loco?.buttons?.get(4) ?: false
		binding.buttonF5.isChecked = loco?.buttons?.get(5) ?: false
		// Negative speeds such as -1 are shown as 0.
		binding.verticalSlider.progress = maxOf(loco?.speed ?: 0, 0)

		// The border drawable marks locos with RailCom set and is removed otherwise.
		binding.imageView.foreground = if (loco?.railCom == true) imageBorder else null
	}

	companion object {
		/**
		 * Use this factory method to create a new instance of
		 * this fragment using the provided parameters.
		 *
		 * @param param1 Parameter 1.
		 * @param param2 Parameter 2.
		 * @return A new instance of fragment OperationFragment.
		 */
		// TODO: Rename and change types and number of parameters
		@JvmStatic
		fun newInstance(param1: String, param2: String) =
			OperationFragment().apply {
				// onCreate reads these arguments back under the same keys, and the framework
				// restores them when the fragment is recreated.
				arguments = Bundle().apply {
					putString(ARG_PARAM1, param1)
					putString(ARG_PARAM2, param2)
				}
			}
	}
}
