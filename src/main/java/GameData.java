/*
 * Shared static state and constant tables for the game: shape masks, per-level tables, image and
 * sound resource names, and five-entry label arrays read by language index. addScore keeps the
 * three best scores in descending order and calls saveScores whenever one of them changes.
 * saveScores deletes the record store and writes a single 18-byte record holding difficulty, the
 * three scores, four GameView flags and the language. loadScores reads that record back into these
 * fields and GameView's statics, and falls back to defaults when the store is empty or the record
 * has another length. buildCredits fills credits from the label arrays for the current language.
 */
import java.util.Random;

import javax.microedition.rms.RecordStore;

public class GameData {
  
  /**
   * Masks the value to its low 24 bits, so the result is never negative and lies in 0 to 16777215,
   * even when nextInt returns a negative number.
   */
  public static int randomBits() {
    return random.nextInt() & 0xFFFFFF;
  }
  
  /**
   * Starts as null and nothing here creates it, so it has to be assigned before randomBits is
   * first called.
   */
  public static Random random = null;
  
  public static int menuIndex = 0;
  
  public static String[] messages = new String[] {
      
      "" };
  
  public static final byte[] shapeMask1 = new byte[] { 1, 1, 1, 1, 0, 0, 1, 1, 0, 1, 0, 1, 1, 0, 0, 1 };
  
  public static final byte[] shapeMask2 = new byte[] { 2, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0, 2, 2, 0, 0, 2 };
  
  public static final byte[] shapeMask3 = new byte[] { 3, 3, 3, 3, 3, 0, 0, 3, 3, 0, 0, 3, 3, 0, 0, 3 };
  
  public static final byte[] shapeMask4 = new byte[] { 0, 0, 0, 4, 4, 4, 4, 4, 4, 0, 0, 0, 4, 4, 4, 4 };
  
  public static final byte[] shapeMask5 = new byte[] { 5, 5, 0, 0, 0, 0, 0, 0, 5, 5, 5, 5, 5, 0, 0, 5 };
  
  public static final byte[] shapeMask6 = new byte[] { 0, 6, 0, 0, 6, 6, 6, 0, 0, 6, 6, 6, 0, 0, 6, 0 };
  
  public static final byte[] shapeMask7 = new byte[] { 7, 0, 0, 7, 0, 7, 7, 0, 0, 7, 7, 0, 7, 0, 0, 7 };
  
  public static final byte[] shapeMask8 = new byte[] { 8, 8, 0, 8, 0, 0, 0, 8, 8, 0, 0, 0, 8, 0, 8, 8 };
  
  public static final byte[] shapeMask9 = new byte[] { 0, 9, 0, 0, 9, 9, 9, 9, 0, 9, 0, 0, 0, 9, 0, 0 };
  
  public static final byte[] shapeMask10 = new byte[] { 10, 0, 10, 10, 0, 0, 0, 10, 10, 0, 0, 0, 10, 10, 0, 0 };
  
  /**
   * Gathers the ten 16-entry masks in order, so index 0 is shapeMask1 and index 9 is shapeMask10.
   */
  public static final byte[][] shapeMasks = new byte[][] { shapeMask1, shapeMask2, shapeMask3, shapeMask4, shapeMask5, shapeMask6, shapeMask7, shapeMask8, shapeMask9, shapeMask10 };
  
  /**
   * The four per-level tables below each have 15 entries and are read with the same level index,
   * so they must stay the same length. For example, index 0 pairs a delay of 11500 with 4 block
   * types, threshold 5 and floor tile 1.
   */
  public static final long[] levelDelays = new long[] { 11500L, 11000L, 10500L, 10000L, 9500L, 9000L, 8500L, 8000L, 7500L, 7000L, 6500L, 6000L, 5500L, 5000L, 4000L };
  
  /**
   * Values run from 4 to 10 and never fall as the level rises; the largest, 10, equals the number
   * of masks in shapeMasks.
   */
  public static final byte[] blockTypeCounts = new byte[] { 4, 4, 5, 6, 7, 8, 8, 9, 9, 9, 10, 10, 10, 10, 10 };
  
  public static final byte[] thresholds = new byte[] { 5, 5, 5, 5, 5, 8, 8, 8, 8, 8, 10, 10, 10, 10, -1 };
  
