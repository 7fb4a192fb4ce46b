// Stand-in for the classroom SDK's TCICClassConfig: the class to join, carried in the intent.
package com.tencent.tcic;

import android.os.Parcel;
import android.os.Parcelable;

public class TCICClassConfig implements Parcelable {
    public final int schoolId;
    public final long classId;
    public final String userId;
    public final String token;
    public final boolean preferPortrait;

    TCICClassConfig(int schoolId, long classId, String userId, String token, boolean preferPortrait) {
        this.schoolId = schoolId;
        this.classId = classId;
        this.userId = userId;
        this.token = token;
        this.preferPortrait = preferPortrait;
    }

    public static class Builder {
        private int schoolId;
        private long classId;
        private String userId;
        private String token;
        private boolean preferPortrait;

        public Builder schoolId(int schoolId) {
            this.schoolId = schoolId;
            return this;
        }

        public Builder classId(long classId) {
            this.classId = classId;
            return this;
        }

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder preferPortrait(boolean preferPortrait) {
            this.preferPortrait = preferPortrait;
            return this;
        }

        public TCICClassConfig build() {
            return new TCICClassConfig(schoolId, classId, userId, token, preferPortrait);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(schoolId);
        dest.writeLong(classId);
        dest.writeString(userId);
        dest.writeString(token);
        dest.writeByte((byte) (preferPortrait ? 1 : 0));
    }

    public static final Creator<TCICClassConfig> CREATOR = new Creator<TCICClassConfig>() {
        @Override
        public TCICClassConfig createFromParcel(Parcel in) {
            return new TCICClassConfig(in.readInt(), in.readLong(), in.readString(), in.readString(), in.readByte() != 0);
        }

        @Override
        public TCICClassConfig[] newArray(int size) {
            return new TCICClassConfig[size];
        }
    };
}
