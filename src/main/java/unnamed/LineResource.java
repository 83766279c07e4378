/*
 * Loads a UTF-8 text resource from the classpath and keeps it as an array of 150 line slots, which
 * getText hands out by index. The constructor looks up the stream, and readLines replaces the
 * array with a new one of the same length. readLines fills each slot by calling readLine once.
 * When the stream ends, each further readLine returns null, so trailing slots hold null.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public final class LineResource {
    /**
     * The initial length of 150 is also passed on as the number of lines to read.
     */
    private String[] lines = new String[150];

    public LineResource(String path) {
        InputStream is = lines.getClass().getResourceAsStream(path);

        // 350 is the size of the char buffer shared by every readLine call, so a line fits only if
        // it has at most 350 characters.
        lines = readLines(lines, is, 350, lines.length);
    }

    private static String[] readLines(String[] lines, InputStream is, int maxBuffer, int maxLines) {
        int linesCount;

        // If the reader cannot be built, for example from a null stream, this outer catch swallows
        // the error and the array passed in is returned unchanged.
        try {
            Reader reader = new InputStreamReader(is, "UTF-8");
            char[] cBuffer = new char[maxBuffer];
            lines = new String[linesCount = maxLines];

            try {
                for (int i = 0; i < linesCount; i++) {
                    lines[i] = readLine(reader, cBuffer);
                }
            } catch(IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    reader.close();
                } catch(Exception ex) {}
            }
        } catch(Exception e1) {}

        return lines;
    }

    /**
     * Reads one char at a time until '\n' or the end of the stream. It drops '\r', so LF and CRLF
     * endings give the same text. An empty line and the end of the stream both yield null.
     */
    private static String readLine(Reader reader, char[] cBuffer) throws IOException {
        String tmp = null;

        try {
            boolean bLoadingText = true;
            int i = 0;
            int c;
            while (bLoadingText) {
                c = reader.read();
                if (c == '\n' || c == -1) {
                    bLoadingText = false;
                } else {
                    if (c != '\r') {
                        cBuffer[i++] = (char)c;
                    }
                }
            }
            if (i == 0) {
                tmp = null;
            } else {
                tmp = new String(cBuffer, 0, i);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return tmp;
    }

    /**
     * Any action other than 0, or an index outside the array, returns the placeholder message with
     * the index. An index in range returns the stored entry, which may be null.
     */
    private String lineAt(int index, int action) {
        String tmp = new StringBuffer().append("error al leer linea ").append(index).toString();

        switch(action) {
            case 0:
                if (index > -1 && index < lines.length) {
                    tmp = lines[index];
                }
                break;
            default:
                break;
        }

        return tmp;
    }

    public final String getText(int index) {
        return lineAt(index,0);
    }
}
