// Stand-in for the Jitsi Meet SDK's JitsiMeetConferenceOptions: what a call joins (the room) and how (video muted,
// who the user is), built with its Builder.
package org.jitsi.meet.sdk;

import java.io.Serializable;

public class JitsiMeetConferenceOptions implements Serializable {

    private String room;
    private JitsiMeetUserInfo userInfo;
    private boolean videoMuted;

    public String getRoom() {
        return room;
    }

    public JitsiMeetUserInfo getUserInfo() {
        return userInfo;
    }

    public boolean getVideoMuted() {
        return videoMuted;
    }

    public static class Builder {

        private final JitsiMeetConferenceOptions options = new JitsiMeetConferenceOptions();

        public Builder setRoom(String room) {
            options.room = room;
            return this;
        }

        public Builder setUserInfo(JitsiMeetUserInfo userInfo) {
            options.userInfo = userInfo;
            return this;
        }

        public Builder setVideoMuted(boolean muted) {
            options.videoMuted = muted;
            return this;
        }

        public JitsiMeetConferenceOptions build() {
            return options;
        }
    }
}
