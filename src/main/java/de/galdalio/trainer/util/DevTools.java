/*
 * Builds a Runnable that, each time it runs, shows a non-blocking JavaFX information alert saying
 * the feature is not implemented yet.
 */
package de.galdalio.trainer.util;

import javafx.scene.control.Alert;

public class DevTools
{
   public static Runnable nochNicht()
   {
      return () -> {
         final Alert alert = new Alert(Alert.AlertType.INFORMATION);
         alert.setContentText("Noch nicht implementiert!");
         alert.show();
      };
   }
}
