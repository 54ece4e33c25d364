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
            StringBuffer text = new StringBuffer();
            for (int c = in.read(); c != -1; c = in.read()) {
                text.append((char) c);
            }
            in.close();
            Vector frameRows = new Vector();
            Vector animRows = new Vector();
            Vector rows = frameRows;
            Vector lines = split(text.toString(), '\n');
            for (int i = 0; i < lines.size(); i++) {
                String line = (String) lines.elementAt(i);
                if (line.equals("anim")) {
                    rows = animRows;
                    continue;
                }
                Vector values = split(line, ' ');
                short[] row = new short[values.size()];
                for (int v = 0; v < row.length; v++) {
                    row[v] = Short.parseShort((String) values.elementAt(v));
                }
                rows.addElement(row);
            }
            frames = new short[frameRows.size()][];
            frameRows.copyInto(frames);
            animTable = new short[animRows.size()][];
            animRows.copyInto(animTable);
        } catch (Exception e) {
        }
    }

    /** The parts of the text between separators, trimmed; empty parts are left out. */
    private static Vector split(String text, char separator) {
        Vector parts = new Vector();
        for (int start = 0, end; start < text.length(); start = end + 1) {
            end = text.indexOf(separator, start);
            if (end == -1) {
                end = text.length();
            }
            String part = text.substring(start, end).trim();
            if (part.length() > 0) {
                parts.addElement(part);
            }
        }
        return parts;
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