  public static final byte[] floorTiles = new byte[] { 1, 1, 1, 3, 3, 5, 5, 5, 13, 13, 15, 15, 15, 17, 17 };
  
  /**
   * Lists 24 names.
   */
  public static final String[] imageNames = new String[] {
      "menu_center", "fond", "frise_haut", "frise_bas", "shapes", "frise_menu_gauche", "frise_menu_droite", "frise_cote", "bande2", "title",
      "bande", "JavaPowered", "highscore", "player", "super_bonus", "ferraille", "hits", "combo", "blocks", "extra2",
      "digits", "extra1", "block", "pointeur_jauge"};
  
  /**
   * Holds 24 values, as many as imageNames has entries.
   */
  public static final int[] imageSizes = new int[] {
      4021, 4233, 2989, 1805, 571,
      1355, 873, 2061, 786, 738,
      356, 1058, 608, 384, 507,
      218, 405, 325, 461, 282,
      213, 265, 147, 138, };
  
  /**
   * The one store name used by loadScores, deleteStore and saveScores; renaming it leaves anything
   * saved under the old name unread.
   */
  public static String recordStoreName = "BM";
  
  /**
   * Together with secondScore and thirdScore, addScore keeps these in descending order, and
   * saveScores writes all three.
   */
  public static int highScore = 0;
  
  public static int secondScore = 0;
  
  public static int thirdScore = 0;
  
  /**
   * Stays null until buildCredits runs, and is replaced as a whole each time it runs.
   */
  public static String[][] credits = null;
  
  /**
   * This array and the four sound arrays below each pair a resource file name with its MIME
   * content type, file name first.
   */
  public static final String[] themeMusic = new String[] {
      "music-theme.mid", "audio/midi"};
  
  public static final String[] creditsMusic = new String[] {
      "music-credits.mid", "audio/midi"};
  
  public static final String[] looseMusic = new String[] {
      "music-loose.mid", "audio/midi"};
  
  public static final String[] fillSound = new String[] {
      "sfx-forme-remplissage-74.amr", "audio/AMR"};
  
  public static final String[] completeSound = new String[] {
      "sfx-forme-complete-74.amr", "audio/AMR"};
  
  /**
   * Index into every five-entry label array and into controlsHelp, so it must stay in 0 to 4;
   * loadScores copies it from byte 17 of the saved record without a range check.
   */
  public static byte language = 0;
  
  /**
   * Fixes the language order shared by all label arrays: 0 English, 1 French, 2 German, 3 Italian,
   * 4 Spanish.
   */
  public static final String[] languageNames = new String[] {
      "English", "Français", "Deutsch", "Italiano", "Español"};
  
  public static final String[] tutorialTitle = new String[] {
      "Tutorial", "Tutorial", "Tutorial", "Tutorial", "Tutorial"};
  
  public static final String[] playLabels = new String[] {
      "PLAY", "JOUER", "SPIELEN", "GIOCA", "JUGAR"};
  
  public static final String[] optionsLabels = new String[] {
      "OPTIONS", "OPTIONS", "OPTIONEN", "OPZIONI", "OPCIONES"};
  
  public static final String[] languageLabel = new String[] {
      "LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA"};
  
  public static final String[] soundLabels = new String[] {
      "Sound : ", "Son : ", "Sound : ", "Audio : ", "Sonido : "};
  
  public static final String[] musicLabels = new String[] {
      "Music : ", "Musique : ", "Musik : ", "Musica : ", "Musica : "};
  
  public static final String[] vibratorLabels = new String[] {
      "Vibrator : ", "Vibreur : ", "Vibrator : ", "Vibratore : ", "Vibrador : "};
  
  public static final String[] onLabels = new String[] {
      "on", "on", "ein", "on", "on"};
  
  public static final String[] offLabels = new String[] {
      "off", "off", "aus", "off", "off"};
  
  public static final String[] highScoresLabels = new String[] {
      "HIGH-SCORES", "HIGH-SCORES", "HIGH-SCORES", "HIGH-SCORES", "HIGH-SCORES"};
  
