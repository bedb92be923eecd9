package com.pspdfkit.media;

/**
 * Reads media links of the form "[option:value,option:value]path", e.g.
 * "[autoplay:true,offset:5]localhost/video.mp4"; the options part is optional.
 */
public final class MediaLinkUtils {

    /**
     * How a video starts: at once or not, and from which second.
     */
    public static final class VideoSettings {
        public boolean autoplay;
        public int offset;
    }

    /**
     * @return the options (empty if none) at index 0 and the path at index 1.
     */
    public static String[] extractOptionsAndPath(String link) {
        final int end = link.indexOf(']');
        if (link.startsWith("[") && end > 0) {
            return new String[]{link.substring(1, end), link.substring(end + 1)};
        }
        return new String[]{"", link};
    }

    public static VideoSettings getVideoSettingsFromOptions(String options) {
        final VideoSettings settings = new VideoSettings();
        for (String option : options.split(",")) {
            final String[] keyValue = option.split(":", 2);
            if (keyValue.length < 2) {
                continue;
            }
            final String key = keyValue[0].trim();
            final String value = keyValue[1].trim();
            if (key.equals("autoplay")) {
                settings.autoplay = Boolean.parseBoolean(value);
            } else if (key.equals("offset")) {
                try {
                    settings.offset = Integer.parseInt(value);
                } catch (NumberFormatException ignored) {
                    // An unreadable offset starts the video at the beginning.
                }
            }
        }
        return settings;
    }
}
