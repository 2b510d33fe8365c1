package pe;

import java.util.Vector;

public class FastStringBuffer {

    /**
     * Appended strings are kept as separate blocks and only joined in toString.
     */
    private Vector blocks = new Vector();

    FastStringBuffer() {
    }

    /**
     * append, lägg till en sträng
     *
     * @param s
     */
    public void append(String s) {
        // A null argument is skipped, so unlike StringBuffer no "null" text is added.
        if (s != null) {
            blocks.addElement(s);
        }
    }

    /**
     * append int, lägg till ett heltal
     *
     * @param value
     */
    public void append(int value) {
        blocks.addElement(PEUtil.int2String(value));
    }

    /**
     * toString, konvertera utdata till en sträng
     * 
     * @return String
     */
    public String toString() {
        // Kopiera utdata
        int size = 0;
        String block = null;
        int currentIndex = 0;
        // length() sums the blocks, so the array is exactly full. For example, "ab" and "cde" give
        // a 5-char buffer.
        char[] buffer = new char[length()];
        for (int i = 0; i < blocks.size(); i++) {
            block = (String)blocks.elementAt(i);
            size = block.length();
            for (int j = 0; j < size; j++) {
                buffer[currentIndex++] = block.charAt(j);        
            }
        }

        // Konvertera till utdata
        return new String(buffer);
    }

    /**
     * length, bufferstorlek
     * 
     * @return int
     */
    public int length() {
        int size = 0;
        String block = null;
        for (int i = 0; i < blocks.size(); i++) {
            block = (String)blocks.elementAt(i);
            size += block.length();
        }
        return size;
    }

    /**
     * clear, definiera tom sträng
     */
    public void clear() {
        blocks.clear();
    }

}