  public static final String[] creditsLabels = new String[] {
      "CREDITS", "CRÉDITS", "CREDITS", "CREDITI", "CRÉDITOS"};
  
  public static final String[] developedByLabels = new String[] {
      "DEVELOPED BY", "DÉVELOPPÉ PAR", "ENTWICKELT VON", "SVILUPPATO DA", "DESARROLLADO POR"};
  
  public static final String[] producerLabels = new String[] {
      "PRODUCER", "PRODUCTEUR", "PRODUZENT", "PRODUTTORE", "PRODUCTOR"};
  
  /**
   * The Spanish entry is blank because buildCredits builds that role for language 4 from
   * directorPrefixLabels and projectSuffixLabels.
   */
  public static final String[] projectManagerLabels = new String[] {
      "PROJECT MANAGER", "CHEF DE PROJET", "PROJEKTMANAGER", "CAPO PRODUZIONE", ""};
  
  public static final String[] directorPrefixLabels = new String[] {
      "", "", "", "", "DIRECTOR DEL"};
  
  public static final String[] projectSuffixLabels = new String[] {
      "", "", "", "", "PROYECTO"};
  
  /**
   * Blank for French, Italian and Spanish, which buildCredits labels with directorWords plus
   * artisticWords instead.
   */
  public static final String[] artDirectorLabels = new String[] {
      "ART DIRECTOR", "", "LEAD ARTIST", "", ""};
  
  public static final String[] directorWords = new String[] {
      "", "DIRECTEUR", "", "DIRETTORE", "DIRECTOR"};
  
  public static final String[] artisticWords = new String[] {
      "", "ARTISTIQUE", "", "ARTISTICO", "ARTÍSTICO"};
  
  public static final String[] graphicArtistsLabels = new String[] {
      "GRAPHIC ARTISTS", "GRAPHISTES", "GRAFIKER", "GRAFICI", "ARTISTAS GRÁFICOS"};
  
  /**
   * The Spanish entry is blank because the Spanish credits use soundDesignerPrefixLabels followed
   * by soundWordLabels.
   */
  public static final String[] soundArtistLabels = new String[] {
      "SOUND ARTIST", "CONCEPTEUR DE SON", "SOUND-DESIGNER", "RESPONSABILE AUDIO", ""};
  
  public static final String[] soundDesignerPrefixLabels = new String[] {
      "", "", "", "", "DISEÑADOR DE"};
  
  public static final String[] soundWordLabels = new String[] {
      "", "", "", "", "SONIDO"};
  
  public static final String[] programmerLabels = new String[] {
      "PROGRAMMER", "PROGRAMMEUR", "PROGRAMMIERER", "PROGRAMMATORE", "PROGRAMADOR"};
  
  /**
   * The Spanish entry is blank because the Spanish credits use designersPrefixLabels followed by
   * gameWordLabels.
   */
  public static final String[] gameDesignerLabels = new String[] {
      "GAME DESIGNER", "CONCEPTEUR DU JEU", "GAME-DESIGNER", "DESIGNER GIOCO", ""};
  
  public static final String[] designersPrefixLabels = new String[] {
      "", "", "", "", "DISEÑADORES DEL"};
  
  public static final String[] gameWordLabels = new String[] {
      "", "", "", "", "JUEGO"};
  
  public static final String[] levelDesignerLabels = new String[] {
      "LEVEL DESIGNER", "LEVEL DESIGNER", "LEVEL-DESIGNER", "DESIGNER LIVELLO", ""};
  
  public static final String[] levelDesignerPrefixLabels = new String[] {
      "", "", "", "", "DISEÑADOR DE"};
  
  public static final String[] levelsWordLabels = new String[] {
      "", "", "", "", "NIVELES"};
  
  public static final String[] testerLabels = new String[] {
      "TESTER", "TESTEUR", "TESTER", "ESECUTORE TEST", "PROBADOR"};
  
  public static final String[] pauseLabels = new String[] {
      "Pause", "Pause", "Pause", "Pausa", "Pausa"};
  
  public static final String[] continueLabels = new String[] {
      "CONTINUE", "CONTINUER", "FORTFAHREN", "CONTINUA", "CONTINUAR"};
  
  public static final String[] quitLabels = new String[] {
      "QUIT", "QUITTER", "BEENDEN", "ESCI", "ABANDONAR"};
  
