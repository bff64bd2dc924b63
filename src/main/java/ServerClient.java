import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Talks to the score server at the JAD property "server": a POST of key=value lines (gid, uid,
 * score, then count or name) answered by lines of fields split by '|'. Line 0 is "true|message" or
 * "false|message"; a submit of the score brings the player's best and rank on line 1 and the
 * leaderboard, name and score, on the lines after it.
 */
public final class ServerClient {
    private MainMidlet midlet;

    public ServerClient(MainMidlet midlet)
    {
        this.midlet = midlet;
    }

    /**
     * Submits score and returns the reply with recordCount leaderboard rows from row 2 on.
     */
    public final String[][] submit(int score, int recordCount) throws IOException
    {
        // For score 120 and count 5 the body ends "score=120\ncount=5\n" after the gid and uid
        // lines.
        return post("score=" + score + "\ncount=" + recordCount + "\n");
    }

    /**
     * Sends the player's name with the score.
     */
    public final String[][] submit(int score, String playerName) throws IOException
    {
        return post("score=" + score + "\nname=" + playerName + "\n");
    }

    /**
     * The reply always has at least two rows of two fields.
     */
    private String[][] post(String fields) throws IOException
    {
        // The body is encoded before it is sent, so Content-Length counts UTF-8 bytes, not
        // characters.
        byte body[] = ("gid=" + midlet.getAppProperty("gid") + "\nuid=" + midlet.getAppProperty("uid") + "\n" + fields).getBytes("UTF-8");
        // The server URL comes from the JAD property "server".
        HttpConnection connection = (HttpConnection)Connector.open(midlet.getAppProperty("server"));
        try
        {
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            OutputStream out = connection.openOutputStream();
            out.write(body);
            // The request body is closed before the reply is opened.
            out.close();
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // Reads the reply one byte at a time until the end of the stream.
            for(int c = in.read(); c != -1; c = in.read())
                reply.write(c);
            in.close();
            // trim drops a trailing newline, so the reply gets no empty last line.
            Vector lines = split(new String(reply.toByteArray(), "UTF-8").trim(), '\n');
            // Rows and fields are padded with "" up to two each, so callers can always read
            // [0..1][0..1]. A reply of "true" gives {"true", ""} and {"", ""}.
            String rows[][] = new String[Math.max(2, lines.size())][];
            for(int i = 0; i < rows.length; i++)
            {
                Vector row = i < lines.size() ? split(((String)lines.elementAt(i)).trim(), '|') : new Vector();
                rows[i] = new String[Math.max(2, row.size())];
                for(int j = 0; j < rows[i].length; j++)
                    rows[i][j] = j < row.size() ? (String)row.elementAt(j) : "";
            }
            return rows;
        }
        finally
        {
            // Closed in finally, so a failed request still releases the connection.
            connection.close();
        }
    }

    /**
     * Empty parts are kept: "a||b" gives "a", "", "b", and text without the separator gives one
     * part.
     */
    private static Vector split(String text, char separator)
    {
        Vector parts = new Vector();
        int start = 0;
        for(int end = text.indexOf(separator); end != -1; end = text.indexOf(separator, start))
        {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        return parts;
    }
}
