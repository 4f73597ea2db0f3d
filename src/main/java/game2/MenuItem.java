/*
 * A menu entry that draws itself and reports its size. Its behaviour depends on an integer type
 * and on the runtime class of its content: a string, a string array, a nested item, an item array,
 * an image, or a byte sprite descriptor. paint draws an optional label, then the content or the
 * localized texts from GameCanvas.texts, then moves the Graphics origin down past the entry unless
 * the container is in slide mode, so a caller can paint entries one after another. getHeight and
 * getWidth follow the same branches to measure. A static table drives per-line horizontal text
 * scrolling through initScroll and advanceScroll.
 */
package game2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem {
   /**
    * Index into GameCanvas.texts for a caption drawn above the content; -1 means none, and the
    * label string is used instead if set.
    */
   public int labelId;
   /**
    * Text indices drawn when content is null, or alongside content for types that do not return
    * early in paint.
    */
   public int[] textIds;
   /**
    * Combined with type in isSelectable.
    */
   public boolean enabled;
   public boolean emphasized;

   public final int type;
   public Object content;

   /**
    * Selects which element of String[] or MenuItem[] content, or of textIds, is shown and
    * measured.
    */
   public int index;
   public int command;
   public int scrollX;

   public int textWidth;
   public int scrollStep;
   public int direction;

   /**
    * Vertical offset at which content is drawn, and part of the distance paint advances the
    * origin.
    */
   public int margin;
   public int fontId;
   public int viewWidth;

   public boolean hidden;

   public String label;
   /**
    * When its slideMode is set, paint leaves the origin where the label left it instead of
    * advancing past the entry.
    */
   public MenuView container;

   // per line: {scroll position, scroll step, text width, visible width}
   public static int[][] scrollStates;

   /**
    * textIds is stored as given and may be null; labelId -1 means no caption text.
    */
   public MenuItem(int type, int[] textIds, Object content) {
      this.textIds = null;
      this.scrollX = 0;
      this.direction = 1;
      this.viewWidth = 0;
      this.textWidth = 0;
      // Starts as the negative of direction, so -1 with direction 1.
      this.scrollStep = -this.direction;
      this.margin = 3;
      this.enabled = true;
      this.type = type;
      this.textIds = textIds;
      this.content = content;
      this.labelId = -1;
      this.initFont(type);
   }

   public MenuItem(int type, int textId, Object content) {
      this.textIds = null;
      this.scrollX = 0;
      this.direction = 1;
      this.viewWidth = 0;
      this.textWidth = 0;
      this.scrollStep = -this.direction;
      this.margin = 3;
      this.enabled = true;
      this.type = type;
      // A negative textId leaves textIds null, so the entry shows only its content or label.
      if (textId >= 0) {
         this.textIds = new int[]{textId};
      }

      this.content = content;
      this.labelId = -1;
      this.initFont(type);
   }

   /**
    * Creates an entry with no content, shown only through its text id if that id is non-negative.
    */
   public MenuItem(int type, int textId) {
      this.textIds = null;
      this.scrollX = 0;
      this.direction = 1;
      this.viewWidth = 0;
      this.textWidth = 0;
      this.scrollStep = -this.direction;
      this.margin = 3;
      this.enabled = true;
      this.type = type;
      if (textId >= 0) {
         this.textIds = new int[]{textId};
      }

      this.content = null;
      this.labelId = -1;
      this.initFont(type);
   }

   /**
    * Both branches pick font 0, so fontId is 0 for every type.
    */
   private void initFont(int type) {
      byte font;
      switch(type) {
      case 0:
         font = 0;
         break;
      default:
         font = 0;
      }

      this.fontId = font;
   }

   public final void paint(Graphics g, int anchor) {
      // Kept so the final advance can subtract the distance already moved for the label.
      int labelHeight = 0;
      if (this.labelId != -1) {
         labelHeight = TextRenderer.getFontHeight(1) + 2;
         if (GameCanvas.texts != null && GameCanvas.texts[this.labelId] != null) {
            TextRenderer.drawString(0, GameCanvas.texts[this.labelId], 0, this.margin, anchor);
         }

         // Shifts the origin so the content is drawn below the caption.
         g.translate(0, labelHeight);
      } else if (this.label != null) {
         labelHeight = TextRenderer.getFontHeight(1) + 2;
         TextRenderer.drawString(0, this.label, 0, this.margin, anchor);
         g.translate(0, labelHeight);
      }

      if (this.content != null) {
         switch(this.type) {
         case 0:
            if (this.content instanceof String) {
               TextRenderer.drawString(this.fontId, (String)this.content, 0, this.margin, anchor);
            } else if (this.content instanceof String[]) {
               // The element at index is shown, so index must be within the array.
               TextRenderer.drawString(this.fontId, ((String[])this.content)[this.index], 0, this.margin, anchor);
            } else if (this.content instanceof MenuItem) {
               ((MenuItem)this.content).paint(g, anchor);
            } else if (this.content instanceof Image) {
               // Images sit one pixel higher than text drawn at the same margin.
               GMIDlet.drawImage((Image)this.content, 0, this.margin - 1, anchor);
            } else {
               ((MenuItem[])this.content)[this.index].paint(g, anchor);
            }
            break;
         case 1:
            TextRenderer.drawString(this.fontId, (String)this.content, 0, this.margin, anchor);
            break;
         case 2:
         case 3:
         case 6:
         case 7:
         default:
            break;
         case 4:
            // A 2-byte array draws one sprite frame. Any other length must hold at least 5 bytes
            // for drawFrame.
            if (this.content instanceof byte[]) {
               if (((byte[])this.content).length == 2) {
                  GMIDlet.drawImage(((byte[])this.content)[0], 0, this.margin, ((byte[])this.content)[1]);
               } else {
                  GMIDlet.drawFrame(((byte[])this.content)[0], 0, this.margin, ((byte[])this.content)[1], ((byte[])this.content)[2], ((byte[])this.content)[3], ((byte[])this.content)[4]);
               }
            }
            break;
         // Lays the child items out left to right on one row.
         case 5:
            MenuItem[] items = (MenuItem[])this.content;
            // The starting x is remembered so the row's horizontal shifts can be undone
            // afterwards.
            int startX = g.getTranslateX();
            int itemHeight = 0;

            for(int i = 0; i < items.length; ++i) {
               MenuItem item = items[i];
               // A type 1 child is anchored at its bottom left and dropped by the previous child's
               // height, then the origin returns to startY and moves right by the child's width;
               // for the first child itemHeight is still 0.
               if (item.type == 1) {
                  int startY = g.getTranslateY();
                  g.translate(0, itemHeight);
                  item.paint(g, Graphics.BOTTOM | Graphics.LEFT);
                  itemHeight = item.getHeight();
                  g.translate(item.getWidth(), startY - g.getTranslateY());
               } else {
                  item.paint(g, anchor);
                  itemHeight = item.getHeight();
                  // The child's own paint moved the origin down by its margin and height, so this
                  // moves back up and steps right with a 2-pixel gap.
                  g.translate(item.getWidth() + 2, -item.margin - itemHeight);
               }
            }

            // Restores the x origin; only vertical movement from the children remains.
            g.translate(startX - g.getTranslateX(), 0);
            break;
         case 8:
            // Lines are spaced font height plus 2; with a 10-pixel font, three lines sit at
            // margin, margin+12 and margin+24.
            int y = this.margin;
            int lineHeight = TextRenderer.getFontHeight(this.fontId) + 2;

            for(int i = 0; i < ((String[])this.content).length; ++i) {
               TextRenderer.drawString(this.fontId, ((String[])this.content)[i], 0, y, anchor);
               y += lineHeight;
            }
         }

         // Nested items have already moved the origin themselves, so the text ids and the final
         // advance are skipped.
         if (this.type == 0 && (this.content instanceof MenuItem || this.content instanceof MenuItem[])) {
            return;
         }
      }

      if (this.textIds != null) {
         switch(this.type) {
         case 0:
            // With several ids and an index in range, the id at index is drawn; otherwise the
            // first id is used.
            if (this.textIds.length > 1 && this.index < this.textIds.length) {
               if (GameCanvas.texts != null) {
                  TextRenderer.drawString(this.fontId, GameCanvas.texts[this.textIds[this.index]], 0, this.margin, anchor);
               }
            } else {
               TextRenderer.drawString(this.fontId, GameCanvas.texts[this.textIds[0]], 0, this.margin, anchor);
            }
            break;
         case 1:
            TextRenderer.drawString(this.fontId, GameCanvas.texts[this.textIds[0]], 0, this.margin, anchor);
            break;
         case 8:
            int lineOffset = 0;
            int lineStep = TextRenderer.getFontHeight(this.fontId) + 2;

            for(int i = 0; i < this.textIds.length; ++i) {
               TextRenderer.drawString(this.fontId, GameCanvas.texts[this.textIds[i]], 0, this.margin + lineOffset, anchor);
               lineOffset += lineStep;
            }
         }
      }

      // labelHeight is subtracted because the origin already moved by that amount when the caption
      // was drawn.
      if (this.container == null || !this.container.slideMode) {
         g.translate(0, this.margin + this.getHeight() - labelHeight);
      }

   }

   /**
    * Builds "caption: text" from labelId or label, then the string content or the text at index;
    * images give an empty string.
    */
   public final String getDisplayText() {
      if (this.content instanceof Image) {
         return "";
      } else {
         String prefix;
         if (this.labelId != -1) {
            prefix = GameCanvas.texts[this.labelId] + ": ";
         } else if (this.label != null) {
            prefix = this.label + ": ";
         } else {
            prefix = null;
         }

         String text;
         if (this.content instanceof String[]) {
            text = ((String[])this.content)[this.index];
         } else if (this.content instanceof String) {
            text = (String)this.content;
         } else {
            // When content is neither kind of string, the text id at index is used.
            text = GameCanvas.texts[this.textIds[this.index]];
         }

         return prefix == null ? text : prefix + text;
      }
   }

   /**
    * Only enabled entries of types 0, 3 or 8 can be selected.
    */
   public final boolean isSelectable() {
      return this.enabled && (this.type == 3 || this.type == 0 || this.type == 8);
   }

   public final int getHeight() {
      int height = 0;
      // A caption adds one line of the entry's font plus a 2-pixel gap.
      if (this.labelId != -1 || this.label != null) {
         height = TextRenderer.getFontHeight(this.fontId) + 2;
      }

      if (this.content != null) {
         switch(this.type) {
         case 0:
            if (this.content instanceof MenuItem) {
               return height + ((MenuItem)this.content).getHeight();
            }

            if (this.content instanceof MenuItem[]) {
               return height + ((MenuItem[])this.content)[this.index].getHeight();
            }

            // Plain text content counts as one line, with no gap added.
            return height + TextRenderer.getFontHeight(this.fontId);
         case 1:
            if (this.content instanceof MenuItem) {
               return height + ((MenuItem)this.content).getHeight();
            }

            if (this.content instanceof MenuItem[]) {
               return height + ((MenuItem[])this.content)[this.index].getHeight();
            }

            return height + TextRenderer.getFontHeight(this.fontId);
         case 2:
         case 3:
         case 6:
         case 7:
         default:
            break;
         case 4:
            // Type 4 also accepts {String, byte[]}, measured by its sprite frame.
            Object frame = this.content instanceof Object[] && !(this.content instanceof MenuItem[]) ? ((Object[])this.content)[1] : this.content;
            if (frame instanceof byte[]) {
               if (((byte[])frame).length == 2) {
                  return height + GMIDlet.getImageHeight(((byte[])frame)[0]);
               }

               // The image height is divided by byte 2 of the descriptor; a 48-pixel image with
               // byte 2 equal to 4 gives 12.
               return height + GMIDlet.getImageHeight(((byte[])frame)[0]) / ((byte[])frame)[2];
            }
            // other content falls through and is measured as a row of items
         case 5:
            // The row is as tall as its tallest child.
            MenuItem[] items = (MenuItem[])this.content;
            int maxHeight = 0;

            for(int i = 0; i < items.length; ++i) {
               int itemHeight;
               if ((itemHeight = items[i].getHeight()) > maxHeight) {
                  maxHeight = itemHeight;
               }
            }

            return height + maxHeight;
         case 8:
            // Uses the same line spacing as paint: the line count times font height plus 2.
            return height + ((String[])this.content).length * (TextRenderer.getFontHeight(this.fontId) + 2);
         }
      }

      // Reached when content is null or its type was not handled above.
      if (this.textIds != null) {
         switch(this.type) {
         case 0:
            return height + TextRenderer.getFontHeight(this.fontId);
         case 1:
            return height + TextRenderer.getFontHeight(this.fontId);
         case 8:
            return height + this.textIds.length * (TextRenderer.getFontHeight(this.fontId) + 2);
         }
      }

      return height;
   }

   public final int getWidth() {
      int width = 0;
      switch(this.type) {
      case 0:
      case 1:
         // Content takes precedence; the break keeps textIds from being measured when content is
         // set.
         if (this.content != null) {
            if (this.content instanceof String) {
               width = TextRenderer.stringWidth(this.fontId, (String)this.content);
               break;
            }

            if (this.content instanceof String[]) {
               width = TextRenderer.stringWidth(this.fontId, ((String[])this.content)[this.index]);
               break;
            }

            if (this.content instanceof MenuItem) {
               width = ((MenuItem)this.content).getWidth();
               break;
            }

            if (this.content instanceof MenuItem[]) {
               width = ((MenuItem[])this.content)[this.index].getWidth();
            }
            break;
         }

         // Chooses the id in the same way as paint.
         if (this.textIds != null) {
            if (this.textIds.length > 1 && this.index < this.textIds.length) {
               width = TextRenderer.stringWidth(this.fontId, GameCanvas.texts[this.textIds[this.index]]);
               break;
            }

            width = TextRenderer.stringWidth(this.fontId, GameCanvas.texts[this.textIds[0]]);
         }
         break;
      case 2:
      case 3:
      case 6:
      case 7:
      default:
         break;
      // A {String, byte[]} pair adds the string's width to the width of the sprite frame.
      case 4:
         if (this.content != null) {
            int labelWidth = 0;
            byte[] frame;
            if (this.content instanceof byte[]) {
               frame = (byte[])this.content;
            } else {
               labelWidth = TextRenderer.stringWidth(this.fontId, (String)((Object[])this.content)[0]);
               frame = (byte[])((Object[])this.content)[1];
            }

            if (frame.length == 2) {
               width = labelWidth + GMIDlet.getImageWidth(frame[0]);
            } else {
               // The image width is divided by byte 1; a 64-pixel image with byte 1 equal to 4
               // gives 16.
               width = labelWidth + GMIDlet.getImageWidth(frame[0]) / frame[1];
            }
         }
         break;
      // A row is measured as the sum of its children's widths.
      case 5:
         MenuItem[] items = (MenuItem[])this.content;

         for(int i = 0; i < items.length; ++i) {
            width += items[i].getWidth();
         }
         break;
      case 8:
         // Multi-line content is as wide as its widest line.
         if (this.content != null) {
            String[] lines = (String[])this.content;

            for(int i = 0; i < lines.length; ++i) {
               width = Math.max(width, TextRenderer.stringWidth(this.fontId, lines[i]));
            }
         }
      }

      // The result is never narrower than the caption text named by labelId.
      if (this.labelId != -1) {
         width = Math.max(width, TextRenderer.stringWidth(this.fontId, GameCanvas.texts[this.labelId]));
      }

      return width;
   }

   /**
    * Indices outside the table are ignored; the line's text is measured with font 0 against the
    * visible width.
    */
   public static final void initScroll(int line, int visibleWidth) {
      if (line >= 0 && line < scrollStates.length) {
         scrollStates[line][0] = 0;
         scrollStates[line][1] = 0;
         scrollStates[line][2] = TextRenderer.stringWidth(0, GameCanvas.getText(21, line));
         scrollStates[line][3] = visibleWidth;
         // Only text wider than the view scrolls; a step of -1 starts it moving left. With text
         // 120 and view 100 the step becomes -1.
         if (scrollStates[line][2] > visibleWidth) {
            scrollStates[line][1] = -1;
         }

      }
   }

   /**
    * Moves one pixel per call and reverses at each end; a step of 0 leaves the line still.
    */
   public static final void advanceScroll(int line) {
      if (line >= 0 && line < scrollStates.length && scrollStates[line][1] != 0) {
         if (scrollStates[line][1] == -1) {
            // The reversal test comes before the move, so with text 120 and view 100 the position
            // swings between -21 and 1.
            if (scrollStates[line][0] < scrollStates[line][3] - scrollStates[line][2]) {
               scrollStates[line][1] = 1;
            }
         } else if (scrollStates[line][0] > 0) {
            scrollStates[line][1] = -1;
         }

         scrollStates[line][0] += scrollStates[line][1];
      }
   }

   static {
      // Nine lines of four zeros, so a line that was never initialised has step 0 and does not
      // move.
      scrollStates = new int[9][4];
   }
}