  public static final String[] levelLabels = new String[] {
      "LEVEL", "NIVEAU", "LEVEL", "LIVELLO", "NIVEL"};
  
  public static final String[] scoreLabels = new String[] {
      "Score : ", "Score :", "Punktestand :", "Punteggio :", "Puntuación :"};
  
  public static final String[] firstPlaceLabels = new String[] {
      "1st", "1er", "1.", "1.", "1°"};
  
  public static final String[] secondPlaceLabels = new String[] {
      "2nd", "2ème", "2.", "2.", "2°"};
  
  public static final String[] thirdPlaceLabels = new String[] {
      "3rd", "3ème", "3.", "3.", "3°"};
  
  public static final String[] pressLabels = new String[] {
      "Press", "Appuie sur", "Drücken sie", "Premi", "Pulsa"};
  
  public static final String[] easyLabels = new String[] {
      "Easy", "Facile", "Einfach", "Facile", "Fácil"};
  
  public static final String[] mediumLabels = new String[] {
      "Medium", "Moyen", "Mittel", "Medio", "Medio"};
  
  public static final String[] hardLabels = new String[] {
      "Hard", "Difficile", "Schwierig", "Difficile", "Difícil"};
  
  public static final String[] extraLabels = new String[] {
      "Extra", "Extra", "Extra", "Extra", "Extra"};
  
  public static final String[] highScoreLabels = new String[] {
      "High-score : ", "High-score : ", "High-score : ", "High-score : ", "High-score : "};
  
  public static final String[] pressFireLabels = new String[] {
      "Press 5 !", "Appuie sur 5 !", "Drücken sie 5 !", "Premi 5 !", "Pulsa 5 !"};
  
  public static final String[] helpLabels = new String[] {
      "Help", "Aide", "Hilfe", "Aiuto", "Ayuda"};
  
  /**
   * One row per language in languageNames order, each holding eight strings: a heading, then the
   * key lines.
   */
  public static final String[][] controlsHelp = new String[][] {
      { 
          "Controls : ", "", "4 - Left", "6 - Right", "2 - Turn", "5 - Fire", "# - Pause", "* - Quit"
      },
      
      { 
          "Contrôles : ", "", "4 - Gauche", "6 - Droite", "2 - Tourner", "5 - Tirer", "# - Pause", "* - Quitter"
      },
      
      { 
          "Steuerung : ", "", "4 - Links", "6 - Recht", "2 - Umdrehen", "5 - Schießen", "# - Pause", "* - Beenden"
      },
      
      { 
          "Comandi : ", "", "4 - Sinistra", "6 - Destra", "2 - Ruota", "5 - Spara", "# - Pausa", "* - Esci"
      },
      
      { 
          "Controles : ", "", "4 - Izquierda", "6 - Derecha", "2 - Girar", "5 - Disparar", "# - Pausa", "* - Salir"
      }
  };
  
  public static final String[] tutorialAim = new String[] {
      "Tutorial==Aim :=Fill the blocks", "Tutorial==But :=Remplis les blocs", "Tutorial==Ziel :=Fülle die Blöcke", "Tutorial==Scopo :=Riempi i blocchi", "Tutorial==Meta :=Llena los bloques"};
  
  public static final String[] tutorialMoves = new String[] {
      "Press 4 to go left and 6 to go right=Press 5 to shoot", "Appuie sur 4 & 6 pour te déplacer=Appuie sur 5 pour tirer", "Drücken Sie 4 & 6 zum bewegen=und 5 zum schiessen", "Premi 4 & 6 per sposta=Premi 5 per spara", "Pulsa 4 & 6 para mover=Pulsa 5 para disparar"};
  
  public static final String[] tutorialSpin = new String[] {
      "Press 2 to spin the block", "Appuie sur 2 pour tourner le bloc", "Drücken Sie 2 zum Block drehen", "Premi 2 per ruota il blocco", "Pulsa 2 para girar el bloque"};
  
  public static final String[] tipOneTexts = new String[] {
      "Tip 1 :=Fill the blocks=without excess", "Conseil 1 :=Remplis les blocs=sans dépasser", "Hilfe 1 :=Fülle die Blöcke=exakt", "Aiuto 1 :=Riempi i blocchi=senza esagerare", "Ayuda 1 :=Llena los bloques sin=exceder"};
  
