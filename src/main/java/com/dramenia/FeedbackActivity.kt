/*
 * Collects a feedback message and an 11-character contact number, takes a numeric category from
 * four radio buttons, and sends them through FeedbackViewModel. onViewReady wires every view: the
 * radio listener keeps feedbackType and the button tints in step, and the commit button reads
 * feedbackType and both text fields into a FeedbackRequest. The view model's submitResult closes
 * the loop, because observeViewModel shows whatever it emits and then finishes the activity. A
 * separate contact dialog is built lazily, kept in the dialog field, and lets the user copy a
 * fixed string to the clipboard.
 */
package com.dramenia

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.app.module.base.BaseViewModelActivity
import com.data.model.FeedbackRequest
import com.lq.wifi.guangtraffic.R
import com.presentation.viewmodel.FeedbackViewModel

import lib.viewmodel.core.android.ext.activity.ViewModelLoader
import lib.view.ext.RadioButtonHelper

import app.common.util.PreferenceStore
import common.util.helper.AppVersionHelper
import app.base.util.showToast
import app.common.util.DeviceIdHelper
import common.util.helper.StringUtils
import common.util.helper.TitleBarHelper

class FeedbackActivity : BaseViewModelActivity<FeedbackViewModel>() {

    /**
     * Category code sent with the request: 1, 2, 3 or 99, set by the radio listener for rb_jy,
     * rb_ts, rb_gz and rb_qt. It stays 1 until another button is checked.
     */
    var feedbackType = 1
    /**
     * Created on the first showContactDialog call and reused afterwards, so the same Dialog
     * instance is shown each time.
     */
    var dialog: Dialog? = null

    override fun getLayoutId(): Int = R.layout.activity_feedback

    /**
     * Listeners set here look up their views by id when they run, so they read the current text
     * rather than values captured during setup.
     */
    override fun onViewReady(savedInstanceState: Bundle?) {
        // Both flags are written as true every time this screen opens, whatever they held before.
        PreferenceStore.put("isFirst",true)
        PreferenceStore.put("isFirst1",true)

        val rltop = findViewById<RelativeLayout>(R.id.rl_top)
        TitleBarHelper.setup(this,rltop)
        TitleBarHelper.setLightStatusBar(this, true)

        // A jubao_type of 11 selects the first title; any other value, including the default 0
        // when the extra is absent, selects the second.
        if (intent != null){
            val jubao_type = intent.getIntExtra("jubao_type",0)
            if (jubao_type == 11){
                findViewById<TextView>(R.id.tv_title).text = "投诉举报"
            }else{
                findViewById<TextView>(R.id.tv_title).text = "意见反馈"
            }
        }
        findViewById<TextView>(R.id.tv_title).setTextColor(Color.parseColor("#333436"))
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        val ideaET = findViewById<EditText>(R.id.et_idea) // 获取EditText
        ideaET.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // 不需要处理
            }

