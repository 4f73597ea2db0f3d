/*
 * Keeps a vertical list of items within a height budget. It tracks the focused item and the slice
 * of items on screen, turns key codes into commands, and draws the visible slice with two corner
 * labels. Items are added with add or appendText, and layout then resets the window and focus.
 * handleKey moves focus through moveFocus, which scrolls topIndex and recounts visibleCount, and
 * both refresh the corner labels through updateLabels. Commands go first to listener.onItemAction,
 * and a type 3 command then opens the Form held in its content. paint reads the topIndex,
 * visibleCount and focusIndex that layout and moveFocus leave behind.
 */
package game3;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class Form
{
    /**
     * Receives onItemAction for every dispatched command and, when set, onFormItem in place of
     * each item's own paint call.
     */
    public FlowController listener;
    /**
     * Command items behind the two corner labels: keys 14, 16 and 6 fall back to okItem, and key
     * 15 (or 13) to backItem, when the focused item does not claim the key.
     */
    public Item okItem, backItem;
    /**
     * Set only by updateLabels and drawn by paint at the bottom screen corners; a non-null
     * leftIcon is drawn instead of leftLabel.
     */
    private String leftLabel, rightLabel;
    private GameImage leftIcon;
    /**
     * Anchor for every item in paint: its horizontal and vertical bits shift each item's recorded
     * screen bounds and are passed on to the item's drawing.
     */
    public int alignment = Graphics.HCENTER | Graphics.TOP;
    public int x = 0, y = 0;

    // overall form dimensions
    public int width, height, fixedHeight = -1,
            style, titleId;
    public boolean showArrowUp, showArrowDown, showLabels = true;

    // selection
    public Item focusedItem;
    /**
     * Position of the focused item in items, or -1 before layout; focusedItem is the item at that
     * position once layout or moveFocus has set it.
     */
    public int focusIndex = -1;
    /**
     * topIndex is the first item on screen and visibleCount how many items from it fit the height
     * budget; -1 marks a count not yet computed.
     */
    protected int topIndex, visibleCount = -1;
    Vector items = new Vector();
    String[] titleTable = FlowController.messages;
    public int slideOffset = 0;
    public boolean animating = false;

    /**
     * height is the budget for visible items unless fixedHeight is above 0.
     */
    public Form(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    private static int fontDefault = 0, 
            fontLabel = 1;

    /**
     * Records the item's position in items as its index field; appendText adds items without
     * setting it.
     */
    public final Item add(Item item)
    {
        item.index = (short) items.size();
        items.addElement(item);
        return item;
    }

    /**
     * Adds the text as type 1 line items wrapped to the form width with font 0; an empty string
     * still adds one single-space item, so the blank line occupies a row.
     */
    public final void appendText(String text)
    {
        if (text.length() == 0)
        {            
            Item item = new Item(1, " ");
            item.alignment = 0;
            item.spacing = 3;
             items.addElement(item); 
            return;
        }
        // i and e bound the current newline-delimited segment; with no newline the whole text is
        // one segment.
        int i = 0, e = text.indexOf("\n");
        if (e < 0)
            e = text.length();

        while (i < e)
        {
            // wrapText also breaks at '|' and wherever the width runs out, so one segment can
            // yield several items.
            String[] lines = wrapText(text.substring(i, e), width, 0);
            for (int k = 0; k < lines.length; k++)
            {
                Item item = new Item(1, lines[k]);
               item.alignment = 0;
                item.spacing = 3;
                 items.addElement(item);
            }

            // Skips the newline itself and finds the end of the next segment, or the text end when
            // no newline remains.
            i = e + 1;
            if ((e = text.indexOf("\n", i)) < 0)
                e = text.length();
        }
    }

 

    /**
     * Puts the window back at the first item, recounts how many items fit, focuses the first
     * focusable item among them, then refreshes the labels.
     */
    public final void layout()
    {
        topIndex = 0;
        focusIndex = -1;
        int count = items.size();

        // reset all item-alignments
        for (int i = 0; i < count; i++)
        {
            Item item = (Item) items.elementAt(i);
            // Only type 0 items get their alignment restored here; paint rewrites it every frame
            // depending on focus.
            if (item.type == 0)
                item.alignment = item.defaultAlignment;
        }

        computeVisibleCount();
        // The focus search is limited to the items that fit on screen.
        int length = Math.min(visibleCount, items.size());

        // select first focusable item
        while (++focusIndex < length)
        {
            Item item = (Item) items.elementAt(focusIndex);
            if (item.isFocusable())
                break;
        }
        // When no visible item is focusable, focus lands on the last visible item, e.g. 4 when
        // five items fit; with nothing visible it stays -1 and focusedItem keeps its old value.
        if (focusIndex == length)
            focusIndex = length - 1;

        // set focused-item
        if (focusIndex >= 0)
            focusedItem = (Item) items.elementAt(focusIndex);

        updateLabels();
    }

    /**
     * Counts how many items from topIndex fit the budget, charging each item's height and then its
     * spacing; an item whose height would overflow is not counted. Example: a budget of 20 and
     * items of height 8 with spacing 3 give 8 (fits, used 11), 19 (fits, used 22), then 30
     * (stops), so visibleCount is 2.
     */
    private void computeVisibleCount()
    {
        int availableHeight = height;
        if (fixedHeight > 0)
            availableHeight = fixedHeight;

        int usedHeight = 0;
        int count = items.size(), index = topIndex;

        if (!items.isEmpty())
            while (index < count)
            {
                Item item = (Item) items.elementAt(index);
                usedHeight += item.getHeight();
                if (usedHeight > availableHeight)
                    break;

                // append the spacing of the currently processed item to the used space
                index++;
                usedHeight += item.spacing;
            }

        visibleCount = index - topIndex;
    }

    /**
     * Moves focus to the next focusable item up or down and scrolls the window so the focused item
     * stays visible. Normally the search may go at most one item past the window edge, so a run of
     * unfocusable items scrolls by one step per key; style bit 0x20 lets it run to the first or
     * last item.
     */
    private void moveFocus(boolean up)
    {
        if (items.isEmpty())
            return;

        if (up)
        {
            int min = Math.max(0, topIndex - 1);
            if ((style & 0x20) != 0)
                min = 0;

            // If no focusable item is found first, focus still stops on min even though that item
            // cannot take focus.
            while (focusIndex > min)
            {
                focusIndex--;
                Item item = (Item) items.elementAt(focusIndex);
                if (item.isFocusable())
                    break;
            }

            // scroll up
            if (focusIndex < topIndex)
            {
                // Scrolling up puts the focused item at the top and recounts how many items now
                // fit.
                topIndex = focusIndex;
                computeVisibleCount();
            }
        }
        else
        {
            // end is the last visible index; max allows one step past it, clamped to the last
            // item.
            int end = topIndex + visibleCount - 1;
            int max = Math.min(items.size() - 1, end + 1);
            if ((style & 0x20) != 0)
                max = items.size() - 1;

            while (focusIndex < max)
            {
                focusIndex++;
                Item item = (Item) items.elementAt(focusIndex);
                if (item.isFocusable())
                    break;
            }

            // scroll
            end = topIndex + visibleCount - 1;
            // Scrolls down one item at a time, recounting each time, until the focused item is
            // inside the window; e.g. topIndex 0, visibleCount 3 and focus moved to 3 give
            // topIndex 1 if three items still fit.
            while (focusIndex > end)
            {
                topIndex++;
                computeVisibleCount();
                end = topIndex + visibleCount - 1;
                continue;
            }
        }

        // focusedItem and the labels are refreshed even when focus did not move.
        focusedItem = (Item) items.elementAt(focusIndex);
        updateLabels();
    }

    /**
     * The left label comes first from the left command (type 4 gives an icon with message 20, type
     * 1 its own text), else from the focused type 0 item. Style bit 0x2000 suppresses all of this.
     * The right label always comes from backItem.
     */
    public final void updateLabels()
    {
        // update command labels
        leftLabel = null;
        // Both labels and the icon are rebuilt on every call, so nothing from the previous focus
        // survives.
        rightLabel = null;
        leftIcon = null;

        if (focusedItem != null
                && (style & 0x2000) == 0)
        {
            if (okItem != null
                    && okItem.type == 4)
            {
                leftLabel = FlowController.messages[20];
                leftIcon = (GameImage) okItem.content;
            }
            else if (okItem != null
                    && okItem.type == 1)
            {
                leftLabel = (String) okItem.content;
            }
            else if (focusedItem.type == 0)
            {
                // Kinds 4, 1 and 3 without a label line take message 12; every other focused type
                // 0 item, selectors included, takes message 13.
                if (((focusedItem.kind == 4/*string*/
                        || focusedItem.kind == 1)
                        || focusedItem.kind == 3/* msg */)
                        && focusedItem.altTextIndex == -1)
                {
                    leftLabel = FlowController.messages[12];
                }
                else
                    leftLabel = FlowController.messages[13];
            }
        }

        // With no focus, with style bit 0x2000, or with a focused item that is not type 0 and no
        // type 4 or 1 okItem, the left label comes from okItem through getLabel.
        if (leftLabel == null)
            leftLabel = getLabel(okItem);
        if (rightLabel == null)
            rightLabel = getLabel(backItem);
    }

    /**
     * Type 0 items of kind 4 give their own string, type 0 items of kind 3 and all type 3 items
     * give messages[textIndex], and anything else gives null, so no label is drawn.
     */
    private static String getLabel(Item item)
    {
        if (item != null)
        {
            if (item.type == 0)
            {
                if (item.kind == 4/*string*/)
                    return (String) item.content;
                else if (item.kind == 3/* msg */)
                    return FlowController.messages[item.textIndex];
            }
            else if (item.type == 3)
                return FlowController.messages[item.textIndex];
        }
        return null;
    }

    /**
     * Keys 17 and 3 move focus up and 18 and 9 move it down; 16, 6 and 14 act on the focused type
     * 0 item or fall back to okItem, and 15 goes to backItem.
     */
    public final void handleKey(int key)
    {
        if (key == 13)
            key = 15;

        Item command = null;

        if (key == 17
                || key == 3)
            moveFocus(true);
        else if (key == 18
                || key == 9)
            moveFocus(false);
        else if (focusedItem != null
                && focusedItem.type == 0)
        {
            boolean enter = key == 16;
            boolean keyFive = key == 6;
            // Key 14 selects the focused item only while style bit 0x2000 is clear; otherwise it
            // falls through to okItem below.
            if (enter | keyFive | (key == 14 && (style & 0x2000) == 0))
            {
                command = focusedItem;

                // Selector kinds 5, 6 and 7 change their choice in place and are still dispatched
                // as the command.
                if (focusedItem.type == 0
                        && ((focusedItem.kind == 6/*sel*/)
                        || (focusedItem.kind == 7/*sel*/)
                        || (focusedItem.kind == 5/*sel*/)))
                {
                    // Kind 6 holds an int array of message indices and kinds 5 and 7 an object
                    // array, so the entry count is read according to the kind.
                    int count;
                    if (focusedItem.kind == 6)
                        count = ((int[]) focusedItem.content).length;
                    else
                        count = ((Object[]) focusedItem.content).length;

                    if (key == 19)
                    {
                        focusedItem.index--;
                        if (focusedItem.index < 0)
                            focusedItem.index = (short) (count - 1);
                    }
                    else
                    {
                        // Advances with wrap-around: with 3 entries, index 2 becomes 0.
                        focusedItem.index++;
                        if (focusedItem.index == count)
                            focusedItem.index = 0;
                    }
                }
                else if (key == 19
                        || key == 20)
                {
                    command = null;
                }
            }
        }

        // left/right commands
        if (command == null
                && (key == 14
                || key == 16
                || key == 6)
                && okItem != null)
            command = okItem;

        // Key 15, which also covers 13, selects backItem whenever no command has been chosen.
        if (command == null
                && key == 15
                && backItem != null)
            command = backItem;

        // dispatch command
        if (command != null)
        {
            // The listener sees the command before a type 3 command opens the Form held in its
            // content.
            if (listener != null)
                listener.onItemAction(command, this);

            if (command.type == 3)
            {
                FlowController.instance.showForm((Form) command.content);
            }
        }
    }

    /**
     * Draws the corner labels, reports scroll state through onInputChanged, then draws the visible
     * items top to bottom, moving the context down by each item's spacing plus height. The
     * translation applied here is not undone, so the context ends offset by x, y plus the total
     * drawn height.
     */
    public final void paint(GraphicsContext g)
    {
        // paint labels
        if (showLabels
                && (leftLabel != null || rightLabel != null))
        {
            // Subtracting the current translation turns screen coordinates into context
            // coordinates, so the labels sit 1 pixel inside the screen edges wherever the form is
            // placed.
            int leftX = -g.graphics.getTranslateX() + 1;
            int rightX = -g.graphics.getTranslateX() + FlowController.screenWidth - 1;

            // An icon replaces the left text; updateLabels sets one only for a type 4 okItem.
            if (leftIcon != null)
                g.drawImage(leftIcon, leftX, FlowController.screenHeight - leftIcon.image.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            else if (leftLabel != null)
                BitmapFont.drawString(fontLabel, leftLabel, leftX, FlowController.screenHeight, Graphics.BOTTOM | Graphics.LEFT);

            if (rightLabel != null)
                BitmapFont.drawString(fontLabel, rightLabel, rightX, FlowController.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }

        // down means items remain below the window; up means the window starts after the first
        // item.
        boolean down = topIndex + visibleCount < items.size();
        boolean up = topIndex > 0;
        FlowController.instance.onInputChanged(down, up, showArrowUp, showArrowDown);

        // begin paint form
        g.translate(x, y);

        int count = visibleCount;
        // slideOffset is an absolute index bound, not a count. The loop also stops after visibleCount
        // items, but a visibleCount of 0 never reaches 0 below.
        int limitIndex = animating ? slideOffset : items.size();
        for (int i = topIndex; i < limitIndex; i++)
        {
            // adjust item.alignment (unselected-selected)
            Item item = (Item) items.elementAt(i);
            // Only type 0 and type 9 items change alignment with focus.
            if (item.type == 0
                    || item.type == 9)
            {
                // Style bit 2 forces alignment 0 on every item; otherwise the focused item uses
                // valign.
                if (i == focusIndex)
                {
                    if ((style & 2) != 0)
                        item.alignment = 0;
                    else
                        item.alignment = item.valign;
                }
                else
                {
                    if ((style & 2) != 0)
                        item.alignment = 0;
                    else
                        item.alignment = item.defaultAlignment;
                }
            }

            // draw item
            g.setClip(-g.graphics.getTranslateX(), -g.graphics.getTranslateY(), FlowController.screenWidth, FlowController.screenHeight);

            // Stores each item's on-screen bounds from the current translation, offsetX and
            // spacing, before the anchor shift below.
            final int itemWidth = item.getWidth(), itemHeight = item.getHeight();
            item.screenX = (short) (g.graphics.getTranslateX() + item.offsetX);
            item.screenY = (short) (g.graphics.getTranslateY() + item.spacing);
            item.width = (short) itemWidth;
            item.height = (short) itemHeight;

            int horizontal = alignment & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
            int vertical = alignment & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM);
            // The anchor moves the stored bounds: a 40-pixel item at translate x 120 gets screenX
            // 100 with HCENTER and 80 with RIGHT; vertically only BOTTOM shifts it.
            switch (horizontal)
            {
                case Graphics.HCENTER: item.screenX -= item.width / 2; break;
                case Graphics.RIGHT: item.screenX -= item.width; break;
            }
            switch (vertical)
            {
                case Graphics.BOTTOM: item.screenY -= item.height; break;
            }

            // With a listener set, onFormItem is called in place of item.paint with the same
            // alignment.
            if (listener != null)
            {
                listener.onFormItem(this, item, alignment);
            }
            else
            {
                item.paint(g, alignment);
            }

            // translate
            g.translate(0, item.spacing + item.getHeight());

            // Stops after visibleCount items even when more remain below limitIndex.
            count--;
            if (count == 0)
                break;
        }
    }

    /**
     * Splits text into lines at each newline and each '|', wraps each line to maxWidth with the
     * given font, and returns the lines in order.
     */
    public static String[] wrapText(String text, int maxWidth, int fontIndex)
    {
        text = text.replace('|', '\n');

        Vector v = new Vector();

        int start = 0, end;
        while ((end = text.indexOf("\n", start)) != -1)
        {
            // split at the newline characters and add manual breaks
            // where a line is wider than maxWidth
            String line = text.substring(start, end);
            wrapLine(v, line, maxWidth, fontIndex);

            start = end + 1;
        }
        wrapLine(v, text.substring(start), maxWidth, fontIndex);

        String[] strings = new String[v.size()];
        v.copyInto(strings);

        return strings;
    }

    /**
     * Greedy word wrap. rightPos jumps from space to space while prevRightPos keeps the previous
     * word end. Once s from leftPos to rightPos is at least maxWidth, prevRightPos is pulled back
     * until the piece is narrower, the line is emitted, and a space at the cut is dropped. A line
     * exactly maxWidth wide is still broken. Example with 6-pixel characters and maxWidth 30: "ab
     * cd ef" gives "ab", "cd", "ef".
     */
    private static void wrapLine(Vector v, String s, int maxWidth, int fontIndex)
    {
        if (BitmapFont.measureString(fontIndex, s) > maxWidth)
        {
            int leftPos = 0;
            int rightPos = 1;
            int prevRightPos = 1;
            while (leftPos < rightPos)
            {
                if (BitmapFont.measureString(fontIndex, s.substring(leftPos, rightPos)) >= maxWidth)
                {
                    while (BitmapFont.measureString(fontIndex, s.substring(leftPos, prevRightPos)) >= maxWidth)
                        prevRightPos--;

                    if (s.charAt(prevRightPos) == ' ')
                        v.addElement(s.substring(leftPos, prevRightPos));
                    else
                        v.addElement(s.substring(leftPos, prevRightPos + 1));
                    leftPos = prevRightPos + 1;
                }
                else if (rightPos == s.length())
                {
                    v.addElement(s.substring(leftPos, rightPos));
                    break;
                }
                prevRightPos = rightPos;
                // The next candidate end is the next space after rightPos, or the string end.
                rightPos = s.indexOf(' ', rightPos + 1);
                if (rightPos == -1)
                    rightPos = s.length();
            }
        }
        else
        {
            v.addElement(s);
        }
    }
}
