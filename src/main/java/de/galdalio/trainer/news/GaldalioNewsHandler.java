/*
 * Downloads news entries as JSON, turns each into a message or an event, and sorts them newest
 * first into a list kept between calls. After every check, including a failed one, it updates the
 * news action: it is enabled only when messages exist, and its NEW_MESSAGES_KEY value is true
 * while any message is unread in the model's read states. markAllMessagesRead writes to those read
 * states and refreshes the action the same way. currentMessages hands out a copy of the list.
 */
package de.galdalio.trainer.news;

import de.galdalio.trainer.GaldalioGlobals;
import de.galdalio.trainer.TrainerModel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

import javax.swing.Action;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GaldalioNewsHandler {
    
    /**
     * Replaced by each checkForNews call and read by the button update, by mark-read and by
     * currentMessages.
     */
    private final ArrayList<GaldalioNewsMessage> messages = new ArrayList<>();
    private final TrainerModel model;
    private final Action galdalioNewsAction;
    private static final Logger logger = LoggerFactory.getLogger(GaldalioNewsHandler.class);
    public static final String NEW_MESSAGES_KEY = "NEW_MESSAGES";

    public GaldalioNewsHandler(TrainerModel model, Action galdalioNewsAction) {
        this.model = model;
        this.galdalioNewsAction = galdalioNewsAction;
    }

    public void checkForNews(GaldalioNewsCallback callback) {
        // Clearing first means a failed check leaves only whatever was parsed before the error.
        messages.clear();

        try (InputStream in = new URL(System.getProperty("trainer.newsFeedUrl", "https://cdn.contentful.com/spaces/YOUR_SPACE_ID/entries?access_token=YOUR_ACCESS_TOKEN&metadata.tags.sys.id[all]=pruefungstrainerAktuell")).openStream()){
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject jsonRoot = new JSONObject(json);
            JSONArray items = jsonRoot.getJSONArray("items");

            // Benutzerdefinierte Testnachricht - nur im Entwicklungsmodus
            if (GaldalioGlobals.isDevMode())
                messages.add(new GaldalioNewsMessage(UUID.randomUUID().toString(),
                                           "Das ist eine Testnachricht!",
                                           null,
                                           "Das ist <b>eine</b> <i>Test</i>nachricht! <p>TEST TEST TEST TEST</p>",
                                           ZonedDateTime.now()));

            // The early return still runs the finally block, so the callback gets either an empty
            // array or, in dev mode, just the test message.
            if (items.length() == 0) {
                logger.info("0 galdalio news found!");
                return;
            }

            // Header images are looked up by asset id in the response's includes section, which is
            // missing when no entry has an image.
            JSONArray assets = jsonRoot.has("includes") ? jsonRoot.getJSONObject("includes").getJSONArray("Asset") : new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject fields = item.getJSONObject("fields");

                // Bild Url suchen (Bilder enthalten Title, Url, ContentType,...
                // Daher Suche ueber Unterellement "headerImage"
                // An entry without a header image has no headerImage field and gets no image url.
                String id = fields.has("headerImage") ? fields.getJSONObject("headerImage").getJSONObject("sys").getString("id") : null;
                String imageUrl = getImageUrl(assets, id);
                
                JSONObject sysData = item.getJSONObject("sys");
                // id held the header image asset id until now; from here on it is the entry's own
                // id, which the read states use.
                id = sysData.getString("id");
                String title = fields.getString("title");
                String description = fields.getString("description");
                
                ZonedDateTime publishedAt = ZonedDateTime.parse(sysData.getString("updatedAt"));

                // Only entries of the event content type become GaldalioNewsEvent; if the event date
                // is missing or cannot be parsed, the entry falls back to a plain message, so it is
                // not lost.
                if (sysData.getJSONObject("contentType").getJSONObject("sys").getString("id").equals("veranstaltung")) {
                    try {
                        ZonedDateTime eventDate = ZonedDateTime.parse(fields.getString("eventDate"));
                        messages.add(new GaldalioNewsEvent(id, title, imageUrl, description, publishedAt, eventDate));
                    } catch (DateTimeParseException | JSONException e) {
                        logger.error("Veranstaltungsdatum konnte nicht geparst werden!", e);
                        messages.add(new GaldalioNewsMessage(id, title, imageUrl, description, publishedAt));
                    }
                } else {
                    messages.add(new GaldalioNewsMessage(id, title, imageUrl, description, publishedAt));
                }
            }

            // Neueste Nachrichten zuerst
            Collections.sort(messages, new Comparator<GaldalioNewsMessage>() {
                @Override
                public int compare(GaldalioNewsMessage o1, GaldalioNewsMessage o2) {
                    // Arguments are reversed for descending order, e.g. a message from the 5th
                    // sorts before one from the 3rd.
                    return o2.publishedAt.compareTo(o1.publishedAt);
                }
            });

            for (var message : messages)
                logger.debug(message.publishedAt.toString());

            logger.info(messages.size() + " galdalio News erfolgreich geladen.");
        } catch (JSONException e) {
            logger.error("Server delivered unparsable answer", e);
        } catch (IOException e) {
            logger.error("Could not load messages!", e);
        } finally {
            // Runs on success and on failure alike, so the action state and the callback always
            // reflect the current list, even if it is partial or empty.
            updateGaldalioNewsButtonState();
            callback.run(currentMessages());
        }
    }

    /**
     * One unread message is enough to set NEW_MESSAGES_KEY to true. An empty list leaves the
     * action disabled with the flag false.
     */
    private void updateGaldalioNewsButtonState() {
        boolean foundUnreadMessage = false;
        for (var message : messages) {
            if (!model.getGaldalioNewsReadStates().isRead(message.id, message.publishedAt))
                foundUnreadMessage = true;
        }

        galdalioNewsAction.putValue(NEW_MESSAGES_KEY, foundUnreadMessage);
        galdalioNewsAction.setEnabled(messages.size() > 0);
    }

    /**
     * Only messages not yet read are marked; the button state is then recomputed, which clears the
     * new-messages flag.
     */
    public void markAllMessagesRead() {
        for (var message : messages)
            if (!model.getGaldalioNewsReadStates().isRead(message.id, message.publishedAt))
                model.getGaldalioNewsReadStates().markRead(message);
        updateGaldalioNewsButtonState();
    }

    protected String getImageUrl(JSONArray assets, String assetId) throws JSONException {
        // Letzten passenden Asset-Eintrag verwenden
        String imageLink = null;
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            if (asset.getJSONObject("sys").getString("id").equals(assetId))
                imageLink = asset.getJSONObject("fields").getJSONObject("file").getString("url");
        }

        return imageLink != null ? "https:" + imageLink : null;
    }

    /**
     * @return array of the currently loaded messages
     */
    public GaldalioNewsMessage[] currentMessages() {
        // Returns a fresh array, so callers cannot change the handler's list.
        return messages.toArray(new GaldalioNewsMessage[0]);
    }
}
