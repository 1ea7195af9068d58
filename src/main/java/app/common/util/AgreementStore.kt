/*
 * Reads and writes the agreement flag under one key in the app_config preferences; isAgreed
 * returns false until setAgreed has stored a value.
 */
package app.common.util

import app.base.util.SharedPrefs

/**
 * 服务协议及隐私协议相关
 */
object AgreementStore {

    /**
     * 协议是否同意
     */
    fun isAgreed(): Boolean {
        return SharedPrefs.getPreferences("app_config").getBoolean("agreement_status", false)
    }

    fun setAgreed(agreed: Boolean) {
        SharedPrefs.getPreferences("app_config").putBoolean("agreement_status", agreed)
    }
}
