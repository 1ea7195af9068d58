/*
 * Walks the Wi-Fi guide screens on Robolectric's main looper. idleFor moves the looper clock
 * forward, so timed progress and delayed screen starts run without real waiting. The scan screen
 * fills its bar and starts the guide, whose clean button shows a loading overlay and later starts
 * the result page with from_statu 10. The result page is then checked for each status, including a
 * per-status timestamp in PreferenceStore that chooses between two sets of texts around a
 * thirty-minute limit. The last tests cover the result page's shortcuts and the boost screen,
 * which completes one row per step and then opens its result.
 */
package com.lq.wifi.guangtraffic

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import app.common.util.PreferenceStore
import app.core.util.DeviceManager
import com.melvenor.yjuz.guide.ProgressScanActivity
import com.melvenor.yjuz.guide.ResultGuideActivity
import com.melvenor.yjuz.guide.SignalBoostActivity
import com.melvenor.yjuz.guide.TypedResultActivity
import com.melvenor.yjuz.guide.WifiGuideActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GuideFlowTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the shadow of the main looper again and no shadow is held
     * between tests.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * deviceNum is always 3, which is why the status 10 text expects exactly three cleaned
     * devices.
     */
    private fun result(status: Int) =
        start(Intent(app, ResultGuideActivity::class.java).putExtra("from_statu", status).putExtra("deviceNum", 3)).get()

    @Test
    fun scanReachesHundredThenGuideCleansAndOpensResultWithCount() {
        val scan = start(Intent(app, ProgressScanActivity::class.java)).get()
        // Four seconds of looper time is enough for the scan to reach 100.
        looper.idleFor(Duration.ofSeconds(4))
        assertEquals(100, scan.findViewById<ProgressBar>(R.id.pb_progress).progress)
        assertEquals("100", scan.text(R.id.tv_speedup))
        // The scan finishes after it reaches 100, and only then is the intent it started read.
        waitUntil { scan.isFinishing }
        // The count is read from the DeviceManager singleton after the scan, and both the guide
        // and the later result page must quote this same number.
        val count = DeviceManager.instance().count
        val guide = start(scan.nextStarted()!!).get() as WifiGuideActivity
        assertEquals("当前存在${count}个蹭网设备", guide.text(R.id.tv_text))

        guide.findViewById<View>(R.id.iv_ljcl).performClick()
        assertEquals(View.VISIBLE, guide.findViewById<View>(R.id.rl_loading).visibility)
        // Clicking only shows the loading overlay; the next screen starts only after the three
        // seconds that follow.
        assertNull(guide.nextStarted())
        looper.idleFor(Duration.ofSeconds(3))
        assertEquals("100%", guide.text(R.id.tv_loading))
        val next = guide.nextStarted()!!
        assertEquals(10, next.getIntExtra("from_statu", 0))
        val page = start(next).get()
        assertEquals("已成功清理${count}台蹭网设备", page.text(R.id.tv_text1))
    }

    @Test
    fun resultTextsFollowStatusAndItsThirtyMinuteStamp() {
        // Texts for a visit whose stamp is more than thirty minutes old; the second and third
        // entries are regexes, so for example ([2-9]|1[0-5]) accepts any count from 2 to 15.
        val outside = mapOf(
            5 to listOf("网络安全检测完成", "当前网络状态良好", "已通过[2-9]项安全检测"),
            6 to listOf("防蹭网检测完成", "已清理([2-9]|1[0-5])台可疑设备", "防蹭网已开启"),
            7 to listOf("信号增强完成", "信号增强已开启", "刷视频玩游戏更畅快"),
            8 to listOf("防破解完成", "已清除([2-9]|1[0-5])项网络安全隐患", "网络传输安全保护已开启"),
            9 to listOf("WiFi保镖完成", "WiFi保镖已开启", "持续保护WiFi信息安全"),
            10 to listOf("防蹭网检测", "处理成功", "已成功清理3台蹭网设备")
        )
        // Texts for a visit within thirty minutes; a status with no entry here, such as 7 or 9,
        // must show the same last two texts as outside, as the comparison at the repeat visit
        // shows.
        val inside = mapOf(
            5 to listOf("当前网络状态良好", "安全检测通过"),
            6 to listOf("防蹭网已开启", "已屏蔽掉所有异常蹭网设备"),
            8 to listOf("当前网络状态安全", "网络传输安全保护已开启")
        )
        // Status 10 has no key, so it gets only the outside checks and the continue skips the rest
        // of its pass.
        val stamps = mapOf(5 to "guide_wlaqjc_time", 6 to "guide_fcw_time", 7 to "guide_zqxh_time", 8 to "guide_fpj_time", 9 to "guide_wifibb_time")
        for ((status, texts) in outside) {
            val now = System.currentTimeMillis()
            // 31 minutes back is 1,860,000 ms, just outside the window.
            stamps[status]?.let { PreferenceStore.putLong(it, now - 31 * 60_000) }
            val page = result(status)
            assertEquals(texts[0], page.text(R.id.tv_common_title))
            assertTrue(page.text(R.id.tv_text).matches(Regex(texts[1])))
            assertTrue(page.text(R.id.tv_text1).matches(Regex(texts[2])))
            val key = stamps[status] ?: continue
            // An outside visit rewrites the stamp to the current time, so it must now be under
            // five seconds old.
            assertTrue(System.currentTimeMillis() - PreferenceStore.getLong(key) < 5000)

            // 29 minutes back is 1,740,000 ms, inside the window.
            PreferenceStore.putLong(key, now - 29 * 60_000)
            val again = result(status)
            assertEquals(inside[status] ?: texts.drop(1), listOf(again.text(R.id.tv_text), again.text(R.id.tv_text1)))
            // An inside visit must leave the stamp untouched.
            assertEquals(now - 29 * 60_000, PreferenceStore.getLong(key))
        }
    }

    @Test
    fun resultShortcutsOpenTheirPagesAndHideTheFinishedOne() {
        val boosted = result(7)
        // Each result page hides the shortcut to the task it just finished: status 7 hides signal
        // boost, status 10 hides anti-freeloading.
        assertEquals(View.GONE, boosted.findViewById<View>(R.id.iv_finish_xhzq).visibility)
        boosted.findViewById<View>(R.id.iv_finish_fcw).performClick()
        assertEquals(ProgressScanActivity::class.java.name, boosted.nextStarted()!!.component!!.className)
        // Opening a shortcut also finishes the result page.
        assertTrue(boosted.isFinishing)

        val cleaned = result(10)
        assertEquals(View.GONE, cleaned.findViewById<View>(R.id.iv_finish_fcw).visibility)
        cleaned.findViewById<View>(R.id.iv_finish_xhzq).performClick()
        val boost = cleaned.nextStarted()!!
        assertEquals(SignalBoostActivity::class.java.name, boost.component!!.className)
        // fun_type 1 is the same type that the boost test below maps to status 7.
        assertEquals(1, boost.getIntExtra("fun_type", 0))
        cleaned.findViewById<View>(R.id.iv_finish_yxcs).performClick()
        val typed = cleaned.nextStarted()!!
        assertEquals(TypedResultActivity::class.java.name, typed.component!!.className)
        assertEquals(3, typed.getIntExtra("type", 0))
    }

    @Test
    fun boostTicksOneRowPerStepThenOpensItsResult() {
        ShadowChoreographer.setPaused(true)
        // Each triple holds the fun_type, the expected title and the from_statu that is sent on;
        // type 3 shows an empty title and reports status 1.
        for ((type, title, status) in listOf(Triple(1, "信号增强", 7), Triple(2, "WiFi保镖", 9), Triple(3, "", 1))) {
            val boost = start(Intent(app, SignalBoostActivity::class.java).putExtra("fun_type", type)).get() as SignalBoostActivity
            assertEquals(title, boost.text(R.id.tv_title))
            // Every 800 ms of looper time must complete exactly one more row; after the second
            // step, for example, two rows are complete.
            for (step in 1..boost.items.size) {
                looper.idleFor(Duration.ofMillis(800))
                assertEquals(step, boost.items.count { it.isComplete })
            }
            // One more 800 ms step after the last row starts the result page and finishes the
            // boost screen.
            looper.idleFor(Duration.ofMillis(800))
            val next = boost.nextStarted()!!
            assertEquals(ResultGuideActivity::class.java.name, next.component!!.className)
            assertEquals(status, next.getIntExtra("from_statu", 0))
            assertTrue(boost.isFinishing)
        }
    }
}
