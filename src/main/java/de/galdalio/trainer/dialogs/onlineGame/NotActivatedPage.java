/*
 * Login page shown when an online account is not usable yet. It shows either the default
 * not-activated notice or a login failure message, with buttons to log in again or to register
 * anew.
 */
package de.galdalio.trainer.dialogs.onlineGame;

import de.galdalio.trainer.dialogs.onlineGame.custom_nodes.OGButton;
import de.galdalio.trainer.dialogs.onlineGame.custom_nodes.Subheader;

import javafx.geometry.Pos;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

public class NotActivatedPage extends VBox {

    private OnlineGameContainer ogc;

    public NotActivatedPage(OnlineGameContainer ogc) {
        // A null error text selects the default not-activated notice.
        this(null, ogc);
    }

    public NotActivatedPage(String errorText, OnlineGameContainer ogc) {
        super();
        this.ogc = ogc;

        Subheader subheader = new Subheader("Anmeldung");
        String text = "Ihr Zugang wurde noch nicht aktiviert.\nWir haben Ihnen einen Bestätigungslink an Ihre E-Mail Adresse gesendet.";
        // Only a non-null, non-empty error text replaces the notice, prefixed with a login-failed
        // line.
        if(errorText != null && !"".equals(errorText)) {
            text = "Anmeldung fehlgeschlagen.\n" + errorText;
        }
        Text label = new Text(text);
        // Wraps 30 px short of the page width so the text does not touch the edges.
        label.wrappingWidthProperty().bind(this.widthProperty().subtract(30));
        label.setFont(Font.font(14));
        Runnable loginAction = () -> this.ogc.login();
        OGButton loginButton = new OGButton("Jetzt anmelden", "Mit Ihrem Online-Account anmelden", loginAction);
        // Registering anew works by resetting all data held by the container.
        Runnable registerAction = () -> this.ogc.resetAllData();
        OGButton registerButton = new OGButton("Neu registrieren", "Einen neuen Online-Account registrieren", registerAction);

        this.getChildren().addAll(subheader, label, loginButton, registerButton);
        this.setAlignment(Pos.CENTER);
        this.setSpacing(10);
    }
}
