/*
 * Makes an ImageView that layout panes may resize: resize sets the fit width and height, and with
 * preserve ratio off the image stretches to exactly that size. The preferred size is the image's
 * natural size, falling back to the 40-pixel minimum when no image is set, and the maximum is
 * 16384 in both directions.
 */
package de.galdalio.trainer.dialogs.onlineGame;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class WrappedImageView extends ImageView {

    public WrappedImageView(String resource) {
        super(resource);
        this.setPreserveRatio(false);
    }

    @Override
    public double minWidth(final double height) {
        return 40;
    }

    @Override
    public double prefWidth(final double height) {
        final Image image = getImage();
        if (image == null) {
            return minWidth(height);
        }
        return image.getWidth();
    }

    @Override
    public double maxWidth(final double height) {
        return 16384;
    }

    public double minHeight(final double width) {
        return 40;
    }

    public double prefHeight(final double width) {
        final Image image = getImage();
        if (image == null) {
            return minHeight(width);
        }
        return image.getHeight();
    }

    public double maxHeight(final double width) {
        return 16384;
    }

    @Override
    public boolean isResizable() {
        return true;
    }

    @Override
    public void resize(double width, double height) {
        this.setFitWidth(width);
        this.setFitHeight(height);
    }
}
