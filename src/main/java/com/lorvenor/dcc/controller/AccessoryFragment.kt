package com.lorvenor.dcc.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.lorvenor.dcc.controller.databinding.FragmentAccessoryBinding
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A fragment containing buttons for controlling accessories and send commands to
 * controller.
 * Use the [AccessoryFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class AccessoryFragment : Fragment() {
    // TODO: Rename and change types of parameters
    private var param1: String? = null
    private var param2: String? = null

    private var _binding: FragmentAccessoryBinding? = null
    /**
     * Valid only between onViewCreated and onDestroyView; outside that range this throws.
     */
    private val binding
        get() = _binding!!
    private lateinit var accessoryBtnTable: ButtonTableView

    /**
     * Returns null when detached or when the activity is not a UsbServiceProvider, and the button
     * callbacks then do nothing.
     */
    private fun provider(): UsbServiceProvider? = activity as? UsbServiceProvider

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        _binding = FragmentAccessoryBinding.bind(view)

        accessoryBtnTable = ButtonTableView(requireContext())
        accessoryBtnTable.onBtnChangeStateClick = { address, state ->
            provider()?.usbService ?.updateAccessoryState(address,state)
        }
        accessoryBtnTable.onPropChange = { oldAddr, newAddr, name ->
            provider()?.usbService ?.updateAccessoryProp(oldAddr, newAddr, name)
        }
        binding.accessoryLayout.addView(accessoryBtnTable)
        // Runs in the view's lifecycle scope, so it is cancelled in onDestroyView and never
        // touches the table after the view is gone. It suspends until serviceConnected emits true;
        // if there is no provider or flow, it skips the wait.
        viewLifecycleOwner.lifecycleScope.launch {
            provider()
                ?.serviceConnected
                ?.first {connected -> connected} // TODO remove if useless

            // This is a one-time snapshot of the current state; later changes are not pushed into
            // the table here.
            provider()?.usbService?.state?.value?.let { state ->
                // update initial accessory model data
                state.accessories.forEach{(address,  data) ->
                    accessoryBtnTable.setEditText(address, data)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view reference while the fragment instance may still live, e.g. on the back
        // stack.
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
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_accessory, container, false)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment AccessoryFragment.
         */
        // TODO: Rename and change types and number of parameters
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            AccessoryFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
