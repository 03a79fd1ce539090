package uk.quaritec.accord.logic.ui;

import android.os.Bundle;

import androidx.core.app.NotificationCompat$Builder;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaLibraryService$MediaLibrarySession;
import androidx.media3.session.MediaSessionStub$$ExternalSyntheticLambda4;

import com.google.common.collect.ImmutableList;

import okio.PriorityQueue;

import uk.quaritec.accord.logic.player.LastPlayedManager$$ExternalSyntheticLambda0;
import uk.quaritec.accord.logic.services.PlaybackService;
import uk.quaritec.accord.preview.R;

public final class InnerMeiZuLyricsMediaNotificationProvider extends DefaultMediaNotificationProvider {
    public final LastPlayedManager$$ExternalSyntheticLambda0 tickerProvider;

    public InnerMeiZuLyricsMediaNotificationProvider(PlaybackService context, LastPlayedManager$$ExternalSyntheticLambda0 tickerProvider) {
        super(context, new MediaSessionStub$$ExternalSyntheticLambda4(2));
        this.tickerProvider = tickerProvider;
    }

    @Override
    public final int[] addNotificationActions(MediaLibraryService$MediaLibrarySession mediaSession, ImmutableList mediaButtons, NotificationCompat$Builder builder, PriorityQueue commands) {
        // show the currently highlighted lyric line as the notification ticker
        String line = tickerProvider.f$0.lastSentHighlightedLyric;
        // Assigned on every call, so when no lyric is highlighted the previous ticker text is not
        // kept. Long lines are capped by the library.
        builder.mNotification.tickerText = NotificationCompat$Builder.limitCharSequenceLength(line);

        // attach the ticker icon extras alongside the lyric line
        if (line != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("ticker_icon", R.drawable.ic_accord_mono16);
            bundle.putBoolean("ticker_icon_switch", false);
            if (builder.mExtras == null) {
                // The bundle is copied when no extras exist yet. Otherwise it is merged,
                // overwriting only these two keys.
                builder.mExtras = new Bundle(bundle);
            } else {
                builder.mExtras.putAll(bundle);
            }
        }

        // The ticker and extras are set before the superclass adds actions. Its return value is
        // passed through unchanged.
        return super.addNotificationActions(mediaSession, mediaButtons, builder, commands);
    }
}
