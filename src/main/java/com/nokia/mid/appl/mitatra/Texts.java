/*
 * Static holder for the interface strings, which stay null until init() looks each one up from
 * Localization by numeric index. A few are built from arguments: help page 1 takes four strings,
 * help page 3 takes two numbers, the start prompt takes one string and the four player labels take
 * "1" to "4". init() keeps its eight arguments in the private last* fields so that reinit() can
 * rebuild every string with the same inputs.
 */
package com.nokia.mid.appl.mitatra;

import mitatra.core.Lang;

class Texts {
  static String select;

  static String newGame;
  static String newGameTitle;
  static String settings;
  static String settingsTitle;
  static String instructions;
  static String instructionsTitle;
  static String exit;

  static String timeTrial;
  static String championship;
  static String championshipTitle;
  static String multiplayer;
  static String multiplayerTitle;

  static String back;

  static String soundOff;
  static String soundLow;
  static String soundNormal;
  static String soundLoud;
  static String vibrationOffText;
  static String vibrationOnText;
  static String autoAccelOffText;
  static String autoAccelOnText;
  static String speedKmhText;
  static String speedMphText;
  static String playerNameMenu;
  static String pcSettings;
  static String playerNameLabel;
  static String[] helpPages;

  static String nextRace;
  static String highScores;
  static String highScoresTitle;

  static String ok;
  static String cancel;
  static String resetAll;
  static String resetAllTitle;

  static String startGame;
  static String joinGame;

  static String selectTrack;
  static String[] trackNames;

  static String selectCar;
  static String[] carNames;

  static String speedLabel;
  static String accelLabel;
  static String gripLabel;
  static String carLocked;

  static String yes;
  static String no;

  static String clear;
  static String clearTitle;
  static String opponents;
  static String playersLabel;
  static String pressToStart;

  static String[] playerNames;
  static String[] countdown;
  static String wrongWay;
  static String timeIsUp;
  static String[] placeMessages;
  static String[] medalMessages;
  static String trackUnlocked;
  static String carUnlocked;
  static String goodJob;
  static String youAreChampion;

  static String defaultPlayerName;

  /**
   * Before any init() call this passes zeros and nulls, because the last* fields still hold their
   * defaults.
   */
  static void reinit() {
    init(lastN, lastS, lastS2, lastS3, lastS4, lastS5, lastN2, lastN3);
  }

