/*
 * Wires each entry of the layout to a click action once the view exists. Most entries start an
 * activity through the local open helper, and login runs checkLogin. The comic camera uses a
 * result launcher, registered while the fragment is constructed as the API requires, so its
 * picture can be previewed. Cancelling the account shows two CancelAccountDialogs in turn.
 */
package com.app.home.camera

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import app.common.util.checkLogin
import app.common.util.setOnSafeClickListener
import app.ui.dialog.CancelAccountDialog
import com.dramenia.FeedbackActivity
import com.lq.wifi.guangtraffic.R
import com.welbeno.camera.ComicCameraActivity
import org.jetbrains.anko.internals.AnkoInternals

/**
 * The 我的 tab: one entry for each of the camera, picture, feedback and account screens.
 */
class MineFragment : Fragment(R.layout.fragment_mine) {

    // The comic camera returns the taken picture's path, which the preview then shows.
    private val comicCamera = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.getStringExtra("imageUri")?.let {
            // Only a result carrying an imageUri string opens the preview, which gets it as a
            // one-item list under imageUriList; any other result is ignored.
            startActivity(Intent(requireContext(), PicturePreviewActivity::class.java).putStringArrayListExtra("imageUriList", arrayListOf(it)))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Finds the entry by id and, on each tap, starts cls with every pair passed as an intent
        // extra through AnkoInternals.
        fun open(id: Int, cls: Class<out Activity>, vararg extras: Pair<String, Any?>) = view.findViewById<View>(id).setOnSafeClickListener {
            AnkoInternals.internalStartActivity(requireActivity(), cls, extras)
        }
        open(R.id.tv_mine_camera, CameraActivity::class.java)
        open(R.id.tv_mine_choose_picture, ChoosePictureActivity::class.java)
        open(R.id.tv_mine_feedback, FeedbackActivity::class.java)
        // Opens the same feedback screen as above, with jubao_type 11 added as an extra.
        open(R.id.tv_mine_report, FeedbackActivity::class.java, Pair("jubao_type", 11))
        view.findViewById<View>(R.id.tv_mine_comic_camera).setOnSafeClickListener {
            comicCamera.launch(Intent(requireContext(), ComicCameraActivity::class.java))
        }
        // No callback is passed, so a logged-in user sees nothing happen; otherwise LoginActivity
        // opens.
        view.findViewById<View>(R.id.tv_mine_login).setOnSafeClickListener { requireActivity().checkLogin() }
        view.findViewById<View>(R.id.tv_mine_cancel_account).setOnSafeClickListener {
            val dialog = CancelAccountDialog(requireContext(), 0)
            dialog.setListener(object : CancelAccountDialog.OnConfirmListener {
                override fun onConfirm() {
                    // Confirming the first dialog, made with 0, opens a second one made with 1.
                    CancelAccountDialog(requireContext(), 1).show()
                }
            })
            dialog.show()
        }
    }
}
