// Stand-in for media3's Player interface (androidx.media3 is not served here): the members this
// project calls, with media3's names, signatures and constant values.
package androidx.media3.common;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ONE = 1;
    int REPEAT_MODE_ALL = 2;

    int MEDIA_ITEM_TRANSITION_REASON_REPEAT = 0;
    int MEDIA_ITEM_TRANSITION_REASON_AUTO = 1;
    int MEDIA_ITEM_TRANSITION_REASON_SEEK = 2;
    int MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3;

    int COMMAND_PLAY_PAUSE = 1;
    int COMMAND_STOP = 3;
    int COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM = 5;
    int COMMAND_SEEK_TO_PREVIOUS = 7;
    int COMMAND_SEEK_TO_NEXT = 9;
    int COMMAND_SEEK_BACK = 11;
    int COMMAND_SEEK_FORWARD = 12;
    int COMMAND_CHANGE_MEDIA_ITEMS = 20;

    final class Commands {
        private final Set<Integer> commands;

        private Commands(Set<Integer> commands) {
            this.commands = commands;
        }

        public boolean contains(int command) {
            return commands.contains(command);
        }

        public static final class Builder {
            private final Set<Integer> commands = new HashSet<>();

            public Builder addAllCommands() {
                for (int command = 1; command <= 35; command++) commands.add(command);
                return this;
            }

            public Builder remove(int command) {
                commands.remove(command);
                return this;
            }

            public Commands build() {
                return new Commands(new HashSet<>(commands));
            }
        }
    }

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}

        default void onIsPlayingChanged(boolean isPlaying) {}

        default void onMediaItemTransition(MediaItem mediaItem, int reason) {}

        default void onMediaMetadataChanged(MediaMetadata mediaMetadata) {}

        default void onPlayerError(PlaybackException error) {}
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void setMediaItem(MediaItem mediaItem);

    void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs);

    void addMediaItem(MediaItem mediaItem);

    void addMediaItem(int index, MediaItem mediaItem);

    void addMediaItems(List<MediaItem> mediaItems);

    void addMediaItems(int index, List<MediaItem> mediaItems);

    void replaceMediaItem(int index, MediaItem mediaItem);

    void removeMediaItem(int index);

    void removeMediaItems(int fromIndex, int toIndex);

    void moveMediaItem(int currentIndex, int newIndex);

    void clearMediaItems();

    int getMediaItemCount();

    MediaItem getMediaItemAt(int index);

    MediaItem getCurrentMediaItem();

    int getCurrentMediaItemIndex();

    void prepare();

    void play();

    void pause();

    void stop();

    void release();

    int getPlaybackState();

    boolean isPlaying();

    void seekTo(long positionMs);

    void seekTo(int mediaItemIndex, long positionMs);

    void seekToNext();

    void seekToPrevious();

    void seekForward();

    void seekBack();

    boolean isCommandAvailable(int command);

    long getCurrentPosition();

    long getDuration();

    long getBufferedPosition();

    void setPlaybackSpeed(float speed);

    PlaybackParameters getPlaybackParameters();

    float getVolume();

    void setVolume(float volume);

    int getRepeatMode();

    void setRepeatMode(int repeatMode);

    boolean getShuffleModeEnabled();

    void setShuffleModeEnabled(boolean shuffleModeEnabled);
}
