/*
 * Value object holding an audio track's encoding, sample rate, channel configuration and offload
 * flag, which can travel through an Android Parcel. writeToParcel writes the four fields as ints
 * in a fixed order, and CREATOR reads them back in that same order, so the two must change
 * together.
 */
package uk.quaritec.accord.logic.player;

import android.os.Parcel;
import android.os.Parcelable;

public final class AudioTrackInfo implements Parcelable {
    public static final Parcelable.Creator<AudioTrackInfo> CREATOR = new Parcelable.Creator<AudioTrackInfo>() {
        @Override
        public AudioTrackInfo createFromParcel(Parcel source) {
            // Java evaluates the arguments left to right, so the reads match the write order; any
            // nonzero int becomes true.
            return new AudioTrackInfo(source.readInt(), source.readInt(), source.readInt(), source.readInt() != 0);
        }

        @Override
        public AudioTrackInfo[] newArray(int size) {
            return new AudioTrackInfo[size];
        }
    };
    public final int channelConfig;
    public final int encoding;
    public final boolean offload;
    public final int sampleRateHz;

    public AudioTrackInfo(int encoding, int sampleRateHz, int channelConfig, boolean offload) {
        this.encoding = encoding;
        this.sampleRateHz = sampleRateHz;
        this.channelConfig = channelConfig;
        this.offload = offload;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioTrackInfo)) {
            return false;
        }
        AudioTrackInfo audioTrackInfo = (AudioTrackInfo) other;
        return this.encoding == audioTrackInfo.encoding && this.sampleRateHz == audioTrackInfo.sampleRateHz && this.channelConfig == audioTrackInfo.channelConfig && this.offload == audioTrackInfo.offload;
    }

    public final int hashCode() {
        // Each field folds in with factor 31; for encoding 2, 48000 Hz, channelConfig 12 and
        // offload false (Boolean hash 1237) the result is 46189191.
        return Boolean.hashCode(this.offload) + ((Integer.hashCode(this.channelConfig) + ((Integer.hashCode(this.sampleRateHz) + (Integer.hashCode(this.encoding) * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "AudioTrackInfo(encoding=" + this.encoding + ", sampleRateHz=" + this.sampleRateHz + ", channelConfig=" + this.channelConfig + ", offload=" + this.offload + ")";
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel dest, int flags) {
        // Fails with NullPointerException on a null parcel before anything is written.
        dest.getClass();
        dest.writeInt(this.encoding);
        dest.writeInt(this.sampleRateHz);
        dest.writeInt(this.channelConfig);
        // Stored as 1 or 0 because the creator reads the flag back as an int.
        dest.writeInt(this.offload ? 1 : 0);
    }
}
