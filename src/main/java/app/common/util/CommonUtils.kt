/*
 * Shared helpers for permission checks, a dialog-led permission request, login gating, phone
 * checks and masking, view and resource lookups, and a list of launchable user apps.
 * requestPermissions shows PermissionDialog before any system prompt, asks the system through
 * PermissionRequester only after its confirm button, and shows PermissionRationaleDialog on
 * denial. checkLogin reads "is_login" through isLoggedIn and otherwise opens LoginActivity through
 * gotoLogin; LoginActivity stores that flag after it logs in. Stored values go through
 * PreferenceStore, and permission checks use the AppState context, so most helpers need no
 * activity.
 */
package app.common.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup

import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.account.home.login.LoginActivity
import com.apps.model.AppItem
import com.core.app.AppState
import com.lq.wifi.guangtraffic.R

import java.util.Random
import java.util.regex.Pattern

import org.jetbrains.anko.internals.AnkoInternals
import app.base.util.showToast
import app.permissions.request.PermissionRequester
import app.ui.dialog.PermissionDialog
import app.ui.dialog.PermissionRationaleDialog

// 主线程 Handler，在类加载时创建
private val mainHandlers = arrayOf(
    Handler(Looper.getMainLooper()),
    Handler(Looper.getMainLooper()),
    Handler(Looper.getMainLooper()),
    Handler(Looper.getMainLooper())
)

/**
 * Checked as a pair, so hasPermissions passes only when both of them are granted.
 */
val STORAGE_PERMISSIONS = arrayOf(
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_EXTERNAL_STORAGE
)

/**
 * Fine location only; PermissionHelper.requestWifi checks it through getLocationPermissions before
 * it reads any Wi-Fi info.
 */
val LOCATION_PERMISSIONS = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION
)

/**
 * Request code of the all-files-access settings screen; getManageStorageRequestCode exposes it so
 * that an activity's result handler can recognise the return.
 */
private const val MANAGE_STORAGE_REQUEST_CODE = 1111

/**
 * Every listed permission must pass isPermissionGranted, and a single missing one makes the result
 * false.
 */
fun hasPermissions(vararg permissions: String): Boolean {
    // With no permissions passed this returns true, because all() on an empty array is true.
    return permissions.all { isPermissionGranted(it) }
}

/**
 * Checks against the app-wide AppState context, so it also works from code that has no activity.
 */
fun isPermissionGranted(permission: String): Boolean {
    // Below API 23 permissions are granted at install time, so no check is made.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(
        AppState.context,
        permission
    ) == PackageManager.PERMISSION_GRANTED

}

fun Activity.prepareViewGroup(viewGroup: ViewGroup, index: Int = 0) {
}

fun View.getViewColor(@ColorRes resId: Int): Int = context.getCompatColor(resId)

/**
 * Runs the callback at once on the calling thread and does nothing when it is null;
 * invokeOnSuccess and invokeOnComplete below work the same way.
 */
fun Activity.invokeOnDone(callback: (() -> Unit)?) {
    callback?.invoke()
}

fun isValidMobile(phoneNumber: String?): Boolean {
    try {
        // Eleven digits, starting with 1 and then 3–9. A null input makes matcher throw, which
        // returns false.
        val regex = "^1[3-9]\\d{9}\$"
        val p = Pattern.compile(regex)
        val m = p.matcher(phoneNumber)
        // matches() needs the whole input to fit, so " 13812345678" with a leading space fails,
        // and LoginActivity trims first. "13812345678" passes, while "12812345678" fails on its
        // second digit.
        return m.matches()
    } catch (e: Exception) {
        return false
    }
}

/**
 * Keeps the first 3 characters and everything from index 7, e.g. "13812345678" becomes
 * "138****5678". Input shorter than 7 characters throws and returns "".
 */
fun maskPhone(phoneNumber: String): String {
    return try {
        phoneNumber.substring(0, 3) + phoneNumber.substring(3, 7)
            .replace(phoneNumber.substring(3, 7), "****") +
                phoneNumber.substring(7)
    } catch (e: Exception) {
        ""
    }
}


fun Activity.invokeOnSuccess(callback: (() -> Unit)?) {
    callback?.invoke()
}

fun Activity.invokeOnComplete(callback: (() -> Unit)?) {
    callback?.invoke()
}

/**
 * ContextCompat resolves the color against this context's theme, and getViewColor passes the
 * view's own context.
 */
fun Context.getCompatColor(@ColorRes resId: Int): Int = ContextCompat.getColor(this, resId)


fun Activity.prepareView(view: ViewGroup, index: Int = 0, callback: (() -> Unit)? = null) {
}

