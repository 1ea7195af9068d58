/*
 * A tab whose entry opens NotebookPictureDialog and stores the id of the picture the user picks
 * through setNotebookId.
 */
package com.melvenor.yjuz.notebookpicture

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.common.util.setNotebookId
import app.common.util.setOnSafeClickListener
import com.lq.wifi.guangtraffic.R
import common.data.model.bean.PictureItem

/**
 * The 视频 tab: its entry opens the notebook picture dialog and keeps the chosen picture's id.
 */
class TabThreeFragment : Fragment(R.layout.fragment_tab_three) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Each click makes a new dialog and sets its listener before the dialog is shown.
        view.findViewById<View>(R.id.tv_notebook_picture).setOnSafeClickListener {
            val dialog = NotebookPictureDialog.newInstance()
            dialog.listener = object : NotebookPictureDialog.OnPictureSelectListener {
                override fun onSelect(item: PictureItem) {
                    setNotebookId(item.id)
                }
            }
            // Shown on the child fragment manager, so the dialog belongs to this fragment.
            dialog.showAllowingStateLoss(childFragmentManager, "notebook_picture")
        }
    }
}
