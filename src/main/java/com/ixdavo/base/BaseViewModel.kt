/*
 * A ViewModel base class: init runs load once per instance, and load by default starts a repeating
 * loop on the IO dispatcher in viewModelScope. The loop calls onLooping after each delay until
 * stopLoop clears mLooping or the scope is cancelled. finish posts true to finishValue for
 * observers.
 */
package com.ixdavo.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixdavo.MyApplication
import com.ixdavo.v700.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * ViewModel基类
 *
 */
open class BaseViewModel : ViewModel() {
    val TAG: String = javaClass.simpleName

    open var unitTest = false
    var mLoopJob: Job? = null
    private var mLoopDuration: Long = 1000
    var mLooping = false
    var mCreated = false

    var finishValue: MutableLiveData<Boolean> = MutableLiveData()

    open fun init(vararg args: Any?) {
        // A second call returns here, so load and the loop start run once per instance.
        if (mCreated) return
        mCreated = true
        load(*args)
    }

    open fun load(vararg args: Any?) {
        startLoop()
    }

    fun startLoop(duration: Long = mLoopDuration) {
        LogUtils.d(TAG, "startLoop")
        mLoopDuration = duration

        // Cancelling the previous job keeps a restart from running two loops at once.
        mLoopJob?.cancel()

        mLooping = true
        mLoopJob = viewModelScope.launch(Dispatchers.IO) {
            LogUtils.d(TAG, "loop0")
            while (mLooping) {
                // The delay comes first, so with the 1000 ms default the first onLooping call
                // happens about one second after the start.
                delay(mLoopDuration)
                onLooping()
            }
        }
    }

    fun stopLoop() {
        LogUtils.d(TAG, "stopLoop")
        mLooping = false
        mLoopJob?.cancel()
    }

    open fun onLooping() {}

    fun finish() {
        finishValue.postValue(true)
    }

    override fun onCleared() {
        super.onCleared()
        LogUtils.d(TAG, "onCleared")
    }

    fun getString(resId: Int): String {
        return MyApplication.getInstance().getString(resId)
    }
}
