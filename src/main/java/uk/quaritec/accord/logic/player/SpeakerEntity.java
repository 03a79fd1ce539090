/*
 * Enumerates speaker roles, each with an isWalaoke flag and with voice and group flags derived
 * from a bit mask, and parcels a constant by its name.
 */
package uk.quaritec.accord.logic.player;

import android.os.Parcel;
import android.os.Parcelable;

public enum SpeakerEntity implements Parcelable {
    Male(14, true),
    Female(14, true),
    Duet(14, true),
    Voice1(14, false),
    Background(6, false),
    Voice2(12, false),
    Voice2Background(4, false),
    Group(10, false),
    GroupBackground(2, false);

    public static final Parcelable.Creator<SpeakerEntity> CREATOR = new Parcelable.Creator<SpeakerEntity>() {
        @Override
        public SpeakerEntity createFromParcel(Parcel source) {
            // Reads back the name written by writeToParcel; valueOf throws
            // IllegalArgumentException on an unknown name, so renaming a constant breaks parcels
            // written under the old name.
            return SpeakerEntity.valueOf(source.readString());
        }

        @Override
        public SpeakerEntity[] newArray(int size) {
            return new SpeakerEntity[size];
        }
    };
    public final boolean isGroup;
    public final boolean isVoice2;
    public final boolean isWalaoke;

    // A cleared bit 2 marks the second voice, a cleared bit 4 marks a group.
    SpeakerEntity(int flags, boolean isWalaoke) {
        this.isWalaoke = isWalaoke;
        // Group's flags 10 have mask 2 set and mask 4 clear, so isVoice2 is false and isGroup
        // true; Voice2's 12 gives the reverse.
        this.isVoice2 = (flags & 2) == 0;
        this.isGroup = (flags & 4) == 0;
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel dest, int flags) {
        dest.getClass();
        dest.writeString(name());
    }
}
