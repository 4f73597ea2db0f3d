/*
 * Describes one Form entry. The constructor fixes the form of its content in kind (3 message
 * index, 4 string, 2 image, 6 int array of message indices, 7 string array). type picks how paint,
 * getHeight and getWidth use that content: 0 and 3 handle text, images, a nested item (kind 1) and
 * selectors whose index picks one entry (kinds 5, 6, 7); 1 is text, 4 an image, 6 a sprite, 9 a
 * row of child items and 10 a divider. An altTextIndex other than -1 adds a label line above the
 * content.
 */
package game3;

import javax.microedition.lcdui.Graphics;

public final class Item
{
    // item values
    final byte type;
    /**
     * alignment is passed as the first argument of every BitmapFont call for the content, the slot
     * Form fills with a font index, so changing it changes how text is measured and drawn.
     */
    byte alignment, kind;
    byte tag;
    /**
     * Vertical gap: paint draws content this far below the current translation, and Form adds it
     * after each item's height.
     */
    public short spacing = 1;
    /**
     * index is the item's position once Form.add runs, and for kinds 5, 6 and 7 also the selected
     * entry.
     */
    short index, width, height;
    short offsetX = 0;
    /**
     * Screen bounds written by Form.paint after its anchor shift.
     */
    short screenX, screenY;
    /**
     * Message index of the label line above the content, or -1 for none.
     */
    short altTextIndex;
    Object content;
    String[] labels = FlowController.messages;
    private boolean focusable = true;

    // item constructors
    public Item(int type, int index)
    {
        this.type = (byte) type;
        textIndex = index;
        kind = 3;
        altTextIndex = -1;
        initAlignment(type);
    }
    /**
     * Message index drawn by kind 3 items and by type 1 items that are not kind 4.
     */
    int textIndex;
    /**
     * defaultAlignment and valign are what Form.paint writes into alignment for unfocused and
     * focused items; labelAlignment fills the same slot for the label line.
     */
    byte defaultAlignment, valign, labelAlignment = 3;

    public Item(int type, String text)
    {
        this.type = (byte) type;
        content = text;
        kind = 4;
        altTextIndex = -1;
        initAlignment(type);
    }

    public Item(int type, GameImage image)
    {
        this.type = (byte) type;
        content = image;
        kind = 2;
        altTextIndex = -1;
        initAlignment(type);
    }

    /**
     * Builds a kind 6 selector whose index picks a message index from the array; the type argument
     * is ignored and the item is always type 0.
     */
    public Item(int type, int[] namesIndices)
    {
        this.type = 0;
        content = namesIndices;
        kind = 6;
        altTextIndex = -1;
        initAlignment(0);
    }

    /**
     * Like the int array form, but the strings are shown directly, as kind 7.
     */
    public Item(int type, String[] names)
    {
        this.type = 0;
        content = names;
        kind = 7;
        altTextIndex = -1;
        initAlignment(0);
    }

    /**
     * Types 0 and 3 start with alignment 3; every other type starts with 0.
     */
    private void initAlignment(int type)
    {
        switch (type)
        {
            case 0:
            case 3:
                alignment = 3;
                break;
            case 6:
                alignment = 0;
                break;
            default:
                alignment = 0;
                break;
        }
    }

    /**
     * Draws the optional label line, shifts down by its height, draws the content by type at
     * offsetX and spacing with formAlignment as the anchor, then takes the label shift back.
     */
    public final void paint(GraphicsContext g, int formAlignment)
    {
        int labelHeight = 0;
        if (altTextIndex != -1)
        {
            labelHeight = BitmapFont.getAdvance(labelAlignment);
            BitmapFont.drawString(labelAlignment, labels[altTextIndex], offsetX, spacing, formAlignment);
            g.translate(0, labelHeight);
        }
        switch (type)
        {
            case 0:
            case 3:
            {
                if (kind == 4)
                {
                    BitmapFont.drawString(alignment, (String) content, offsetX, spacing, formAlignment);
                }
                else if (kind == 3)
                {
                    BitmapFont.drawString(alignment, labels[textIndex], offsetX, spacing, formAlignment);
                }
                else if (kind == 1)
                {                    
                    ((Item) content).paint(g, formAlignment);
                }
                else if (kind == 2)
                {
                        g.drawImage((GameImage) content, offsetX, spacing, formAlignment);
                }
                else if (kind == 7)
                {
                    // Selectors draw only the entry at index.
                    String[] values = (String[]) content;
                    BitmapFont.drawString(alignment, values[index], offsetX, spacing, formAlignment);
                }
                else if (kind == 5)
                {
                    Item[] items = (Item[]) content;
                    items[index].paint(g, formAlignment);
                }
                else if (kind == 6)
                {
                    int[] identifiers = (int[]) content;
                    BitmapFont.drawString(alignment, labels[identifiers[index]], offsetX, spacing, formAlignment);
                }
                break;
            }

            case 1:
            {
                String text;
                if (kind == 4)
                    text = (String) content;
                else
                    text = labels[textIndex];
                BitmapFont.drawString(alignment, text, offsetX, spacing, formAlignment);
                break;
            }

            case 4:
            {
                if (kind == 2)
                    g.drawImage((GameImage) content, offsetX, spacing, formAlignment);
                break;
            }

            case 6:
            {
                Sprite2 sprite = (Sprite2) content;
                // The translation is removed for the draw call and folded into its coordinates
                // instead, then restored.
                final int translateX = g.graphics.getTranslateX();
                final int translateY = g.graphics.getTranslateY();
                
                g.translate(-translateX, -translateY);
                sprite.draw(translateX + offsetX, translateY + spacing - sprite.getWidth());
                g.translate(translateX, translateY);
                break;
            }

            case 9:
            {
                Item[] items = (Item[]) content;

                // horizontal layout
                int startX = g.graphics.getTranslateX();
                // Children are drawn left to right, each shifted by the widths before it, and the
                // final translate returns to the starting x: children 10 and 14 wide shift 24 and
                // then back by 24.
                for (int i = 0; i < items.length; i++)
                {
                    Item item = items[i];
                    item.paint(g, formAlignment);
                    g.translate(item.getWidth(), 0);
                }
                g.translate(startX - g.graphics.getTranslateX(), 0);
                break;
            }
            case 10: // divider line
            {
                // Content holds the line width, then its color.
                int[] dimensions = (int[]) content;
                g.setColor(dimensions[1]);

                int dividerWidth = dimensions[0], px = 0;
                // Right anchoring ends the line at x 0, and HCENTER centers it: width 40 runs from
                // -20 to 20.
                if ((formAlignment & Graphics.RIGHT) != 0)
                    px = -dividerWidth;
                else if ((formAlignment & Graphics.HCENTER) != 0)
                    px = -(dividerWidth >> 1);
                g.drawLine(px, 0, px + dividerWidth, 0);
                break;
            }
        }

        if (type != 0 || (kind != 1 && kind != 5))
            g.translate(0, -labelHeight);
    }

