package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image of frames and its frame table, both at the jar's root: /name.png and /name.txt. Each
 * line of the table is a frame, numbered from 0: its x, y, width and height in the image. A line
 * "anim" ends the frames; each line after it is a row of animTable.
 */
public class SpriteSheet {

    public short[][] animTable;
    private short[][] frames;
    private Image image;

    public SpriteSheet(String name) {
        try {
            image = Image.createImage("/" + name + ".png");
            InputStream in = getClass().getResourceAsStream("/" + name + ".txt");
            StringBuffer buffer = new StringBuffer();
            for (int c = in.read(); c != -1; c = in.read()) {
                buffer.append((char) c);
            }
            in.close();
            String text = buffer.toString();
            Vector lines = new Vector();
            int split = -1;
            for (int start = 0, end; start < text.length(); start = end + 1) {
                end = text.indexOf('\n', start);
                if (end == -1) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                if (line.equals("anim")) {
                    split = lines.size();
                } else if (line.length() > 0) {
                    lines.addElement(numbers(line));
                }
            }
            if (split == -1) {
                split = lines.size();
            }
            frames = new short[split][];
            animTable = new short[lines.size() - split][];
            for (int i = 0; i < lines.size(); i++) {
                if (i < split) {
                    frames[i] = (short[]) lines.elementAt(i);
                } else {
                    animTable[i - split] = (short[]) lines.elementAt(i);
                }
            }
        } catch (Exception e) {
        }
    }

    private static short[] numbers(String line) {
        Vector values = new Vector();
        for (int start = 0, end; start < line.length(); start = end + 1) {
            end = line.indexOf(' ', start);
            if (end == -1) {
                end = line.length();
            }
            if (end > start) {
                values.addElement(line.substring(start, end));
            }
        }
        short[] numbers = new short[values.size()];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = Short.parseShort((String) values.elementAt(i));
        }
        return numbers;
    }

    /**
     * With anchored true, (x, y) is the frame's bottom centre; otherwise its top-left.
     */
    public void drawFrame(Graphics g, short frame, int x, int y, boolean anchored) {
        short[] f = frames[frame];
        // 0 draws the region untransformed.
        g.drawRegion(image, f[0], f[1], f[2], f[3], 0, x, y,
                anchored ? Graphics.BOTTOM | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
    }

    public int frameWidth(short frame) {
        return frames[frame][2];
    }

    public int frameHeight(short frame) {
        return frames[frame][3];
    }
}
