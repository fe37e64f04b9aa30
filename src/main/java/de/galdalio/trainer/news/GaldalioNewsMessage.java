/*
 * Immutable value for one news entry: its id, title, header image URL, body text and publication
 * time. The handler sorts messages by publishedAt, and read states are checked by id together with
 * publishedAt.
 */
package de.galdalio.trainer.news;

import java.time.ZonedDateTime;

public class GaldalioNewsMessage {
    
    public final String id;
    public final String title;
    public final String imageUrl;
    public final String markdownText;
    public final ZonedDateTime publishedAt;

    public GaldalioNewsMessage(String id, String title, String imageUrl, String markdownText, ZonedDateTime publishedAt) {
        this.id = id;
        this.title = title;
        this.imageUrl = imageUrl;
        this.markdownText = markdownText;
        this.publishedAt = publishedAt;
    }
}