    /**
     * Only types 0, 3 and 9 can take focus.
     */
    public final boolean isFocusable()
    {
        if (!focusable || (type != 3 && type != 0 && type != 9))
            return false;

        return true;
    }

    /**
     * Adds the label line height to the content height for the item's type.
     */
    public final int getHeight()
    {
        int height = 0;
        if (altTextIndex != -1)
            height = BitmapFont.getAdvance(labelAlignment);

        switch (type)
        {
            case 0:
            case 3:
            case 1:
            {
                if (kind == 1)
                    return height + ((Item) content).getHeight();
                else if (kind == 5)
                {
                    Item[] items = (Item[]) content;
                    return height + items[index].getHeight();
                }
                else if (kind == 2)
                {
                    GameImage image = (GameImage) content;
                    return image.image.getHeight();
                }

                return height + BitmapFont.getAdvance(alignment);
            }
            case 4:
            {
                if (kind == 2)
                {
                    GameImage image = (GameImage) content;
                    return image.image.getHeight();
                }
                // any other content is measured as a sprite
            }
            case 6:
            {
                Sprite2 image = (Sprite2) content;
                return height + (image.getHeight() - image.getWidth());
            }
            case 9:
            {
                // select greatest height
                int greatestHeight = 0;
                // A row is as tall as its tallest child.
                Item[] items = (Item[]) content;
                for (int i = 0; i < items.length; i++)
                {
                    int itemHeight = items[i].getHeight();
                    if (itemHeight > greatestHeight)
                        greatestHeight = itemHeight;
                }

                return height + greatestHeight;
            }
            case 10: return 1;
        }

        return height;
    }

    /**
     * Measures the content width for the item's type, then widens it to the label line when one is
     * present; types with no case measure 0.
     */
    public final int getWidth()
    {
        int width = 0;

        switch (type)
        {
            case 0:
            case 3:
            case 1:
            {
                if (kind == 4)
                    width = BitmapFont.measureString(alignment, (String) content);
                else if (kind == 7)
                {
                    String[] values = (String[]) content;
                    width = BitmapFont.measureString(alignment, values[index]);
                }
                else if (kind == 1)
                {
                    Item item = (Item) content;
                    width = item.getWidth();
                }
                else if (kind == 5)
                {
                    Item[] items = (Item[]) content;
                    width = items[index].getWidth();
                }
                else if (kind == 3)
                    width = BitmapFont.measureString(alignment, labels[textIndex]);
                else if (kind == 2)
                {
                    GameImage image = (GameImage) content;
                        width = image.image.getWidth();
                }

                break;
            }

            case 4:
            {
                if (kind == 2)
                {
                    GameImage image = (GameImage) content;
                        width = image.image.getWidth();
                }
                break;
            }
            case 9:
            {
                // A row is as wide as its children placed side by side.
                Item[] items = (Item[]) content;
                for (int i = 0; i < items.length; i++)
                    width += items[i].getWidth();

                break;
            }
            case 10:
            {
                int[] dimensions = (int[]) content;
                width = dimensions[0];
                break;
            }
        }

        if (altTextIndex != -1)
        {
            // A label widens the item to the label's width, measured with its own font.
            return Math.max(width, BitmapFont.measureString(labelAlignment, labels[altTextIndex]));
        }
        return width;
    }
}
