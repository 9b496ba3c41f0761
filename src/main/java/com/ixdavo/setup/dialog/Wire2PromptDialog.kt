/*
 * Runs a non-cancelable prompt dialog that, for the loading type, starts an NMK write with tmpData
 * in the background, shows a countdown, then polls a comparison result and reports success or
 * failure with text and a sound before dismissing itself. A countdown flow drives the whole
 * sequence: positive values update the timer, while 0 and -1 start polling and the result display,
 * and normal completion dismisses. Background jobs and UI coroutines share the companion's
 * isSuccess, where -2 means pending. Callers must set mType and tmpData before the dialog is
 * created, because onCreate starts the write and onViewCreated picks the branch.
 */
package com.ixdavo.setup.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.ixdavo.misc.Sound
import com.ixdavo.model.MMEUtil
import com.ixdavo.panel.R
import com.ixdavo.v700.LogUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class Wire2PromptDialog : DialogFragment() {

    /**
     * Read only in onViewCreated, so changing it after the view exists has no effect.
     */
    var mType = DIALOG_TYPE_LOADING
    private var mOnClickListener: DialogInterface.OnDismissListener? = null
    /**
     * Passed to both setNMK and isPwdAddrEqual; a null value throws inside whichever job runs
     * first, through the non-null assertions.
     */
    var tmpData: Int? = -1

    /**
     * The two NMK jobs run in standalone IO scopes that are not tied to the lifecycle, so only
     * onDestroy cancels them.
     */
    private var setNmkJob: Job? = null
    private var getNmkResultJob: Job? = null
    private var mCountDownJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.NoticeDialogStyle)
        // Runs before onCreateView resets isSuccess, which is harmless because polling only starts
        // when the countdown reaches 0.
        setNmk()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        when(mType){
            DIALOG_TYPE_LOADING -> {
                requireView().findViewById<TextView>(R.id.tvContent).text = resources.getString(R.string.str_loading).format()
                // With TIMEOUT 15 the flow emits 15 down to -2, one value per second, so the end
                // handling begins after about 18 seconds.
                countDown(TIMEOUT, true)
            }
            DIALOG_TYPE_SUCCESS -> {
                // Emits 2, 1, 0, -1, -2 over about 5 seconds with the timer hidden, then
                // dismisses.
                countDown(2, false)
                requireView().findViewById<TextView>(R.id.tvContent).text = resources.getString(R.string.str_success).format()
            }
            DIALOG_TYPE_FAIL -> {
                countDown(2, false)
                requireView().findViewById<TextView>(R.id.tvContent).text = resources.getString(R.string.str_fail).format()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_wire2_prompt, container, false)
        isCancelable = false
        // Clears any result left by an earlier dialog, since isSuccess is shared; otherwise
        // polling would stop at once.
        isSuccess = -2
        return view
    }

    private fun setNmk() {
        setNmkJob?.cancel()
        setNmkJob = CoroutineScope(Dispatchers.IO).launch {
            MMEUtil.setNMK(tmpData!!)
        }
    }

    internal fun getNmkResult() {
        getNmkResultJob?.cancel()
        getNmkResultJob = CoroutineScope(Dispatchers.IO).launch {
            // Any value other than -2 ends the loop, and that value stays in isSuccess for the UI
            // coroutines to read.
            while (isActive && isSuccess == -2) {
                isSuccess = getMMEResult()
            }
        }
    }

    private fun countDown(time: Int, isCounterShow: Boolean){
        mCountDownJob?.cancel()
        mCountDownJob = countDownCoroutine(time, scope = lifecycleScope, onTick = {value ->
            requireView().findViewById<TextView>(R.id.tvTimerCount).text = "$value"
        }, onStart = {
            if (isCounterShow) {
                requireView().findViewById<TextView>(R.id.tvTimerCount).visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.tvTimerCount).visibility = View.GONE
            }
        }, onEnd = {
            if (isCounterShow) {
                // Waits for a result, then leaves the success or fail text set by the -1 handler
                // visible for 2 seconds.
                lifecycleScope.launch {
                    while (isSuccess == -2) {
                        delay(200)
                    }
                    delay(2000)
                    dismissAllowingStateLoss()
                }
            } else {
                dismissAllowingStateLoss()
            }
        }, onResult =  {value ->
            if (value == 0) {
                if (isCounterShow) {
                    // Hiding the timer here also guards the call, so a second 0 for the same view
                    // would not start another poll.
                    if (requireView().findViewById<TextView>(R.id.tvTimerCount).visibility != View.GONE) {
                        view?.findViewById<TextView>(R.id.tvTimerCount)?.visibility = View.GONE
                        getNmkResult()
                    }
                }
            }
            if (value == -1 && isCounterShow) {
                // Waits in 200 ms steps until polling reports. The dismissal also waits for the
                // result.
                lifecycleScope.launch {
                    while (true) {
                        if (isSuccess == -2) {
                            delay(200)
                        } else {
                            // Any settled value other than 1 shows the fail text and plays the
                            // failure sound.
                            if (isSuccess == 1) {
                                view?.findViewById<TextView>(R.id.tvContent)?.text = resources.getString(R.string.str_success).format()
                                Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                            } else {
                                view?.findViewById<TextView>(R.id.tvContent)?.text = resources.getString(R.string.str_fail).format()
                                Sound.play(Sound.modify_failed, false, Sound.VOLUME_TYPE_PROMPT, null)
                            }
                            break
                        }
                    }
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        setNmkJob?.cancel()
        getNmkResultJob?.cancel()
        // Cancelling the countdown ends its flow with an exception, so onCompletion skips onEnd
        // and no dismissal is triggered.
        mCountDownJob?.cancel()
    }

    private fun countDownCoroutine(duration: Int, interval : Int = 1,
                                   scope: CoroutineScope,
                                   onTick:(Int) -> Unit,
                                   onStart : ((Int) -> Unit)? = null,
                                   onEnd : (() -> Unit)? = null,
                                   onResult: (Int) -> Unit
    ) : Job {
        if (duration <= 0 || interval <= 0)
            throw IllegalArgumentException("duration or interval can not less than zero")

        // onEnd runs only when the flow completes normally; a cancelled or failed countdown never
        // calls it.
        return flow {
            // The range always ends at -2, so the last three values, 0, -1 and -2, go to onResult
            // rather than onTick.
            for (i in duration downTo -2 step interval) {
                // The delay comes before each emit, so the first value appears one interval after
                // the start. With interval 1, the text "15" shows after 1 second.
                delay(interval.times(1000).toLong())
                emit(i)
            }
        }.onEach {
            if (it > 0) onTick(it) else onResult(it)
        }.onStart { onStart?.invoke(duration) }
            .onCompletion { if (it == null) onEnd?.invoke() }
            .flowOn(Dispatchers.Main)  // the operators above (emission, onEach, onStart, onCompletion) run on the main thread
            .launchIn(scope)
    }

    private fun getMMEResult() : Int {
        // Called repeatedly by the polling loop, which logs every attempt together with tmpData.
        val result = MMEUtil.isPwdAddrEqual(tmpData!!)
        LogUtils.d("MMEUtil", "___result____$result" + "____selectIndex____$tmpData")
        return result
    }

    fun setOnDismissListener(listener : DialogInterface.OnDismissListener?) {
        this.mOnClickListener = listener
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Forwards the dismissal to the listener stored by setOnDismissListener.
        mOnClickListener?.onDismiss(dialog)
    }

    companion object {
        const val TAG = "PromptDialog"
        const val DIALOG_TYPE_LOADING = 0x00
        const val DIALOG_TYPE_SUCCESS = 0x01
        const val DIALOG_TYPE_FAIL = 0x02
        const val TIMEOUT = 15

        /**
         * Shared by all instances. -2 means pending; in the display code 1 means success and any
         * other value means failure.
         */
        var isSuccess : Int? = -2

        fun newInstance() : Wire2PromptDialog {
            return Wire2PromptDialog()
        }
    }

}
