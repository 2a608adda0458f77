/*
 * Shows the sign-in entry screen for the web login. The layout is inflated, the host card is made
 * visible with a branded button, and clicking that button starts SportsXRLoginActivity.
 */
package com.dranotix.presencesdk.login

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.dranotix.presencesdk.R
import com.dranotix.presencesdk.util.CommonUtils

internal class SportsXRLoginFragment : Fragment() {

    companion object {
        /**
         * It takes no arguments, so the fragment needs no Bundle to be recreated.
         */
        fun newInstance() = SportsXRLoginFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.presence_sdk_fragment_entry_point_modern_accounts,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setViews(view)
    }

    private fun setViews(view: View) {
        val hostCard = view.findViewById<CardView>(R.id.presence_sdk_cv_host)
        val hostBtn = view.findViewById<Button>(R.id.presence_sdk_btn_host_sign_in)

        // The card is made visible here whatever its visibility in the layout.
        hostCard.setVisibility(View.VISIBLE)
        CommonUtils.changeButtonsToBranding(activity, hostBtn)

        hostBtn.setOnClickListener { goToSportsXRLoginScreen() }
    }

    private fun goToSportsXRLoginScreen() {
        // requireContext throws IllegalStateException if the fragment is detached when the click
        // arrives.
        startActivity(Intent(requireContext(), SportsXRLoginActivity::class.java))
    }
}
