// Stand-in for the maker's log producer: its config (only the upload URL is used; the other arguments are the callers' placeholders).
package com.tordenix.rum.producer;

import java.net.MalformedURLException;
import java.net.URL;

public class LogProducerConfig {
    private final URL url;

    public LogProducerConfig(String url, String project, String logstore, String accessKeyId, String accessKeySecret,
                             String source) throws LogProducerException {
        if (url == null || url.isEmpty()) {
            throw new LogProducerException("upload url is empty");
        }
        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            throw new LogProducerException("bad upload url: " + url, e);
        }
    }

    URL getUrl() {
        return url;
    }
}
