/*
 * Holds one person being edited and publishes as LiveData whether that person has a face, a card
 * and a PIN code. It also removes the whole person or single credentials from storage. Every
 * change ends with a broadcast that SetupAllUsersActivity listens for to reload its list.
 */
package com.ixdavo.setup.user.all

import androidx.lifecycle.MutableLiveData

import com.ixdavo.base.BaseViewModel
import com.ixdavo.misc.SysTalk
import com.ixdavo.model.person.FaceHelper
import com.ixdavo.model.person.PersonHelper
import com.ixdavo.model.person.PersonItem
import com.ixdavo.model.person.PersonUtil

class SetupAllUsersViewModel : BaseViewModel() {

    private var mUserData: PersonItem? = null

    var isHasFace = MutableLiveData<Boolean>()
    var isHasCard = MutableLiveData<Boolean>()
    var isHasPinCode = MutableLiveData<Boolean>()

    override fun load(vararg param: Any?) {
        // Only a single PersonItem argument replaces the held user. Any other call republishes the
        // flags for the user already held, and does nothing if none is held.
        if (param.size == 1 && param[0] is PersonItem) {
            mUserData = param[0] as PersonItem
        }
        mUserData?.let {
            isHasFace.value = PersonUtil.isHasFace(it)
            isHasCard.value = PersonUtil.isHadCard(it.cards)
            isHasPinCode.value = it.pinCode.isNotEmpty()
        }
    }

    fun deleteUser(user: PersonItem? = null) {
        // The positional true fills deleteUser, so this removes the whole person.
        deleteUser(user, true)
    }

    fun deleteUserFace(user: PersonItem? = null) {
        deleteUser(user, deleteFace = true)
    }

    fun deleteUserPinCode(user: PersonItem? = null) {
        deleteUser(user, deletePinCode = true)
    }

    fun deleteUserCard(user: PersonItem? = null) {
        deleteUser(user, deleteCard = true)
    }

    fun deleteUser(
        user: PersonItem? = null,
        deleteUser: Boolean = false,
        deleteFace: Boolean = false,
        deleteCard: Boolean = false,
        deletePinCode: Boolean = false
    ) {
        // An explicit user takes priority over the held one, and with neither, nothing happens.
        val userItem = user ?: mUserData
        userItem?.let {
            // Removing the person takes precedence, so the other flags are ignored in that case.
            if (deleteUser) {
                PersonHelper.deletePerson(it.userId)
                SysTalk.sendBroadcastWithAction("action_remove_all_users_ui")
            } else {
                if (deleteFace) FaceHelper.deleteFace(it)
                // Credentials are cleared on the item object itself and then saved, and clearing
                // the PIN also resets pinMode to 0. The LiveData flags are not republished here.
                if (deleteCard) it.cards = ""
                if (deletePinCode) {
                    it.pinCode = ""
                    it.pinMode = 0
                }
                PersonHelper.editPerson(it)
                SysTalk.sendBroadcastWithAction("action_update_all_users_ui")
            }
        }
    }
}
