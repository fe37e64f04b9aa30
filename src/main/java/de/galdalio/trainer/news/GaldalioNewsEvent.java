/*
 * A news message that also carries an event date. The handler creates it only for entries with the
 * event content type whose date parses; other entries stay plain messages.
 */
package de.galdalio.trainer.news;

import java.time.ZonedDateTime;

public class GaldalioNewsEvent extends GaldalioNewsMessage {
    public final ZonedDateTime eventDate;

    public GaldalioNewsEvent(String id, String title, String imageUrl, String markdownText, ZonedDateTime publishedAt, ZonedDateTime eventDate) {
        super(id, title, imageUrl, markdownText, publishedAt);
        this.eventDate = eventDate;
    }
}
