/*
 * Keeps a network settings screen in sync with NetworkInfoManager: the settings load once when the
 * model is created, and each save stores the entered values and republishes them through
 * networkInfo.
 */
package com.ixdavo.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ixdavo.model.network.NetworkInfoManager

import kotlinx.coroutines.launch

class SetupNetworkViewModel : ViewModel() {
    private val _networkInfo = MutableLiveData<NetworkInfoManager.NetworkInfo>()
    val networkInfo: LiveData<NetworkInfoManager.NetworkInfo> = _networkInfo

    init {
        loadNetworkInfo()
    }

    private fun loadNetworkInfo() {
        // Runs in viewModelScope, so the first value arrives after the coroutine runs, not during
        // construction.
        viewModelScope.launch {
            _networkInfo.value = NetworkInfoManager.getNetworkInfo()
        }
    }

    fun saveNetworkInfo(
        mDhcp: Int,
        mIp: String,
        mDns: String,
        mMask: String,
        mGateway: String
    ) {
        val networkInfo = NetworkInfoManager.NetworkInfo(
            mDhcp, mIp, mDns, mMask, mGateway
        )

        NetworkInfoManager.saveNetworkInfo(networkInfo)

        // With DHCP (1), the settings are read back from NetworkInfoManager instead of echoing the
        // typed addresses.
        _networkInfo.value = if (mDhcp == 1)
            NetworkInfoManager.getNetworkInfo() else networkInfo
    }
}
