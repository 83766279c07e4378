/*
 * Reads a sprite data resource into flat arrays, in a fixed order with no tags. A discarded header
 * (a short and a UTF string) is followed by ten count-prefixed tables, each flattened with a fixed
 * stride per record. The tables reach the SpriteSheet only after the whole stream is read, and the
 * image itself is not loaded here.
 */
package unnamed;

import java.io.DataInputStream;

public final class SpriteSheetLoader
{
    public static SpriteSheet load(String imagePath, String dataPath) throws Exception
    {
        SpriteSheet sheet = new SpriteSheet(imagePath);
        
        short animTable[] = null;
        short clipTable[] = null;
        short clipIndex[] = null;
        short partTable[] = null;
        short clipParts[] = null;
    
        int   frameRects[] = null;
        int   frameMeta[]  = null;
        int   hitBoxes[]   = null;
        int   pivotTable[] = null;
        short pointTable[] = null;
    
        // Class.getResourceAsStream returns null for a missing resource, so the first read then
        // throws and no sheet is returned.
        DataInputStream stream = new DataInputStream(new String().getClass().getResourceAsStream(dataPath));
        
        try
        {
            @SuppressWarnings("unused")
            int version = stream.readShort();
            
            @SuppressWarnings("unused")
            String objectMap = stream.readUTF();
                        
            // This count is a single signed byte, so at most 127 entries fit; each entry takes two
            // shorts at stride 2.
            int count0 = stream.readByte();
                animTable = new short[count0 * 2];
                for (int i = 0; i < count0; i++)
                {
                    animTable[i << 1]       = stream.readShort();
                    animTable[(i << 1) + 1] = stream.readShort();
                }
            
            int count1 = stream.readShort();
                // Stride 4: a short, a byte widened into a short slot, then two shorts.
                partTable = new short[count1 << 2];
                for (int i = 0; i < count1; i++)
                {
                    partTable[i << 2]   = stream.readShort();
                    partTable[(i << 2) + 1] = stream.readByte();
                    partTable[(i << 2) + 2] = stream.readShort();
                    partTable[(i << 2) + 3] = stream.readShort();
                }
            
            int count2 = stream.readShort();
                // count2 must equal four times the total number of records across all clips, since
                // readIter fills this array without growing it. Clips of 3 and 2 records need 20
                // slots, and clipIndex becomes 0, 11 and 12, 19.
                clipTable  = new short[count2];
                
            int count3 = stream.readShort();
                clipIndex  = new short[2 * count3];
                
                // each clip stores its first and last index in clipTable
                short readIter = 0;
                for (int i = 0; i < count3; i++)
                {
                    clipIndex[i << 1] = readIter;
                    
                    int count = stream.readShort();
                    
                    for (int x = 0; x < count; x++)
                    {
                        clipTable[readIter++] = stream.readShort();
                        clipTable[readIter++] = stream.readShort();
                        clipTable[readIter++] = stream.readShort();
                        clipTable[readIter++] = stream.readByte();
                    }
                    
                    // The last index is inclusive, so a clip with no records gets a last index one
                    // below its first.
                    clipIndex[(i << 1) + 1] = (short)(readIter - 1);
                }
                
            int count4 = stream.readShort();
            int count5 = stream.readByte();
                // count4 is the total number of records and count5 the number of groups; the
                // groups are joined end to end and their boundaries are not kept.
                clipParts = new short[count4 << 2];
                
                readIter = 0;
                for (int i = 0; i < count5; i++)
                {
                    int count = stream.readShort();
                    
                    for (int x = 0; x < count; x++)
                    {
                        clipParts[readIter++] = stream.readShort();
                        clipParts[readIter++] = stream.readShort();
                        clipParts[readIter++] = stream.readShort();
                        clipParts[readIter++] = stream.readShort();
                    }
                }
                
            int count6 = stream.readShort();
                // Stride 5: four shorts followed by an int.
                frameRects = new int[count6 * 5];
                for (int i = 0; i < count6; i++)
                {
                    frameRects[i * 5]       = stream.readShort();
                    frameRects[(i * 5) + 1] = stream.readShort();
                    frameRects[(i * 5) + 2] = stream.readShort();
                    frameRects[(i * 5) + 3] = stream.readShort();
                    frameRects[(i * 5) + 4] = stream.readInt();
                }
            
            int count7 = stream.readShort();
                // Stride 3: two shorts followed by an int, the same layout as pivotTable.
                frameMeta  = new int[count7 * 3];
                for (int i = 0; i < count7; i++)
                {
                    frameMeta[i * 3]       = stream.readShort();
                    frameMeta[(i * 3) + 1] = stream.readShort();
                    frameMeta[(i * 3) + 2] = stream.readInt();
                }
            
            int count8 = stream.readShort();
                pivotTable = new int[count8 * 3];
                for (int i = 0; i < count8; i++)
                {
                    pivotTable[i * 3]       = stream.readShort();
                    pivotTable[(i * 3) + 1] = stream.readShort();
                    pivotTable[(i * 3) + 2] = stream.readInt();
                }
            
            int count9 = stream.readShort();
                // Stride 5, the same layout as frameRects.
                hitBoxes   = new int[count9 * 5];
                for (int i = 0; i < count9; i++)
                {
                    hitBoxes[i * 5]       = stream.readShort();
                    hitBoxes[(i * 5) + 1] = stream.readShort();
                    hitBoxes[(i * 5) + 2] = stream.readShort();
                    hitBoxes[(i * 5) + 3] = stream.readShort();
                    hitBoxes[(i * 5) + 4] = stream.readInt();
                }
            
            int count10 = stream.readShort();
                // Stride 2: an x, y pair of shorts.
                pointTable = new short[count10 << 1];
                for (int i = 0; i < count10; i++)
                {
                   pointTable[i << 1]       = stream.readShort();
                   pointTable[(i << 1) + 1] = stream.readShort();
                }
        }
        catch (Exception e)
        {
            // Rethrows the exception unchanged; the finally block closes the stream whether the
            // read succeeded or failed.
            throw e;
        }
        finally
        {
            stream.close();
        }
        
        // The tables are assigned only after a complete read, so a failed read never returns a
        // half-filled sheet.
        sheet.animTable  = animTable;
        sheet.partTable  = partTable;
        sheet.clipIndex  = clipIndex;
        sheet.clipTable  = clipTable;
        sheet.clipParts  = clipParts;
        sheet.frameRects = frameRects;
        sheet.frameMeta  = frameMeta;
        sheet.pivotTable = pivotTable;
        sheet.hitBoxes   = hitBoxes;
        sheet.pointTable = pointTable;
        
        return sheet;
    }
}
