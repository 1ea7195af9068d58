/*
 * Shows a fixed set of eight pictures in a two-column grid, lets the user pick at most one, and
 * hands the pick to listener when the save text is tapped. The choice is kept in two fragment
 * fields: selectedMap by position and selectedIds by resource id. The click handler keeps both in
 * step with the adapter's own marks. onResume rebuilds the adapter and re-applies selectedMap,
 * while cancel or destroy empties both fields. showAllowingStateLoss is an alternative to show
 * that still works after the state has been saved.
 */
package com.melvenor.yjuz.notebookpicture

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lq.wifi.guangtraffic.R
import common.data.model.bean.PictureItem
import app.ui.util.ViewClickHelper
import app.base.util.showToast

/**
 * Has no constructor arguments, so the framework can re-create it; the context comes from its
 * host. newInstance only attaches an empty arguments bundle.
 */
class NotebookPictureDialog : DialogFragment() {
    companion object {

        fun newInstance(): NotebookPictureDialog {
            val args = Bundle()
            val fragment = NotebookPictureDialog()
            fragment.arguments = args
            return fragment
        }
    }
    // 存储当前选中状态的 Map
    private var selectedMap = mutableMapOf<Int, Boolean>()
    /**
     * Resource ids of the chosen pictures; the click handler leaves at most one entry.
     */
    private val selectedIds = mutableListOf<Int>()
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Cancelling drops the choice, so the next showing starts with nothing checked.
        selectedMap.clear()
        selectedIds.clear()
    }

   override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.P1CallPhoneonclickDialog)
    }

   override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // 使用 inflater 创建视图
        return inflater.inflate(R.layout.dialog_notebook_picture, container, false)
    }

   override fun onDestroy() {
        super.onDestroy()
        // 清理选中状态
        selectedMap.clear()
        selectedIds.clear()
    }

    /**
     * Grid positions index this list, so position 0 maps to notebook_picture_4.
     */
    private val items: ArrayList<PictureItem> = arrayListOf(
        PictureItem(R.mipmap.notebook_picture_4),
        PictureItem(R.mipmap.notebook_picture_8),
        PictureItem(R.mipmap.notebook_picture_7),
        PictureItem(R.mipmap.notebook_picture_3),
        PictureItem(R.mipmap.notebook_picture_2),
        PictureItem(R.mipmap.notebook_picture_6),
        PictureItem(R.mipmap.notebook_picture_5),
        PictureItem(R.mipmap.notebook_picture_1),


        )

    private var adapter: NotebookPictureAdapter? = null
    override fun onResume() {
        super.onResume()
        val window = dialog?.window
        val dm = activity!!.resources.displayMetrics
        val params = window!!.attributes
        // Full screen width; the height follows the content.
        params.width = dm.widthPixels * 1
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = params


        // A new adapter, layout manager and click callbacks are installed on every resume; the
        // kept selection is marked on the new adapter.
        adapter = NotebookPictureAdapter()
        selectedMap.forEach { (position, checked) -> adapter?.setSelected(position, checked) }
        adapter?.addChildClickViewIds(R.id.iv_notebook_picture)

        val recyclerView: RecyclerView = requireView().findViewById(R.id.recycler_notebook_picture)
        recyclerView.adapter = adapter
        recyclerView.layoutManager =
            GridLayoutManager(requireContext(), 2, LinearLayoutManager.VERTICAL, false)


        // When the fragment is hidden, the new adapter gets no data and no click listener.
        if (!isHidden) {
            setupAdapter()
        }

        val tvOk: TextView = requireView().findViewById(R.id.tv_notebook_picture_save)
        ViewClickHelper.bind(tvOk, object : ViewClickHelper.ClickCallback {
            override fun onClick() {
                if (selectedIds.size>0) {
                    // Only the first id is passed on, and this handler does not dismiss the
                    // dialog.
                    listener?.onSelect( PictureItem(selectedIds[0]))
                }else{
                    showToast("请选择图片")
                }
            }
        })
    }


    private fun setupAdapter() {
        // 初始化数据
        adapter?.setNewInstance(items)
        // 设置 item 的点击监听器
        adapter?.setOnItemChildClickListener { adapter, view, position ->
            // 更新数据源中指定位置的选中状态
            val item = adapter.data[position] as PictureItem
            when (view.id) {
                R.id.iv_notebook_picture -> {
                    // Tapping the position that is already checked unchecks it, and any other tap
                    // replaces the choice. For example, tapping position 0 stores the resource id
                    // of notebook_picture_4, and tapping 0 again empties all three stores.
                    if (selectedMap.containsKey(position)) {
                        // 反选操作
                        selectedMap.clear()
                        // this.adapter is the fragment's field, whereas the bare adapter is the
                        // lambda's parameter.
                        this.adapter!!.clearSelection()
                        selectedIds.clear()
                        // Only this row was checked, so rebinding it alone clears the mark.
                        adapter.notifyItemChanged(position)
                    } else {
                        // 单选操作
                        selectedMap.clear()
                        this.adapter!!.clearSelection()
                        selectedIds.clear()
                        selectedMap[position] = true
                        selectedIds.add(item.id)
                        this.adapter!!.setSelected(position, true)
                        // The old mark may be on another row, so every row is rebound.
                        adapter.notifyDataSetChanged()
                    }
                    // Keeps the save text disabled while nothing is picked.
                    requireView().findViewById<TextView>(R.id.tv_notebook_picture_save).isEnabled = selectedIds.size > 0

                }
            }
        }
    }

    /**
     * When null, tapping save with a pick does nothing.
     */
    var listener: OnPictureSelectListener? = null

    interface OnPictureSelectListener {
        fun onSelect(item: PictureItem)
    }

    /**
     * Marks the fragment as shown by setting DialogFragment's private mDismissed and mShownByMe
     * fields through reflection, then commits without the state-saving check. A missing or
     * inaccessible field only prints a stack trace, and the commit still goes ahead.
     */
    fun showAllowingStateLoss(manager: FragmentManager, tag: String?) {
        // Reset DialogFragment's internal flags via reflection, then add it with commitAllowingStateLoss
        try {
            val dismissed = DialogFragment::class.java.getDeclaredField("mDismissed")
            dismissed.isAccessible = true
            dismissed[this] = false

        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

        try {
            val shown = DialogFragment::class.java.getDeclaredField("mShownByMe")
            shown.isAccessible = true
            shown[this] = true
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

        val ft = manager.beginTransaction()
        val prev = manager.findFragmentByTag(tag)
        // If a fragment already holds this tag, that fragment is shown and this instance is never
        // added.
        if (prev != null) {
            ft.show(prev)
        } else {
            ft.add(this, tag)
        }
        ft.commitAllowingStateLoss()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

}
