package com.jalsavan.autobusinesscardscanner

import android.app.Activity
import android.content.Intent
import com.jalsavan.autobusinesscardscanner.host.AppHost
import com.jalsavan.autobusinesscardscanner.host.CameraDevice
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * The start (README): boots BaseApplication, launches the launcher activity as the launcher would, lets
 * the splash run out, then prints the screen that is showing and writes its screenshot.
 * Run: mvn test -Dtest=StartApp [-Dstart.screenshot=target/start.png] [-Dcamera.image=card.jpg]
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraDevice::class])
class StartApp {
    @Test
    fun start() {
        AppHost.boot()
        System.getProperty("camera.image")?.let { AppHost.installCamera(File(it)) }
        val launcher = AppHost.app.packageManager.getLaunchIntentForPackage(AppHost.app.packageName)!!
        val cls = Class.forName(launcher.component!!.className).asSubclass(Activity::class.java)
        var screen: Activity = Robolectric.buildActivity(cls, launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get()
        println("splash: ${cls.simpleName} ${AppHost.texts(screen)}")
        AppHost.waitFor { AppHost.idle(500); AppHost.follow(screen)?.also { screen = it } != null }
        AppHost.idle(1000)
        println("screen: ${screen.javaClass.simpleName} ${AppHost.texts(screen)}")
        val png = File(System.getProperty("start.screenshot", "target/start.png"))
        AppHost.screenshot(screen, png)
        println("screenshot: ${png.absolutePath}")
    }
}
