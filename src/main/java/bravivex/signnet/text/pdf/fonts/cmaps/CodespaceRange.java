package bravivex.signnet.text.pdf.fonts.cmaps;

/**
 * A simple holder for the Range(two byte array which represent the byte width
 * of the fonts) for the Codespace of the font.
 */
public class CodespaceRange {

    /**
     * Both arrays stay null until set. They are stored and returned by reference, so changes made
     * to them elsewhere also change this range.
     */
    private byte[] start;

    private byte[] end;

    /**
     * @return returns the array containing the end bytes
     */
    public byte[] getEnd() {
        return this.end;
    }

    /**
     * @param endBytes array containing end bytes
     */
    public void setEnd(byte[] endBytes) {
        this.end = endBytes;
    }

    /**
     * @return returns the array containing the start bytes
     */
    public byte[] getStart() {
        return this.start;
    }

    /**
     * @param startBytes array containing start bytes
     */
    public void setStart(byte[] startBytes) {
        this.start = startBytes;
    }

}
