package de.galdalio.trainer.dialogs.onlineGame.custom_nodes;

import de.galdalio.trainer.dialogs.onlineGame.OnlineGameContainer;
import de.galdalio.trainer.onlinegame.entities.OnlineGameUser;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.VBox;

/**
 * Darstellung einer Benutzerliste
 */
public class UserListView extends OnlineGameScrollPane {

    /**
     * Erzeuge aus einer Liste von Nutzern eine Darstellung
     *
     * @param users e.g. all Available Users
     * @param ogc   OnlineGameContainer
     */
    public UserListView(List<OnlineGameUser> users, OnlineGameContainer ogc) {
        this(users, null, ogc);
    }

    /**
     * Erzeuge aus einer Liste von Nutzern eine Darstellung
     *
     * @param users e.g. all Available Users
     * @param prependingNode e.g. Header
     * @param ogc OnlineGameContainer
     */
    public UserListView(List<OnlineGameUser> users, Node prependingNode, OnlineGameContainer ogc) {
        super(getList(users, prependingNode, ogc));
        setStyle("-fx-background-color: transparent;");
    }

    /**
     * Erzeugt einen Container mit je einem Eintrag pro Benutzer.
     *
     * @param users darzustellende Benutzer
     * @param prependingNode e.g. Header
     * @param ogc OnlineGameContainer
     * @return Container mit den Benutzereinträgen
     */
    private static VBox getList(List<OnlineGameUser> users, Node prependingNode, OnlineGameContainer ogc) {
        VBox cont = new VBox();
        cont.setFillWidth(true);

        if (prependingNode != null){
            cont.getChildren().add(prependingNode);
        }

        UserListItemView item;
        for (OnlineGameUser availableUser : users) {
            item = new UserListItemView(availableUser, ogc);
            item.minWidthProperty().bind(cont.widthProperty());
            cont.getChildren().add(item);
        }
        return cont;
    }

    /**
     * Filtern auf Inhalte mit dem Text "str"
     * @param str Benutzername (oder Teile davon)
     */
    public void filterItems(String str) {
        UserListItemView view;
        boolean contains;

        for (Node node : ((VBox) getContent()).getChildren()) {
            if (node instanceof UserListItemView) {
                view = ((UserListItemView) node);

                contains = (str == null || "".equals(str)) || view.getUser().getUserName().contains(str);
                node.setVisible(contains);
                node.setManaged(contains);
            }

        }
    }
}
