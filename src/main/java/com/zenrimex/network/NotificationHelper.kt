/*
 * Builds notification channel ids by adding a fixed suffix to the app's package name.
 * createChannel hands the id straight back so it can go directly into a builder. Both builders
 * share the brand color and app label as subtext. The service builder adds the small icon and
 * hides the timestamp, while the transfer builder shows the timestamp and sets no icon.
 */
package com.zenrimex.network

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.zenrimex.core.R

/**
 * Channel ids, channel creation and notification builders for PCRemote notifications.
 */
object NotificationHelper {

    /**
     * applicationContext is used so every Context in the app gives the same id. For example,
     * package p gives "p.channel.connection".
     */
    fun connectionChannelId(context: Context): String =
        "${context.applicationContext.packageName}.channel.connection"

    fun dataCableChannelId(context: Context): String =
        "${context.applicationContext.packageName}.channel.datacable"

    fun projectorChannelId(context: Context): String =
        "${context.applicationContext.packageName}.channel.projector"

    fun videoProjectorChannelId(context: Context): String =
        "${context.applicationContext.packageName}.channel.video_projector"

    fun cameraChannelId(context: Context): String =
        "${context.applicationContext.packageName}.channel.camera"

    fun uploadChannelId(context: Context): String =
        "${context.applicationContext.packageName}.channel.upload"

    fun downloadChannelId(context: Context): String =
        "${context.applicationContext.packageName}.channel.download"

    /**
     * Creates channel only for API 26+. For lower APIs the channel id is simply returned.
     */
    fun createChannel(
        context: Context,
        channelId: String,
        channelName: String,
        importance: Int = NotificationManager.IMPORTANCE_LOW,
        description: String? = null
    ): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, channelName, importance)
            // The description is only set when one is given. Badges are always turned off.
            description?.let { channel.description = it }
            channel.setShowBadge(false)
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Registering an id that already exists updates its name and description but not its
            // importance.
            notificationManager.createNotificationChannel(channel)
        }
        return channelId
    }

    /**
     * This is an opaque ARGB color. The Long 0xFF29B6F6 is truncated to an Int, which is negative
     * because the alpha byte is FF.
     */
    const val BRAND_COLOR = 0xFF29B6F6.toInt()
    private const val APP_LABEL = "PCRemote"

    fun serviceBuilder(
        context: Context,
        channelId: String
    ): NotificationCompat.Builder {
        return NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_pcremote_notification)
            .setColor(BRAND_COLOR)
            .setSubText(APP_LABEL)
            .setShowWhen(false)
    }

    /**
     * No small icon is set here, so callers must add one before posting.
     */
    fun transferBuilder(
        context: Context,
        channelId: String
    ): NotificationCompat.Builder {
        return NotificationCompat.Builder(context, channelId)
            .setColor(BRAND_COLOR)
            .setSubText(APP_LABEL)
            .setShowWhen(true)
    }
}
