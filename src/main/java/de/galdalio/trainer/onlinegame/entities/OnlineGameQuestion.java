/*
 * Carries one question's data as a mutable bean: two string identifiers, a position, the mc flag,
 * title, body and comment text, and arrays of answers and hints.
 */
package de.galdalio.trainer.onlinegame.entities;

public class OnlineGameQuestion {

    private String id;
    private String ikId;
    /**
     * Defaults to 0 until set; no check keeps it non-negative or unique.
     */
    private int index;
    private boolean mc;
    private String title;
    private String body;
    private String comment;
    /**
     * Both arrays stay null until set, so callers iterating answers or hints must handle null; the
     * setters store the given reference, so later edits to that array show through.
     */
    private OnlineGameAnswer[] answers;
    private OnlineGameHint[] hints;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIkId() {
        return ikId;
    }

    public void setIkId(String ikId) {
        this.ikId = ikId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isMc() {
        return mc;
    }

    public void setMc(boolean mc) {
        this.mc = mc;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public OnlineGameAnswer[] getAnswers() {
        return answers;
    }

    public void setAnswers(OnlineGameAnswer[] answers) {
        this.answers = answers;
    }

    public OnlineGameHint[] getHints() {
        return hints;
    }

    public void setHints(OnlineGameHint[] hints) {
        this.hints = hints;
    }

}
