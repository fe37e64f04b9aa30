/*
 * Renders a user's picture as a 50-pixel circle, optionally with a gray drop shadow behind it. The
 * image is cropped to a centered square, then a snapshot of the view is swapped in as its image;
 * for remote images this waits until background loading finishes. Users without a picture get a
 * placeholder that is loaded once and shared across instances.
 */
package de.galdalio.trainer.dialogs.onlineGame.custom_nodes;

import de.galdalio.trainer.onlinegame.entities.OnlineGameUser;

import java.io.IOException;
import java.io.InputStream;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.SnapshotResult;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileImage extends StackPane {
    private static final double IMAGE_SIZE = 50;
    private static final double SHADOW_SIZE = 10;

    private static final String NO_PROFILE_IMAGE_PATH = "/de/galdalio/trainer/resources/images/noProfileImage.png";
    /**
     * Filled lazily on first use and shared by every instance; it is not final because
     * getImageOrDummy assigns it.
     */
    private static Image CACHED_NO_PROFILE_IMAGE;

    private static final Logger logger = LoggerFactory.getLogger(ProfileImage.class);

    public ProfileImage(OnlineGameUser user) {
        this(user, false);
    }
    public ProfileImage(OnlineGameUser user, boolean withShadow) {
        Image image = getImageOrDummy(user);
        init(image, withShadow);
    }

    private void init(Image image, boolean withShadow) {
        final ImageView imageView = new ImageView(image);
        // The clip circle at (25, 25) with radius 25 matches the 50x50 fit size set below, so only
        // a round area shows.
        imageView.setClip(new Circle(IMAGE_SIZE/2F, IMAGE_SIZE/2F, IMAGE_SIZE/2F));

        Runnable setViewport = () -> {
            double width = image.getWidth();
            double height = image.getHeight();

            double viewPortX;
            double viewPortY;
            double viewPortWidth;
            double viewPortHeight;

            // Crops the largest centered square. Example: 400x300 gives a 300x300 viewport at x =
            // 50, y = 0; 200x500 gives 200x200 at x = 0, y = 150.
            if (width > height) {
                viewPortWidth = height;
                viewPortHeight = height;
                viewPortX = (width - viewPortWidth) / 2;
                viewPortY = 0;
            } else {
                viewPortWidth = width;
                viewPortHeight = width;
                viewPortX = 0;
                viewPortY = (height - viewPortHeight) / 2;
            }
            imageView.setViewport(new Rectangle2D(viewPortX, viewPortY, viewPortWidth, viewPortHeight));

            // create snapshot of image-view
            imageView.snapshot(new Callback<SnapshotResult, Void>() {
                @Override
                public Void call(SnapshotResult snapshotResult) {
                    // replace image view with snapshot and reset viewport
                    Platform.runLater(() -> {
                        imageView.setImage(snapshotResult.getImage());
                        imageView.setViewport(null);
                    });
                    return null;
                }
            }, new SnapshotParameters(), null);
        };

        // A background image has no size yet, so cropping waits until progress reaches exactly 1.
        if (image.isBackgroundLoading()) {
            image.progressProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    if (newValue.doubleValue() == 1) {
                        Platform.runLater(() -> setViewport.run());
                    }
                }
            });
        } else {
            setViewport.run();
        }
        // Scales the square result to 50x50; because the viewport is square, keeping the ratio
        // shrinks neither side.
        imageView.setFitWidth(IMAGE_SIZE);
        imageView.setFitHeight(IMAGE_SIZE);
        imageView.setPreserveRatio(true);
        imageView.setStyle("-fx-background-color: gray");

        this.getChildren().add(imageView);

        if (withShadow) {
            Circle shadowCircle = new Circle(IMAGE_SIZE / 2F);
            shadowCircle.setStyle("-fx-background-color: gray");
            shadowCircle.setEffect(new DropShadow(BlurType.THREE_PASS_BOX, Color.GRAY, SHADOW_SIZE, 0, 0, 0));

            StackPane.setMargin(imageView, new Insets(SHADOW_SIZE));
            StackPane.setMargin(shadowCircle, new Insets(SHADOW_SIZE));

            // Index 0 puts the shadow circle behind the picture; equal 10-pixel margins keep both
            // centered and leave room for the shadow.
            this.getChildren().add(0, shadowCircle);
        }
    }

    private Image getImageOrDummy(OnlineGameUser user) {
        // Null and empty strings both mean no picture. An IOException while closing the stream is
        // logged and rethrown unchecked.
        if (user.getProfileImage() == null || "".equals(user.getProfileImage())) {
            if (CACHED_NO_PROFILE_IMAGE == null) {
                try (InputStream inputStream = this.getClass().getResourceAsStream(NO_PROFILE_IMAGE_PATH)) {
                    CACHED_NO_PROFILE_IMAGE = new Image(inputStream);
                } catch (IOException e) {
                    logger.error("Error on reading Placeholder image! (Path: " + NO_PROFILE_IMAGE_PATH + ")", e);
                    throw new RuntimeException(e);
                }
            }
            return CACHED_NO_PROFILE_IMAGE;
        } else {
            // true asks for background loading, which is what makes init wait for progress.
            return new Image(user.getProfileImage(), true);
        }
    }
}