/**
 * Returns true after onLoggedIn has already run synchronously, or false after LoginActivity has
 * been started, so a caller can branch on the result without passing a callback.
 */
fun FragmentActivity.checkLogin(onLoggedIn: (() -> Unit)? = null): Boolean {

    // The login state is read from the "is_login" preference. When it is false, onLoggedIn is
    // never called, so the caller has to start the action again after login.
    return if (isLoggedIn()) {
        // 用户已登录
        // 在这里执行需要登录权限的操作
        onLoggedIn?.invoke()
        true
    } else {
        // 用户尚未登录，跳转到登录页面
        gotoLogin(this)
        false
    }
}

/**
 * A missing "is_login" reads as false, so a fresh install counts as logged out until LoginActivity
 * stores true.
 */
fun isLoggedIn(): Boolean = PreferenceStore.getBoolean("is_login")

/**
 * @param onSuccess 权限申请成功时调用
 * */
fun FragmentActivity.requestPermissions(
    permissions: Array<String>,
    code: Int,
    onSuccess: (() -> Unit)? = null
) {
    // 2 为存储权限请求码
    if (code == 2) {
        // On Android 11 and later only all-files access decides; the runtime permissions in
        // `permissions` are not checked. After the settings screen opens, onSuccess is not invoked
        // here. The outcome comes back to the activity's result callback under
        // MANAGE_STORAGE_REQUEST_CODE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Without all-files access, PermissionDialog explains why first. Only its confirm
            // button opens the system settings screen, and cancel just closes the dialog with no
            // callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                //去开启安卓11及以上版本存储空间权限
                val dialog = PermissionDialog(this, code)
                dialog.setOnConfirmListener(object : PermissionDialog.OnConfirmListener {
                    override fun onConfirm() {
                        startActivityForResult(
                            Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION),
                            MANAGE_STORAGE_REQUEST_CODE
                        )
                    }
                })
                dialog.show()
            } else {
                // All-files access is already on, so onSuccess runs right away, before this
                // function returns.
                onSuccess?.invoke()
            }
        } else {
            // Below Android 11 the storage code uses the same runtime-permission flow as other
            // codes.
            if (hasPermissions(*permissions)) {
                onSuccess?.invoke()
            } else {
                val dialog = PermissionDialog(this, code)
                dialog.setOnConfirmListener(object : PermissionDialog.OnConfirmListener {
                    override fun onConfirm() {
                        // PermissionRequester is created only after confirm, so the system prompt
                        // never appears before the explanation.
                        PermissionRequester(this@requestPermissions)
                            .request(*permissions)
                            .subscribe {
                                // granted is true only when the system granted every permission in
                                // the array, and one denial leads to the rationale dialog.
                                if (it.granted) {  //直接判断是否全部授予
                                    onSuccess?.invoke()
                                } else {
                                    // On denial only the rationale dialog appears; onSuccess is
                                    // not called.
                                    PermissionRationaleDialog(this@requestPermissions, code).show()
                                }
                            }
                    }
                })
                dialog.show()
            }
        }
    } else if (hasPermissions(*permissions)) {
        // For any code other than 2, the code only picks the dialog text through
        // permissionPurpose; for example, 3 gives the location wording. The steps match the
        // storage branch used below Android 11.
        onSuccess?.invoke()
    } else {
        val dialog = PermissionDialog(this, code)
        dialog.setOnConfirmListener(object : PermissionDialog.OnConfirmListener {
            override fun onConfirm() {
                PermissionRequester(this@requestPermissions)
                    .request(*permissions)
                    .subscribe {
                        if (it.granted) {  //直接判断是否全部授予
                            onSuccess?.invoke()
                        } else {
                            // Cancel in either dialog ends the flow without a callback, so
                            // onSuccess runs only after a grant.
                            PermissionRationaleDialog(this@requestPermissions, code).show()
                        }
                    }
            }
        })
        dialog.show()
    }
}

/**
 * Installs an ordinary click listener that runs block with the clicked view as receiver. It
 * replaces any listener set earlier, and every tap runs block.
 */
@Suppress("UNCHECKED_CAST")
fun <T : View> T.setOnSafeClickListener(block: T.() -> Unit) {
    // The cast holds because the listener receives the view it was set on.
    setOnClickListener { (it as T).block() }
}


/**
 * On Android 11 and later without all-files access, only a toast appears and onAccess is skipped.
 * This does not open settings, unlike requestPermissions with code 2.
 */
