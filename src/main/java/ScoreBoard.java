import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The scores of one player of one game, kept in a record store of the phone: highScores[0] the
 * highest score, highScores[1] the player's own, score the tournament total still to submit, and
 * records the last leaderboard of the score server (rows 0 and 1 its status, then recordCount rows
 * of name and score).
 */
public final class ScoreBoard {
    public int score;
    public int highScores[] = new int[2];
    public String records[][];
    public int recordCount = 5;
    private String storeName;

    public ScoreBoard(String gid, String uid)
    {
        storeName = "scores" + gid + uid;
        // MIDP allows record store names of at most 32 characters, so longer ids are cut; ids that
        // agree in their first 32 characters share a store.
        if(storeName.length() > 32)
            storeName = storeName.substring(0, 32);
        // These defaults, 2 status rows and 5 empty leaderboard rows, stay when the store holds
        // nothing.
        records = new String[2 + recordCount][];
        records[0] = new String[] { "true", "" };
        records[1] = new String[] { "0", "0" };
        for(int i = 0; i < recordCount; i++)
            records[2 + i] = new String[] { "-", "0" };
        try
        {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // Only one record is used; the first record added to a new store gets id 1.
            if(store.getNumRecords() > 0)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                score = in.readInt();
                highScores[0] = in.readInt();
                highScores[1] = in.readInt();
                // The layout is three ints, the row count, then per row its length and its UTF
                // strings. It has to match the order saveScore writes.
                records = new String[in.readInt()][];
                for(int i = 0; i < records.length; i++)
                {
                    records[i] = new String[in.readInt()];
                    for(int j = 0; j < records[i].length; j++)
                        records[i][j] = in.readUTF();
                }
            }
            store.closeRecordStore();
        }
        catch(Exception e) { }
    }

    /**
     * The player's score becomes score, the highest score the largest of the old one, score and
     * the best of the leaderboard records, which are kept; all of it is stored at once.
     */
    public final void saveScore(int score, String records[][])
    {
        highScores[1] = score;
        if(score > highScores[0])
            highScores[0] = score;
        // Rows 0 and 1 hold the status, so leaderboard rows start at 2. Field 1 of each must be a
        // number, or parseInt throws before anything is stored.
        for(int i = 2; i < records.length; i++)
        {
            int best = Integer.parseInt(records[i][1]);
            if(best > highScores[0])
                highScores[0] = best;
        }
        this.records = records;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The tournament total is written back unchanged; the score argument goes only to
            // highScores[1].
            out.writeInt(this.score);
            out.writeInt(highScores[0]);
            out.writeInt(highScores[1]);
            out.writeInt(records.length);
            for(int i = 0; i < records.length; i++)
            {
                out.writeInt(records[i].length);
                for(int j = 0; j < records[i].length; j++)
                    out.writeUTF(records[i][j]);
            }
            byte data[] = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // setRecord replaces record 1 once it exists; the first save adds it instead.
            if(store.getNumRecords() > 0)
                store.setRecord(1, data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        }
        catch(Exception e) { }
    }
}
