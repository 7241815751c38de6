/*
 * Runs the menus of a phone game: a splash sequence, a main menu, a settings menu, scrolling pages
 * for instructions and high score, and a level picker. The constructor starts a thread that shows
 * three images two seconds apart and then sets screenState to 1. Every state change goes through
 * onStateChanged, which resets the selection or rebuilds menu rows or wrapped text and then
 * repaints. Soft keys and FIRE go to handleSoftKey, which switches state or hands the display to
 * GameMidlet.game, while arrow keys move the highlight or the text offset. The high score and the
 * highest level are kept in a three-byte record that is read at construction and rewritten by
 * saveScore.
 */
package app.platformer;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

  /**
   * While false, paint draws only the background image, and the next key press just sets this back
   * to true and repaints instead of acting.
   */
  private boolean visible = true;
  private Image img;
  private final String RECORD_NAME = "euromandb";
  /**
   * 0 until the splash ends, then 1 main menu, 2 settings, 3 instructions, 4 high score, 5 level
   * picker; states 1 to 5 pick row screenState - 1 of softKeyLabels.
   */
  private int screenState;
  Thread runner;
  GameMidlet midlet;
  /**
   * Index 0 is sounds, 1 vibration and 2 illumination, in the same order as the first three rows
   * of menuItems[1], which refreshSoundLabels relies on.
   */
  public boolean settings[] = new boolean[3];

  public int highScore = 0;
  public int maxLevel = 0;

  private int currentMenu = 0;
  private final int panelX, panelY, panelWidth, panelHeight;
  private final int contentX, contentY, contentWidth, contentHeight;
  private final int lineHeight; 
  private final int colorBlack, panelColor, maxChars, reserved;
  private final int highlightColor;
  private final Font font;
  private int scrollTop;
  private int selectedIndex;
  private int visibleRows;
  /**
   * Pixel offset of the text page; it stays zero or negative and moves in steps of 10.
   */
  private int textScroll;
  private Vector wrappedLines;

  /**
   * currentMenu picks the row; row 2 is filled only in state 5, and the main menu order matters
   * because handleSoftKey maps indexes 1 to 3 to states 2 to 4.
   */
  private String menuItems[][] = {
    {
      "Start game", "Settings", "Instructions", "Highscore", "Exit"
    },
    {
      "Sounds On", "Vibration On", "Illumination On", "Back"
    },
    {}
  };


  /**
   * Column 0 is the left soft key label and column 1 the right; null means no box is drawn.
   */
  private final String softKeyLabels[][] = {
    {
      null, "Select"
    },
    {
      "Back", "Select"
    },
    {
      null, "Back"
    },
    {
      null, "Back"
    },
    {
      "Back", "Select"
    }
  };

  public GameCanvas(GameMidlet midlet) {
    this.midlet = midlet;
    panelX = 2 * 15;
    panelY = 40;

    // On a 176x208 screen this gives a panel of 116x78, content of 112x75 and visibleRows of 75 /
    // 15 = 5.
    panelWidth = getWidth() - 60;
    panelHeight = getHeight() - 120 - 10; 
    contentX = panelX + 2; 
    contentY = panelY + 2; 
    contentWidth = panelWidth - 4; 
    contentHeight = panelHeight - 3; 

    lineHeight = 15;
    colorBlack = 0x000000;
    panelColor = 0xfffce9;
    maxChars = 128;
    reserved = 0; 

    highlightColor = 0xbbbbbb;
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    scrollTop = 0;
    selectedIndex = 0;
    visibleRows = contentHeight / lineHeight;
    textScroll = 0;
    wrappedLines = null;

    // All three options start on; the menu labels are rebuilt from these flags.
    settings[2] = settings[1] = settings[0] = true;
    try {
      // If loading fails, img stays null and paint skips the white fill and the image.
      img = Image.createImage("/img/jamba.png");
    } catch (Exception e) {
    }
    loadRecord();

    // Started last, once every field is set, because run calls onStateChanged.
    runner = new Thread(this);
    runner.start();
  }

  /**
   * Characters gather in nextWord until a separator, which stays on the word. The word joins
   * currentLine if the width still fits contentWidth; otherwise currentLine is emitted and the
   * word starts a new line. A word wider than the panel is never split and is trimmed by the clip
   * in paint.
   */
  private void wrapText(String text) {
    String currentLine = "";
    String nextWord = "";
    wrappedLines = null;
    wrappedLines = new Vector();

    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);

      // A newline ends the line; if the pending word no longer fits, line and word are emitted as
      // two lines, so "Keys:" with no separator is emitted whole.
      if (ch == '\n') { 
        if (font.stringWidth(currentLine + nextWord) > contentWidth) {
          wrappedLines.addElement(currentLine);
          wrappedLines.addElement(nextWord);
        } else {
          wrappedLines.addElement(currentLine + nextWord);
        }
        currentLine = "";
        nextWord = "";
      } else if (ch == ' ' || ch == ',' || ch == ';' || ch == '!' || ch == '?' || ch == '/') { 
        nextWord += ch;
        if (font.stringWidth(currentLine + nextWord) <= contentWidth) {
          currentLine += nextWord;
        } else {
          wrappedLines.addElement(currentLine);
          currentLine = nextWord;
        }
        nextWord = "";
      } else {
        nextWord += ch;
      } 
    } 
    // Text after the last newline is flushed the same way, so empty text yields one empty line.
    if (font.stringWidth(currentLine + nextWord) <= contentWidth) {
      wrappedLines.addElement(currentLine + nextWord);
    } else { 
      wrappedLines.addElement(currentLine);
      wrappedLines.addElement(nextWord);
    }
  } 

  // Record layout: high score as two bytes (high, low), then the level byte.
  public void loadRecord() {
    // Any failure, such as a record shorter than three bytes, is swallowed and stops loading.
    try {
      RecordStore recordStore = RecordStore.openRecordStore(RECORD_NAME, true);
      RecordEnumeration recEnum;
      if (recordStore.getNumRecords() > 0) {
        recEnum = recordStore.enumerateRecords(null, null, false);
        byte record[] = recEnum.nextRecord();
        // Two unsigned bytes in big-endian order, so 0x01, 0x2C give 256 + 44 = 300.
        highScore = (record[0] & 0xFF) * 256 + (record[1] & 0xFF);
        maxLevel = record[2];
        recEnum = null;
      }
      recordStore.closeRecordStore();
      recordStore = null;
    } catch (Exception e) {
    }
  }

  public void saveScore(int score, int level) {
    // Each value is raised on its own, so reaching a new level with a low score keeps the old high
    // score.
    if (score > highScore || level > maxLevel) {

      if (score > highScore) {
        highScore = score;
      }
      if (level > maxLevel) {
        maxLevel = level;
      }
      RecordStore recordStore = null;
      try {
        recordStore = RecordStore.openRecordStore(RECORD_NAME, true);
        // A score of 300 is stored as 1 and 44; only scores below 65536 and levels that fit one
        // byte read back unchanged.
        byte record[] = {(byte) (highScore / 256), (byte) (highScore % 256), (byte) maxLevel};
        // The record that loadRecord reads is overwritten in place, so the store keeps one record
        // and a failed write leaves the old one. A failure is ignored.
        if (recordStore.getNumRecords() > 0) {
          recordStore.setRecord(recordStore.enumerateRecords(null, null, false).nextRecordId(), record, 0, 3);
        } else {
          recordStore.addRecord(record, 0, 3);
        }
      } catch (Exception e) {
      } finally {
        try {
          // If opening failed, recordStore is null and the resulting exception is caught here.
          recordStore.closeRecordStore();
          recordStore = null;
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Returns to the main menu with the selection reset and makes this canvas current.
   */
  public void showMenu() {
    visible = true;
    screenState = 1;
    onStateChanged();
    GameMidlet.display.setCurrent(this);
  }

  public void paint(Graphics g) {
    if (img != null) {
      g.setColor(0x00FFFFFF);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.drawImage(img, (getWidth() - img.getWidth()) / 2, (getHeight() - img.getHeight()) / 2, 0);
    }

    // The panel and the soft key labels are drawn only after the splash and while visible is set.
    if (screenState != 0 && visible) {
      g.setColor(panelColor);
      g.fillRect(panelX, panelY, panelWidth, panelHeight);

      g.setColor(colorBlack);
      g.drawRect(panelX, panelY, panelWidth, panelHeight);
      g.setFont(font);
      if (screenState == 1 || screenState == 2 || screenState == 5) {
        // Draws rows scrollTop to scrollTop + visibleRows - 1 and skips indexes past the end of a
        // short menu.
        for (int item = scrollTop; item < scrollTop + visibleRows; item++) {

          if (menuItems[currentMenu].length > item) {
            if (selectedIndex == item) {
              g.setColor(highlightColor);
              g.fillRect(contentX, contentY + lineHeight * (item - scrollTop), contentWidth, lineHeight);
              g.setColor(colorBlack);
            } else {
              g.setColor(colorBlack);
            }

            // The text is centred vertically in the 15-pixel row.
            g.drawString(menuItems[currentMenu][item], contentX + 1, contentY + lineHeight * (item - scrollTop) + ( (lineHeight - font.getHeight()) / 2), Graphics.LEFT | Graphics.TOP);

          }
        } 
      } else if (screenState == 3 || screenState == 4) {
        g.setClip(contentX, contentY, contentWidth, contentHeight);
        g.setColor(colorBlack);

        if (wrappedLines != null) {
          for (int item = 0; item < wrappedLines.size(); item++) {
            // Lines are font height + 2 apart, shifted by textScroll; lines wholly above the panel
            // are skipped and the loop stops at the first line that starts below it.
            if (textScroll + (item + 1) * (font.getHeight() + 2) >= 0) {

              if (textScroll + item * (font.getHeight() + 2) >= contentHeight) {
                break;
              }

              g.drawString( (String) wrappedLines.elementAt(item), contentX + 1, contentY + textScroll + item * (font.getHeight() + 2), Graphics.LEFT | Graphics.TOP);

            }
          }
        }
      }

      // The clip is reset so the labels in the bottom corners can be drawn outside the panel.
      g.setClip(0, 0, this.getWidth(), this.getHeight());

      if (softKeyLabels[screenState - 1][0] != null) {
        g.setColor(0xcccccc);
        g.fillRect(0, this.getHeight() - font.getHeight() - 2, 1 + font.stringWidth(softKeyLabels[screenState - 1][0]) + 3, font.getHeight() + 2);
        g.setColor(colorBlack);
        g.drawRect(0 - 1, this.getHeight() - font.getHeight() - 2, 1 + font.stringWidth(softKeyLabels[screenState - 1][0]) + 4, font.getHeight() + 3);
        g.drawString(softKeyLabels[screenState - 1][0], 1, this.getHeight() - font.getHeight(), Graphics.LEFT | Graphics.TOP);
      }
      if (softKeyLabels[screenState - 1][1] != null) {
        g.setColor(0xcccccc);
        g.fillRect(this.getWidth() - font.stringWidth(softKeyLabels[screenState - 1][1]) - 4, this.getHeight() - font.getHeight() - 2, 1 + font.stringWidth(softKeyLabels[screenState - 1][1]) + 3, font.getHeight() + 2);
        g.setColor(colorBlack);
        g.drawRect(this.getWidth() - font.stringWidth(softKeyLabels[screenState - 1][1]) - 4, this.getHeight() - font.getHeight() - 2, 1 + font.stringWidth(softKeyLabels[screenState - 1][1]) + 4, font.getHeight() + 3);
        g.drawString(softKeyLabels[screenState - 1][1], this.getWidth() - font.stringWidth(softKeyLabels[screenState - 1][1]) - 1, this.getHeight() - font.getHeight(), Graphics.LEFT | Graphics.TOP);
      }
    }
  }

  public void refreshSoundLabels() {
    for (int i = 0; i < settings.length; i++) {
      // Keeps the text before the first space and appends On or Off; the loop covers only the
      // three flags, so "Back" is left as it is.
      menuItems[1][i] = menuItems[1][i].substring(0, menuItems[1][i].indexOf(" ")) + " " + (settings[i] ? "On" : "Off");
    }
  }

  public void onStateChanged() {
    switch (screenState) {
    case 1:
      selectedIndex = scrollTop = 0;
      currentMenu = 0;
      break;
    case 2:
      selectedIndex = scrollTop = 0;
      currentMenu = 1;
      refreshSoundLabels();
      break;
    case 3:
      wrapText("Instructions" + '\n' +
               "This is a full version of the EuroMan Easter game." + '\n' + '\n' +
               "EuroMan is now preparing for Easter. You should collect enough Easter eggs, chicks and baskets." + '\n' +
               "Keys:" + '\n' +
               "LEFT/RIGHT(4/6) - move left/right" + '\n' +
               "UP(2) - jump" + '\n' +
               "(1/3) - jump to the left/right" + '\n' +
               "5 - fire." + '\n' + '\n' +
               "Enjoy EuroMan Easter on your cellular phone!" + '\n' +
               "If you have any comments regarding our games, write us : " + "feedback" + '\n' + (char) 64 + "studio.example" + '\n' +
               "(C) STUDIO 2004." + '\n' +
               "www.studio.example");
      textScroll = 0;
      break;
    case 4:
      wrapText("Highscore: " + Integer.toString(highScore));
      textScroll = 0;
      break;
    case 5:
      // With maxLevel 2 this gives Level 1, Level 2, Level 3 and Back, so Back sits at maxLevel +
      // 1, the index that handleSoftKey checks.
      menuItems[2] = new String[maxLevel + 2];
      for (int i = 0; i <= maxLevel; i++) {
        menuItems[2][i] = "Level " + Integer.toString(i + 1);
      }
      menuItems[2][maxLevel + 1] = "Back";
      selectedIndex = scrollTop = 0;
      currentMenu = 2;
      break;
    }
    repaint();
  }

  public void run() {
    // Runs before the splash; if an image fails to load, the exception skips the remaining waits
    // but the menu is still shown.
    GameMidlet.game.saveStairHeight();
    try {
      Thread.sleep(2000);
      img = Image.createImage("/img/logo.png");
      repaint();
      Thread.sleep(2000);
      img = Image.createImage("/img/applogo.png");
      repaint();
      Thread.sleep(2000);
    } catch (Exception e) {
    }
    screenState = 1;
    onStateChanged();
  }

  /**
   * key is 0 for the left soft key and 1 for the right.
   */
  public void handleSoftKey(int key) {
    switch (screenState) {
    case 1:
      if (key == 1) {
        if (selectedIndex == 4) {
          midlet.quit();
        }
        if (selectedIndex == 0) {
          // With no level reached beyond the first, the game starts at level 0 without showing the
          // picker.
          if (maxLevel == 0) {
            GameMidlet.game.startLevel(0);
            GameMidlet.display.setCurrent(GameMidlet.game);
          } else {
            screenState = 5;
            onStateChanged();
          }
          break;
        }
        // Settings, Instructions and Highscore at indexes 1 to 3 become states 2 to 4.
        screenState = selectedIndex + 1;
        onStateChanged();
      }
      break;
    case 2:
      // && binds tighter than ||, so this is the left key, or the right key on Back.
      if (key == 0 || key == 1 && selectedIndex == menuItems[1].length - 1) {
        screenState = 1;
        onStateChanged();
      } else {
        settings[selectedIndex] = !settings[selectedIndex];
        refreshSoundLabels();
        repaint();
        // Illumination takes effect at once through setLights with 100 or 0; the sound and
        // vibration toggles change only the flag.
        if (selectedIndex == 2) {
          if (settings[selectedIndex]) {
            DeviceControl.setLights(0, 100);
          } else {
            DeviceControl.setLights(0, 0);
          }
        }
      }
      break;
    case 3:
    case 4:
      screenState = 1;
      onStateChanged();
      break;
    case 5:
      if (key == 0 || key == 1 && selectedIndex == maxLevel + 1) {
        screenState = 1;
        onStateChanged();
      } else {
        // The zero-based menu index is passed to startLevel as the level.
        GameMidlet.game.startLevel(selectedIndex);
        GameMidlet.display.setCurrent(GameMidlet.game);
      }
      break;
    }
  }

  public void keyPressed(int keyCode) {
    if (!visible) {
      visible = true;
      repaint();
      return;
    }
    // -6 and -7 are the left and right soft keys
    if (keyCode == -6) {
      handleSoftKey(0);
      return;
    } else if (keyCode == -7) {
      handleSoftKey(1);
      return;
    }
    int keyAction = -1;
    try {
      // If getGameAction throws, keyAction stays -1 unless a number key below sets it.
      keyAction = getGameAction(keyCode);
    } catch (Exception e) {
    }
    // Number keys 2, 4, 6, 8 and 5 act as arrows and fire whatever the device's own mapping is.
    if (keyCode == KEY_NUM2) {
      keyAction = UP;
    }
    if (keyCode == KEY_NUM4) {
      keyAction = LEFT;
    }
    if (keyCode == KEY_NUM6) {
      keyAction = RIGHT;
    }
    if (keyCode == KEY_NUM8) {
      keyAction = DOWN;
    }
    if (keyCode == KEY_NUM5) {
      keyAction = FIRE;
    }

    switch (keyAction) {
    case UP:
      if (screenState == 1 || screenState == 2 || screenState == 5) {
        if (selectedIndex > 0) {
          // The view scrolls up only when the selection is already on the top visible row.
          if (scrollTop == selectedIndex) {
            scrollTop--;
          }
          selectedIndex--;
          repaint();
        }
      } else if (screenState == 3 || screenState == 4) {
        if (textScroll < 0) {
          textScroll += 10;
          repaint();
        }
      }
      break;
    case DOWN:
      if (screenState == 1 || screenState == 2 || screenState == 5) {
        if (selectedIndex + 1 < menuItems[currentMenu].length) {
          // With visibleRows 5 and scrollTop 0, moving from index 4 to 5 sets scrollTop to 1.
          if (scrollTop + visibleRows <= selectedIndex + 1) {
            scrollTop++;
          }
          selectedIndex++;
          repaint();
        }
      } else if (screenState == 3 || screenState == 4) {
        // Scrolling continues while the bottom of the text lies below the panel, so the last
        // 10-pixel step can go past it by up to 9 pixels.
        if (textScroll + wrappedLines.size() * (font.getHeight() + 2) > contentHeight) {
          textScroll -= 10;
        }
        repaint();
      }
      break;
    case FIRE:
      // FIRE acts as the right soft key.
      handleSoftKey(1);
      break;
    }
  }

}