            // Checks the field's full text rather than s, so the toast fires on every change that
            // leaves 200 or more characters; deleting from 250 to 249 characters also shows it.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // 当文本改变时调用。
                if (ideaET.text.length >= 200) {
                    showToast("已达到最大输入限制")
                }
            }

            override fun afterTextChanged(s: Editable) {
                // 不需要处理
            }
        })
        // The watcher's callbacks have empty bodies, so phone input is neither altered nor checked
        // while typing; the length check happens only on commit.
        findViewById<EditText>(R.id.et_phone).addTextChangedListener(PhoneNumberWatcher())
        // Each branch sets feedbackType, tints the checked button color_089EFF and tints the other
        // three color_333436, so one button stays highlighted. An id outside the four, such as -1
        // after clearing, changes nothing.
        findViewById<RadioGroup>(R.id.rg_feedback).setOnCheckedChangeListener { group, checkedId ->
            when(checkedId){
                R.id.rb_jy -> {
                    feedbackType = 1
                    val rbJy = findViewById<RadioButton>(R.id.rb_jy)
                    RadioButtonHelper.setTint(rbJy,resources.getColor(R.color.color_089EFF))

                    val rbTs = findViewById<RadioButton>(R.id.rb_ts)
                    RadioButtonHelper.setTint(rbTs,resources.getColor(R.color.color_333436))

                    val rbGz = findViewById<RadioButton>(R.id.rb_gz)
                    RadioButtonHelper.setTint(rbGz,resources.getColor(R.color.color_333436))

                    val rbQt = findViewById<RadioButton>(R.id.rb_qt)
                    RadioButtonHelper.setTint(rbQt,resources.getColor(R.color.color_333436))
                }
                R.id.rb_ts -> {
                    feedbackType = 2
                    val rbJy = findViewById<RadioButton>(R.id.rb_jy)
                    RadioButtonHelper.setTint(rbJy,resources.getColor(R.color.color_333436))

                    val rbTs = findViewById<RadioButton>(R.id.rb_ts)
                    RadioButtonHelper.setTint(rbTs,resources.getColor(R.color.color_089EFF))

                    val rbGz = findViewById<RadioButton>(R.id.rb_gz)
                    RadioButtonHelper.setTint(rbGz,resources.getColor(R.color.color_333436))

                    val rbQt = findViewById<RadioButton>(R.id.rb_qt)
                    RadioButtonHelper.setTint(rbQt,resources.getColor(R.color.color_333436))
                }
                R.id.rb_gz -> {
                    feedbackType = 3
                    val rbJy = findViewById<RadioButton>(R.id.rb_jy)
                    RadioButtonHelper.setTint(rbJy,resources.getColor(R.color.color_333436))

                    val rbTs = findViewById<RadioButton>(R.id.rb_ts)
                    RadioButtonHelper.setTint(rbTs,resources.getColor(R.color.color_333436))

                    val rbGz = findViewById<RadioButton>(R.id.rb_gz)
                    RadioButtonHelper.setTint(rbGz,resources.getColor(R.color.color_089EFF))

                    val rbQt = findViewById<RadioButton>(R.id.rb_qt)
                    RadioButtonHelper.setTint(rbQt,resources.getColor(R.color.color_333436))
                }
                R.id.rb_qt -> {
                    feedbackType = 99
                    val rbJy = findViewById<RadioButton>(R.id.rb_jy)
                    RadioButtonHelper.setTint(rbJy,resources.getColor(R.color.color_333436))

                    val rbTs = findViewById<RadioButton>(R.id.rb_ts)
                    RadioButtonHelper.setTint(rbTs,resources.getColor(R.color.color_333436))

                    val rbGz = findViewById<RadioButton>(R.id.rb_gz)
                    RadioButtonHelper.setTint(rbGz,resources.getColor(R.color.color_333436))

                    val rbQt = findViewById<RadioButton>(R.id.rb_qt)
                    RadioButtonHelper.setTint(rbQt,resources.getColor(R.color.color_089EFF))
                }
            }
        }
        // This listener replaces the one set earlier on iv_back; both only call finish().
        findViewById<ImageView>(R.id.iv_back).setImageResource(R.mipmap.get_back)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_commit).setOnClickListener {
            // Length is measured on the raw, untrimmed text, so any 11 characters pass this gate;
            // for example, 10 digits show the toast and stop here.
            if (findViewById<EditText>(R.id.et_phone).text.toString().length != 11){
                showToast("请输入正确的手机号码")
                return@setOnClickListener
            }
            // Trims characters at or below space before the emptiness check, so an idea made only
            // of spaces or newlines falls through to the toast below.
            if (!StringUtils.isEmptyText(findViewById<EditText>(R.id.et_idea).text.toString().trim { it <= ' ' }) && !StringUtils.isEmptyText(findViewById<EditText>(R.id.et_phone).text.toString().trim { it <= ' ' })&& findViewById<EditText>(R.id.et_phone).text.toString().length == 11){
                // Field values are read at click time; appSource is a fixed string, and the
                // version and device id come from the helper objects.
                val request = FeedbackRequest()
                request.appSource = "ggwfll"
                request.appVersion = AppVersionHelper.getVersionName()
                request.deviceId = DeviceIdHelper.getReqImei()
                request.content = findViewById<EditText>(R.id.et_idea).text.toString().trim { it <= ' ' }
                request.contactInformation = findViewById<EditText>(R.id.et_phone).text.toString().trim { it <= ' ' }
                request.feedbackType = feedbackType

                // The outcome is not returned here; it arrives through submitResult and is handled
                // in observeViewModel.
                viewModel.submitFeedback(request)
            } else {
                showToast("反馈内容或者联系人不能为空")
            }
        }
        findViewById<TextView>(R.id.tv_lxkf).setOnClickListener {
            showContactDialog()
        }
    }

    override fun observeViewModel() {
        // Whatever value the view model emits is shown as a toast and then the activity closes;
        // this code treats every emitted value the same way.
        viewModel.submitResult.observe(this){ success ->
            showToast(success)
            finish()
        }
    }

    override fun createViewModel(): FeedbackViewModel = ViewModelLoader.getViewModel(this, FeedbackViewModel::class, null, null)

    /**
     * Called from the tv_lxkf click. setContentView inflates a fresh popup_contact_dialog on each
     * call, so the close and copy listeners are bound again to the new views.
     */
    fun showContactDialog() {
        if (dialog == null) {
            dialog = Dialog(this, R.style.dialog)
        }
        dialog!!.setContentView(R.layout.popup_contact_dialog)

        // 关闭弹窗
        dialog!!.findViewById<View>(R.id.iv_close).setOnClickListener {
            dialog!!.dismiss()
        }

        // 复制到剪贴板
        dialog!!.findViewById<View>(R.id.tv_copy).setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Puts a fixed text under the label "Label"; the toast confirms the copy whatever the
            // clipboard held before.
            val clip = ClipData.newPlainText("Label","123456789")
            clipboard.setPrimaryClip(clip)
            Toast.makeText(application, "复制成功", Toast.LENGTH_SHORT).show()
        }

        // 设置窗口点击外部可取消
        dialog!!.setCanceledOnTouchOutside(true)

        // 显示弹窗
        dialog!!.show()
    }

    // 此页面无需加载数据
    override fun initData() {}
}
