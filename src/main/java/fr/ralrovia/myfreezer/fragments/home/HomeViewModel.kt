/*
 * Holds a fixed text in private MutableLiveData, and outside code gets it only as read-only
 * LiveData.
 */
package fr.ralrovia.myfreezer.fragments.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is home Fragment"
    }
    val text: LiveData<String> = _text
}