  public static final String[] tipTwoTexts = new String[] {
      "Tip 2 :=Plan your moves to=earn speed combos", "Conseil 2 :=Enchaîne tes tirs et=fais des combos", "Hilfe 2 :=Plane deine Züge=und nutze Kombinationen", "Aiuto 2 :=Studia i tuoi=movimenti per avere combo", "Ayuda 2 :=Planea tus tiros y=gana combos"};
  
  public static final String[] tipThreeTexts = new String[] {
      "Tip 3 :=Avoid the monsters=and shoot them", "Conseil 3 :=Tue les monstres=sans être touché", "Hilfe 3 :=Meide die Monster und erschieße sie", "Aiuto 3 :=Evita i mostri=e colpiscili", "Ayuda 3 :=Evita los monstruos=y dispárales"};
  
  public static final String[] tutorialEnd = new String[] {
      "Tutorial=-=End", "Tutorial=-=Fin", "Tutorial=-=Ende", "Tutorial=-=Fine", "Tutorial=-=Fin"};
  
  public static final String[] versionLabels = new String[] {
      "Version", "Version", "Version", "Version", "Version"};
  
  /**
   * Returns true only when the score equals or beats the current best, and shifts lower entries
   * down one place when a new score enters. With scores 500, 300 and 100, adding 600 gives 600,
   * 500, 300 and returns true, while adding 400 gives 500, 400, 300 and returns false.
   */
  public static boolean addScore(int score) {
    // A tie with the best score changes nothing and skips the save, yet still reports true.
    if (score == highScore)
      return true; 
    if (score > highScore) {
      thirdScore = secondScore;
      secondScore = highScore;
      highScore = score;
      saveScores();
      return true;
    } 
    // A score equal to secondScore fails this test and falls through to the third-place check, so
    // with 500, 300 and 100, adding 300 gives 500, 300, 300.
    if (score > secondScore) {
      thirdScore = secondScore;
      secondScore = score;
      saveScores();
      return false;
    } 
    // Scores at or below thirdScore are dropped with no save.
    if (score > thirdScore) {
      thirdScore = score;
      saveScores();
      return false;
    } 
    return false;
  }
  
  /**
   * Restores scores, difficulty, the four GameView flags and the language from the store.
   */
  public static void loadScores() {
    RecordStore recordStore;
    byte[] record;
    // Reset first, so a failure partway through leaves highScore at 0 while the other fields keep
    // whatever they held.
    highScore = 0;
    try {
      // Passing true creates an empty store when none exists, which then takes the defaults branch
      // below.
      recordStore = RecordStore.openRecordStore(recordStoreName, true);
      // A fresh store leaves language at its current value and switches all four flags on.
      if (recordStore.getNumRecords() == 0) {
        recordStore.closeRecordStore();
        highScore = 0;
        secondScore = 0;
        thirdScore = 0;
        GameView.difficulty = 0;
        GameView.musicEnabled = true;
        GameView.vibrationEnabled = true;
        GameView.hintsOn = true;
        GameView.soundEnabled = true;
        return;
      } 
      // Record 1 holds an 18-byte layout shared with saveScores. Byte 0 is difficulty. Bytes 1-4,
      // 5-8 and 9-12 hold the three scores with the low byte first. Bytes 13 to 16 are flags (1
      // means on): sound, music, vibrate and hints. Byte 17 is the language.
      record = recordStore.getRecord(1);
      // Only an exact 18-byte record is decoded; any other length falls to the defaults branch.
      if (record != null && record.length == 18) {
        recordStore.closeRecordStore();
        GameView.difficulty = record[0];
        // Each score is rebuilt low byte first, and masking with 0xFF stops a negative byte from
        // spreading sign bits into the result. For example, bytes 1 to 4 of 0x10, 0x27, 0 and 0
        // give 0x2710, which is 10000.
        highScore = (record[4] & 0xFF) << 24 | (record[3] & 0xFF) << 16 | (record[2] & 0xFF) << 8 | record[1] & 0xFF;
        secondScore = (record[8] & 0xFF) << 24 | (record[7] & 0xFF) << 16 | (record[6] & 0xFF) << 8 | record[5] & 0xFF;
        thirdScore = (record[12] & 0xFF) << 24 | (record[11] & 0xFF) << 16 | (record[10] & 0xFF) << 8 | record[9] & 0xFF;
        GameView.soundEnabled = (record[13] == 1);
        GameView.musicEnabled = (record[14] == 1);
        GameView.vibrationEnabled = (record[15] == 1);
        language = record[17];
        GameView.hintsOn = (record[16] == 1);
      } else {
        recordStore.closeRecordStore();
        // Only a 1-byte record removes the store; records of other wrong lengths are left in
        // place.
        if (record.length == 1)
          RecordStore.deleteRecordStore(recordStoreName); 
        highScore = 0;
        secondScore = 0;
        thirdScore = 0;
        GameView.difficulty = 0;
        GameView.musicEnabled = true;
        GameView.vibrationEnabled = true;
        GameView.hintsOn = true;
        GameView.soundEnabled = true;
      } 
      return;
    } catch (Exception exception) {
      return;
    } 
  }
  
