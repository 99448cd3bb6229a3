/*
 * Keeps ranked tables of name and score pairs, one row per table, stored as a single record in a
 * named record store. The constructor loads that record or, when it is missing, unreadable or
 * shaped differently, wipes the store and writes defaults. insertScore and set change the arrays
 * in memory only, and save writes them back. The record holds a byte for rows, a byte for columns
 * and a boolean for the order flag, followed by a UTF name and an int score for each cell in
 * row-major order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class RankTable
{
    private int colCount;
    private boolean ascending;
    /**
     * Score from the previous insertScore call; a repeat of the same score is ignored once.
     */
    private int lastValue = 300000;
    private int rowCount;
    private String[][] names;
    private int[][] scores;
    private String storeName;

    public RankTable(String storeName, String defaultName, int defaultScore, int rows, int cols, boolean ascending)
    throws Exception
    {
        this.storeName = storeName;
        RecordStore rs = null;
        boolean newStore = false;
        byte[] data = null;
        try {
            // If the store cannot be opened, it is deleted and made again empty.
            rs = RecordStore.openRecordStore(storeName, true);
        } catch (Exception ex) {
            RecordStore.deleteRecordStore(storeName);
            rs = RecordStore.openRecordStore(storeName, true);
            newStore = true;
        }
        if (rs.getNumRecords() != 0)
        {
            data = rs.getRecord(1);
            DataInputStream ds = null;
            try {
                ds = new DataInputStream(new ByteArrayInputStream(data));
                byte numRows = ds.readByte(); byte numCols = ds.readByte();
                boolean order = ds.readBoolean();
                // A stored header that differs from the requested shape or order makes the saved
                // data unusable, so the store is wiped and filled with defaults below.
                if ((numRows != rows) || (numCols != cols) || (ascending != order)) {
                    ds.close();
                    ds = null;
                    rs.closeRecordStore();
                    RecordStore.deleteRecordStore(storeName);
                    rs = RecordStore.openRecordStore(storeName, true);
                    newStore = true;
                } else {
                    this.names = new String[rows][];
                    this.scores = new int[rows][];
                    for (int i = 0; i < numRows; i++) {
                        this.names[i] = new String[numCols];
                        this.scores[i] = new int[numCols];
                        for (int j = 0; j < numCols; j++) {
                            this.names[i][j] = ds.readUTF(); this.scores[i][j] = ds.readInt();
                        }
                    }
                    ds.close();
                    ds = null;
                }
            } catch (Exception ex) {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore(storeName);
                rs = RecordStore.openRecordStore(storeName, true);
                newStore = true;
            } finally { if (ds != null) ds.close(); ds = null; }
        }
        this.rowCount = rows;
        this.colCount = cols;
        this.ascending = ascending;
        // newStore covers the case where a store was recreated; in that case the arrays are
        // refilled even if earlier code had loaded some rows.
        if ((rs.getNumRecords() == 0) || (newStore))
        {
            this.names = new String[rows][];
            this.scores = new int[rows][];
            for (int i = 0; i < rows; i++) {
                this.names[i] = new String[cols];
                this.scores[i] = new int[cols];
                for (int j = 0; j < cols; j++) {
                    this.names[i][j] = defaultName;
                    this.scores[i][j] = defaultScore;
                }
            }
            data = serialize();
            try { rs.addRecord(data, 0, data.length); }
            catch (Exception ex) { rs.closeRecordStore(); throw ex; }
        }
        rs.closeRecordStore();
        rs = null;
    }
    private byte[] serialize() 
    throws Exception
    {
        ByteArrayOutputStream baos = null; DataOutputStream ds = null;
        try {
            baos = new ByteArrayOutputStream();
            ds = new DataOutputStream(baos);
            // Rows and columns are each written as one byte, matching the readByte calls in the
            // constructor.
            ds.writeByte(this.rowCount);
            ds.writeByte(this.colCount);
            ds.writeBoolean(this.ascending);
            for (int i = 0; i < this.rowCount; i++)
            {
                for (int j = 0; j < this.colCount; j++)
                {
                    ds.writeUTF(this.names[i][j]);
                    ds.writeInt(this.scores[i][j]);
                }
            }
            return baos.toByteArray();
        } catch(Exception e) {
            throw e;
        }
        finally {
            if (baos != null) baos.close();
            ds = null;
            baos = null;
        }
    }

    public int getRowCount() { return this.rowCount; }
    public int getColCount() { return this.colCount; }
    public String getName(int i, int j) { return this.names[i][j]; }
    public int getScore(int i, int j) { return this.scores[i][j]; }
    
    /**
     * When ascending is true, larger scores rank nearer index 0; otherwise smaller scores do. The
     * scan starts from the last column and walks up while the new score beats an entry, so a score
     * that ties an entry goes below it. With ascending false, scores [10,20,30] and 15: index
     * stops at 0, becomes 1, 20 shifts to column 2, and the row becomes [10,15,20]. A score of 40
     * ends at index 3 and is dropped. A zero score is never inserted.
     */
    public void insertScore(int row, String name, int score)
    {
        if ((this.lastValue != score) && (score != 0))
        {
            // Empty or null names are stored as a single space.
            if ((name == null) || (name.equals(""))) { name = " "; }
            int index = this.colCount - 1;
            if (this.ascending)
            {
                while ((index >= 0) && (score > this.scores[row][index])) { index--; }
            }
            else { 
                while ((index >= 0) && (score < this.scores[row][index])) { index--; }
            }
            index++;
            for (int i = this.colCount - 2; i >= index; i--) {
                this.names[row][(i + 1)] = this.names[row][i];
                this.scores[row][(i + 1)] = this.scores[row][i];
            }
            if (index < this.colCount)
            {
                this.names[row][index] = name;
                this.scores[row][index] = score;
            }
        }
        this.lastValue = score;
    }

    /**
     * Compares only with the last column, so a tie with it returns false.
     */
    public boolean isBetter(int row, int score) { int oldscore = this.scores[row][(this.colCount - 1)];
        if (this.ascending) return score > oldscore;
        return score < oldscore;
    }

    /**
     * Writes one cell directly, without keeping the row in rank order.
     */
    public void set(int row, int ind, String name, int score) {
        this.names[row][ind] = name; this.scores[row][ind] = score;
    }

    public void save() throws Exception
    {
        // Deleting and recreating makes the single record id 1 again. If that fails, record 1 is
        // overwritten instead, or added when the store is already empty.
        RecordStore rs = null;
        try { RecordStore.deleteRecordStore(storeName);
            rs = RecordStore.openRecordStore(storeName, true);
            byte[] data = serialize();
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception ex) {
            if (rs != null) rs.closeRecordStore();
            rs = RecordStore.openRecordStore(storeName, true);
            byte[] data = serialize();
            if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
            else rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        }
    }
}