fun ensureStorageAccess(onAccess: (() -> Unit)?) {
    // Below Android 11, onAccess runs without checking any runtime permission.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
        showToast("无法使用文件权限")
    } else {
        onAccess?.invoke()
    }
}


fun setNotebookId(id: Int) {
    // Stored under "notebook_id". getNotebookId returns 0 when nothing was ever stored, and
    // callers can't tell that apart from a stored 0.
    PreferenceStore.putInt("notebook_id", id)
}
fun getNotebookId(): Int = PreferenceStore.getInt("notebook_id")

fun getManageStorageRequestCode() = MANAGE_STORAGE_REQUEST_CODE


/**
 * Returns the shared array itself, not a copy, so writing into the result changes it for every
 * caller; getLocationPermissions does the same.
 */
fun getStoragePermissions(): Array<String> =
    STORAGE_PERMISSIONS

fun getLocationPermissions(): Array<String> =
    LOCATION_PERMISSIONS

fun TypedValue.resolveResourceId(@AttrRes attr: Int, theme: Resources.Theme): Int {
    // resolveRefs = true follows references, so resourceId names the final resource.
    theme.resolveAttribute(attr, this, true)
    return resourceId
}


// 返回 [origin, bound] 区间内的随机数（包含两端）
fun randomInt(origin: Int, bound: Int): Int = Random().nextInt(bound - origin + 1) + origin


/**
 * 获取已安装的非系统应用列表，为空时返回默认应用，结果随机排序
 */
fun FragmentActivity.getLaunchableApps(limit: Int = Int.MAX_VALUE): List<AppItem> {
    val apps = mutableListOf<AppItem>()
    val pm = packageManager
    // Flags 0 asks for no extra metadata. From Android 11 on, the list holds only the packages
    // this app is allowed to see.
    val packages =
        pm.getInstalledApplications(0)
    for (applicationInfo in packages) {
        // FLAG_SYSTEM stays set on updated system apps, so those are skipped too.
        if (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0) {
            continue
        }
        val appName = applicationInfo.loadLabel(pm).toString()
        val packageName = applicationInfo.packageName
        val icon = applicationInfo.loadIcon(pm)
        // The limit is checked before adding, so the loop stops once the list holds `limit`
        // entries. With a limit of 0 nothing is collected, and the four fallback entries below are
        // returned instead. A negative limit never equals the size, so it caps nothing.
        if (apps.size == limit) {
            break
        }
        // Skips this app's own package, one other listed package, and entries with a null icon or
        // an empty label; skipped entries don't count toward limit.
        if ("com.lq.wifi.guangtraffic" != packageName && "com.cmic.mmnes" != packageName && !packageName.equals("com.lq.wifi.guangtraffic") && icon != null) {
            if (appName.isNotEmpty()) {
                apps.add(AppItem(appName, packageName, icon, false))
            }
        }
    }
    // The fallback entries have an empty package name and ignore `limit`, so four come back even
    // when limit is 1.
    if (apps.size == 0) {
        apps.add(AppItem("微信", "", resources.getDrawable(R.mipmap.ic_app_weixin, null), false))
        apps.add(AppItem("抖音", "", resources.getDrawable(R.mipmap.ic_app_douyin, null), false))
        apps.add(AppItem("支付宝", "", resources.getDrawable(R.mipmap.ic_app_zhifubao, null), false))
        apps.add(AppItem("钉钉", "", resources.getDrawable(R.mipmap.ic_app_dingding, null), false))
    }
    // The shuffle runs after the limit is applied, so which apps are kept follows the order of
    // getInstalledApplications. Only their order in the result is random.
    apps.shuffle()
    println("返回数据的个数" + apps.size)
    return apps
}


/**
 * 检测给定的字符串是否包含在应用名称列表中
 *
 * @param searchQuery 需要搜索的字符串
 * @param list 应用列表
 *
 * @return 字符串为空或包含在应用名称列表中时返回 true；否则返回 false
 */
fun containsAppNamed(searchQuery: String, list: MutableList<AppItem>): Boolean {
    // An empty query matches every list, even an empty one.
    if (searchQuery.isEmpty()) {
        return true
    }

    // For example, the query "信" matches the label "微信", so the result is true.
    val applicationMap = list.map { it.label }
    // Plain substring match on labels, case-sensitive.
    return applicationMap.any { it.contains(searchQuery) }
}

/**
 * 跳转到登录界面
 */
fun gotoLogin(context: FragmentActivity) {
    // Starts LoginActivity with no extras, and the calling activity is not finished here.
    AnkoInternals.internalStartActivity(
        context,
        LoginActivity::class.java,
        arrayOf()
    )
}
