/*
 * The start (mvn test -Pstart): the host's part only. It installs a few apps into the device's
 * package manager, launches MainActivity under Robolectric, and for each page of the pager runs the
 * main looper while the page's background loads come back, prints the texts that show and writes a
 * picture of the screen to target/start-page-N.png.
 */
package selrero.cauto.help

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp")
class Start {

    @Test
    fun start() {
        installApp("com.example.notes", "Ghi chú")
        installApp("com.example.maps", "Bản đồ")
        installApp("com.example.weather", "Thời tiết")
        installApp("android.system.settings", "Cài đặt", system = true)
        val activity = launch()
        val pager = activity.findViewById<ViewPager2>(R.id.pager)
        for (page in 0..2) {
            pager.currentItem = page
            settle(4) { false }
            val screen = activity.window.decorView
            println("=== Page $page")
            printTexts(screen)
            // Ends state animations (a ticked box) that the paused clock leaves at their first frame.
            screen.jumpDrawablesToCurrentState()
            val bmp = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bmp))
            File("target/start-page-$page.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun printTexts(v: View) {
        if (!shown(v)) return
        if (v is TextView && v.text.isNotBlank()) println(v.text)
        if (v is ViewGroup) children(v).forEach(::printTexts)
    }
}
