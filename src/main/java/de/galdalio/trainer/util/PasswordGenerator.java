package de.galdalio.trainer.util;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class PasswordGenerator
{
   // Zeichen für das Password
   private static final String CHAR_LOWER = "abcdefghijklmnopqrstuvwxyz";
   private static final String CHAR_UPPER = CHAR_LOWER.toUpperCase();
   private static final String NUMBER = "0123456789";
   private static final String OTHER_CHAR = "!@#$%&*()_+-=[]?";

   // Erlaubte Zeichen
   private static final String PASSWORD_ALLOW_BASE = CHAR_LOWER + CHAR_UPPER + NUMBER + OTHER_CHAR;
   private static final String PASSWORD_ALLOW_BASE_SHUFFLE = shuffleString(PASSWORD_ALLOW_BASE);
   // Erlaubte Zeichen jetzt komplett zufällig
   private static final String PASSWORD_ALLOW = PASSWORD_ALLOW_BASE_SHUFFLE;

   private static SecureRandom random = new SecureRandom();

   // Erzeuge ein zufälliges Passwort mit Sonderzeichen
   public static String generateRandomPassword(int pwLength) {

      // Prüfe, ob die Passwortlänge > 0 ist
      if (pwLength < 1) throw new IllegalArgumentException();

      // Initialisiere Passwort
      StringBuilder generatedPassword = new StringBuilder(pwLength);

      // Wähle aus allen erlaubten Zeichen pwLength-mal zufällig aus
      for (int i = 0; i < pwLength; i++)
      {
         // waehle ein Zeichen  und haenge es an
         int rndCharAt = random.nextInt(PASSWORD_ALLOW.length());
         generatedPassword.append(PASSWORD_ALLOW.charAt(rndCharAt));
      }

      return generatedPassword.toString();
   }


   public static String shuffleString(String string)
   {
      List<String> letters = Arrays.asList(string.split(""));
      Collections.shuffle(letters);
      return letters.stream().collect(Collectors.joining());
   }
}