  /**
   * Removes the whole store and swallows every exception.
   */
  public static void deleteStore() {
    RecordStore recordStore;
    try {
      // Opening with create set makes sure the store exists, and closing it again lets
      // deleteRecordStore run, since MIDP refuses to delete a missing store or one this suite
      // still has open.
      recordStore = RecordStore.openRecordStore(recordStoreName, true);
      recordStore.closeRecordStore();
      RecordStore.deleteRecordStore(recordStoreName);
      return;
    } catch (Exception exception) {
      return;
    } 
  }
  
  /**
   * Writes the 18-byte layout that loadScores decodes, so both methods must change together.
   */
  public static void saveScores() {
    RecordStore recordStore;
    byte[] record;
    try {
      // Deleting first leaves a new, empty store, so the record is added as the first record and
      // gets ID 1, the ID loadScores reads.
      deleteStore();
      recordStore = RecordStore.openRecordStore(recordStoreName, true);
      record = new byte[18];
      record[0] = GameView.difficulty;
      // Scores are split low byte first; highScore 10000 (0x2710) becomes 0x10, 0x27, 0, 0 in
      // bytes 1 to 4.
      record[1] = (byte)(highScore & 0xFF);
      record[2] = (byte)(highScore >> 8 & 0xFF);
      record[3] = (byte)(highScore >> 16 & 0xFF);
      record[4] = (byte)(highScore >> 24 & 0xFF);
      record[5] = (byte)(secondScore & 0xFF);
      record[6] = (byte)(secondScore >> 8 & 0xFF);
      record[7] = (byte)(secondScore >> 16 & 0xFF);
      record[8] = (byte)(secondScore >> 24 & 0xFF);
      record[9] = (byte)(thirdScore & 0xFF);
      record[10] = (byte)(thirdScore >> 8 & 0xFF);
      record[11] = (byte)(thirdScore >> 16 & 0xFF);
      record[12] = (byte)(thirdScore >> 24 & 0xFF);
      record[13] = (byte)(GameView.soundEnabled ? 1 : 0);
      record[14] = (byte)(GameView.musicEnabled ? 1 : 0);
      record[15] = (byte)(GameView.vibrationEnabled ? 1 : 0);
      record[17] = language;
      record[16] = (byte)(GameView.hintsOn ? 1 : 0);
      // setRecord on ID 1 runs only if the store still holds records, which happens when the
      // delete above failed silently.
      if (recordStore.getNumRecords() == 0) {
        recordStore.addRecord(record, 0, 18);
      } else {
        recordStore.setRecord(1, record, 0, 18);
      } 
      recordStore.closeRecordStore();
      return;
    } catch (Exception exception) {
      return;
    } 
  }
  
