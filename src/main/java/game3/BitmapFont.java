/*
 * Draws and measures text with bitmap fonts whose glyphs are regions of shared images, using
 * per-font metrics that loadFont reads from a stream. selectFont picks the image path and the
 * code-point ranges of capital and small letters for the current language. loadFont fills the
 * arrays that the drawing and measuring methods read; until it runs, drawGlyphs draws nothing and
 * measureString returns -1. drawGlyphs maps each character to a glyph index: letters by offset
 * from their range, other characters through a substitution table and a per-font symbol string. It
 * then draws that image region and may overlay an accent glyph. All state is static, so one font
 * set is active at a time.
 */
package game3;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{
  /**
   * Number of font slots; every per-font array below is sized to it.
   */
  private static int glyphCount;

  private static GameImage[] glyphImages;

  /**
   * Number of slots covered by the record that starts at each index; the loading loops step
   * through the arrays by these lengths.
   */
  private static byte[] glyphLengths;

  /**
   * First and last code points of capital letters for the selected language; the initial values
   * match the set chosen by selectFont's last branch.
   */
  private static int upperFirst = 65;

  private static int upperLast = 90;

  /**
   * First and last code points of small letters, reset by selectFont together with the capital
   * range.
   */
  private static int lowerFirst = 97;

  private static int lowerLast = 122;

  /**
   * Last minus first, one less than the number of letters: for 65..90 it is 25, so the first small
   * letter gets index upperCount + 1 = 26, right after the last capital.
   */
  private static int upperCount = upperLast - upperFirst;

  private static int lowerCount = lowerLast - lowerFirst;

  /**
   * Sum of both counts, 50 for the 65..90 and 97..122 ranges; symbols then start at letterCount +
   * 2 = 52, after all 52 letter glyphs.
   */
  private static int letterCount = upperCount + lowerCount;

  /**
   * A character listed here is replaced by the character at the same index of specialChars2, with
   * the accent code at the same index of specialOffsets.
   */
  private static String specialChars1;

  private static String specialChars2;

  private static byte[] specialOffsets;

  /**
   * Per font, the characters of the symbol glyphs in order; symbol k is drawn from glyph
   * symbolBase + k.
   */
  private static String[] glyphChars;

  private static byte[] glyphPadding;

  /**
   * Line height per font: the height plus the top of glyph entry 0 by default, or the explicit
   * value of property 4; used for BOTTOM and VCENTER anchoring.
   */
  private static byte[] glyphAdvance;

  /**
   * Horizontal offset added to every accent position.
   */
  private static byte[] glyphOffset;

  /**
   * Vertical shift of accents drawn over small letters.
   */
  private static byte[] glyphShift;

  /**
   * Vertical shift of accents over capitals and symbols, also added when anchoring to TOP or
   * VCENTER.
   */
  private static byte[] glyphWidth;

  /**
   * Five bytes per glyph: source x and y (read as unsigned), width, height, and top offset from
   * the pen y; accent glyphs sit at the end.
   */
  private static byte[][] glyphData;

  /**
   * When set, the font has capitals only: letters of both ranges are folded to capitals, and
   * symbols start right after the capitals.
   */
  private static boolean[] glyphBold;

  private static boolean[] glyphWide;

  /**
   * Advance used for a space (32 or 160); falls back to the width of glyph entry 0 when it is not
   * positive.
   */
  private static byte[] glyphSpacing;

  /**
   * Extra gap added after every glyph, spaces included.
   */
  private static byte[] glyphBearing;

  /**
   * Resource path of the current font; selectFont compares against it to detect a language change.
   */
  public static String fontPath;

  /**
   * Scratch buffer shared by drawString and drawNumber; it is grown on demand and never shrunk, so
   * each call overwrites the previous text.
   */
  private static char[] charBuffer;

  /**
   * Sets the letter ranges and the path from the current language code and reports whether the
   * path differs from the one in use. On a change, the loaded glyph images are set to null so they
   * have to be read again. The counts are recomputed on every call because all later index
   * arithmetic depends on them.
   */
  public static boolean selectFont()
  {
    String language = FlowController.languageCodes[FlowController.languageIndex].toLowerCase();
    String path;
    if (language.equals("el"))
    {
      path = "/font__el";
      upperFirst = 913;
      upperLast = 937;
      lowerFirst = 945;
      lowerLast = 969;
    }
    else if (language.equals("ru"))
    {
      path = "/font__ru";
      upperFirst = 1040;
      upperLast = 1071;
      lowerFirst = 1072;
      lowerLast = 1103;
    }
    else
    {
      path = "/font";
      upperFirst = 65;
      upperLast = 90;
      lowerFirst = 97;
      lowerLast = 122;
    }

    upperCount = upperLast - upperFirst;
    lowerCount = lowerLast - lowerFirst;
    letterCount = upperCount + lowerCount;
    boolean changed;
    if (changed = !path.equals(fontPath))
    {
      if (glyphImages != null && glyphImages.length > 0)
      {
        for (int i = glyphImages.length - 1; i > -1; --i)
        {
          glyphImages[i] = null;
        }
      }
    }

    fontPath = path;
    return changed;
  }

  /**
   * Reads the font set in a fixed order: slot count, slot images, substitution table, then one
   * metrics record per group of slots. It calls selectFont first so that the letter ranges match
   * the language. The two shorts that are read and ignored must stay in place so the following
   * fields line up.
   */
  public static void loadFont(SafeDataReader reader)
  {
    selectFont();
    glyphCount = reader.readShort();
    glyphImages = new GameImage[glyphCount];
    glyphLengths = new byte[glyphCount];
    // Advances by the length stored for each slot, so a group of three slots fills this index and
    // skips the next two; a stored length of zero would never advance.
    for (int slot = 0; slot < glyphCount; slot += glyphLengths[slot])
    {
      Dialog.readImageEntry(reader, glyphImages, glyphLengths, slot, -1);
    }

    specialChars1 = reader.readUTF();
    specialChars2 = reader.readUTF();
    // The table length comes from the stream; readFully is skipped for an empty table.
    if ((specialOffsets = new byte[reader.readShort()]).length > 0)
    {
      reader.readFully(specialOffsets);
    }

    reader.readShort();
    glyphChars = new String[glyphCount];
    glyphAdvance = new byte[glyphCount];
    glyphPadding = new byte[glyphCount];
    glyphOffset = new byte[glyphCount];
    glyphShift = new byte[glyphCount];
    glyphWidth = new byte[glyphCount];
    glyphBold = new boolean[glyphCount];
    glyphWide = new boolean[glyphCount];
    glyphData = new byte[glyphCount][];
    glyphBearing = new byte[glyphCount];
    glyphSpacing = new byte[glyphCount];
    reader.readShort();
    int index = 0;

    while (index < glyphCount)
    {
      // The other slots of this group are filled by the copy loop below.
      int repeat = glyphLengths[index];
      glyphChars[index] = reader.readUTF();
      glyphBold[index] = false;
      glyphData[index] = null;
      glyphBearing[index] = 0;
      // A record is a count of tagged properties, each a tag byte followed by its value; an
      // unknown tag reads nothing after its tag byte.
      int propertyCount = reader.readShort();

      while (true)
      {
        --propertyCount;
        if (propertyCount < 0)
        {
          break;
        }

        switch (reader.readByte())
        {
          case 0:
            glyphBold[index] = reader.readBoolean();
            break;
          case 1:
            short dataLength = reader.readShort();
            glyphData[index] = new byte[dataLength];
            if (dataLength > 0)
            {
              reader.readFully(glyphData[index]);
            }

            // Property 1 sets a default line height from entry 0 (height at byte 3 plus top at
            // byte 4); a tag 4 read after it overrides that value, and one read before it is
            // overwritten.
            glyphAdvance[index] = (byte) (glyphData[index][3] + glyphData[index][4]);
            break;
          case 2:
            glyphBearing[index] = reader.readByte();
            break;
          case 3:
            glyphWidth[index] = reader.readByte();
            break;
          case 4:
            glyphAdvance[index] = reader.readByte();
            break;
          case 5:
            glyphOffset[index] = reader.readByte();
            break;
          case 6:
            glyphShift[index] = reader.readByte();
            break;
          case 7:
            glyphWide[index] = reader.readByte() != 0;
            break;
          case 8:
            glyphSpacing[index] = reader.readByte();
        }
      }

      // When no positive spacing was given, this relies on the glyph data from tag 1.
      if (glyphSpacing[index] <= 0)
      {
        glyphSpacing[index] = glyphData[index][2];
      }

      // following slots of a multi-slot font share the same metrics
      while (repeat > 1)
      {
        ++index;
        glyphChars[index] = glyphChars[index - 1];
        glyphAdvance[index] = glyphAdvance[index - 1];
        glyphPadding[index] = glyphPadding[index - 1];
        glyphBold[index] = glyphBold[index - 1];
        glyphData[index] = glyphData[index - 1];
        glyphBearing[index] = glyphBearing[index - 1];
        glyphSpacing[index] = glyphSpacing[index - 1];
        glyphOffset[index] = glyphOffset[index - 1];
        glyphShift[index] = glyphShift[index - 1];
        glyphWidth[index] = glyphWidth[index - 1];
        glyphWide[index] = glyphWide[index - 1];
        --repeat;
      }

      ++index;
    }

  }

  /**
   * Draws characters with the pen starting at x and y adjusted for the anchor, moving right after
   * each glyph. Nothing is drawn when no fonts are loaded or font is out of range.
   */
  public static void drawGlyphs(int font, char[] chars, int offset, int length, int x,
      int y, int anchor)
  {
    GraphicsContext context = MenuUtils.getGraphics();
    if (glyphData != null && font < glyphData.length)
    {
      GameImage image = glyphImages[font];
      byte accentOffset = glyphOffset[font];
      byte lowerShift = glyphShift[font];
      byte upperShift = glyphWidth[font];
      boolean upperOnly = glyphBold[font];
      // Entry count at five bytes per glyph; accents are addressed as glyphTotal - 10 + code, so
      // with 80 entries code 1 is entry 71 and code 9 is entry 79.
      int glyphTotal = glyphData[font].length / 5;
      // Horizontal anchoring measures the text once: RIGHT moves the pen left by the full width,
      // HCENTER by half of it.
      if ((anchor & Graphics.RIGHT) != 0)
      {
        x -= measureChars(font, chars, 0, length);
      }
      else if ((anchor & Graphics.HCENTER) != 0)
      {
        x -= measureChars(font, chars, 0, length) >> 1;
      }

      // BOTTOM lifts the pen by the line height and VCENTER by half of it. VCENTER and TOP then
      // add the height of the last entry plus the capital accent shift, which leaves room for
      // accents above the letters.
      if ((anchor & Graphics.BOTTOM) != 0)
      {
        y -= glyphAdvance[font];
      }
      else if ((anchor & Graphics.VCENTER) != 0)
      {
        y -= glyphAdvance[font] >> 1;
        // anchor is reused here as a scratch entry index; it is not read as an anchor afterwards.
        anchor = 5 * (glyphTotal - 10 + 9);
        y += glyphData[font][anchor + 3] + upperShift;
      }
      else if ((anchor & Graphics.TOP) != 0)
      {
        anchor = 5 * (glyphTotal - 10 + 9);
        y += glyphData[font][anchor + 3] + upperShift;
      }

      byte spacing = glyphSpacing[font];
      int srcX = 0;
      int srcY = 0;
      int glyphIndex = 0;
      byte bearing = glyphBearing[font];
      // Symbols follow the letter glyphs: index 52 with the 65..90 and 97..122 ranges, or 26
      // (after the capitals only) in a capital-only font.
      int symbolBase = letterCount + 2;
      if (upperOnly)
      {
        symbolBase = lowerCount + 1;
      }

      int end = length;

      for (int pos = 0; pos < end; ++pos)
      {
        int ch = chars[pos];
        // In capital-only fonts any letter goes through toUpper, and in non-Latin fonts so does
        // any ASCII small letter. Example: with the ru ranges, 97 becomes 97 + 1040 - 1072 = 65,
        // which lies outside the letter ranges and is then looked up as a symbol.
        if (upperOnly
            && (ch >= upperFirst && ch <= upperLast || ch >= lowerFirst
            && ch <= lowerLast || lowerFirst != 97 && ch >= 97 && ch <= 122))
        {
          ch = toUpper((char) ch);
        }
        else if (lowerFirst != 97 && ch >= 97 && ch <= 122)
        {
          ch = toUpper((char) ch);
        }

        byte accent = 0;
        boolean isUpper = ch >= upperFirst && ch <= upperLast;
        boolean isLower = false;
        if (!isUpper && !upperOnly)
        {
          isLower = ch >= lowerFirst && ch <= lowerLast;
        }

        // Characters outside the letter ranges are first checked against the substitution table,
        // which yields a base letter and an accent code; the range tests are then repeated on the
        // substituted character.
        if (!isUpper && !isLower)
        {
          int specialCount = specialChars1.length();

          for (int k = 0; k < specialCount; ++k)
          {
            if (specialChars1.charAt(k) == ch)
            {
              ch = specialChars2.charAt(k);
              accent = specialOffsets[k];
              if (upperOnly)
              {
                ch = toUpper((char) ch);
              }
              break;
            }
          }

          isUpper = ch >= upperFirst && ch <= upperLast;
          isLower = false;
          if (!isUpper && !upperOnly)
          {
            isLower = ch >= lowerFirst && ch <= lowerLast;
          }
        }

        if (isUpper)
        {
          // Capitals map to 0..upperCount and small letters to the indexes after them: with the
          // 65..90 and 97..122 ranges, 65 gives 0 and 98 gives 98 - 97 + 25 + 1 = 27.
          glyphIndex = ch - upperFirst;
        }
        else if (isLower)
        {
          glyphIndex = ch - lowerFirst + upperCount + 1;
          // a plain 'i' gets its dot drawn as an accent
          if (ch == 105 && accent == 0)
          {
            accent = 10;
          }
        }
        else
        {
          // Spaces draw nothing and advance by the font's space width plus the bearing.
          if (ch == 32 || ch == 160)
          {
            x += spacing + bearing;
            continue;
          }

          int symbolCount = glyphChars[font].length();
          int altCh = ch;
          // Capital-only fonts also accept a second code for each of these characters when
          // searching the symbol string.
          if (upperOnly)
          {
            switch (ch)
            {
              case 231:
                altCh = 199;
                break;
              case 261:
                altCh = 260;
                break;
              case 281:
                altCh = 280;
                break;
              case 322:
                altCh = 321;
            }
          }

          for (int k = 0; k < symbolCount; ++k)
          {
            char symbol = glyphChars[font].charAt(k);
            if (symbol == ch || upperOnly && symbol == altCh)
            {
              glyphIndex = k + symbolBase;
              break;
            }
          }
        }

        int entry = 5 * glyphIndex;
        srcX = glyphData[font][entry] & 255;
        srcY = glyphData[font][entry + 1] & 255;
        byte width = glyphData[font][entry + 2];
        byte height = glyphData[font][entry + 3];
        byte top = glyphData[font][entry + 4];

        context.drawRegion(image, srcX, srcY, width, height, 0, x, y + top, Graphics.TOP | Graphics.LEFT);
        // Code 2 is the code-1 accent moved to the glyph's right edge. Codes above 1 are reduced
        // by one before the table lookup, so codes 1 and 2 share an entry, and code 10, the dot
        // added for 'i', uses the last entry.
        if (accent > 0)
        {
          int accentX = width >> 1;
          byte baseTop = top;
          if (accent == 2)
          {
            accentX += width >> 1;
          }

          if (accent > 1)
          {
            --accent;
          }

          int accentEntry = 5 * (glyphTotal - 10 + accent);
          srcX = glyphData[font][accentEntry] & 255;
          srcY = glyphData[font][accentEntry + 1] & 255;
          byte accentWidth = glyphData[font][accentEntry + 2];
          byte accentHeight = glyphData[font][accentEntry + 3];
          // After the reduction, code 1 shifts right by half the accent width and code 2 shifts
          // left by half. The accent is drawn centred on dx, with its bottom at the glyph top plus
          // the small-letter or capital shift.
          int dx = accentX + accentOffset;
          if (accent == 1)
          {
            dx += accentWidth >> 1;
          }
          else if (accent == 2)
          {
            dx -= accentWidth >> 1;
          }

          int dy;
          if (isLower)
          {
            dy = baseTop + lowerShift;
          }
          else
          {
            dy = baseTop + upperShift;
          }

          context.drawRegion(image, srcX, srcY, accentWidth, accentHeight, 0, x + dx, y + dy - accentHeight, Graphics.HCENTER | Graphics.TOP);
        }

        // The pen advance is the width plus the bearing, the same sum that measureChar returns per
        // character.
        x += width + bearing;
      }

    }
  }

  /**
   * Copies the text into the shared buffer, growing the buffer when it is shorter than the text,
   * then draws it.
   */
  public static void drawString(int font, String text, int x, int y, int anchor)
  {
    int length = text.length();
    if (charBuffer.length < length)
    {
      charBuffer = new char[length];
    }

    text.getChars(0, length, charBuffer, 0);
    drawGlyphs(font, charBuffer, 0, length, x, y, anchor);
  }

  /**
   * Total width of the text: each character's width plus the bearing, minus one trailing bearing,
   * so widths 5 and 6 with bearing 1 give 6 + 7 - 1 = 12. Returns -1 when no fonts are loaded or
   * font is out of range.
   */
  public static int measureString(int font, String text)
  {
    if (glyphData != null && font < glyphData.length)
    {
      int width = 0;
      int length = text.length();

      for (int i = 0; i < length; ++i)
      {
        width += measureChar(font, text.charAt(i));
      }

      return width - glyphBearing[font];
    }
    else
    {
      return -1;
    }
  }

  /**
   * Sums the per-character widths of the first length characters of chars and, unlike
   * measureString, keeps the trailing bearing; drawGlyphs uses it for RIGHT and HCENTER anchoring.
   */
  public static int measureChars(int font, char[] chars, int offset, int length)
  {
    if (0 > chars.length)
    {
      return 0;
    }
    else
    {
      int width = 0;

      for (int i = 0; i < length; ++i)
      {
        width += measureChar(font, chars[i]);
      }

      return width;
    }
  }

  /**
   * Width of one character plus the font's bearing, or -1 without fonts. The glyph index comes
   * from range tests, the substitution table (accents ignored) and the symbol string; spaces
   * return the space width.
   */
  private static int measureChar(int font, char ch)
  {
    if (glyphData != null && font < glyphData.length)
    {
      boolean upperOnly = glyphBold[font];
      int glyphIndex = 0;
      boolean isUpper = ch >= upperFirst && ch <= upperLast;
      boolean isLower = false;
      if (!isUpper && !upperOnly)
      {
        isLower = ch >= lowerFirst && ch <= lowerLast;
      }

      if (!isUpper && !isLower)
      {
        int specialCount = specialChars1.length();

        for (int k = 0; k < specialCount; ++k)
        {
          if (specialChars1.charAt(k) == ch)
          {
            ch = specialChars2.charAt(k);
            break;
          }
        }
      }

      // Here folding to capitals happens after the substitution lookup, whereas drawGlyphs folds
      // first.
      if (upperOnly && (ch >= upperFirst && ch <= upperLast || ch >= lowerFirst && ch <= lowerLast
          || lowerFirst != 97 && ch >= 97 && ch <= 122))
      {
        ch = toUpper(ch);
      }

      if (ch >= upperFirst && ch <= upperLast)
      {
        glyphIndex = ch - upperFirst;
      }
      else if (ch >= lowerFirst && ch <= lowerLast)
      {
        glyphIndex = ch - lowerFirst + upperCount + 1;
        if (upperOnly)
        {
          glyphIndex -= upperCount + 1;
        }
      }
      else
      {
        if (ch != 32 && ch != 160)
        {
          int symbolCount = glyphChars[font].length();

          for (int k = 0; k < symbolCount; ++k)
          {
            if (glyphChars[font].charAt(k) == ch)
            {
              if (upperOnly)
              {
                // In capital-only fonts symbols begin right after the capitals: letterCount -
                // lowerCount + 1 equals upperCount + 1, which is 26 for the 65..90 range.
                glyphIndex = k + letterCount - lowerCount + 1;
                return glyphData[font][glyphIndex * 5 + 2] + glyphBearing[font];
              }

              glyphIndex = k + letterCount + 2;
              return glyphData[font][glyphIndex * 5 + 2] + glyphBearing[font];
            }
          }

          // A character found nowhere is measured with the width of glyph 0.
          return glyphData[font][glyphIndex * 5 + 2] + glyphBearing[font];
        }

        return glyphSpacing[font] + glyphBearing[font];
      }

      return glyphData[font][glyphIndex * 5 + 2] + glyphBearing[font];
    }
    else
    {
      return -1;
    }
  }

  /**
   * Capitals pass through; any other character is shifted by upperFirst - lowerFirst, which is -32
   * for each of the three range sets, except that 962 maps to 931. No range check is made on the
   * input.
   */
  private static char toUpper(char ch)
  {
    if (ch >= upperFirst && ch <= upperLast)
    {
      return ch;
    }
    else
    {
      return ch == 962 ? 931 : (char) (ch + upperFirst - lowerFirst);
    }
  }

  /**
   * Line height of the font as set by loadFont; the fonts must already be loaded.
   */
  public static int getAdvance(int font)
  {
    return glyphAdvance[font];
  }

  /**
   * Formats value into the shared buffer; the returned count becomes the number of characters
   * drawn.
   */
  public static void drawNumber(int font, int value, int x, int y, int anchor)
  {
    value = Dialog.formatNumber(value, 10, charBuffer, 0);
    drawGlyphs(font, charBuffer, 0, value, x, y, anchor);
  }

  static
  {
    charBuffer = new char[64];
  }
}
