/*
 * Shows a vertical list of MenuItem objects below an optional title icon and title text, with soft
 * key labels and scroll arrows at the bottom of the screen. The constructor subtracts the title
 * heights from the screen height into avail. computeVisibleCount uses avail to decide how many
 * items fit from topIndex, and moveFocus keeps focusIndex inside that window. handleKey turns key
 * codes into focus moves, option cycling or commands, and activate passes commands to the listener
 * or opens a submenu. In slideMode, paint shows only the focused item inside a frame that opens
 * and closes, and paintSlide reads focusedItem, so an item must be focused first, for example by
 * focusFirst. The canvas, background, overlay and animation thread are static, so all menus share
 * them.
 */
package game2;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuView implements Runnable {


  /**
   * Vertical gap in pixels around the title block. The constructor subtracts it from avail, and
   * paint uses it as the title's top offset and as the gap below the title.
   */
  public static int margin = 5;


  /**
   * Shared by every menu. paint starts it for an animated menu and sets it to null for any other,
   * which ends the loop in run.
   */
  public static Thread animThread;


  /**
   * Repainted after key handling and by the animation thread, and asked by activate to switch to a
   * submenu.
   */
  public static GameCanvas canvas;


  public static Sprite background;


  public static Sprite overlay;


  /**
   * Receives handleButtonAction for every command that activate runs.
   */
  public GameCanvas listener;
  /**
   * Blocks focus moves, the right soft key and KEY_NUM5 as a left command key. The -5, -6 and 0
   * codes still reach the left command, and option cycling still works.
   */
  public boolean inputLocked = false;


  /**
   * Icon frames drawn instead of the soft key labels, -1 for none.
   */
  public int leftIcon = -1, rightIcon = -1;


  /**
   * Filled by updateSoftKeys and drawn by paint.
   */
  private String leftLabel, rightLabel;


  /**
   * Image taken from a type 4 leftCommand and drawn in place of the left label.
   */
  private Image leftImage;


  public MenuItem leftCommand, rightCommand;


  /**
   * textX and top offset the list from the left edge and from below the title. itemAnchor is
   * passed to each item's paint.
   */
  public int textX = 0, top = 2, itemAnchor = Graphics.TOP | Graphics.LEFT;
  /**
   * Height left for the list: the screen height minus the title icon, the title line and margin.
   */
  public int avail;


  /**
   * Number of items that fit from topIndex. It stays -1 until computeVisibleCount first runs, and
   * while it is -1 canScrollDown is false.
   */
  public int visibleCount = -1;


  public int heightLimit = -1;


  public boolean animated;


  /**
   * Bit 0x100 of flags stops focus wrapping at the ends. Bit 0x200 switches to plain cyclic
   * stepping. A flags value of exactly 7 raises the scroll arrows by one more pixel.
   */
  public int titleIconIndex = -1, titleIndex = -1, flags;


  public boolean hasLeftArrow, hasRightArrow;


  /**
   * focusIndex indexes items and is -1 while nothing is focused. topIndex is the first item drawn
   * in list mode.
   */
  public int focusIndex = -1, topIndex;


  public MenuItem focusedItem;


  public final Vector items = new Vector();
  public final int contentWidth;


  /**
   * While set, moveFocus does nothing.
   */
  public boolean modal;


  public int textWidth;


  /**
   * Emphasized item held back in slide mode until the frame has closed, then passed to activate by
   * paintSlide.
   */
  private MenuItem pendingItem;


  /**
   * Horizontal text positions relative to the frame centre, used while one item slides out and the
   * next slides in.
   */
  public int outgoingX, incomingX;
  public boolean animating, retracting, slideForward;
  /**
   * slideAmount is half the open frame width, from 0 to 75. pauseFrames counts the paints to wait
   * after the frame has closed.
   */
  public int slideAmount, pauseFrames;


  public boolean slideMode;
  public MenuItem slidingOutItem;


  /**
   * With hasIcon, image 0 becomes the title icon. Example: screen height 320, image 0 height 40,
   * font height 16 and margin 5 give avail 320 - 40 - 16 - 5 = 259. reset(true) makes the frame
   * start fully open.
   */
  public MenuView(boolean hasIcon, int titleIndex) {
    
    contentWidth = GameCanvas.screenWidth - 10;
    avail = GameCanvas.screenHeight;
    int iconId;
    if (hasIcon) {
      iconId = 0;
    } else {
      iconId = -1;
    }
    if (iconId >= 0) {
      this.titleIconIndex = iconId;
      avail -= GMIDlet.getImageHeight(iconId);
    }
    if (titleIndex >= 0) {
      this.titleIndex = titleIndex;
      avail -= TextRenderer.fontHeight(0);
    }

    if (titleIndex >= 0 || iconId >= 0) {
      avail -= MenuView.margin;
    }
    
    textX = 40;
    
    reset(true);
  }

  public final void addItem(final MenuItem item, final int command) {
    item.command = command;
    addItem(item);
  }

  /**
   * Setting container links the item back to this menu.
   */
  public final void addItem(final MenuItem item) {
    items.addElement(item);
    item.container = this;
  }


  /**
   * Type 2 adds the given text (or array of texts) as wrapped lines and
   * returns null; any other type adds a single item and returns it.
   */
  public final MenuItem addText(final int type, final Object content) {
    if (type == 2 && content != null) {
      String text;
      if (content instanceof String) {
        text = (String)content;
        int start = 0, end;
        // end is the first newline or, if there is none, the text length.
        if ((end = text.indexOf("\n")) < 0) {
          end = text.length();
        }
        // When the text starts with a newline, the whole text, newlines included, becomes one
        // unwrapped type 1 item.
        if (end == 0) {
          items.addElement(new MenuItem(1, null,
                                        text));
        }
        else {
          // Each newline-separated part is wrapped on its own, 10 px narrower than the content
          // width. An empty part between two newlines gives an empty line.
          while (start < text.length()) {
            String[] lines =
                wrapText(text.substring(start, end),
                         contentWidth - 10,
                         0);
            for (int i = 0; i < lines.length; i++) {
              MenuItem item;
              item = new MenuItem(1,
                                  null,
                                  lines[i]);
              // Wrapped lines get margin 0, so their rows stack with no extra gap.
              item.margin = 0;
              items.addElement(item);
            }
            // Example "ab\ncd": the first part is "ab", start becomes 3, end becomes 5, and the
            // second part is "cd". A trailing newline adds no empty line, because start then
            // equals the length.
            start = end + 1;
            if ((end = text.indexOf("\n", start)) < 0) {
              end = text.length();
            }
          }
        }

      }

      else {
        // Each array element goes through the type 2 string path.
        for (int i = 0, max = ((String[])content).length; i < max; i++) {
          addText(2, ((String[])content)[i]);
        }
      }
      return null;
    }

    else {
      final MenuItem item =
          new MenuItem(type, null, content);
      items.addElement(item);
      item.container = this;
      return item;
    }
  }


  /**
   * Looks for the first selectable item among those visible from the top. If none is selectable,
   * the last visible one gets the focus. With no items, focusIndex ends at -1 and focusedItem
   * keeps its old value.
   */
  public final void focusFirst() {
    topIndex = 0;
    focusIndex = -1;
    computeVisibleCount();
    int max = Math.min(visibleCount, items.size());
    while (++focusIndex < max &&
           !((MenuItem)items.elementAt(focusIndex))
           .isSelectable()) {}
    if (focusIndex == max) {
      focusIndex = max - 1;
    }
    if (focusIndex >= 0) {
      focusedItem = (MenuItem)items.elementAt(focusIndex);
    }
    updateSoftKeys();
    layoutItem(focusedItem, 150);
  }


  /**
   * Counts how many items from topIndex fit. An item that would overflow is left out. Example:
   * avail 259, top 2, font 16 gives 259 - 2 - 10 - 18 = 229. Items 20 high fit 11 times (220),
   * and the 12th would make 240.
   */
  private void computeVisibleCount() {
    int h = 0, availH = avail - top, i, max = items.size();
    availH -= 10;
    // A positive heightLimit replaces the whole computed height, including the top deduction.
    if (heightLimit > 0) {
      availH = heightLimit;
    }
    // Keeps back one font 0 line plus 2 px, the row the soft key labels use at the bottom.
    availH -= (TextRenderer.fontHeight(0) + 2);
    for (i = topIndex; i < max; i++) {
      final MenuItem item = (MenuItem)items.elementAt(i);
      h += item.getHeight() + item.margin;
      if (h > availH) {
        break;
      }
    }
    visibleCount = i - topIndex;
  }


  private void moveFocus(boolean backward) {
    if (items.isEmpty() || modal) {
      return;
    }
    // flag 0x200: step cyclically through all items without scrolling
    if ((flags & 0x200) != 0) {
      // saved stops the loop after one full cycle when no item is selectable. This path leaves
      // topIndex alone and does not update the soft keys.
      final int saved = focusIndex;
      do {
        int max = items.size();
        // Adding max - 1 before the modulo steps back without going negative. Example: focus 0 of
        // 5 items becomes 4.
        focusIndex = backward ? focusIndex + max - 1 : focusIndex + 1;
        focusIndex %= max;
        focusedItem = (MenuItem)items.elementAt(focusIndex);
        layoutItem(focusedItem, 150);
      } while (!focusedItem.isSelectable() && focusIndex != saved);
      return;
    }

    MenuItem item;
    item = null;
    if (backward) {
      // The search may go one item above the current window.
      final int min = Math.max(0, topIndex - 1);
      // without flag 0x100 the focus wraps around at the ends
      if (focusIndex == min && (flags & 0x100) == 0) {
        focusIndex = items.size() - 1;
        focusedItem = (MenuItem)items.elementAt(focusIndex);
        layoutItem(focusedItem, 150);
        // Jumps to the last page. Example: 20 items with 8 visible give topIndex 12. visibleCount
        // is then recomputed for the new top.
        topIndex = items.size() - visibleCount;
        computeVisibleCount();
        return;
      }
      // Stops at the nearest selectable item, or at min if none is selectable, in which case an
      // unselectable item keeps the focus.
      while (focusIndex > min) {
        item = (MenuItem)items.elementAt(--focusIndex);
        if (item.isSelectable()) {
          break;
        }
      }
      // Scrolls up one item at a time until the focus is visible again.
      while (focusIndex < topIndex) {
        --topIndex;
        computeVisibleCount();
      }
    }
    else {
      // Limit is one item past the visible window, capped at the last item.
      final int max = Math.min(items.size() - 1, topIndex + visibleCount);
      if (focusIndex == max && (flags & 0x100) == 0) {
        focusIndex = 0;
        focusedItem = (MenuItem)items.elementAt(focusIndex);
        layoutItem(focusedItem, 150);
        topIndex = 0;
        computeVisibleCount();
        return;
      }
      while (focusIndex < max) {
        item = (MenuItem)items.elementAt(++focusIndex);
        if (item.isSelectable()) {
          break;
        }
      }
      // Recomputes visibleCount after each step, because item heights differ.
      while (focusIndex >= topIndex + visibleCount) {
        ++topIndex;
        computeVisibleCount();
      }
    }
    focusedItem = (MenuItem)items.elementAt(focusIndex);
    layoutItem(focusedItem, 150);
    updateSoftKeys();
  }


  /**
   * The left label comes from a type 4 leftCommand (texts[0] plus its image) or from the focused
   * item's type. Otherwise it falls back to the left command's own label. The right label is
   * hidden while the focused item is hidden.
   */
  public final void updateSoftKeys() {
    leftLabel = rightLabel = null;
    leftImage = null;
    if (leftIcon == -1) {
      if (focusedItem != null) {
        if (leftCommand != null &&
            leftCommand.type == 4) {
          leftLabel = GameCanvas.texts[0];
          leftImage = (Image)leftCommand.content;
        }
        else {
          if (focusedItem.type == 0) {
            // texts[15] is chosen for a type 0 item that has plain text, a nested item or text ids
            // and no label of its own. texts[16] is chosen otherwise.
            if (((focusedItem.content instanceof String ||
                  focusedItem.content instanceof MenuItem) ||
                 focusedItem.textIds != null) &&
                focusedItem.labelId == -1 && focusedItem.label == null) {
              leftLabel = GameCanvas.texts[15];
            }
            else {
              leftLabel = GameCanvas.texts[16];
            }
          }
          else if (focusedItem.type == 8) {
            leftLabel = GameCanvas.texts[15];
          }
        }
      }
      if (leftLabel == null) {
        leftLabel = MenuView.labelFor(leftCommand);
      }
    }

    if (rightIcon == -1 && rightLabel == null) {
      if (focusedItem == null || !focusedItem.hidden) {
        rightLabel = MenuView.labelFor(rightCommand);
      }
    }
  }

  /**
   * A type 0 command uses its String content or the text at textIds[0]. A type 3 command uses
   * textIds[0]. Any other command, or null, gives no label.
   */
  private static String labelFor(final MenuItem cmd) {
    if (cmd != null) {
      if (cmd.type == 0) {
        if (cmd.content instanceof String) {
          return (String)cmd.content;
        }
        else {
          return GameCanvas.texts[cmd.textIds[0]];
        }
      }
      else if (cmd.type == 3) {
        return GameCanvas.texts[cmd.textIds[0]];
      }
    }
    return null;
  }


  public final void handleKey(int keyCode) {
    MenuItem next;
    next = null;
    // In slide mode, keys are ignored while an item is sliding or the frame is moving.
    if (slideMode && (slidingOutItem != null || animating)) {
      return;
    }
    // arrow keys or the digit keys 2/8 (4/6 while sliding) move the focus
    boolean up, down;
    if (slideMode) {
      up = keyCode == -3 || keyCode == Canvas.KEY_NUM4;
      down = keyCode == -4 || keyCode == Canvas.KEY_NUM6;
    }
    else {
      up = keyCode == -1 || keyCode == Canvas.KEY_NUM2;
      down = keyCode == -2 || keyCode == Canvas.KEY_NUM8;
    }
    if (down && !inputLocked) {
      // The item that had the focus becomes the one that slides out.
      slidingOutItem = focusedItem;
      moveFocus(false);
      if (slideMode) {
        outgoingX = 0;
        // Moving down brings the new item in from the right. Since slideForward is false, both x
        // values then drop by 10 per frame.
        incomingX = 150;
        slideForward = false;
      }
      canvas.repaint();
    }
    else if (up && !inputLocked) {
      slidingOutItem = focusedItem;
      moveFocus(true);
      if (slideMode) {
        outgoingX = 0;
        incomingX = -150;
        slideForward = true;
      }
      canvas.repaint();
    }
    else if (focusedItem != null &&
             (focusedItem.type == 0 ||
              focusedItem.type == 8)) {
      // Left, right, select, soft keys and 5 act on a focused option item. The item also becomes
      // the command to activate.
      if (keyCode == -3 ||
          keyCode == -4 ||
          keyCode == 0 ||
          keyCode == -6 ||
          keyCode == -5 ||
          keyCode == Canvas.KEY_NUM5) {
        next = focusedItem;
        if (focusedItem.content instanceof Object[] &&
            focusedItem.type == 0) {
          // Left steps back and every other key steps forward, wrapping at both ends. Example: 3
          // options at index 0 go to 2 on left.
          if (keyCode == -3) {
            if (--focusedItem.index < 0) {
              focusedItem.index =
                  ((Object[])focusedItem.content).length - 1;
            }
          }
          else {
            if (++focusedItem.index == ((Object[])focusedItem.content).length) {
              focusedItem.index = 0;
            }
          }
        }
        else if (focusedItem.textIds != null &&
                 focusedItem.textIds.length > 1 &&
                 focusedItem.type == 0) {
          if (keyCode == -3) {
            if (--focusedItem.index < 0) {
              focusedItem.index = focusedItem.textIds.length - 1;
            }
          }
          else {
            if (++focusedItem.index >= focusedItem.textIds.length) {
              focusedItem.index = 0;
            }
          }
        }
        else {
          // A plain item is activated only by the select keys, not by left or right.
          if (keyCode == -3 ||
              keyCode == -4) {
            next = null;
          }
        }
      }
      canvas.repaint();
    }
    // If the focused item took no action, the select keys and the left soft key run the left
    // command.
    if (next == null &&
        (keyCode == -6 ||
         keyCode == -5 ||
         keyCode == 0 || (!inputLocked && keyCode == Canvas.KEY_NUM5)) &&
        leftCommand != null) {
      next = leftCommand;
    }
    if (next == null && keyCode == -7 &&
        rightCommand != null && !inputLocked) {
      if (focusedItem == null || !focusedItem.hidden) {
        next = rightCommand;
      }
    }
    // Emphasized commands in slide mode first close the frame, and paintSlide activates them
    // afterwards.
    if (slideMode && next != null && next.emphasized) {
      animating = true;
      retracting = true;
      pendingItem = next;
    }
    else {
      activate(next);
    }
  }


  /**
   * A type 3 item holds a submenu. The listener hears of it, then the canvas switches to that
   * menu, which starts its opening animation, and no sound plays. Any other non-null item goes to
   * the listener and plays sound 6.
   */
  private void activate(MenuItem next) {
    if (next != null && next.type == 3) {
      if (listener != null) {
        listener.handleButtonAction(next, this);
      }
      MenuView menu = (MenuView)next.content;
      MenuView.canvas.setActiveMenu(menu);
      menu.reset(false);
      next = null;
    }
    if (next != null) {
      if (listener != null) {
        listener.handleButtonAction(next, this);
      }
      SoundPlayer.playSound(6);
    }
  }

  public final void paint(Graphics g) {
    // Only one thread is started, however many animated menus paint.
    if (animated) {
      if (animThread == null) {
        animThread = new Thread(this);
        animThread.start();
      }
    }

    else {
      animThread = null;
    }
    if (background != null) {
      background.update();
    }

    if (titleIconIndex >= 0) {
      // Subtracting the current x translation centres the icon on the screen, not on the
      // translated origin.
      int w = canvas.getWidth() >> 1;
      GMIDlet.drawImage(titleIconIndex, -g.getTranslateX() + w, margin,
                 Graphics.HCENTER | Graphics.TOP);
      if (overlay != null) {
        overlay.update();
        overlay.draw(w, margin);
      }
      // Later drawing starts below the icon, so the title and list need no absolute y values.
      g.translate(0, GMIDlet.getImageHeight(titleIconIndex));
    }
    if (titleIndex >= 0) {
      g.setColor(0xff5900);
     TextRenderer.drawString(1, GameCanvas.texts[titleIndex], contentWidth >> 1,
            margin + 2, Graphics.HCENTER |
            Graphics.TOP);
      g.translate(0, TextRenderer.fontHeight(1));
    }
    if (titleIconIndex >= 0 || titleIndex >= 0) {
      g.translate(0, margin);
    }
    if (!slideMode) {
      g.translate(textX, top);
      // n counts down visibleCount. If visibleCount is still -1, n never reaches 0 and every item
      // from topIndex on is drawn.
      for (int i = topIndex, n = visibleCount, max = items.size(); i < max; i++) {
        MenuItem item = (MenuItem)items.elementAt(i);
        boolean cursor = focusedItem != null && item == focusedItem &&
            (focusedItem.type == 0 ||
             focusedItem.type == 8);
        int cursorHeight = focusedItem != null ?
            focusedItem.getHeight() : 0;
        // The cursor bar cancels the x translation so it spans the full screen width. Its height
        // is the item height plus its margin. The translation is restored afterwards.
        if (cursor) {
          int translateX = g.getTranslateX();
          g.translate( -translateX, 0);
          g.setColor(0x60a060);
          g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          g.fillRect(0, 0, GameCanvas.screenWidth, item.getHeight() + item.margin);
          g.translate(translateX, 0);
        }
        if (cursor) {
          g.translate(0,0);
        }
        // Resets the clip to the whole screen in the current translated coordinates before each
        // item paints.
        g.setClip(-g.getTranslateX(), -g.getTranslateY(), GameCanvas.screenWidth,
                  GameCanvas.screenHeight);
        item.paint(g, itemAnchor);
        if (cursor) {
          g.translate(0,0);
        }
        if (--n == 0) {
          break;
        }
      }

    }
    else {
     MenuView.this.paintSlide(g);
    }
    // Removes all translation so the soft keys and arrows use screen coordinates.
    g.translate( -g.getTranslateX(), -g.getTranslateY());
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    // Row for the soft key icons, 4 px above the bottom edge plus one image 9 height.
    int y = GameCanvas.screenHeight - GMIDlet.getImageHeight(9) - 4;
    if (leftIcon != -1) {
      GMIDlet.drawFrame(9, 4, y, 2, 1, leftIcon, 0);
    }
    else if (leftImage != null) {
      GMIDlet.drawImage(leftImage, 4, GameCanvas.screenHeight - 2,
                    Graphics.LEFT | Graphics.BOTTOM);
    }
    else if (leftLabel != null) {
     TextRenderer.drawString(0, leftLabel, 4, GameCanvas.screenHeight - 2,
                   Graphics.LEFT | Graphics.BOTTOM);
    }
    if (rightIcon != -1) {
      GMIDlet.drawFrame(9,
                  GameCanvas.screenWidth - GMIDlet.getImageWidth(9) / 2 - 4,
                  y, 2, 1,
                  rightIcon, 0);
    }
    else if (rightLabel != null) {
     TextRenderer.drawString(0, rightLabel, GameCanvas.screenWidth - 4,
                   GameCanvas.screenHeight - 2,
                   Graphics.RIGHT | Graphics.BOTTOM);
    }
    if (!slideMode) {
      boolean   hasUp   = canScrollUp();
      boolean   hasDown = canScrollDown();
      if (hasUp || hasDown || hasLeftArrow || hasRightArrow) {
        int w = GMIDlet.getImageWidth(1);
        // The arrows sit at the bottom centre, between the soft keys.
        y = GameCanvas.screenHeight - (GMIDlet.getImageHeight(1) >> 1) -
            (flags == 7 ? 3 : 2);
        Image img = GMIDlet.images[1];
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        int x = GameCanvas.screenWidth >> 1;
        if (hasDown) {
          // With both vertical arrows, down is drawn one width left of centre and up at the
          // centre. A single arrow is centred. Example: w 10 and x 120 give down at 110 and up at
          // 120, or down alone at 115.
          GMIDlet.drawImageFrame(img, x + (hasUp ? -w : -(w >> 1)), y, 1, 2, 0, 1);
        }
        if (hasUp) {
          GMIDlet.drawImageFrame(img, x + (hasDown ? 0 : -(w >> 1)), y, 1, 2, 0, 0);
        }
        // The left and right arrows sit half a width minus 1 higher, two widths left of and one
        // and a half widths right of centre.
        y -= ((w >> 1) - 1);
        if (hasLeftArrow) {
          GMIDlet.drawImageFrame(img, x - (w << 1), y, 2, 1, 0, 0);
        }
        if (hasRightArrow) {
          GMIDlet.drawImageFrame(img, x + w + (w >> 1), y, 2, 1, 1, 0);
        }
      }
    }
  }

  /**
   * Opens the slide frame fully when fullyOpen is set, otherwise starts
   * the opening animation from a closed frame.
   */
  public final void reset(boolean fullyOpen) {
    // 75 is the fully open half width, the same cap paintSlide applies while opening.
    if (fullyOpen) {
      animating = false;
      slideAmount = 75;
    }
    else {
      animating = true;
      retracting = false;
      slideAmount = 0;
    }
  }

  /**
   * Draws the frame edges at ±slideAmount around the bottom centre and clips the text to the space
   * between them. Each call also advances the open or close animation by one step.
   */
  private void paintSlide(Graphics g) {
    int fontH = TextRenderer.fontHeight(focusedItem.fontId);
    g.translate( -g.getTranslateX(), -g.getTranslateY());
    g.translate(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - fontH - 8);
    GMIDlet.drawFrame(4, slideAmount + 2, 5, 1, 5, 0, 4);
    GMIDlet.drawFrame(4, -slideAmount - 7, 5, 1, 5, 0, 3);
    g.setClip(-slideAmount, 0, slideAmount + slideAmount, fontH);
    if (animating) {
      if (retracting) {
        // after closing, wait a few frames before activating the item
        if (pauseFrames > 0) {
          --pauseFrames;
          if (pauseFrames == 0) {
            animating = false;
            activate(pendingItem);
          }
        }
        else {
          // Closing from 75 takes 9 steps (75, 67, ... 11, then 3, which drops below 8), and then
          // 3 more paints pass before the pending item is activated.
          slideAmount -= 8;
          if (slideAmount < 8) {
            pauseFrames = 3;
            slideAmount = 0;
          }
        }
      }
      else {
        // Opening from 0 takes 10 steps: 72 + 8 = 80 is capped at 75.
        slideAmount += 8;
        if (slideAmount > 75) {
          slideAmount = 75;
          animating = false;
        }
      }
    }
    
    // Anchor 1 is Graphics.HCENTER, so text that fits is centred. Scrolling text is left-anchored
    // half the view width to the left, so scrollX moves it inside the view.
    if (focusedItem.scrollStep == 0) {
      TextRenderer.drawString(focusedItem.fontId, focusedItem.getDisplayText(),
                        incomingX + focusedItem.scrollX, 3, Graphics.HCENTER);
    }
    else {
      TextRenderer.drawString(focusedItem.fontId, focusedItem.getDisplayText(),
                        -focusedItem.viewWidth / 2 + incomingX + focusedItem.scrollX,
                        3,
                        Graphics.LEFT);
    }
    // Moves the marquee one step per paint, so its speed follows the repaint rate.
    MenuView.advanceMarquee(focusedItem);
    if (slidingOutItem != null) {
      TextRenderer.drawString(slidingOutItem.fontId,
                              slidingOutItem.getDisplayText(),
                              outgoingX, 3,
                              Graphics.HCENTER);
      // The incoming item starts 150 px off at incomingX and closes in 10 px per frame, so it takes
      // 15 frames. The outgoing item moves the same way and is dropped when incomingX is near 0.
      if (slideForward) {
        outgoingX += 10;
        incomingX += 10;
      }
      else {
        outgoingX -= 10;
        incomingX -= 10;
      }
      // Snaps to 0 because the last 10 px step may not land exactly on it.
      if (Math.abs(incomingX) < 10) {
        slidingOutItem = null;
        incomingX = 0;
      }
    }
  }

  /**
   * Splits text at spaces into lines narrower than width.
   */
   public static final String[] wrapText(
      String text,
      int width,
      int fontId) {
    // Text that already fits is returned as a single line.
    if (TextRenderer.stringWidth(fontId, text) > width) {
      Vector v = new Vector();
      int lastI, curI, wrapI;
      lastI = 0;
      wrapI = curI = 1;
      while (lastI < curI) {
        // curI jumps from space to space. Once lastI..curI is too wide, wrapI backs up from the
        // previous word end until the line is narrower than width. A single overlong word is split
        // inside the word. Example with 1 px per character, width 10 and "hello big world": the
        // result is "hello big" and "world".
        if (TextRenderer.stringWidth(fontId, text.substring(lastI, curI)) >= width) {
          while (TextRenderer.stringWidth(fontId, text.substring(
              lastI, wrapI)) >= width) {
            --wrapI;
          }
          // A space at the break is dropped, and lastI skips past it.
          if (text.charAt(wrapI) == ' ') {
            v.addElement(text.substring(lastI, wrapI));
          }
          else {
            v.addElement(text.substring(lastI, wrapI + 1));
          }
          lastI = wrapI + 1;
        }
        else if (curI == text.length()) {
          v.addElement(text.substring(lastI, curI));
          break;
        }
        wrapI = curI;
        if ((curI = text.indexOf(' ', curI + 1)) == -1) {
          curI = text.length();
        }
      }
      String[] str = new String[v.size()];
      v.copyInto(str);
      return str;
    }
    else {
      return new String[] {
          text
      };
    }

  }


  /**
   * Repaints about every 100 ms, which is the frame rate that drives the slide and marquee steps.
   * The second check after the sleep lets a cleared thread stop without one more repaint.
   */
  public final void run() {
      while (MenuView.animThread != null) {
        try {
          Thread.sleep(100);
        }
        catch (InterruptedException ex) {
        }

        if (animThread == null) {
          return;
        }
        canvas.repaint();
      }
  }


  /**
   * Resets the item's marquee. Text wider than viewWidth starts scrolling with scrollStep -1. The
   * scroll slots are set up even when item is null.
   */
  public final void layoutItem(final MenuItem item, int viewWidth) {
    if (item != null) {
      item.scrollX = 0;
      item.scrollStep = 0;
      item.viewWidth = viewWidth;
      if ((item.content instanceof String ||
           item.content instanceof String[]) ||
          item.textIds != null) {
        item.textWidth = TextRenderer.stringWidth(item.fontId, item.getDisplayText());
        // Only text wider than the view scrolls. Example: width 180 in a view of 150 swings over
        // about 30 px.
        if (item.textWidth > item.viewWidth) {
          item.scrollStep = -1;
        }
      }
    }

    // Example: screen width 240 gives secondColumn 144 - 17 = 127, and fullWidth 240 - 14 minus
    // the width of seven zeros.
    int     secondColumn  = (GameCanvas.screenWidth * 3) / 5 - 10 - 7;
    int     fullWidth     = GameCanvas.screenWidth - 7 - 7 - TextRenderer.stringWidth(0, "0000000");

    MenuItem.initScroll(0, fullWidth);

    // Scroll slot 1 gets the narrower second column for the item with command 150 + unlockedLevels and
    // for the stats menu.
    if (focusedItem != null && focusedItem.command == 150 + GameScreen.unlockedLevels || GameCanvas.statsMenu != null && this == GameCanvas.statsMenu )
    {
      MenuItem.initScroll(1, secondColumn);
    } else
    {
      MenuItem.initScroll(1, fullWidth);
    }

    MenuItem.initScroll(2, fullWidth);
    MenuItem.initScroll(3, fullWidth);
    MenuItem.initScroll(4, fullWidth);
    MenuItem.initScroll(5, fullWidth);
    MenuItem.initScroll(6, fullWidth);
    MenuItem.initScroll(8, fullWidth);

  }


  /**
   * Moves a too wide text back and forth inside its view width.
   */
  public static final void advanceMarquee(final MenuItem item) {
    // Example with direction 1, view 150 and text 180: scrollX runs 0, -1, ... down to -31, turns
    // and rises to 1, then turns back.
    if (item.scrollStep != 0) {
      // scrollX moves by scrollStep each frame and reverses once it passes viewWidth - textWidth on
      // one side or 0 on the other. This swings the hidden part of an overwide text into view.
      if (item.scrollStep == -item.direction) {
        if (item.scrollX < item.viewWidth - item.textWidth) {
          item.scrollStep = item.direction;
        }
      }
      else if (item.scrollX > 0) {
        item.scrollStep = -item.direction;
      }
      item.scrollX += item.scrollStep;
    }
  }

  /**
   * True once the list has scrolled, which makes paint draw the up arrow.
   */
  public final boolean canScrollUp() {
    if (topIndex > 0) {
      return true;
    }
    return false;
  }

  /**
   * True when items below the visible window remain, which makes paint draw the down arrow.
   */
  public final boolean canScrollDown() {
    if (items.size() != 0 && visibleCount != -1) {
      if (topIndex + visibleCount < items.size()) {
        return true;
      }
    }
    return false;
  }

}