  /**
   * Each row starts with one or two role labels followed by one or more names, so rows run from
   * two to four strings. Labels are read at call time, so the table reflects the language set when
   * it runs.
   */
  public static void buildCredits() {
    // Spanish (language 4) builds some roles from the two-part prefix and word arrays. French and
    // Italian (1 and 3) use the single-word role labels plus the two-word art label. Every other
    // language uses the art director label.
    if (language == 4) {
      // Builds eleven rows, as do the other two branches; the rows in this branch that join two
      // labels leave room for up to two names after them.
      credits = new String[][] {
          { 
              "BLOCK MANIAC", "©Pixelforge 2k4"
          },
          { 
              GameView.getSelectedLabel(versionLabels), "01.04.04"
          },
          
          { 
              GameView.getSelectedLabel(developedByLabels), "Pixelforge"
          },
          { 
              GameView.getSelectedLabel(producerLabels), "Paul Martin"
          },
          { 
              GameView.getSelectedLabel(directorPrefixLabels), GameView.getSelectedLabel(projectSuffixLabels), "Anne Dupont"
          },
          { 
              GameView.getSelectedLabel(directorWords), GameView.getSelectedLabel(artisticWords), "Marc Leroy"
          },
          { 
              GameView.getSelectedLabel(graphicArtistsLabels), "Julien", " Bernard-Moreau", "Luc Garnier"
          },
          { 
              GameView.getSelectedLabel(soundDesignerPrefixLabels), GameView.getSelectedLabel(soundWordLabels), "Hugo Petit"
          },
          { 
              GameView.getSelectedLabel(programmerLabels), "Olivier Roux"
          },
          { 
              GameView.getSelectedLabel(designersPrefixLabels), GameView.getSelectedLabel(gameWordLabels), "Luc Garnier", "Thomas Blanc"
          },
          { 
              GameView.getSelectedLabel(testerLabels), "Sophie Fournier"
          }
      };
    } else if (language == 1 || language == 3) {
      // Uses the same row order as the other branches, and differs only in the art and project
      // roles.
      credits = new String[][] {
          { 
              "BLOCK MANIAC", "©Pixelforge 2k4"
          },
          { 
              GameView.getSelectedLabel(versionLabels), "01.04.04"
          },
          
          { 
              GameView.getSelectedLabel(developedByLabels), "Pixelforge"
          },
          { 
              GameView.getSelectedLabel(producerLabels), "Paul Martin"
          },
          { 
              GameView.getSelectedLabel(projectManagerLabels), "Anne Dupont"
          },
          { 
              GameView.getSelectedLabel(directorWords), GameView.getSelectedLabel(artisticWords), "Marc Leroy"
          },
          { 
              GameView.getSelectedLabel(graphicArtistsLabels), "Julien", " Bernard-Moreau", "Luc Garnier"
          },
          { 
              GameView.getSelectedLabel(soundArtistLabels), "Hugo Petit"
          },
          { 
              GameView.getSelectedLabel(programmerLabels), "Olivier Roux"
          },
          { 
              GameView.getSelectedLabel(gameDesignerLabels), "Luc Garnier", "Thomas Blanc"
          },
          { 
              GameView.getSelectedLabel(testerLabels), "Sophie Fournier"
          }
      };
    } else {
      // Also taken for any language value outside 0 to 4, though getSelectedLabel still receives
      // that value.
      credits = new String[][] {
          { 
              "BLOCK MANIAC", "©Pixelforge 2k4"
          },
          { 
              GameView.getSelectedLabel(versionLabels), "01.04.04"
          },
          
          { 
              GameView.getSelectedLabel(developedByLabels), "Pixelforge"
          },
          { 
              GameView.getSelectedLabel(producerLabels), "Paul Martin"
          },
          { 
              GameView.getSelectedLabel(projectManagerLabels), "Anne Dupont"
          },
          { 
              GameView.getSelectedLabel(artDirectorLabels), "Marc Leroy"
          },
          { 
              GameView.getSelectedLabel(graphicArtistsLabels), "Julien", " Bernard-Moreau", "Luc Garnier"
          },
          { 
              GameView.getSelectedLabel(soundArtistLabels), "Hugo Petit"
          },
          { 
              GameView.getSelectedLabel(programmerLabels), "Olivier Roux"
          },
          { 
              GameView.getSelectedLabel(gameDesignerLabels), "Luc Garnier", "Thomas Blanc"
          },
          { 
              GameView.getSelectedLabel(testerLabels), "Sophie Fournier"
          }
      };
    } 
  }
}
