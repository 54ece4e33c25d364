/*
 * Draws a titled, scrollable list box and tracks a selection within it. items holds the rows still
 * listed, and order gives each row's index in the list it was built from, so getSelected and
 * selectByOrder work in original indexes while selection and scrolling work on row positions.
 * setItems derives all layout from the box size and the font, and paint reads that layout together
 * with the selection state.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollMenu {

    /**
     * Rows still listed; removeItem lowers it while the arrays keep their length.
     */
    private int itemCount;
    private String[] items;
    /**
     * Original index of each listed row; it starts as 0, 1, 2 and so on, and shifts along with
     * items when a row is removed.
     */
    private byte[] order;
    /**
     * The full list as built, left unchanged by removeItem; setHeight rebuilds from it, so removed
     * rows come back.
     */
    private String[] labels;

    private int x, y, width, height;
    /**
     * Row position of the selection, not an original index.
     */
    private byte selectedIndex;
    /**
     * First row drawn; selection moves keep selectedIndex between topIndex and topIndex +
     * visibleRows - 1.
     */
    private byte topIndex;
    private byte visibleRows;
    private byte rowHeight;

    private String title;

    private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 8);

    private short itemWidth;
    private short innerX, innerY, innerHeight;
    private short scrollThumbHeight;
    private boolean wrap;

    /**
     * Copies the items and computes the layout through setItems; wrap lets the selection roll over
     * at either end. items must not be empty, because setItems reads order[0].
     */
    public ScrollMenu(String title, String[] items, int x, int y, int width, int height, boolean wrap) {
        this.title = title;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.wrap = wrap;
        setItems(items);
    }

    public void setHeight(int height) {
        this.height = height;
        setItems(labels);
    }

    /**
     * Copies the list into items and labels, numbers order, and lays out a title bar of 8 pixels
     * and a list area sized to whole rows. Indexes are bytes, so a list has to stay within 127
     * items. Example: with height 100 and an 8-pixel font, innerHeight starts at 83, rowHeight is
     * 12, 6 rows fit, the list area becomes 76 and height becomes 93.
     */
    private void setItems(String[] items) {
        this.items = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            this.items[i] = items[i];
        }
        labels = new String[items.length];
        order = new byte[items.length];
        for (byte i = 0; i < (byte) items.length; i++) {
            this.labels[i] = items[i];
            order[i] = i;
        }

        itemCount = items.length;

        innerX = (short) (x + 3);
        innerY = (short) (y + 6 + 8);
        innerHeight = (short) (height - 9 - 8);

        rowHeight = (byte) (font.getHeight() + 4);
        visibleRows = (byte) (innerHeight / rowHeight);
        // Snap the list area to a whole number of rows and grow the box to match
        short newInnerHeight = (short) ((visibleRows * rowHeight) + 4);
        height += newInnerHeight - innerHeight;
        innerHeight = newInnerHeight;

        // The item width leaves out the 3-pixel borders, the 11-pixel scroll bar and a 2-pixel
        // gap.
        itemWidth = (short) (width - 6 - 11 - 2);
        scrollThumbHeight = (short) (innerHeight - 6);

        selectedIndex = order[0];

        topIndex = selectedIndex;
    }

    /**
     * Selects the row whose original index is index by placing selectedIndex one past it and
     * stepping back, which reuses selectPrevious's scroll-up; it then scrolls down if the row is
     * below the view. An index that is not listed leaves the selection alone.
     */
    public void selectByOrder(int index) {
        for (int i = 0; i < itemCount; i++) {
            if (order[i] == index) {
                selectedIndex = (byte) (i + 1);
                selectPrevious();
                if (topIndex + visibleRows <= selectedIndex) {
                    topIndex = (byte) (selectedIndex - visibleRows + 1);
                }
                return;
            }
        }
    }

    /**
     * Maps the selected row back to its original index.
     */
    public int getSelected() {
        return order[selectedIndex];
    }

    /**
     * position indexes the original list, matched against order for the rows still listed, so
     * removing the same position twice does nothing the second time.
     */
    public synchronized void removeItem(int position) {
        if (position < 0 || position >= labels.length) {
            return;
        }
        // Shifts the later rows up by one in items and order, then returns the selection and view
        // to the top.
        for (int i = 0; i < itemCount; i++) {
            if (order[i] == position) {
                for (int j = i; j < itemCount - 1; j++) {
                    items[j] = items[j + 1];
                    order[j] = order[j + 1];
                }
                itemCount--;
                selectedIndex = 0;
                topIndex = 0;
                return;
            }
        }
    }

    /**
     * Scrolls only when the selection leaves the bottom of the view, making it the last visible
     * row; at the end of the list it jumps to the top if wrap is set.
     */
    public synchronized void selectNext() {
        if (selectedIndex < itemCount - 1) {
            selectedIndex++;
            if (selectedIndex >= topIndex + visibleRows) {
                topIndex = (byte) (selectedIndex - visibleRows + 1);
            }
        } else if (wrap) {
            selectedIndex = 0;
            topIndex = 0;
        }
    }

    /**
     * Wrapping up lands on the last row with the view showing the final page: 10 items and 6 rows
     * give topIndex 4.
     */
    public synchronized void selectPrevious() {
        if (selectedIndex > 0) {
            selectedIndex--;
            if (selectedIndex < topIndex) {
                topIndex = selectedIndex;
            }
        } else if (wrap) {
            selectedIndex = (byte) (itemCount - 1);
            topIndex = (byte) Math.max(itemCount - visibleRows, 0);
        }
    }

    /**
     * Draws the box, the title, the visible rows and the scroll bar, and restores the caller's
     * clip at the end.
     */
    public void paint(Graphics g) {
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        g.setFont(font);
        g.setColor(0x333333);
        g.fillRect(x, y, width, height);
        g.setClip(x, y, width, height);

        g.setColor(0);
        g.fillRect(innerX, y + 3, width - 6, 8);
        g.setColor(0xFFFFFF);
        g.drawString(title, x + width / 2, y + 3 + (8 - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);

        g.setFont(font);
        g.setColor(0);
        g.fillRect(innerX, innerY, width - 6, innerHeight);

        for (int i = 0; i < visibleRows; i++) {
            if (i >= itemCount) {
                break;
            }
            // The selection highlight is a black frame with a red inset, clipped to keep it off
            // the scroll bar; the text is then clipped to the width of the inset.
            g.setClip(x, y, width - 3 - 3 - 11, height);
            String item = items[i + topIndex];
            int iy = innerY + i * rowHeight + 4;
            boolean selected = i + topIndex == selectedIndex;
            if (selected) {
                g.setColor(0);
                g.fillRect(innerX + 2, iy - 3, itemWidth - 4, font.getHeight() + 6);
                g.setColor(0xAA0000);
                g.fillRect(innerX + 6, iy - 1, itemWidth - 12, font.getHeight() + 2);
            }
            g.setClip(innerX + 6, y, itemWidth - 12, height);
            g.setColor(0xFFFFFF);
            g.drawString(item, innerX + itemWidth / 2, iy, Graphics.TOP | Graphics.HCENTER);
        }

        g.setClip(x, y, width, height);

        // Scroll bar track and thumb
        g.setColor(0);
        g.fillRect(x + width - 3 - 1 - 11, innerY + 2, 11, innerHeight - 4);

        // The thumb length is the visible share of the track, capped at the full track, and its
        // offset is topIndex's share of it. Example: 12 items, 6 rows and a 70-pixel track give a
        // 35-pixel thumb, placed 35 pixels down at topIndex 6. Math.max keeps both divisions
        // defined once every row is removed.
        int scrollHeight = (visibleRows * scrollThumbHeight) / Math.max(itemCount, 1);
        if (scrollHeight > scrollThumbHeight) {
            scrollHeight = scrollThumbHeight;
        }
        g.setColor(0xAA0000);
        g.fillRect(x + width - 3 - 1 - 11 + 1, innerY + 3 + (scrollThumbHeight * topIndex / Math.max(itemCount, 1)), 9, scrollHeight);

        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

}