  /**
   * s feeds the start prompt, s2 to s5 feed help page 1, and pn2 and pn3 feed help page 3.
   */
  static void init(int pn, String s, String s2, String s3, String s4,
      String s5, int pn2, int pn3) {
    lastN = pn;
    lastS = s;
    lastS2 = s2;
    lastS3 = s3;
    lastS4 = s4;
    lastS5 = s5;
    lastN2 = pn2;
    lastN3 = pn3;

    // The arrays are replaced on every call, so a caller still holding an old array keeps the old
    // strings.
    trackNames = new String[12];
    carNames = new String[4];
    playerNames = new String[4];
    placeMessages = new String[6];
    medalMessages = new String[4];
    countdown = new String[3];
    helpPages = new String[8];
    // These are scratch argument arrays reused across calls. For help page 3 only a4[0] and a4[1]
    // are overwritten, so a4[2] and a4[3] still hold lastS4 and lastS5.
    String[] a4 = new String[4];
    String[] a1 = new String[1];

    // rightToLeft is true only when text 104 is exactly "1".
    rightToLeft = text(104).equals("1");
    select = text(105);

    newGame = text(100);
    newGameTitle = text(101);
    settings = text(106);
    settingsTitle = text(107);
    instructions = text(98);
    instructionsTitle = text(99);
    exit = text(95);

    timeTrial = text(71);
    championship = text(17);
    championshipTitle = text(18);
    multiplayer = text(39);
    multiplayerTitle = text(40);

    back = text(92);

    soundOff = text(64);
    soundLow = text(62);
    soundNormal = text(63);
    soundLoud = text(61);
    vibrationOffText = text(89);
    vibrationOnText = text(90);
    speedKmhText = text(66);
    speedMphText = text(67);
    autoAccelOffText = text(5);
    autoAccelOnText = text(6);
    playerNameMenu = text(45);
    // This string is looked up through Lang by key instead of by Localization index.
    pcSettings = Lang.t("Display / FPS");
    playerNameLabel = text(46);

    helpPages[0] = text(22);
    a4[0] = lastS2;
    a4[1] = lastS3;
    a4[2] = lastS4;
    a4[3] = lastS5;
    helpPages[1] = Localization.getFormatted(1, a4);
    helpPages[2] = text(15);
    // Concatenating with "" turns the numbers into strings for the argument array.
    a4[0] = "" + lastN2;
    a4[1] = "" + lastN3;
    helpPages[3] = Localization.getFormatted(0, a4);
    helpPages[4] = text(70);
    helpPages[5] = text(3);
    helpPages[6] = text(38);
    helpPages[7] = text(2);

    nextRace = text(41);
    highScores = text(96);
    highScoresTitle = text(97);

    ok = text(103);
    cancel = text(93);
    resetAll = text(51);
    resetAllTitle = text(52);

    startGame = text(23);
    joinGame = text(33);

    selectTrack = text(58);
    // The indices are not in slot order: slot 0 and slots 9 to 11 use 73 to 76, while slots 1 to 8
    // use 77 to 84.
    trackNames[0] = text(73);
    trackNames[1] = text(77);
    trackNames[2] = text(78);
    trackNames[3] = text(79);
    trackNames[4] = text(80);
    trackNames[5] = text(81);
    trackNames[6] = text(82);
    trackNames[7] = text(83);
    trackNames[8] = text(84);
    trackNames[9] = text(74);
    trackNames[10] = text(75);
    trackNames[11] = text(76);

    selectCar = text(57);
    carNames[0] = text(10);
    carNames[1] = text(11);
    carNames[2] = text(12);
    carNames[3] = text(13);
    speedLabel = text(65);
    accelLabel = text(4);
    gripLabel = text(30);
    carLocked = text(9);

    yes = text(108);
    no = text(102);

    clear = text(19);
    clearTitle = text(20);
    opponents = text(43);
    playersLabel = text(47);

    a1[0] = lastS;
    pressToStart = Localization.getFormatted(48, a1);

    a1[0] = "1";
    playerNames[0] = Localization.getFormatted(44, a1);
    a1[0] = "2";
    playerNames[1] = Localization.getFormatted(44, a1);
    a1[0] = "3";
    playerNames[2] = Localization.getFormatted(44, a1);
    a1[0] = "4";
    playerNames[3] = Localization.getFormatted(44, a1);

    countdown[0] = text(49);
    countdown[1] = text(59);
    countdown[2] = text(27);
    wrongWay = text(91);
    timeIsUp = text(72);

    placeMessages[0] = text(25);
    placeMessages[1] = text(55);
    placeMessages[2] = text(69);
    placeMessages[3] = text(26);
    placeMessages[4] = text(24);
    placeMessages[5] = text(35);

    medalMessages[0] = text(28);
    medalMessages[1] = text(60);
    medalMessages[2] = text(8);
    medalMessages[3] = text(42);

    trackUnlocked = text(85);
    carUnlocked = text(14);
    goodJob = text(29);
    youAreChampion = text(16);
    // SaveData uses this value for its playerName initializer and as the sanitize() fallback, so
    // it is null if SaveData is built before init().
    defaultPlayerName = text(68);

    continueText = text(94);
    continueQuestion = text(53);
    resetConfirmed = text(50);
    highScoreCleared = text(54);
    connectionLost = text(21);
    loading = text(36);
    searchingDevices = text(87);
    selectDevice = text(56);
    waitingForConnection = text(86);
    waitingForTrackChoice = text(88);
    kmhLabel = text(34);
    mphLabel = text(37);
    bluetoothOff = text(7);
  }

  /**
   * Same as a formatted lookup with no arguments.
   */
  static String text(int index) {
    return Localization.getFormatted(index, null);
  }

  /**
   * init() never assigns this, so it keeps "???".
   */
  static String unknownText = "???";
  static String continueText;
  static String continueQuestion;
  static String resetConfirmed;
  static String highScoreCleared;
  static String connectionLost;
  static String loading;
  static String searchingDevices;
  static String selectDevice;
  static String waitingForConnection;
  static String waitingForTrackChoice;
  static String kmhLabel;
  static String mphLabel;
  static String bluetoothOff;
  static boolean rightToLeft;
  private static int lastN;
  private static int lastN2;
  private static int lastN3;
  private static String lastS;
  private static String lastS2;
  private static String lastS3;
  private static String lastS4;
  private static String lastS5;
}
