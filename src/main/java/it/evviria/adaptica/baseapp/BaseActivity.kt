/*
 * Base for activities that inflate layoutRes, install the toolbar as the action bar and only then
 * call setupViews, so a subclass's views exist before its setup runs. Fragments are swapped into
 * containerId. Back presses go first to visible fragments that implement OnBackInterface. The
 * toolbar's home button goes through the same back handling. Dialog and toast helpers wrap the
 * support fragment manager and ToastUtils.
 */
package it.evviria.adaptica.baseapp

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import unnamed.ToastUtils

abstract class BaseActivity : AppCompatActivity() {

    abstract val layoutRes: Int
    abstract fun setupViews()
    abstract val containerId: Int




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutRes)
        // The layout given by layoutRes is expected to contain a view with id toolbar.
        setSupportActionBar(findViewById(R.id.toolbar))
        setupViews()
    }

    override fun onBackPressed() {
        val currentFragments = supportFragmentManager.fragments
        // A visible fragment implementing OnBackInterface handles back itself. Without one, the
        // default handling pops the back stack, or finishes the activity when it is empty.
        if (currentFragments.none { it.isVisible && it is OnBackInterface }) return super.onBackPressed()
        for (activeFragment in currentFragments) {
            if (activeFragment.isVisible && activeFragment is OnBackInterface)
                activeFragment.onBackPressed()
            else
                finish()
        }
    }


    override fun onDestroy() {
        super.onDestroy()

        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home (up) arrow behaves exactly like the device back button.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            false
        }
    }


    protected fun switchFragment(fragment: Fragment, addToBackStack: Boolean) {
        // The fragment's class name becomes its tag, so findFragmentByTag can look it up later.
        val transaction: androidx.fragment.app.FragmentTransaction = supportFragmentManager.beginTransaction().replace(containerId, fragment, fragment.javaClass.name)
        if (addToBackStack)
            transaction.addToBackStack("")

        // Allowing state loss lets the swap run after onSaveInstanceState without throwing, but
        // the change may be lost if the activity is recreated.
        transaction.commitAllowingStateLoss()
    }


    fun showDialog(dialogFragment: DialogFragment, dialogName: String) {
        dialogFragment.show(supportFragmentManager,dialogName)
    }

    fun showToastError(activity: Activity?, msg: String, length: Int = Toast.LENGTH_LONG) {
        ToastUtils.show(activity,msg,length)
    }


    fun showToastMessage(activity: Activity?, msg: String, length: Int = Toast.LENGTH_SHORT) {
        ToastUtils.show(activity,msg,length)
    }


}
