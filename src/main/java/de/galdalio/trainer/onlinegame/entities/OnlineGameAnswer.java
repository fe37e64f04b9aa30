/*
 * One answer option of an online game question: its title and whether it is the correct choice,
 * each set through a plain setter.
 */
package de.galdalio.trainer.onlinegame.entities;

public class OnlineGameAnswer {

    private String title;
    private boolean correct;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isCorrect() {
        return correct;
    }

    public void setCorrect(boolean correct) {
        this.correct = correct;
    }

}
