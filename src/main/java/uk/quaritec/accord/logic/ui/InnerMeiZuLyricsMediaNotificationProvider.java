/*
 * Media3 notification provider that, each time actions are added, puts the playback service's
 * current highlighted lyric line into the notification ticker before the default actions are
 * built.
 */
package uk.quaritec.accord.logic.ui;

import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaNotification;
import androidx.media3.session.MediaSession;

import com.google.common.collect.ImmutableList;

import uk.quaritec.accord.logic.player.LastPlayedManager;
import uk.quaritec.accord.logic.services.PlaybackService;
import uk.quaritec.accord.preview.R;

public final class InnerMeiZuLyricsMediaNotificationProvider extends DefaultMediaNotificationProvider {
    public final LastPlayedManager.TickerProvider tickerProvider;

    public InnerMeiZuLyricsMediaNotificationProvider(PlaybackService service, LastPlayedManager.TickerProvider tickerProvider) {
        // Every session maps to the same default notification ID and channel.
        super(service, session -> DEFAULT_NOTIFICATION_ID, DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME_RESOURCE_ID);
        this.tickerProvider = tickerProvider;
    }

    @Override
    public final int[] addNotificationActions(MediaSession mediaSession, ImmutableList mediaButtons, NotificationCompat.Builder builder, MediaNotification.ActionFactory actionFactory) {
        // show the currently highlighted lyric line as the notification ticker
        String line = tickerProvider.service.lastSentHighlightedLyric;
        // Called even when the line is null, so the ticker is then set to null.
        builder.setTicker(line);

        // attach the ticker icon extras alongside the lyric line
        if (line != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("ticker_icon", R.drawable.ic_accord_mono16);
            bundle.putBoolean("ticker_icon_switch", false);
            builder.addExtras(bundle);
        }

        // Super is called last, so the ticker and extras are already on the builder when it adds
        // the buttons and returns the compact-view action indices.
        return super.addNotificationActions(mediaSession, mediaButtons, builder, actionFactory);
    }
}
